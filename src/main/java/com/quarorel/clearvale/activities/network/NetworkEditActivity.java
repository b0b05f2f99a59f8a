/*
 * Lets the user type a network address, checks it against the server, and then opens one of three
 * login screens. A tap on next or the Enter key first runs a regex check on the text. A background
 * thread then asks the server for network info twice: once to confirm success and reject ECO root
 * networks, and once to read the GApps and OpenID flags into fields. The thread reports back
 * through handler, which runs on the UI thread, dismisses the progress dialog, and either shows an
 * error toast or opens the login-style chooser or the plain login. The cleaned address in
 * networkUrl and the incoming intent extras go to whichever login screen is chosen.
 */
package com.quarorel.clearvale.activities.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <h1>NetworkEditActivity</h1>
 * <p/>
 * This class is for adding a network. Firstly, user need to input the network
 * URL. After input the URL, the system will check whether the network is an
 * ECO root domain. If the network is ECO root domain, the app shows an error
 * message and no network is added. If the network is not an ECO root domain,
 * the app will check the logging modal of the network. If the network allows
 * G-apps or OpenID logging, the app lets the user choose the logging style.
 * Else it will navigate to common logging page.
 *
 * @Class NetworkEditActivity
 */

public class NetworkEditActivity extends Activity {

	private EditText networkURLView;

	/**
	 * Address with any scheme stripped. validateNetwork writes it on the worker thread, and
	 * checkAccessMode and the three login launchers read it afterwards.
	 */
	private String networkUrl;

	/**
	 * Chooser built by showLoginStyleDialog; each button listener dismisses it after acting.
	 */
	private Dialog dialog;
	/**
	 * Only checkAccessMode sets these. Both start false, so the plain login is used unless the
	 * server reports a flag equal to 1.
	 */
	private boolean gappsLoginAccess = false;
	private boolean openIdLoginAccess = false;
	/**
	 * Read from the server only when GApps is enabled, then passed on to the GApps login screen.
	 */
	private String gappsLogoutUrl;
	/**
	 * Assigned in onCreateDialog the first time VALIDATING_ID is shown. doNext shows that dialog
	 * before it starts the thread, so handler has a dialog to dismiss.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Managed-dialog id for the progress spinner; it differs from the other ids so onCreateDialog
	 * can tell them apart.
	 */
	private final int VALIDATING_ID = 1;

	private static final int GAPPS_LOGIN_FAILED = 1000;
	private static final int GAPPS_LOGIN_CANCELED = 1001;
	private static final int ADD_NETWORK_DIALOG_ID = 1002;

	/**
	 * Created on the UI thread, so messages posted from the worker in doNext are handled there.
	 * Each message first dismisses the progress dialog and then maps what to a toast or the next
	 * screen. OK opens the chooser if either sign-in option is on, and otherwise goes straight to
	 * the plain login.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progressDialog.dismiss();
			switch (msg.what) {
			case Constant.FAILURE:
				handleException(R.string.operationFail);
				break;
			case Constant.CONNECTION_ERROR:
				handleException(R.string.connectionError);
				break;
			case Constant.OK:
				if (gappsLoginAccess || openIdLoginAccess) {
					showLoginStyleDialog();
				} else {
					clearvaleLogin();
				}
				break;
			}
		}
	};

	/**
	 * Create Activity.
	 *
	 * @Override
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The custom title feature must be requested before setContentView, and the title layout
		// can only be set after it, so the header work comes last.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.network_add);
		
		init();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		setHeader();
	}

	@Override
	protected void onStart() {
		// When opened from outside the app with comFromOut, a prompt asks the user to add a
		// network; this runs on every start, not only the first.
		if (this.getIntent().getBooleanExtra("comFromOut", false)) {
			showDialog(ADD_NETWORK_DIALOG_ID);
		}
		super.onStart();
	}

	/**
	 * The function when click the next button.
	 */
	public void doNext(View v) {
		if (validateURL()) {
			showDialog(VALIDATING_ID);
			// The network calls run off the UI thread, and the outcome goes back through handler
			// as a result code.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message message = handler.obtainMessage();
					try {
						// checkAccessMode runs only after validateNetwork accepts the address,
						// since it relies on the cleaned networkUrl.
						if (validateNetwork()) {
							checkAccessMode();
							message.what = Constant.OK;
						} else {
							message.what = Constant.FAILURE;
						}
					} catch (ConnectionException e) {
						sendMsg(Constant.CONNECTION_ERROR);
					} catch (FailException e) {
						sendMsg(Constant.FAILURE);
					}
					handler.sendMessage(message);
				}
			}).start();
		} else {
			// Text that fails the pattern never reaches the server.
			Toast.makeText(this, R.string.urlFormatError, Toast.LENGTH_LONG)
					.show();
		}
	}

	private void showLoginStyleDialog() {
		dialog = new Dialog(this, R.style.PauseDialog);
		dialog.setContentView(R.layout.network_access_mode);

		WindowManager windowM = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = windowM.getDefaultDisplay();
		int screenWidth = d.getWidth();
		int screenHeight = d.getHeight();

		dialog.setTitle(getResources().getString(R.string.authOpts));
		WindowManager.LayoutParams windowParams = dialog.getWindow()
				.getAttributes();

		// Width is 40 pixels wider than the screen, and height is about half the screen. On an
		// 800-pixel-high display that gives 420 with both extra options and 380 with one, since
		// only enabled buttons are made visible.
		windowParams.width = screenWidth + 40;
		if (gappsLoginAccess && openIdLoginAccess) {
			windowParams.height = screenHeight / 2 + 20;
		} else {
			windowParams.height = screenHeight / 2 - 20;
		}

		// Anchored to the bottom; FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen
		// edges.
		windowParams.gravity = Gravity.BOTTOM;
		windowParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		// Each sign-in button is made visible only when its flag is set.
		if (gappsLoginAccess) {
			Button gappsLogin = (Button) dialog.findViewById(R.id.gappsLogin);
			gappsLogin.setVisibility(View.VISIBLE);
			gappsLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gappsLogin();
					dialog.dismiss();
				}
			});
		}

		if (openIdLoginAccess) {
			Button openIdLogin = (Button) dialog.findViewById(R.id.openIdLogin);
			openIdLogin.setVisibility(View.VISIBLE);
			openIdLogin.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openIdLogin();
					dialog.dismiss();
				}
			});
		}

		// Plain login and cancel are wired whatever the flags are.
		Button normalLogin = (Button) dialog.findViewById(R.id.normalLogin);
		Button cancelLogin = (Button) dialog.findViewById(R.id.cancelLogin);

		normalLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearvaleLogin();
				dialog.dismiss();
			}
		});

		cancelLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void handleException(int msgId) {
		Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Posts a bare result code to handler, which is how the worker thread reports exceptions.
	 */
	private void sendMsg(int msg) {
		Message message = handler.obtainMessage();
		message.what = msg;
		handler.sendMessage(message);
	}

	private void gappsLogin() {
		Intent intent = new Intent();
		// network is the address cleaned by validateNetwork, whereas host repeats the network
		// extra this screen was started with.
		intent.putExtra("network", networkUrl);
		intent.putExtra("gappsLogoutUrl", gappsLogoutUrl);
		intent.putExtra("comFromOut", this.getIntent().getBooleanExtra(
				"comFromOut", false));

		// for sharing content to network list //start//
		intent.putExtra("host", getIntent().getStringExtra("network"));
		intent.putExtra("contentType", getIntent().getStringExtra("contentType"));
		intent.putExtra("contentUrl", getIntent().getStringExtra("contentUrl"));
		intent.putExtra("fileId", getIntent().getStringExtra("fileId"));
		// for sharing content to network list //end//

		intent.setClass(NetworkEditActivity.this, GAppsLoginActivity.class);
		// Started for a result, and this screen stays open, so onActivityResult can report a
		// failed or cancelled GApps sign-in here.
		startActivityForResult(intent, 1);
	}

	private void openIdLogin() {
		Intent intent = new Intent();
		intent.putExtra("network", networkUrl);
		intent.putExtra("comFromOut", this.getIntent().getBooleanExtra(
				"comFromOut", false));

		// for sharing content to network list //start//
		intent.putExtra("host", getIntent().getStringExtra("network"));
		intent.putExtra("contentType", getIntent().getStringExtra("contentType"));
		intent.putExtra("contentUrl", getIntent().getStringExtra("contentUrl"));
		intent.putExtra("fileId", getIntent().getStringExtra("fileId"));
		// for sharing content to network list //end//

		intent.setClass(NetworkEditActivity.this, OpenIdLoginActivity.class);
		startActivity(intent);
		// Unlike the GApps path, this screen finishes, so nothing reports back from the OpenID
		// screen.
		finish();
	}

	private void clearvaleLogin() {
		Intent intent = new Intent();
		intent.putExtra("network", networkUrl);
		intent.putExtra("comFromOut", this.getIntent().getBooleanExtra(
				"comFromOut", false));

		// for sharing content to network list //start//
		intent.putExtra("host", getIntent().getStringExtra("network"));
		intent.putExtra("contentType", getIntent().getStringExtra("contentType"));
		intent.putExtra("contentUrl", getIntent().getStringExtra("contentUrl"));
		intent.putExtra("fileId", getIntent().getStringExtra("fileId"));
		// for sharing content to network list //end//

		intent.setClass(NetworkEditActivity.this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked, and GApps is the only screen started for a result here.
		// Both outcomes show the same message text.
		switch (resultCode) {
		case Constant.LOGIN_FAILED:
			showDialog(GAPPS_LOGIN_FAILED);
			break;
		case Constant.LOGIN_CANCELED:
			showDialog(GAPPS_LOGIN_CANCELED);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: the activity calls this once per id and reuses the result for later
		// showDialog calls with that id.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
		case VALIDATING_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(
					R.string.messageAuthenticating));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			// The progress case returns early. Being cancelable lets the user back out of the
			// spinner, but the worker still posts its result to handler.
			return progressDialog;
		case GAPPS_LOGIN_FAILED:
			builder.setMessage(R.string.gappsLoginFailed);
			builder.setTitle(R.string.loginFailed);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
						}
					});
			break;
		case GAPPS_LOGIN_CANCELED:
			builder.setMessage(R.string.gappsLoginFailed);
			builder.setTitle(R.string.loginFailed);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
						}
					});
			break;
		case ADD_NETWORK_DIALOG_ID:
			builder.setMessage(R.string.pleaseAddTheNework);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.dismiss();
						}
					});
			break;
		}

		// Every id other than VALIDATING_ID, including an unknown one, gets an AlertDialog from
		// the builder.
		dialog = builder.create();
		return dialog;
	}

	/**
	 * Repeats the network-info request and reads the GApps and OpenID flags; each is on only when
	 * its field equals 1.
	 */
	private void checkAccessMode() throws ConnectionException, FailException {
		String requestMethod = "mobile.get_network_info";
		ClearvaleClient client = new ClearvaleClient(networkUrl, requestMethod,
				this);
		client.setForceCheckTokenExpired(false);

		String response = client.doGet();
		try {
			JSONObject jresult = new JSONObject(response);
			JSONObject resultObject = jresult.getJSONObject("result");
			gappsLoginAccess = (resultObject.getInt("gapps_is_enabled") == 1);
			if (gappsLoginAccess) {
				gappsLogoutUrl = resultObject.getString("gapps_logout_url");
			}

			openIdLoginAccess = (resultObject.getInt("openid_is_enabled") == 1);

		} catch (Exception e) {
			// A malformed reply or missing key is only logged. Flags assigned before the failure
			// keep their new values, and the rest keep their earlier ones.
			e.printStackTrace();
		}
	}

	private boolean validateNetwork() throws ConnectionException, FailException {

		networkUrl = networkURLView.getText().toString().trim().toLowerCase();

		// if url start with "http://" or "https://", remove them
		if (networkUrl.length() > 8) {
			if ("http://".equalsIgnoreCase(networkUrl.substring(0,
					7))) {
				networkUrl = networkUrl.substring(7);
			} else if ("https://".equalsIgnoreCase(networkUrl.substring(
					0, 8))) {
				networkUrl = networkUrl.substring(8);
			}
		}

		String requestMethod = "mobile.get_network_info";

		ClearvaleClient client = new ClearvaleClient(networkUrl, requestMethod,
				this);
		client.setForceCheckTokenExpired(false);

		String response = client.doGet();
		// Accepted only when the reply counts as a success and is not an ECO root network.
		return (CVUtil.isSuccess(response) && !isEcoRootNetwork(response)) ? true
				: false;
	}

	/**
	 * Defaults to true, so a reply without a readable is_eco_root_network boolean is treated as
	 * root and the network is rejected.
	 */
	private boolean isEcoRootNetwork(String result) {
		// check eco root network
		boolean isEcoRootNetwork = true;
		try {
			JSONObject jresult = new JSONObject(result);
			JSONObject resultObject = jresult.getJSONObject("result");
			isEcoRootNetwork = resultObject.getBoolean("is_eco_root_network");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEcoRootNetwork;
	}

	/**
	 * Sets the header title and shows the right header button labelled Go.
	 */
	private void setHeader() {
		TextView t = (TextView) findViewById(R.id.headerTitle);
		t.setText(R.string.buttonAddANetwork);
		Button b = (Button) findViewById(R.id.buttonHeaderRight);
		b.setVisibility(View.VISIBLE);
		b.setText(R.string.buttonGo);
	}

	/**
	 * Prefills the field from the network extra, which the list screen sends for networks of a
	 * non-normal type. Releasing Enter acts like next.
	 */
	private void init() {
		networkURLView = (EditText) findViewById(R.id.networkAddURL);
		Intent intent = getIntent();
		networkURLView.setText(intent.getStringExtra("network"));
		networkURLView.requestFocus();
		networkURLView.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// press "GO" key
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Only the key-up of Enter is consumed; other keys fall through to normal
					// editing.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						doNext(v);
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * The whole lowercased text must match an optional scheme followed by dotted labels of word
	 * characters or hyphens. "team.host.org" passes, "localhost" fails for lacking a dot, and
	 * "team.host.org/x" fails on the slash.
	 */
	private boolean validateURL() {
		String url = networkURLView.getText().toString().trim().toLowerCase();
		Pattern urlPattern = Pattern
				.compile("^(http://|https://|)?([\\w-]+\\.)+[\\w-]+");
		Matcher matcher = urlPattern.matcher(url);

		return matcher.matches();
	}

	/**
	 * Back returns to the network list, clearing any activities above an existing list instance,
	 * and ends this screen.
	 */
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.setClass(NetworkEditActivity.this, NetworkListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
	}
}
