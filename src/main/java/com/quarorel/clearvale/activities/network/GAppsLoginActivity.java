/*
 * Runs a web sign-in inside a WebView and turns the page it ends on into a stored network.
 * onCreate loads an HTML form built around the network extra, and CVWebViewClient shows a loading
 * view during each load, then hands each finished URL, minus its scheme, to monitorWebViewUrl. A
 * URL holding the OK marker is split into network URL, token and user id. addNetwork then
 * authenticates with these on a worker thread and stores preferences, a network record and session
 * context. The worker reports back through handler, which shows an error toast or opens the next
 * screen, while the FL and CL markers end the activity with a failed or canceled result.
 */
package com.quarorel.clearvale.activities.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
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
import com.quarorel.clearvale.service.UserDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import org.json.JSONObject;

public class GAppsLoginActivity extends Activity {

	private WebView webView = null;
	private LinearLayout mLoadingLayout;
	private UserDAO userDAO;

	/**
	 * Raw network extra embedded in the login form; a local variable of the same name in
	 * monitorWebViewUrl shadows it.
	 */
	private String networkUrl;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// use custom title
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.entity_show_on_web);
		webView = (WebView) findViewById(R.id.entityWebView);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
		networkUrl = getIntent().getStringExtra("network");
		webView.getSettings().setJavaScriptEnabled(true);
		// Routes page events to CVWebViewClient, which drives the loading view and the URL checks.
		webView.setWebViewClient(new CVWebViewClient());
		// String.valueOf makes a missing extra the text "null"; htmlEncode keeps the URL from
		// being read as markup in the form. WebView methods run on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				webView.loadData(Constant.GAPPS_FORM_FRONT
						+ TextUtils.htmlEncode(String.valueOf(networkUrl))
						+ Constant.GAPPS_FORM_BEHIND, "text/html", null);

			}
		});
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.header_without_button);
		prepareNavigation();
	}

	protected void prepareNavigation() {
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(R.string.authenticate);

	}

	// shows a loading view while pages load and watches the result urls
	private class CVWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load every link itself, so each redirect still
			// reaches onPageFinished.
			return false;
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				android.net.http.SslError error) {
			// Any certificate error cancels the load instead of proceeding.
			handler.cancel();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// On the OK URL the loading view stays up while addNetwork runs; handleException or
			// loginSucceed take over from there.
			if (!url.contains("iphone_user_login_OK3A14Z")) {
				webView.setVisibility(View.VISIBLE);
				mLoadingLayout.setVisibility(View.GONE);
			}
			if (url.regionMatches(true, 0, "http://", 0, 7)) {
				url = url.substring(7);
			}
			if (url.regionMatches(true, 0, "https://", 0, 8)) {
				url = url.substring(8);
			}
			monitorWebViewUrl(url);
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Hides the page for every load, including the form itself, until onPageFinished
			// decides what to show.
			webView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}
	}

	/**
	 * Expects a URL without its scheme. The markers are checked in the order OK, FL, CL and only
	 * the first match acts; any other URL only takes focus.
	 */
	private void monitorWebViewUrl(String url) {
		webView.requestFocus();
		Intent intent = new Intent();
		if (url.contains("iphone_user_login_OK3A14Z")) {
			// Example: H/iphone_user_login_OK3A14Z/T/U gives networkUrl H, token T (from just past
			// the marker and its slash up to the last slash) and userId U. The URL needs a further
			// slash after the token for that range to hold.
			String networkUrl = url.substring(0, url
					.indexOf("/iphone_user_login_OK3A14Z"));
			String token = url.substring(url
					.indexOf("iphone_user_login_OK3A14Z")
					+ "iphone_user_login_OK3A14Z".length() + 1,
					url.lastIndexOf("/"));
			String userId = url.substring(url.lastIndexOf("/") + 1);
			// Clears the sign-in cookies before the network is registered.
			CookieManager.getInstance().removeAllCookie();
			addNetwork(networkUrl, userId, token);
		} else if (url.contains("iphone_user_login_FL3A14Z")) {
			// FL returns an empty intent with LOGIN_FAILED; CL sets LOGIN_CANCELED with no data.
			setResult(Constant.LOGIN_FAILED, intent);
			quit();
		} else if (url.contains("iphone_user_login_CL3A14Z")) {
			setResult(Constant.LOGIN_CANCELED);
			quit();
		}
	}

	/**
	 * Runs all network calls off the UI thread; results come back only as handler messages.
	 */
	private void addNetwork(final String networkUrl, final String userId,
			final String token) {
		userDAO = new UserDAO(this);
		new Thread() {
			public void run() {
				Message msg = handler.obtainMessage(
						HANDLER_MSG_TYPE_ADD_NETWORK_DONE, "loadDone");
				NetworkManager networkManager = new NetworkManager(
						GAppsLoginActivity.this);
				
				try {
					// Passes the URL's user id and token with the type gapps; the returned auth
					// token is used by every later call here.
					String authToken = CVUtil.authenticateUser(networkUrl,
							userId, token, "gapps");
					// Runs before the empty-token check; its exceptions reach the same catch
					// blocks as the authentication call.
					String networkName = getNetworkInfo(networkUrl,
							authToken);
					// Without a token nothing is stored and the failure is reported.
					if (authToken != null && !"".equals(authToken)) {
						// Order matters: createNetwork must come before getNetworkByURL, which
						// reads back the record just written.
						storeNetworkInfo(networkUrl, authToken);
						storeContextInfo(networkUrl, authToken);
						createNetwork(networkUrl, networkName, userId, token,
								authToken);
						
						Network network = networkManager.getNetworkByURL(networkUrl);

						// store network context info to session
						CVUtil.storeContextInfo(network, authToken,
								GAppsLoginActivity.this);

						// The gapps session is ended only after everything is stored; an exception
						// from the logout post skips the success message.
						gappsLogout();

						sendMsg(HANDLER_MSG_TYPE_LOGIN_SUCCEED);
					} else {
						sendMsg(HANDLER_MSG_TYPE_OPERATION_FAIL);
					}

				} catch (ConnectionException e) {
					sendMsg(HANDLER_MSG_TYPE_CONNECTION_ERROR);
				} catch (FailException e) {
					sendMsg(HANDLER_MSG_TYPE_OPERATION_FAIL);
				}
				GAppsLoginActivity.this.handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Stores the token from the URL as the password and the URL's user id as userId, with status 1
	 * and type gapps.
	 */
	private void createNetwork(String networkUrl, String networkName,
			String userName, String gappsToken, String token) {
		NetworkManager networkManager = new NetworkManager(this);
		Network network = new Network();
		network.setUrl(networkUrl);
		network.setUserId(userName);
		network.setPassword(gappsToken);
		network.setName(networkName);
		network.setStatus("1");
		network.setType("gapps");
		networkManager.createNetwork(network);
	}

	/**
	 * Returns result.network_name, or an empty string when the JSON cannot be parsed or lacks that
	 * field.
	 */
	protected String getNetworkName(String jsonData) {
		String networkName = "";
		try {
			networkName = new JSONObject(jsonData).getJSONObject("result")
					.getString("network_name");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return networkName;
	}

	/**
	 * Skips the client's token-expiry check, since the token has just come from authenticateUser.
	 */
	protected String getNetworkInfo(String networkUrl, String authToken)
			throws ConnectionException, FailException {
		final String method = "mobile.get_context_info";
		String strResult;
		ClearvaleClient cvReqClient = new ClearvaleClient(networkUrl, method,
				this);
		cvReqClient.setForceCheckTokenExpired(false);
		cvReqClient.setAuthToken(authToken);
		strResult = cvReqClient.doGet();
		return getNetworkName(strResult);

	}

	/**
	 * Writes to the ClearvaleAppInfo preferences file that storeContextInfo also fills.
	 */
	protected void storeNetworkInfo(String networkURL, String token) {
		SharedPreferences settings = getSharedPreferences(
				"ClearvaleAppInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		editor.putString("NETWORK_URL", networkURL);
		editor.putString("USER_TOKEN", token);
		editor.commit();
	}

	protected void storeContextInfo(String networkUrl, String authToken)
			throws ConnectionException, FailException {
		final String method = "mobile.get_context_info";
		String strResult;

		ClearvaleClient cvReqClient = new ClearvaleClient(networkUrl, method,
				this);
		cvReqClient.setAuthToken(authToken);
		cvReqClient.setForceCheckTokenExpired(false);
		strResult = cvReqClient.doGet();

		SharedPreferences settings = getSharedPreferences(
				"ClearvaleAppInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();

		// commit runs only if every field parses, so a missing key or a non-integer
		// saved_file_enabled leaves the stored preferences unchanged.
		try {
			JSONObject jsonAllObj = new JSONObject(strResult);
			JSONObject jsonObj = jsonAllObj.getJSONObject("result");

			String networkName = jsonObj.getString("network_name");
			editor.putString("NETWORK_NAME", networkName);

			String userId = jsonObj.getString("user_guid");
			editor.putString("USER_ID", userId);

			String networkPath = jsonObj.getString("network_url");
			editor.putString("SITE_URL", networkPath);

			String networkId = jsonObj.getString("site_id");
			editor.putString("SITE_ID", networkId);

			// USER_NAME gets the same user_guid value as USER_ID.
			editor.putString("USER_NAME", userId);

			int savedFileEnabled = jsonObj.getInt("saved_file_enabled");
			// 1 becomes true; 0 or any other number becomes false.
			editor.putBoolean("SAVED_FILE_ENABLED",
					1 == savedFileEnabled);

			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message codes for handler; the two failure codes are negative.
	 */
	private final int HANDLER_MSG_TYPE_ADD_NETWORK_DONE = 1006;
	private final int HANDLER_MSG_TYPE_LOGIN_SUCCEED = 1;
	private final int HANDLER_MSG_TYPE_OPERATION_FAIL = -1;
	private final int HANDLER_MSG_TYPE_CONNECTION_ERROR = -2;

	/**
	 * Created while the activity is constructed, so it is bound to the main looper and its
	 * handleMessage can touch views.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case HANDLER_MSG_TYPE_CONNECTION_ERROR:
				handleException(R.string.connectionError);
				break;
			case HANDLER_MSG_TYPE_OPERATION_FAIL:
				handleException(R.string.operationFail);
				break;
			case HANDLER_MSG_TYPE_LOGIN_SUCCEED:
				loginSucceed();
				break;
			default:
				break;
			}
		}
	};

	private void handleException(int errorMsgId) {
		// The loading view kept up on the success URL gives way to the page again.
		webView.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
	}

	private void sendMsg(int msgType) {
		Message msg = handler.obtainMessage();
		msg.what = msgType;
		handler.sendMessage(msg);
	}

	/**
	 * With comFromOut true, the fileId and contentType extras choose the next screen; otherwise
	 * the network list opens. The network looked up by the host extra must exist for its id to be
	 * read.
	 */
	private void loginSucceed() {
		Intent intent = new Intent();

		NetworkManager networkManager = new NetworkManager(this);
		Network network = networkManager.getNetworkByURL(this.getIntent()
				.getStringExtra("host"));

		if (getIntent().getBooleanExtra("comFromOut", false)) {
			intent.putExtra("comFromOut", true);
			intent.putExtra("networkId", String.valueOf(network.getId()));
			// fileId must be numeric text. A value of 0 opens the contentUrl extra in the web
			// reader; for example, fileId 12 with contentType task opens TaskViewActivity with
			// task_id 12.
			if (Integer.parseInt(getIntent().getStringExtra("fileId")) != 0) {
				if ("task".equals(this.getIntent()
						.getStringExtra("contentType"))) {
					intent.setClass(this, TaskViewActivity.class);
					intent.putExtra("task_id", this.getIntent()
							.getStringExtra("fileId"));
				} else if ("poll".equals(this.getIntent()
						.getStringExtra("contentType"))) {
					intent.setClass(this, PollViewActivity.class);
					intent.putExtra("fileId", this.getIntent()
							.getStringExtra("fileId"));
				} else {
					intent.setClass(this, FileReadActivity.class);
					intent.putExtra("fileId", this.getIntent()
							.getStringExtra("fileId"));
				}
			} else {
				intent.setClass(this, FileReadInWebActivity.class);
				intent.putExtra("contentUrl", this.getIntent()
						.getStringExtra("contentUrl"));
			}
		} else {
			intent.setClass(this, NetworkListActivity.class);
		}

		startActivity(intent);
		finish();
	}

	// Handle Android hardware buttons.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ignoring repeats makes a held back key trigger this only once; it opens the network list
		// and clears cookies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Intent intent = new Intent(this, NetworkListActivity.class);
			startActivity(intent);
			quit();
		}
		return false;
	}

	private void gappsLogout() throws ConnectionException, FailException {
		// Handles null in either position: "".equalsIgnoreCase(null) is false, so the null check
		// then stops the post.
		if (!"".equalsIgnoreCase(getIntent().getStringExtra("gappsLogoutUrl"))
				&& getIntent().getStringExtra("gappsLogoutUrl") != null) {
			ClearvaleClient clearvaleClient = new ClearvaleClient();
			clearvaleClient.doPost(getIntent().getStringExtra("gappsLogoutUrl"));
		}
	}

	private void quit() {
		// Drops the web sign-in cookies on each exit that goes through quit.
		CookieManager.getInstance().removeAllCookie();
		finish();
	}

}
