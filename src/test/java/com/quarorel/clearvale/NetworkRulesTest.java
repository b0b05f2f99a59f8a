/*
 * Checks the rules under network setup and login against the test server that Ui.freshServer
 * prepares. Site flags decide whether a network may be added and which login methods are offered.
 * Failed or unreachable logins store no network and report an error, and an expired session is
 * renewed with the stored credentials. Most tests reach the add screen through NetworkJobsTest
 * helpers, pick up started screens with Ui.nextIntent or Ui.follow, and pass activity results back
 * by hand with shadowOf(...).receiveResult, since Robolectric does not run started activities
 * itself. Flags are set before the step that reads them.
 */
package com.quarorel.clearvale;

import static com.quarorel.clearvale.NetworkJobsTest.addScreen;
import static com.quarorel.clearvale.NetworkJobsTest.answer;
import static com.quarorel.clearvale.NetworkJobsTest.assertTilesOpen;
import static com.quarorel.clearvale.NetworkJobsTest.gappsMarker;
import static com.quarorel.clearvale.NetworkJobsTest.methodDialog;
import static com.quarorel.clearvale.NetworkJobsTest.network;
import static com.quarorel.clearvale.NetworkJobsTest.networks;
import static com.quarorel.clearvale.NetworkJobsTest.pageFinished;
import static com.quarorel.clearvale.NetworkJobsTest.prefs;
import static com.quarorel.clearvale.NetworkJobsTest.tiles;
import static com.quarorel.clearvale.NetworkJobsTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityListMainActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberListActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.mystreams.MyStreamsActivity;
import com.quarorel.clearvale.activities.network.GAppsLoginActivity;
import com.quarorel.clearvale.activities.network.LoginActivity;
import com.quarorel.clearvale.activities.network.NetworkEditActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.activities.network.OpenIdLoginActivity;
import com.quarorel.clearvale.activities.network.OpenIdProviderActivity;
import com.quarorel.clearvale.activities.recent.RecentActivity;
import com.quarorel.clearvale.activities.savedfiles.PSavedFilesActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The rules J2-J9 rest on: network info, web login failures, token refresh, the home flags. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRulesTest {

	@Test
	public void networkInfoRejectsAnEcoRootAndSkipsTheMethodDialogWithoutWebLogins() {
		Ui.freshServer();
		// With is_eco_root_network set, the network-info check fails: a toast reports
		// operationFail, no login-method dialog holds a normalLogin entry, and no screen is
		// started.
		StubServer.setSiteFlag("is_eco_root_network", 1);
		NetworkEditActivity edit = addScreen();
		waitForToast(R.string.operationFail);
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.normalLogin));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// With the eco-root, gapps and OpenID flags all off, retrying from the same add screen
		// goes straight to LoginActivity without offering the method dialog.
		StubServer.setSiteFlag("is_eco_root_network", 0);
		StubServer.setSiteFlag("gapps_is_enabled", 0);
		StubServer.setSiteFlag("openid_is_enabled", 0);
		Ui.click(edit, R.id.buttonHeaderRight);
		Intent next = Ui.nextIntent();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.normalLogin));
	}

	@Test
	public void aFailedGappsLoginReturnsToTheAddScreenWithAnAlert() throws Exception {
		Ui.freshServer();
		NetworkEditActivity edit = addScreen();
		// Choosing the gapps login starts GAppsLoginActivity for a result, while the add screen
		// stays open to receive it.
		methodDialog().findViewById(R.id.gappsLogin).performClick();
		Intent request = Ui.nextIntent();
		assertFalse(edit.isFinishing());
		GAppsLoginActivity gapps = Ui.launch(GAppsLoginActivity.class, request);
		String marker = gappsMarker(gapps, "wrong");
		// For a wrong password, the web login ends on this failure marker address under SITE.
		assertEquals(NetworkJobsTest.SITE + "/iphone_user_login_FL3A14Z", marker);
		// Reporting the page as finished at that marker makes the login activity finish with a
		// result, which is then handed to the add screen by hand.
		pageFinished(gapps, marker);
		assertTrue(gapps.isFinishing());
		shadowOf(edit).receiveResult(request, shadowOf(gapps).getResultCode(), shadowOf(gapps).getResultIntent());
		// The add screen answers with a gappsLoginFailed alert; confirming it leaves no network
		// stored.
		answer(R.string.gappsLoginFailed, Dialog.BUTTON_POSITIVE);
		assertTrue(networks().isEmpty());
	}

	@Test
	public void webLoginsWhoseTokenIsRefusedSaveNoNetwork() {
		Ui.freshServer();
		// A marker with a web token the stand-in does not know, as after its restart.
		String stale = NetworkJobsTest.SITE + "/iphone_user_login_OK3A14Z/AAAAAAAAAAAAAAAAAAAAAAAA/2";
		NetworkEditActivity edit = addScreen();
		methodDialog().findViewById(R.id.gappsLogin).performClick();
		GAppsLoginActivity gapps = Ui.follow(GAppsLoginActivity.class);
		// Ending on a marker whose token the server refuses gives an operationFail toast and hides
		// the loading overlay again.
		pageFinished(gapps, stale);
		waitForToast(R.string.operationFail);
		assertEquals(View.GONE, gapps.findViewById(R.id.fullscreenLoading).getVisibility());
		// A page at a short plain address is shown as any other.
		pageFinished(gapps, "http://ab.cd/");
		assertEquals(View.VISIBLE, gapps.findViewById(R.id.entityWebView).getVisibility());

		// Clears the recorded toasts so that the later operationFail check can only match a new
		// toast.
		ShadowToast.reset();
		// The add screen is still open, so its header button brings back the method dialog, this
		// time for OpenID.
		Ui.click(edit, R.id.buttonHeaderRight);
		methodDialog().findViewById(R.id.openIdLogin).performClick();
		OpenIdLoginActivity openId = Ui.follow(OpenIdLoginActivity.class);
		Ui.type(openId, R.id.openIdUrl, "https://127.0.0.1/openid/alice");
		Ui.click(openId, R.id.buttonHeaderRight);
		Intent request = Ui.nextIntent();
		OpenIdProviderActivity provider = Ui.launch(OpenIdProviderActivity.class, request);
		// The provider page ends on the same refused marker; once its result reaches the OpenID
		// screen, that screen shows its form again with the overlay hidden.
		pageFinished(provider, stale);
		shadowOf(openId).receiveResult(request, shadowOf(provider).getResultCode(),
				shadowOf(provider).getResultIntent());
		waitForToast(R.string.operationFail);
		assertEquals(View.VISIBLE, openId.findViewById(R.id.openIdLoginMainView).getVisibility());
		assertEquals(View.GONE, openId.findViewById(R.id.fullscreenLoading).getVisibility());
		// Neither web path stored a network.
		assertTrue(networks().isEmpty());
	}

	@Test
	public void aLoginThatCannotReachTheServerSaysSo() {
		Ui.freshServer();
		addScreen();
		methodDialog().findViewById(R.id.normalLogin).performClick();
		LoginActivity login = Ui.follow(LoginActivity.class);
		Ui.type(login, R.id.username, "alice");
		Ui.type(login, R.id.password, "alice123");
		// Stopping the server after the form is filled makes the login request fail to connect;
		// the finally block restarts it for the tests that follow.
		StubServer.stop();
		try {
			Ui.click(login, R.id.buttonHeaderRight);
			waitForToast(R.string.connectionError);
			// After the connection error, the latest dialog is no longer showing.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void failedRequestsGiveTheirConnectionsBack() throws Exception {
		Ui.freshServer();
		// A download without a token answers 403; the pool holds two connections a host.
		List<Integer> statuses = new ArrayList<Integer>();
		// Three calls on a background thread: if a failed request kept its pooled connection, the
		// third would wait for a free one and be cut off by the 20-second join, leaving fewer than
		// three statuses; a connection failure is recorded as -2.
		Thread calls = new Thread(() -> {
			for (int i = 0; i < 3; i++) {
				try {
					new ClearvaleClient(Ui.HOST, "mobile.download_file").doGet();
				} catch (FailException e) {
					statuses.add(e.getStatusCode());
				} catch (ConnectionException e) {
					statuses.add(-2);
				}
			}
		});
		// As a daemon, a thread stuck waiting on the pool cannot keep the JVM alive after the join
		// gives up.
		calls.setDaemon(true);
		calls.start();
		calls.join(20000);
		assertEquals("[403, 403, 403]", statuses.toString());
	}

	@Test
	public void anExpiredSessionLogsInAgainWithTheNetworksStoredCredentialsAndMode() throws Exception {
		// Logs in through the gapps path, so the stored network's mode is gapps, then opens that
		// network's home screen.
		NetworkListActivity list = NetworkJobsTest.gappsLogin();
		Ui.row(list, R.id.networks, 0);
		HomeActivity home = Ui.follow(HomeActivity.class);
		String token = prefs().getString("USER_TOKEN", null);
		List<String> logins = new ArrayList<String>();
		// Records the body of each auth.gettoken request that passes through the shared client;
		// all other requests pass untouched.
		HttpRequestInterceptor spy = (request, context) -> {
			if (request.getRequestLine().getUri().contains("method=auth.gettoken")) {
				logins.add(EntityUtils.toString(((HttpEntityEnclosingRequest) request).getEntity()));
			}
		};
		// The interceptor goes on the client the app's requests use, which is why it sees the
		// renewal; it is removed in finally by its lambda's class.
		DefaultHttpClient http = ClearvaleClient.getHttpClient();
		http.addRequestInterceptor(spy);
		try {
			// A call made inside a valid session sends no login.
			assertTrue(CVUtil.isSuccess(contextInfo(home, token)));
			assertTrue(logins.isEmpty());

			// Setting the expiry one second in the past, counted in seconds, makes the next call
			// log in again before it runs.
			prefs().edit().putLong("SESSION_EXPIRED_TIME", System.currentTimeMillis() / 1000 - 1).commit();
			assertTrue(CVUtil.isSuccess(contextInfo(home, token)));
		} finally {
			http.removeRequestInterceptorByClass(spy.getClass());
		}
		Network n = network();
		// Exactly one login was sent, as form fields carrying the stored password and
		// auth_system=gapps.
		assertEquals("[username=2&password=" + n.getPassword() + "&auth_system=gapps]", logins.toString());
		assertNotEquals(token, prefs().getString("USER_TOKEN", null));
		// The renewed token replaces the old one, and the new expiry lies at least 59 seconds
		// ahead.
		assertTrue(prefs().getLong("SESSION_EXPIRED_TIME", 0) >= System.currentTimeMillis() / 1000 + 59);
	}

	@Test
	public void openingANetworkWhoseStoredPasswordIsRefusedAsksForALogin() {
		Ui.freshServer();
		NetworkListActivity list = Ui.addNetworkAndLogin("alice", "alice123");
		Network n = network();
		// Only the stored password changes, so the automatic login made when the network is opened
		// is refused.
		n.setPassword("changed-on-the-server");
		new NetworkManager(list).updateNetwork(n);
		// A fresh launch reads the updated network back from storage.
		list = Ui.launch(NetworkListActivity.class, null);
		Ui.row(list, R.id.networks, 0);
		LoginActivity login = Ui.follow(LoginActivity.class);
		// The login screen is prefilled with the stored user name, and the list screen finishes
		// behind it.
		assertEquals("alice", Ui.text(login, R.id.username));
		assertTrue(list.isFinishing());
	}

	@Test
	public void contextFlagsHideTilesAndChooseTheMembersAndSavedFilesScreens() {
		Ui.freshServer();
		// The flags are set before login so that the context info read at login carries them.
		StubServer.setSiteFlag("has_task_list", 0);
		StubServer.setSiteFlag("has_network_page", 0);
		StubServer.setSiteFlag("allow_external_members", 0);
		StubServer.setSiteFlag("saved_file_api", -1);
		NetworkListActivity list = Ui.addNetworkAndLogin("alice", "alice123");
		Ui.row(list, R.id.networks, 0);
		HomeActivity home = Ui.follow(HomeActivity.class);
		// With these flags there is no network or task tile; assertTilesOpen checks that the
		// tiles, in order, open the listed screens, so Members leads to MemberListActivity and
		// Saved Files to PSavedFilesActivity.
		assertEquals("[My Streams, My Page, Members, Communities, Recent Items, Saved Files]", tiles(home).toString());
		assertTilesOpen(home, MyStreamsActivity.class, MyPageActivity.class, MemberListActivity.class,
				CommunityListMainActivity.class, RecentActivity.class, PSavedFilesActivity.class);
	}

	/** A context-info call through ClearvaleClient, as the screens make it. */
	private static String contextInfo(HomeActivity home, String token) throws Exception {
		// Built with the home screen as its context, as the app's screens build it, while the
		// token is given explicitly.
		ClearvaleClient client = new ClearvaleClient(Ui.HOST, "mobile.get_context_info", home);
		client.setAuthToken(token);
		return client.doGet();
	}

}
