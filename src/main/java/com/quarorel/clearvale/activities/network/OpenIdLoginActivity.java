/*
 * Collects an OpenID URL for a network, hands the login to OpenIdProviderActivity, and on a
 * successful result registers the network in the background before moving to the next screen.
 * doNext starts the provider for a result, and onActivityResult either shows a dialog or calls
 * addNetwork. addNetwork hides the form, shows a loading view and runs the server calls on a
 * worker thread. The worker reports only through handler, so the form, toasts and screen changes
 * happen on the UI thread. The login is saved both in the "ClearvaleAppInfo" preferences and as a
 * Network record of type openid.
 */
package com.quarorel.clearvale.activities.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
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

public class OpenIdLoginActivity extends Activity {

    /**
     * Dialog ids for onCreateDialog: 1000 when the field is empty, 1001 when the provider reports
     * a failed login.
     */
    private static final int NO_OPENID_URL = 1000;
    private static final int INVALID_OPENID_URL = 1001;

    private TextView networkUrl = null;
    private EditText openIdUrl = null;
    private LinearLayout openIdLoginMainView;
    private LinearLayout mLoadingLayout;
    private UserDAO userDAO;

    /**
     * Runs on the UI thread. -2 and -1 show the form again with a toast and 1 opens the next
     * screen. Any other code, such as the 1006 that addNetwork always sends last, is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case Constant.CONNECTION_ERROR:
                handleException(R.string.connectionError);
                break;
            case Constant.FAILURE:
                handleException(R.string.operationFail);
                break;
            case Constant.OK:
                loginSucceed();
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Set window feature: replace header */
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.openid_login);
        // The launching intent must carry the "network" extra, because the value is used at once
        // without a null check.
        String url = getIntent().getStringExtra("network");
        // regionMatches with ignoreCase true compares the first 7 or 8 characters, so an
        // upper-case scheme is removed as well.
        if (url.regionMatches(true, 0, "http://", 0, 7)) {
            url = url.substring(7);
        }
        if (url.regionMatches(true, 0, "https://", 0, 8)) {
            url = url.substring(8);
        }
        openIdLoginMainView = (LinearLayout) findViewById(R.id.openIdLoginMainView);
        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
        networkUrl = (TextView) findViewById(R.id.network_name);
        networkUrl.setText(url);
        openIdUrl = (EditText) findViewById(R.id.openIdUrl);
        openIdUrl.setText("");
        // setFeatureInt comes after setContentView and installs the header layout, so
        // prepareNavigation can only find the title and button after this call.
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        prepareNavigation();
    }

    /**
     * Button handler. An empty field opens the NO_OPENID_URL dialog; otherwise the provider screen
     * starts with request code 1, and its result comes back to onActivityResult. A field holding
     * only spaces passes the check and is sent as an empty string after trim.
     */
    public void doNext(View v) {
        if (openIdUrl.getText() != null && !"".equals(openIdUrl.getText().toString())) {
            Intent intent = new Intent();
            intent.setClass(this, OpenIdProviderActivity.class);
            intent.putExtra("networkUrl", networkUrl.getText().toString());
            intent.putExtra("openIdUrl", openIdUrl.getText().toString().trim());
            this.startActivityForResult(intent, 1);
        } else {
            showDialog(NO_OPENID_URL);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result codes set by OpenIdProviderActivity: 3002 success, 3003 failure
        switch (resultCode) {
        // The extras come from the callback URL parsed by OpenIdProviderActivity. Any other result
        // code, such as the one from a plain back press, does nothing here.
        case Constant.LOGIN_SUCCEED:
            addNetwork(data.getStringExtra("networkUrl"), data.getStringExtra("userId"), data.getStringExtra("token"));
            break;
        case Constant.LOGIN_FAILED:
            showDialog(INVALID_OPENID_URL);
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case NO_OPENID_URL:
            builder.setMessage(R.string.provideOpenIdUrl);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            break;
        case INVALID_OPENID_URL:
            builder.setMessage(R.string.invalidOpenIdUrl);
            builder.setTitle(R.string.loginFailed);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            break;
        }
        return builder.create();
    }

    /**
     * Fills the custom header installed in onCreate with the title and a visible right button
     * labelled Save.
     */
    protected void prepareNavigation() {
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(R.string.buttonAddANetwork);

        Button headerRightButton = (Button) findViewById(R.id.buttonHeaderRight);
        headerRightButton.setVisibility(View.VISIBLE);
        headerRightButton.setText(R.string.buttonSave);
    }

    /**
     * Runs after a successful provider login, with the values it parsed from the callback URL. The
     * form is hidden before the thread starts and only handleException brings it back; on success
     * loginSucceed leaves the screen instead.
     */
    private void addNetwork(String networkUrl, String userId, String token) {
        userDAO = new UserDAO(this);
        openIdLoginMainView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {
                // Built before any work, this LOAD_DONE message is sent last on every path, after
                // the result message, and handleMessage drops it.
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                NetworkManager networkManager = new NetworkManager(OpenIdLoginActivity.this);
                try {
                    // Exchanges the OpenID user id and token for an auth token. getNetworkInfo
                    // then reads the network name through the same context call that
                    // storeContextInfo makes again.
                    String authToken = CVUtil.authenticateUser(networkUrl, userId, token, "openid");
                    String networkName = getNetworkInfo(networkUrl, authToken);
                    // Without an auth token nothing is stored and the failure is reported.
                    if (authToken != null && !"".equals(authToken)) {
                        // Order matters: the preferences are written first, then the Network row
                        // is created, and only after that can getNetworkByURL find the row for
                        // CVUtil.storeContextInfo.
                        storeNetworkInfo(networkUrl, authToken);
                        storeContextInfo(networkUrl, authToken);
                        createNetwork(networkUrl, networkName, userId, token, authToken);
                        Network network = networkManager.getNetworkByURL(networkUrl);
                        CVUtil.storeContextInfo(network, authToken, OpenIdLoginActivity.this);
                        sendMsg(Constant.OK);
                    } else {
                        sendMsg(Constant.FAILURE);
                    }
                } catch (ConnectionException e) {
                    sendMsg(Constant.CONNECTION_ERROR);
                } catch (FailException e) {
                    sendMsg(Constant.FAILURE);
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Saves an openid-type Network with status "1"; the OpenID token from the provider goes into
     * the password field.
     */
    private void createNetwork(String networkUrl, String networkName, String userId, String openIdToken, String token) {
        NetworkManager networkManager = new NetworkManager(this);
        Network network = new Network();
        network.setUrl(networkUrl);
        network.setUserId(userId);
        network.setPassword(openIdToken);
        network.setName(networkName);
        network.setStatus("1");
        network.setType("openid");
        networkManager.createNetwork(network);
    }

    /**
     * Commits the URL and the auth token to the private ClearvaleAppInfo preferences, the same
     * file that storeContextInfo fills.
     */
    protected void storeNetworkInfo(String networkURL, String token) {
        SharedPreferences settings = getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("NETWORK_URL", networkURL);
        editor.putString("USER_TOKEN", token);
        editor.commit();
    }

    protected String getNetworkInfo(String networkUrl, String authToken) throws ConnectionException, FailException {
        String method = "mobile.get_context_info";
        ClearvaleClient cvReqClient = new ClearvaleClient(networkUrl, method, this);
        cvReqClient.setForceCheckTokenExpired(false);
        cvReqClient.setAuthToken(authToken);
        String strResult = cvReqClient.doGet();
        return getNetworkName(strResult);
    }

    /**
     * Reads result.network_name from the response. On unparsable JSON or a missing key the stack
     * trace is printed and an empty string is returned, so the Network row gets an empty name.
     */
    protected String getNetworkName(String jsonData) {
        JSONObject jsonObject;
        JSONObject subJsonObject;
        String networkName = "";
        try {
            jsonObject = new JSONObject(jsonData);
            subJsonObject = jsonObject.getJSONObject("result");
            networkName = subJsonObject.getString("network_name");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkName;
    }

    /**
     * Fetches the context info again and copies its fields into the preferences. The editor
     * commits only after the last key, so one missing or malformed field means none of these keys
     * are written.
     */
    protected void storeContextInfo(String networkUrl, String authToken) throws ConnectionException, FailException {
        String method = "mobile.get_context_info";
        ClearvaleClient cvReqClient = new ClearvaleClient(networkUrl, method, this);
        cvReqClient.setAuthToken(authToken);
        cvReqClient.setForceCheckTokenExpired(false);
        String strResult = cvReqClient.doGet();

        SharedPreferences settings = getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        JSONObject jsonObject;
        JSONObject subJsonObject;
        try {
            jsonObject = new JSONObject(strResult);
            subJsonObject = jsonObject.getJSONObject("result");
            String networkName = subJsonObject.getString("network_name");
            editor.putString("NETWORK_NAME", networkName);
            String userId = subJsonObject.getString("user_guid");
            editor.putString("USER_ID", userId);
            String networkPath = subJsonObject.getString("network_url");
            editor.putString("SITE_URL", networkPath);
            String networkId = subJsonObject.getString("site_id");
            editor.putString("SITE_ID", networkId);
            // USER_NAME holds the user_guid value, the same as USER_ID.
            editor.putString("USER_NAME", userId);
            int savedFileEnabled = subJsonObject.getInt("saved_file_enabled");
            // Stored as true only when the value is exactly 1; 0 or 2 both give false.
            editor.putBoolean("SAVED_FILE_ENABLED", (1 == savedFileEnabled));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleException(int errorMsgId) {
        // The form hidden by addNetwork comes back, so the user can try again.
        openIdLoginMainView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
    }

    /**
     * obtainMessage takes a pooled Message and only what is set, so handleMessage switches on the
     * flag alone.
     */
    private void sendMsg(int flag) {
        Message msg = handler.obtainMessage();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    /**
     * Picks the next screen. The Network is looked up by this screen's "host" extra, not by the
     * URL the provider returned.
     */
    private void loginSucceed() {
        Intent intent = new Intent();
        NetworkManager networkManager = new NetworkManager(this);
        Network network = networkManager.getNetworkByURL(getIntent().getStringExtra("host"));
        // When comFromOut is true the intent must carry fileId as a decimal string. A value of 0
        // opens contentUrl in FileReadInWebActivity; any other number opens a task, poll or file
        // according to contentType.
        if (getIntent().getBooleanExtra("comFromOut", false)) {
            intent.putExtra("comFromOut", true);
            intent.putExtra("networkId", String.valueOf(network.getId()));
            if (Integer.parseInt(getIntent().getStringExtra("fileId")) != 0) {
                // contentType "task" sends the id as task_id; "poll" and every other type send it
                // as fileId, and unknown types open FileReadActivity.
                if ("task".equals(getIntent().getStringExtra("contentType"))) {
                    intent.setClass(this, TaskViewActivity.class);
                    intent.putExtra("task_id", getIntent().getStringExtra("fileId"));
                } else if ("poll".equals(getIntent().getStringExtra("contentType"))) {
                    intent.setClass(this, PollViewActivity.class);
                    intent.putExtra("fileId", getIntent().getStringExtra("fileId"));
                } else {
                    intent.setClass(this, FileReadActivity.class);
                    intent.putExtra("fileId", getIntent().getStringExtra("fileId"));
                }
            } else {
                intent.setClass(this, FileReadInWebActivity.class);
                intent.putExtra("contentUrl", getIntent().getStringExtra("contentUrl"));
            }
        } else {
            intent.setClass(this, NetworkListActivity.class);
        }
        startActivity(intent);
        finish();
    }
    
    /**
     * A first back press, not the repeats of a held key, opens NetworkListActivity and closes this
     * screen. The method returns false for every key, including back, so it never reports the
     * event as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Intent intent = new Intent(this, NetworkListActivity.class);
            startActivity(intent);
            finish();
        }
        return false;
    }
    
}
