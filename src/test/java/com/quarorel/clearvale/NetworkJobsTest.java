/*
 * Robolectric tests for adding a network, the three sign-ins (password, Google Apps web login,
 * OpenID), reopening a saved network, the home grid, logout and quitting. The web logins are
 * driven by hand. loadedPage reads the HTML the activity gave its WebView, and post submits forms
 * to the HTTPS server with redirects turned off. pageFinished then passes the resulting URL to the
 * activity's WebViewClient as if the page had loaded. Dialog and toast helpers poll Robolectric
 * shadows until the expected message shows, then idle the main looper so click handlers run. Saved
 * state is checked through NetworkManager and the ClearvaleAppInfo shared preferences.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityListMainActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MembersActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.mystreams.MyStreamsActivity;
import com.quarorel.clearvale.activities.network.GAppsLoginActivity;
import com.quarorel.clearvale.activities.network.LoginActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.network.NetworkEditActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.activities.network.OpenIdLoginActivity;
import com.quarorel.clearvale.activities.network.OpenIdProviderActivity;
import com.quarorel.clearvale.activities.recent.RecentActivity;
import com.quarorel.clearvale.activities.savedfiles.SavedFilesActivity;
import com.quarorel.clearvale.activities.tasks.TaskActivity;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.util.ImageDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

/** J2-J6 and J8-J11: networks, the three logins, the home grid, logout and leaving. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

	/**
	 * Site root that form actions and redirect URLs are compared against.
	 */
	static final String SITE = "https://" + Ui.HOST;

	@Test
	public void j2_addNetworkChecksTheAddressThenOffersTheLoginMethods() {
		Ui.freshServer();
		NetworkListActivity list = Ui.launch(NetworkListActivity.class, null);
		Ui.click(list, R.id.buttonAddANetwork);
		NetworkEditActivity edit = Ui.follow(NetworkEditActivity.class);
		// Text that is not an address is refused with a toast and no dialog.
		Ui.type(edit, R.id.networkAddURL, "no address");
		Ui.click(edit, R.id.buttonHeaderRight);
		assertEquals(edit.getString(R.string.urlFormatError), ShadowToast.getTextOfLatestToast());

		// An upper-case scheme is accepted; the method dialog then offers all three sign-ins.
		Ui.type(edit, R.id.networkAddURL, "HTTPS://127.0.0.1");
		Ui.click(edit, R.id.buttonHeaderRight);
		Dialog methods = methodDialog();
		assertEquals(View.VISIBLE, methods.findViewById(R.id.gappsLogin).getVisibility());
		assertEquals(View.VISIBLE, methods.findViewById(R.id.openIdLogin).getVisibility());
		methods.findViewById(R.id.normalLogin).performClick();
		Intent login = Ui.nextIntent();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// The network extra is the bare host, without the scheme that was typed.
		assertEquals(Ui.HOST, login.getStringExtra("network"));
	}

	@Test
	public void j3_passwordLoginAlertsOnEmptyFieldsAndWrongPasswordThenSavesTheNetwork() {
		Ui.freshServer();
		loginMethods().findViewById(R.id.normalLogin).performClick();
		LoginActivity login = Ui.follow(LoginActivity.class);
		// Each empty field raises its own alert, which must be dismissed before the next tap.
		Ui.click(login, R.id.buttonHeaderRight);
		answer(R.string.emptyUserName, Dialog.BUTTON_POSITIVE);
		Ui.type(login, R.id.username, "alice");
		Ui.click(login, R.id.buttonHeaderRight);
		answer(R.string.emptyPassword, Dialog.BUTTON_POSITIVE);
		Ui.type(login, R.id.password, "wrong");
		Ui.click(login, R.id.buttonHeaderRight);
		// A wrong password raises authFiled, clears the password field and saves nothing.
		answer(R.string.authFiled, Dialog.BUTTON_POSITIVE);
		assertEquals("", Ui.text(login, R.id.password));
		assertTrue(networks().isEmpty());

		Ui.type(login, R.id.password, "alice123");
		Ui.click(login, R.id.buttonHeaderRight);
		NetworkListActivity list = Ui.follow(NetworkListActivity.class);
		assertEquals("[Test Network]", Ui.rows((ListView) list.findViewById(R.id.networks)).toString());
		Network n = network();
		// A password login stores the typed user name as user id, type normal and status "1".
		assertEquals("alice 127.0.0.1 normal 1", n.getUserId() + " " + n.getUrl() + " " + n.getType() + " " + n.getStatus());
	}

	@Test
	public void j4_gappsWebLoginAddsTheNetwork() throws IOException {
		NetworkListActivity list = gappsLogin();
		assertEquals("[Test Network]", Ui.rows((ListView) list.findViewById(R.id.networks)).toString());
		Network n = network();
		// Web logins store the numeric id 2, taken from the last segment of the success URL, not
		// the typed name.
		assertEquals("2 gapps 1", n.getUserId() + " " + n.getType() + " " + n.getStatus());
		// The saved password has the same 24-character form as the token in the success URL.
		assertTrue(n.getPassword().matches("[A-Za-z0-9]{24}"));
		assertEquals("2", prefs().getString("USER_ID", null));
	}

	@Test
	public void j5_openIdLoginAsksForAUrlRejectsAnUnknownOneThenAddsTheNetwork() throws IOException {
		Ui.freshServer();
		loginMethods().findViewById(R.id.openIdLogin).performClick();
		OpenIdLoginActivity openId = Ui.follow(OpenIdLoginActivity.class);
		// Save with no URL raises provideOpenIdUrl before any provider screen starts.
		Ui.click(openId, R.id.buttonHeaderRight);
		answer(R.string.provideOpenIdUrl, Dialog.BUTTON_POSITIVE);

		// For an unknown identity the server's answer carries e=yes, which the app turns into the
		// invalidOpenIdUrl alert.
		String marker = openIdProvider(openId, "https://127.0.0.1/openid/nobody", null);
		assertTrue(marker, marker.contains("view=mobile_app") && marker.contains("e=yes"));
		answer(R.string.invalidOpenIdUrl, Dialog.BUTTON_POSITIVE);

		// A known identity with its password goes through the allow page to the success URL.
		marker = openIdProvider(openId, "https://127.0.0.1/openid/alice", "alice123");
		assertTrue(marker, marker.startsWith(SITE + "/iphone_user_login_OK3A14Z/"));
		NetworkListActivity list = Ui.follow(NetworkListActivity.class);
		assertEquals("[Test Network]", Ui.rows((ListView) list.findViewById(R.id.networks)).toString());
		Network n = network();
		assertEquals("2 openid 1", n.getUserId() + " " + n.getType() + " " + n.getStatus());
	}

	@Test
	public void j6_openingASavedNetworkRefreshesTheTokenAndShowsHome() {
		Ui.freshServer();
		NetworkListActivity list = Ui.addNetworkAndLogin("alice", "alice123");
		// Token from the first login, kept to show that opening the network issues a new one.
		String loginToken = prefs().getString("USER_TOKEN", null);
		Ui.row(list, R.id.networks, 0);
		HomeActivity home = Ui.follow(HomeActivity.class);

		SharedPreferences p = prefs();
		String token = p.getString("USER_TOKEN", null);
		assertTrue(token.matches("[A-Za-z0-9]{32}"));
		assertNotEquals(loginToken, token);
		// NETWORK_ID is the saved network's row id.
		assertEquals(networks().get(0).getId(), p.getInt("NETWORK_ID", -1));
		assertEquals(Ui.HOST + " 2 alice " + SITE + " Test Network", p.getString("NETWORK_URL", null) + " "
				+ p.getString("USER_ID", null) + " " + p.getString("USER_NAME", null) + " "
				+ p.getString("SITE_URL", null) + " " + p.getString("NETWORK_NAME", null));
		assertTrue(p.getBoolean("NETWORK_ONLINE", false) && p.getBoolean("SAVED_FILE_ENABLED", false));
		// SESSION_EXPIRED_TIME is in epoch seconds, hence the division of the millisecond clock by
		// 1000; it must lie in the future.
		assertTrue(p.getLong("SESSION_EXPIRED_TIME", 0) > System.currentTimeMillis() / 1000);
		assertEquals("Test Network", Ui.text(home, R.id.headerTitle));
	}

	@Test
	public void j8_backOnTheNetworkListAsksThenQuits() {
		Ui.freshServer();
		NetworkListActivity list = Ui.addNetworkAndLogin("alice", "alice123");
		File cache = new File(ImageDownloader.CACHE_DIR);
		// Creates the image cache directory so its removal on quit can be checked.
		cache.mkdirs();
		back(list);
		// Negative keeps the list open; nothing is cleared.
		answer(R.string.quitMessage, Dialog.BUTTON_NEGATIVE);
		assertFalse(list.isFinishing());

		back(list);
		// Positive finishes the list, kills the process, empties the preferences and deletes the
		// cache, but the saved network stays.
		answer(R.string.quitMessage, Dialog.BUTTON_POSITIVE);
		assertTrue(list.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(cache.exists());
		assertEquals(1, networks().size());
	}

	@Test
	public void j9_homeGridShowsTheTilesAndEachOpensItsScreen() {
		HomeActivity home = Ui.loginHome();
		assertEquals("Test Network", Ui.text(home, R.id.headerTitle));
		assertEquals(home.getString(R.string.buttonLogout), Ui.text(home, R.id.buttonHeaderRight));
		// Tile labels in grid order; assertTilesOpen below expects its screens in this same order.
		assertEquals("[My Streams, Tasks, My Page, Participants, Communities, Recent Items, Saved Files, Network]",
				tiles(home).toString());
		assertTilesOpen(home, MyStreamsActivity.class, TaskActivity.class, MyPageActivity.class,
				MembersActivity.class, CommunityListMainActivity.class, RecentActivity.class,
				SavedFilesActivity.class, NetworkActivity.class);
	}

	@Test
	public void j10_logoutMarksTheNetworkAndTheNextOpenAsksForALogin() {
		HomeActivity home = Ui.loginHome();
		// The header's right button is the logout button on home.
		Ui.click(home, R.id.buttonHeaderRight);
		NetworkListActivity list = Ui.follow(NetworkListActivity.class);
		assertTrue(home.isFinishing());
		// Logout sets status "0" on the saved network instead of removing it.
		assertEquals("0", network().getStatus());

		Ui.row(list, R.id.networks, 0);
		LoginActivity login = Ui.follow(LoginActivity.class);
		// Reopening a logged-out network asks for a login with the user name prefilled.
		assertEquals("alice", Ui.text(login, R.id.username));
		Ui.type(login, R.id.password, "alice123");
		Ui.click(login, R.id.buttonHeaderRight);
		Ui.follow(NetworkListActivity.class);
		// Logging in again updates the same network rather than adding a second, and sets status
		// back to "1".
		assertEquals(1, networks().size());
		assertEquals("1", network().getStatus());
	}

	@Test
	public void j11_backOnHomeLeadsToTheNetworkList() {
		HomeActivity home = Ui.loginHome();
		home.onBackPressed();
		Intent next = Ui.nextIntent();
		assertEquals(NetworkListActivity.class.getName(), next.getComponent().getClassName());
		// CLEAR_TOP returns to an existing network list rather than stacking a new one.
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(home.isFinishing());
	}

	// ---------------------------------------------------------------- helpers

	/** From a fresh start: Add, the address 127.0.0.1, Go; returns the login-method dialog. */
	static Dialog loginMethods() {
		addScreen();
		return methodDialog();
	}

	/** From a fresh start: Add, the address 127.0.0.1, Go; returns the add-network screen. */
	static NetworkEditActivity addScreen() {
		// Ui.launch gets a null intent, as for a cold start.
		NetworkListActivity list = Ui.launch(NetworkListActivity.class, null);
		Ui.click(list, R.id.buttonAddANetwork);
		NetworkEditActivity edit = Ui.follow(NetworkEditActivity.class);
		Ui.type(edit, R.id.networkAddURL, Ui.HOST);
		Ui.click(edit, R.id.buttonHeaderRight);
		return edit;
	}

	/**
	 * Waits for a showing dialog that contains the normalLogin view, so an earlier or unrelated
	 * dialog is not taken.
	 */
	static Dialog methodDialog() {
		Ui.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.normalLogin) != null;
		});
		return ShadowDialog.getLatestDialog();
	}

	/** Waits for an alert with this message. */
	static AlertDialog alertSaying(int message) {
		// The message is resolved once; the lambda stores its find in a one-slot array because it
		// cannot assign a local.
		String text = RuntimeEnvironment.getApplication().getString(message);
		AlertDialog[] d = new AlertDialog[1];
		Ui.waitUntil(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			d[0] = latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
			// String.valueOf turns the CharSequence message into a String, and turns a missing
			// message into "null", which never matches.
			return d[0] != null && text.equals(String.valueOf(shadowOf(d[0]).getMessage()));
		});
		return d[0];
	}

	/** Waits for an alert with this message and taps one of its buttons. */
	static void answer(int message, int button) {
		// button is a Dialog.BUTTON_* constant; idling the looper runs what the click posts before
		// the caller continues.
		alertSaying(message).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForToast(int message) {
		String text = RuntimeEnvironment.getApplication().getString(message);
		// Matches only on text, so a toast with this text still showing from earlier ends the wait
		// at once.
		Ui.waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/**
	 * Signs in as alice on the stand-in's Google Apps pages from the login-method dialog, as the
	 * web view would, and returns the network list the app then shows.
	 */
	static NetworkListActivity gappsLogin() throws IOException {
		Ui.freshServer();
		loginMethods().findViewById(R.id.gappsLogin).performClick();
		GAppsLoginActivity gapps = Ui.follow(GAppsLoginActivity.class);
		String marker = gappsMarker(gapps, "alice123");
		// The success URL ends in a 24-character token and then the user id 2, the values that j4
		// finds saved.
		assertTrue(marker, marker.matches(SITE + "/iphone_user_login_OK3A14Z/[A-Za-z0-9]{24}/2"));
		// Passing the success URL to the WebViewClient is what makes the app read it, save the
		// network and move to the list.
		pageFinished(gapps, marker);
		return Ui.follow(NetworkListActivity.class);
	}

	/** Posts the app's form, then the stand-in's sign-in page; returns where the stand-in sends the web view. */
	static String gappsMarker(GAppsLoginActivity gapps, String password) throws IOException {
		// The first page is the app's own form, whose action is the begin_auth address.
		String begin = attribute(loadedPage(gapps), "action");
		assertEquals(SITE + "/mod/gapps/begin_auth.php", begin);
		// This post answers with the sign-in page rather than a redirect, so post returns its
		// HTML.
		String signIn = post(begin, "source=iphone_app");
		// Tells the activity that the web view reached begin_auth, as happens between the two
		// posts in a real session.
		pageFinished(gapps, begin);
		// The email is sent form-encoded; the answer is the Location of the final redirect.
		return post(SITE + attribute(signIn, "action"), "email=alice%40test.local&password=" + password
				+ "&action=signin");
	}

	/**
	 * Types the OpenID URL, Save, and runs the provider screen's web view through the stand-in's
	 * pages (allowing with the password, if given); hands the provider's result back to the login
	 * screen and returns the last URL the stand-in sent.
	 */
	static String openIdProvider(OpenIdLoginActivity openId, String openIdUrl, String password) throws IOException {
		Ui.type(openId, R.id.openIdUrl, openIdUrl);
		Ui.click(openId, R.id.buttonHeaderRight);
		// Save starts the provider screen by intent; the test reads that intent and launches the
		// screen itself.
		Intent request = Ui.nextIntent();
		OpenIdProviderActivity provider = Ui.launch(OpenIdProviderActivity.class, request);
		String form = loadedPage(provider);
		String login = attribute(form, "action");
		assertEquals(SITE + "/action/login", login);
		// The provider form comes prefilled with the OpenID URL that was typed.
		assertTrue(form.contains("value=\"" + openIdUrl + "\""));
		String answer = post(login, "openid_url=" + openIdUrl + "&view=mobile_app&auth_system=openid");
		// With no password the first answer is final: the redirect for an unknown identity.
		if (password != null) {
			assertTrue(answer.contains("Sign in as Alice Andrews"));
			pageFinished(provider, login);
			// The name argument is a regex fragment, so "name=\"guid\" value" finds the hidden
			// guid input and yields its value.
			answer = post(SITE + attribute(answer, "action"), "guid=" + attribute(answer, "name=\"guid\" value")
					+ "&password=" + password + "&action=allow");
		}
		// Handing the last URL to the WebViewClient makes the provider finish with its result.
		pageFinished(provider, answer);
		assertTrue(provider.isFinishing());
		// The provider was launched by the test, not by openId, so its result is handed over by
		// hand and the looper idled to process it.
		shadowOf(openId).receiveResult(request, shadowOf(provider).getResultCode(),
				shadowOf(provider).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return answer;
	}

	/** The page the activity's web view was given to load. */
	static String loadedPage(Activity a) {
		WebView web = (WebView) a.findViewById(R.id.entityWebView);
		// Waits until the activity has called loadData; the returned data is the raw HTML string.
		Ui.waitUntil(() -> shadowOf(web).getLastLoadData() != null);
		return shadowOf(web).getLastLoadData().data;
	}

	/** Tells the activity's web view client that the web view finished loading this URL. */
	static void pageFinished(Activity a, String url) {
		WebView web = (WebView) a.findViewById(R.id.entityWebView);
		// Calls the client directly; nothing is fetched, so this is the only way the activity
		// learns a page finished.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first value of an attribute in a page. */
	static String attribute(String html, String name) {
		// The first match wins; for example, attribute("<form action=\"/x\">", "action") gives
		// "/x". The assert prints the whole page when nothing matches.
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(html);
		assertTrue(html, m.find());
		return m.group(1);
	}

	/** Posts a form to the stand-in; returns the Location of its redirect, else the page. */
	static String post(String url, String form) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		// Redirects are left unfollowed so a 3xx's Location can be returned as the marker URL.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading a header sends the request; a response with no Location is returned as its body
		// text.
		String location = c.getHeaderField("Location");
		if (location != null) {
			return location;
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static void back(Activity a) {
		// Only a key-down is sent; j8 shows it is enough for the list to raise its quit alert.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> tiles(HomeActivity home) {
		GridView grid = (GridView) home.findViewById(R.id.gridview);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each tile view is built from the adapter with no recycled view, and its texts are
			// joined by Ui.texts.
			out.add(Ui.texts(grid.getAdapter().getView(i, null, grid)));
		}
		return out;
	}

	/** Taps every tile in turn and checks the screen each one starts. */
	static void assertTilesOpen(HomeActivity home, Class<?>... screens) {
		List<String> started = new ArrayList<String>();
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < screens.length; i++) {
			// Index i is tapped in turn; screens may be fewer than the tiles, and extra tiles go
			// unchecked.
			Ui.row(home, R.id.gridview, i);
			started.add(Ui.nextIntent().getComponent().getClassName());
			expected.add(screens[i].getName());
		}
		// The lists are compared at the end, so one failure shows every tile's screen at once.
		assertEquals(expected, started);
	}

	static List<Network> networks() {
		// A new NetworkManager on each call reads the stored networks afresh.
		return new NetworkManager(RuntimeEnvironment.getApplication()).getNetworks();
	}

	/** The one saved network, read in full. */
	static Network network() {
		// Takes the id of the first listed network, so with several saved it reads the first.
		return new NetworkManager(RuntimeEnvironment.getApplication()).getNetwork(networks().get(0).getId());
	}

	static SharedPreferences prefs() {
		// The app's preference file, which j8 expects to be empty after quitting.
		return RuntimeEnvironment.getApplication().getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE);
	}
}
