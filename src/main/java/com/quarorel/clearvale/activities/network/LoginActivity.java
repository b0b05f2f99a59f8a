/*
 * Shows a login form for a network whose address arrives in the launching intent, and checks the
 * typed credentials on a background thread. doNext rejects empty fields, shows the progress dialog
 * and starts the thread, which posts one Message to handler with the outcome in arg1. On success
 * the handler saves the token and context details to the "ClearvaleAppInfo" preferences,
 * reactivates the stored network record or creates one, and opens either the requested content or
 * the network list. showDialog(VALIDATING_ID) must run before the thread starts, because
 * onCreateDialog is what sets pDialog, which the handler dismisses.
 */
package com.quarorel.clearvale.activities.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.poll.PollViewActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.util.CVUtil;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	private TextView networkUrl = null;
	private EditText username = null;
	private EditText password = null;

	private final int VALIDATING_ID = 1;
	private final int EMPTY_USER_NAME = 2;
	private final int EMPTY_PASSWORD = 3;
	private ProgressDialog pDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.login);

		// initial networkUrl view
		Intent intent = getIntent();
		String url = intent.getStringExtra("network");
		if (url.regionMatches(true, 0, "http://", 0, 7)) {
			url = (url.substring(7));
		}
		if (url.regionMatches(true, 0, "https://", 0, 8)) {
			url = (url.substring(8));
		}

		networkUrl = (TextView) findViewById(R.id.network_name);
		networkUrl.setText(url);

		username = (EditText) findViewById(R.id.username);
		String _username = intent.getStringExtra("username");

		password = (EditText) findViewById(R.id.password);

		// The username must be focused when the page loads.
		// If a username exists, it is locked and the password gets the focus.
		username.requestFocus();
		if (_username != null && !"".equals(_username)) {
			username.setText(_username);
			// Locks the prefilled username. An insert has a non-empty source, and returning ""
			// drops it. A delete has an empty source, and returning the replaced range
			// dest[dstart, dend] puts the removed characters straight back.
			username.setFilters(new InputFilter[] { new InputFilter() {
				@Override
				public CharSequence filter(CharSequence source, int start,
						int end, Spanned dest, int dstart, int dend) {
					return (source.length() < 1) ? dest.subSequence(dstart,
							dend) : "";
				}
			} });

			password.requestFocus();
		}

		password.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Reacting only on key release means Enter submits once per press, not once for
				// the down event and again for the up event.
				if ((KeyEvent.ACTION_UP == event.getAction())) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						doNext(v);
						return true;
					}
				}

				return false;
			}
		});

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.header);
		prepareNavigation();
	}

	public void doPrevious(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NetworkListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.finish();
	}

	public void doNext(View v) {
		// Both fields are trimmed, so a username or password made only of spaces counts as empty
		// and gets its dialog.
		String _username = username.getText().toString().trim();
		String _password = password.getText().toString().trim();
		if (_username == null || "".equals(_username)) {
			showDialog(EMPTY_USER_NAME);
		} else if (_password == null || "".equals(_password)) {
			showDialog(EMPTY_PASSWORD);
		} else {
			showDialog(VALIDATING_ID);
			// Authentication runs off the UI thread. The result goes back through handler: arg1 =
			// 1 with AUTH_TOKEN in the data bundle, -1 when the call throws, otherwise arg1 = 0.
			Thread validateURLThread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The message is obtained before the try block so the catch branch can send
					// the same message with arg1 = -1.
					Message message = handler.obtainMessage();
					try {
						String _networkUrl = networkUrl.getText().toString();
						String _username = username.getText().toString().trim();
						String _password = password.getText().toString().trim();

						String authToken = CVUtil.authenticateUser(
								_networkUrl, _username, _password, "");

						if (null != authToken && !"".equals(authToken)) {
							message.arg1 = 1;
							Bundle data = new Bundle();
							data.putString("AUTH_TOKEN", authToken);
							message.setData(data);
						} else {
							message.arg1 = 0;
						}

						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						message.arg1 = -1;
						handler.sendMessage(message);
					}
				}
			});

			validateURLThread.start();
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is bound to the main thread, so the dialog and toasts below run on the
			// UI thread.
			pDialog.dismiss();
			if (1 == msg.arg1) {
				String _networkUrl = networkUrl.getText().toString();
				String _username = username.getText().toString().trim();
				String _password = password.getText().toString().trim();
				String authToken = msg.getData().getString("AUTH_TOKEN");
				// URL and token are saved before the context request, so they stay in preferences
				// even when the next call throws and only the connection toast is shown.
				storeNetworkInfo(_networkUrl, authToken);
				try {
					storeContextInfo(_networkUrl, authToken);
					// This makes a second request to the same method that storeContextInfo just
					// called, here only to get the network name (or "" when it cannot be read).
					String _networkName = getNetworkInfo(_networkUrl, authToken);
					// if network modify, then change network status to Active
					// if network create, then create the new network
					String id = LoginActivity.this.getIntent().getStringExtra(
							"id");
					// A non-empty "id" extra that matches a stored record means an existing
					// network is being logged into again; any other id creates a new record.
					if (true == isExists(id)) {
						updateStatus(id);
					} else {
						createNetwork(_username, _password, _networkUrl,
								_networkName);
					}

					Intent intent = new Intent();
					NetworkManager networkManager = new NetworkManager(
							LoginActivity.this);
					Network network = networkManager
							.getNetworkByURL(LoginActivity.this.getIntent()
									.getStringExtra("host"));
					// Launches that carry "comFromOut" go straight to content. A non-zero "fileId"
					// opens a task, a poll or a file, depending on "contentType". A "fileId" of 0
					// opens "contentUrl" in the web reader. Other launches return to the network
					// list.
					if (LoginActivity.this.getIntent().getBooleanExtra(
							"comFromOut", false)) {
						intent.putExtra("comFromOut", true);
						intent.putExtra("networkId",
								String.valueOf(network.getId()));
						CVUtil.storeContextInfo(network, authToken,
								LoginActivity.this);
						if (Integer.parseInt(LoginActivity.this.getIntent()
								.getStringExtra("fileId")) != 0) {
							if ("task".equals(LoginActivity.this.getIntent()
									.getStringExtra("contentType"))) {
								intent.setClass(LoginActivity.this,
										TaskViewActivity.class);
								intent.putExtra(
										"task_id",
										LoginActivity.this.getIntent()
												.getStringExtra("fileId"));
							} else if ("poll".equals(LoginActivity.this
									.getIntent().getStringExtra("contentType"))) {
								intent.setClass(LoginActivity.this,
										PollViewActivity.class);
								intent.putExtra(
										"fileId",
										LoginActivity.this.getIntent()
												.getStringExtra("fileId"));
							} else {
								intent.setClass(LoginActivity.this,
										FileReadActivity.class);
								intent.putExtra(
										"fileId",
										LoginActivity.this.getIntent()
												.getStringExtra("fileId"));
							}
						} else {
							intent.setClass(LoginActivity.this,
									FileReadInWebActivity.class);
							intent.putExtra("contentUrl", LoginActivity.this
									.getIntent().getStringExtra("contentUrl"));
						}
					} else {
						intent.setClass(LoginActivity.this,
								NetworkListActivity.class);
					}
					startActivity(intent);
					LoginActivity.this.finish();
				} catch (ConnectionException e) {
					Toast.makeText(LoginActivity.this, R.string.connectionError,
							Toast.LENGTH_LONG).show();
				} catch (FailException e) {
					Toast.makeText(LoginActivity.this, R.string.connectionError,
							Toast.LENGTH_LONG).show();
				}
			} else if (-1 == msg.arg1) {
				Toast.makeText(LoginActivity.this, R.string.connectionError,
						Toast.LENGTH_LONG).show();
			} else {
				// arg1 of 0 means the server gave no token, so the password is cleared for a retry
				// and the user sees the failure dialog.
				password.setText("");
				AlertDialog.Builder builder = new AlertDialog.Builder(
						LoginActivity.this);
				builder.setMessage(R.string.authFiled)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int id) {
									}
								});
				builder.create().show();
			}
		}
	};

	/**
	 * Saves a new record with status "1" and type "normal". The password is kept in the record
	 * alongside the username.
	 */
	protected void createNetwork(String username, String password,
			String networkUrl, String networkName) {
		NetworkManager networkManager = new NetworkManager(this);
		Network network = new Network();
		network.setUrl(networkUrl);
		network.setUserId(username);
		network.setPassword(password);
		network.setName(networkName);
		network.setStatus("1");
		network.setType("normal");
		networkManager.createNetwork(network);
	}

	protected void updateStatus(String id) {
		NetworkManager networkManager = new NetworkManager(this);
		Network network = networkManager.getNetwork(Integer.parseInt(id));
		// Status "1" is the same value createNetwork gives new records.
		network.setStatus("1");
		networkManager.updateNetwork(network);
		networkManager.close();
	}

	protected String getNetworkInfo(String networkUrl, String authToken)
			throws ConnectionException, FailException {

		String method = "mobile.get_context_info";
		ClearvaleClient cvReqClient = new ClearvaleClient(networkUrl, method,
				this);
		// This call's result comes from a JSON object "result" whose "network_name" field
		// getNetworkName reads.
		cvReqClient.setForceCheckTokenExpired(false);
		cvReqClient.setAuthToken(authToken);
		String strResult = cvReqClient.doGet();
		return this.getNetworkName(strResult);
	}

	/**
	 * Reads the network name from the context info JSON; returns an empty
	 * string if it cannot be read.
	 */
	protected String getNetworkName(String jsonData) {
		String networkName = "";

		try {
			JSONObject json = new JSONObject(jsonData);
			networkName = json.getJSONObject("result").getString("network_name");
		} catch (Exception e) {
			e.printStackTrace();
		}

		return networkName;
	}

	protected void storeContextInfo(String networkUrl, String authToken)
			throws ConnectionException, FailException {

		String method = "mobile.get_context_info";
		ClearvaleClient cvReqClient = new ClearvaleClient(networkUrl, method,
				this);
		cvReqClient.setAuthToken(authToken);
		cvReqClient.setForceCheckTokenExpired(false);
		// Request failures from doGet leave this method as ConnectionException or FailException;
		// only JSON parsing errors are caught below.
		String strResult = cvReqClient.doGet();

		SharedPreferences settings = getSharedPreferences("ClearvaleAppInfo",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		try {
			JSONObject jsonObject = new JSONObject(strResult);

			jsonObject = jsonObject.getJSONObject("result");
			String networkName = jsonObject.getString("network_name");
			editor.putString("NETWORK_NAME", networkName);

			String userId = jsonObject.getString("user_guid");
			editor.putString("USER_ID", userId);

			String networkPath = jsonObject.getString("network_url");
			editor.putString("SITE_URL", networkPath);

			String networkId = jsonObject.getString("site_id");
			editor.putString("SITE_ID", networkId);

			// USER_NAME comes from the username field, not from the response.
			editor.putString("USER_NAME", username.getText().toString().trim());

			int savedFileEnabled = jsonObject.getInt("saved_file_enabled");
			// Only the integer 1 enables saved files; any other value stores false.
			editor.putBoolean("SAVED_FILE_ENABLED", 1 == savedFileEnabled);

			// Commit is the last step of the try, so if any key above is missing from the
			// response, none of this method's values are written.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back behaves like the previous button: it returns to the network list with CLEAR_TOP and
		// finishes this screen.
		doPrevious(null);
	}

	protected void prepareNavigation() {
		TextView header = (TextView) this.findViewById(R.id.headerTitle);
		header.setText(R.string.buttonAddANetwork);

		Button button = (Button) this.findViewById(R.id.buttonHeaderRight);
		button.setVisibility(View.VISIBLE);
		button.setText(R.string.buttonSave);
	}

	protected void storeNetworkInfo(String networkURL, String token) {
		SharedPreferences settings = getSharedPreferences("ClearvaleAppInfo",
				Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();
		// Writes to the same "ClearvaleAppInfo" file as storeContextInfo, so both sets of keys
		// live together.
		editor.putString("NETWORK_URL", networkURL);
		editor.putString("USER_TOKEN", token);
		editor.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case VALIDATING_ID:
			ProgressDialog progressDialog;
			progressDialog = new ProgressDialog(this);
			pDialog = progressDialog;
			progressDialog.setMessage(getResources().getString(
					R.string.messageAuthenticating));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			return pDialog;
		case EMPTY_USER_NAME:
			builder.setMessage(R.string.emptyUserName);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		case EMPTY_PASSWORD:
			builder.setMessage(R.string.emptyPassword);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		default:
			break;
		}
		dialog = builder.create();
		return dialog;
	}

	protected boolean isExists(String id) {
		NetworkManager networkManager = new NetworkManager(this);
		// A null or empty id returns false without a lookup; otherwise the id must parse as an
		// int.
		if (null != id && !"".equals(id)) {
			Network network = networkManager.getNetwork(Integer.parseInt(id));
			if (null == network) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}
}
