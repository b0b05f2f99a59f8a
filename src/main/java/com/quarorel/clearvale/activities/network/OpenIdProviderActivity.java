/*
 * Shows a WebView that loads a locally built OpenID form and checks the URL of each finished page
 * to decide how the login ended. CVWebViewClient hides the view while a page loads and hands each
 * finished URL, with its scheme removed, to monitorWebViewUrl. A callback URL carrying the login
 * marker is split into network URL, token and user id and returned with LOGIN_SUCCEED. Known
 * failure pages return LOGIN_FAILED, and any other page is shown so the user can go on. Both
 * endings clear all WebView cookies before the screen finishes.
 */
package com.quarorel.clearvale.activities.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.util.Constant;

import org.json.JSONObject;

public class OpenIdProviderActivity extends Activity {

    private WebView webView = null;
    private LinearLayout mLoadingLayout;
    String networkUrl;
    String openIdUrl;
    String token = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Set window feature: replace header */
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.entity_show_on_web);
        webView = (WebView) findViewById(R.id.entityWebView);
        mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
        networkUrl = getIntent().getStringExtra("networkUrl");
        openIdUrl = getIntent().getStringExtra("openIdUrl");

        webView.getSettings().setJavaScriptEnabled(true);
        // The client is set before loadData, so the first page also goes through CVWebViewClient.
        webView.setWebViewClient(new CVWebViewClient());

        // WebView methods run on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both user values are HTML-escaped before they are placed between the form
                // fragments, so a quote or angle bracket in a URL cannot break the markup.
                webView.loadData(Constant.OPEN_FORM_FRONT + htmlText(networkUrl) + Constant.OPEN_FORM_MIDDLE
                            + htmlText(openIdUrl) + Constant.OPEN_FORM_BEHIND, "text/html", null);
            }
        });
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
        prepareNavigation();

    }

    protected void prepareNavigation() {
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(R.string.authenticate);
    }

    /**
     * Escapes HTML special characters. A null value stays null, and string concatenation then
     * inserts the text null.
     */
    private static String htmlText(String value) {
        return value == null ? null : TextUtils.htmlEncode(value);
    }

    /**
     * Receives the page URL with its scheme removed. Example: for host/marker/abc/42, where marker
     * is the success segment, networkURL is host (the text before the slash in front of the
     * marker). The token is abc (from after the marker and its slash up to the last slash) and
     * userId is 42 (after the last slash).
     */
    private void monitorWebViewUrl(String url) {
        Intent intent = new Intent();
        if (url.contains("iphone_user_login_OK3A14Z")) {
            int startNum = url.indexOf("/iphone_user_login_OK3A14Z");
            String networkURL = url.substring(0, startNum);

            int begin = url.indexOf("iphone_user_login_OK3A14Z");
            int lastIndex = url.lastIndexOf("/");
            // Because the split uses the last slash, a token that itself holds slashes is kept
            // whole.
            String token = url.substring(begin + "iphone_user_login_OK3A14Z".length() + 1, lastIndex);
            String userId = url.substring(lastIndex + 1);

            intent.putExtra("networkUrl", networkURL);
            intent.putExtra("token", token);
            intent.putExtra("userId", userId);

            setResult(Constant.LOGIN_SUCCEED, intent);
            quit();
        } else if (url.contains("view=mobile_app") && url.contains("e=yes")) {
            setResult(Constant.LOGIN_FAILED, intent);
            quit();
        } else if (url.contains(networkUrl + "/pg/dashboard/") || url.contains(networkUrl + "/login.php")) {
            setResult(Constant.LOGIN_FAILED, intent);
            quit();
        } else {
            // Any other page is a provider step for the user, so the loading layer shown by
            // onPageStarted is swapped for the page.
            webView.setVisibility(View.VISIBLE);
            webView.requestFocus();
            mLoadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Cookies are cleared so the next attempt starts without the provider session left from this
     * one.
     */
    private void quit() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        this.finish();
    }

    /**
     * Returns true only when id is non-empty and a Network with that numeric id exists. A null or
     * empty id gives false, and a non-numeric id throws NumberFormatException.
     */
    protected boolean isExists(String id) {
        boolean exists = false;
        NetworkManager networkManager = new NetworkManager(this);
        Network network = null;

        if (id != null && !"".equals(id)) {
            if (id != null && !"".equals(id)) {
                network = networkManager.getNetwork(Integer.parseInt(id));
                if (network != null) {
                    exists = true;
                    return exists;
                }
            }
            networkManager.close();
        }
        return exists;
    }

    protected void createNetwork(String username, String password, String networkUrl, String networkName) {
        NetworkManager networkManager = new NetworkManager(this);
        Network network = new Network();
        network.setUrl(networkUrl);
        network.setUserId(username);
        network.setPassword(password);
        network.setName(networkName);
        network.setStatus("1");
        networkManager.createNetwork(network);
    }

    /**
     * Marks the stored Network with this id as status "1"; the id must parse and name an existing
     * row.
     */
    protected void updateStatus(String id) {
        NetworkManager networkManager = new NetworkManager(this);
        Network network = networkManager.getNetwork(Integer.parseInt(id));
        network.setStatus("1");
        networkManager.updateNetwork(network);
        networkManager.close();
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
     * Returns result.network_name, or an empty string when the JSON cannot be parsed or lacks the
     * key.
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

    protected void storeNetworkInfo(String networkURL, String token) {
        SharedPreferences settings = getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("NETWORK_URL", networkURL);
        editor.putString("USER_TOKEN", token);
        editor.commit();
    }

    /**
     * Works like the login screen's version except that USER_NAME takes the given username;
     * nothing is committed if any field is missing.
     */
    protected void storeContextInfo(String networkUrl, String authToken, String username) throws ConnectionException,
            FailException {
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
            editor.putString("USER_NAME", username);
            int savedFileEnabled = subJsonObject.getInt("saved_file_enabled");
            editor.putBoolean("SAVED_FILE_ENABLED", (1 == savedFileEnabled));
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CVWebViewClient extends WebViewClient {

        /**
         * Every navigation hides the page behind the loading layout until onPageFinished decides
         * what to show.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            webView.setVisibility(View.GONE);
            mLoadingLayout.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            String temp = url;
            if (temp.regionMatches(true, 0, "http://", 0, 7)) {
                temp = temp.substring(7);
            }
            if (temp.regionMatches(true, 0, "https://", 0, 8)) {
                temp = temp.substring(8);
            }
            monitorWebViewUrl(temp);
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

    }

}
