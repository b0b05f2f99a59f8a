/*
 * Robolectric tests that follow the app's links and check which screen and item each one reaches.
 * Links from another app are resolved through the package manager as a browsable VIEW intent with
 * follow, and links in text are tapped through their clickable spans with tap. The path links go
 * to ClearvaleActivity, which waits out its splash before routing: a network that is not saved is
 * added and logged into first, a saved one opens the content, and a host other than the current
 * network asks before leaving. Numeric links go to TTActivity and open the item directly.
 * pathsMapToTheirScreenAndId launches ClearvaleActivity with a contentUrl extra and checks the
 * screen, item id and URL extras it starts next.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.ClearvaleActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.TTActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.network.LoginActivity;
import com.quarorel.clearvale.activities.network.NetworkEditActivity;
import com.quarorel.clearvale.activities.poll.PollViewActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.util.CVUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** J72-J74: clearvale:// links from another app and inside the app, and numeric links. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {

	/**
	 * Each path link is this prefix with a content path after it, on the host the tests log into.
	 */
	private static final String LINK = "clearvale://" + Ui.HOST + "/pg/";

	@Test
	public void j72_linkToAnUnsavedNetworkAddsItLogsInAndOpensThePoll() {
		Ui.freshServer();
		// On a fresh start no network is saved, so the link leads to adding the network before the
		// poll.
		follow(ClearvaleActivity.class, LINK + "poll/1/read/43");
		splashEnds();
		addTheNetworkAndLogIn(Ui.HOST);
		backHome(shows(Ui.follow(PollViewActivity.class), "Where do we meet?"));
	}

	/** Answers "please add this network", checks the address it fills in and logs in as alice. */
	private static void addTheNetworkAndLogIn(String host) {
		NetworkEditActivity edit = Ui.follow(NetworkEditActivity.class);
		AlertDialog add = Ui.alert();
		assertEquals(edit.getString(R.string.pleaseAddTheNework), shadowOf(add).getMessage());
		add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The address field is filled with the link's host before the positive button is pressed.
		assertEquals(host, Ui.text(edit, R.id.networkAddURL));
		Ui.click(edit, R.id.buttonHeaderRight);
		// The login-choice dialog appears only after the network is saved, so the test waits for
		// the view with the normal login button.
		Ui.waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.normalLogin) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.normalLogin).performClick();
		LoginActivity login = Ui.follow(LoginActivity.class);
		Ui.type(login, R.id.username, "alice");
		Ui.type(login, R.id.password, "alice123");
		Ui.click(login, R.id.buttonHeaderRight);
	}

	@Test
	public void j72_linkToASavedNetworkLogsInAndOpensFilePollTaskOrTheWebPage() {
		Ui.freshServer();
		Ui.addNetworkAndLogin("alice", "alice123");
		// Each row holds a link path, the screen it must open and a text that screen must show.
		Object[][] links = { { "cv_content/content/view/30", FileReadActivity.class, "Roadmap" },
				{ "poll/1/read/43", PollViewActivity.class, "Where do we meet?" },
				{ "cv_task/task/view/50", TaskViewActivity.class, "Prepare release notes" } };
		for (Object[] link : links) {
			follow(ClearvaleActivity.class, LINK + link[0]);
			splashEnds();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>) link[1];
			// Leaving the content goes back to Home on the logged-in network, ready for the next
			// link.
			backHome(shows(Ui.follow(screen), (String) link[2]));
		}

		follow(ClearvaleActivity.class, LINK + "forum/10/view/44");
		splashEnds();
		FileReadInWebActivity web = Ui.follow(FileReadInWebActivity.class);
		String page = shadowOf((WebView) web.findViewById(R.id.entityWebView)).getLastLoadDataWithBaseURL().data;
		// The forum path has no screen of its own, so a web page is loaded that carries the https
		// address of the same path.
		assertTrue(page, page.contains("URL=https://" + Ui.HOST + "/pg/forum/10/view/44'"));
		backHome(web);
	}

	@Test
	public void j73_linkInADescriptionOpensContentHereOrAsksBeforeLeavingTheNetwork() {
		Ui.loginHome();
		// Blog 40, opened by its numeric link, holds a link to file 30 in its description.
		follow(TTActivity.class, "clearvalecontent://" + Ui.HOST + "/40");
		Activity blog = Ui.follow(FileReadActivity.class);
		TextView desc = (TextView) Ui.find(blog, R.id.fileDescription);
		// The description is filled in after the item loads, so the test waits for the link text.
		Ui.waitUntil(() -> desc.getText().toString().contains("clearvale://"));
		// The last link in the description is the one to file 30.
		tap(desc.getText(), LINK + "cv_content/content/view/30");
		Ui.follow(ClearvaleActivity.class);
		shows(Ui.follow(FileReadActivity.class), "Roadmap");

		// A link to another network (the stand-in's second host): the app asks first, then adds
		// that network and, after the login, opens the poll.
		tap(CVUtil.getClickableSpan(new SpannableString("vote: clearvale://127.0.0.2/pg/poll/1/read/43"), blog),
				"clearvale://127.0.0.2/pg/poll/1/read/43");
		// getClickableSpan makes the span here from plain text, so the tap needs no item page with
		// such a link.
		Ui.follow(ClearvaleActivity.class);
		AlertDialog leave = Ui.alert();
		assertEquals("You're about to leave the current network.", shadowOf(leave).getMessage());
		leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The leave confirmation is followed by the same add-and-login steps as a link to an
		// unsaved network, on the second host.
		addTheNetworkAndLogIn("127.0.0.2");
		shows(Ui.follow(PollViewActivity.class), "Where do we meet?");
	}

	@Test
	public void j74_numericLinkOpensTheItem() {
		Ui.loginHome();
		follow(TTActivity.class, "clearvalecontent://" + Ui.HOST + "/40");
		shows(Ui.follow(FileReadActivity.class), "Welcome to the network");
	}

	/** Every path kind ClearvaleActivity knows, followed from a link on the current network. */
	@Test
	public void pathsMapToTheirScreenAndId() {
		Ui.loginHome();
		// Each row holds the path, the screen name without "Activity", and the expected fileId,
		// null for a page shown on the web.
		String[][] paths = { { "cv_content/content/view/30/network", "FileRead", "30" },
				{ "microblog/content/view/46/1", "FileRead", "46" }, { "microblog/1/view/46", "FileRead", "46" },
				{ "cv_blog/content/view/40/1", "FileRead", "40" }, { "bookmarks/1/read/41", "FileRead", "41" },
				{ "topic/view/10/45", "FileRead", "45" }, { "poll/1/read/43", "PollView", "43" },
				{ "cv_task/task/view/50", "TaskView", "50" }, { "event_calendar/view/42", "FileRead", "42" },
				{ "pages/view/47", "FileRead", "47" }, { "forum/10/view/44", "FileReadInWeb", null },
				{ "cv_content/content/view/", "FileReadInWeb", null } };
		for (String[] path : paths) {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), ClearvaleActivity.class);
			Ui.launch(ClearvaleActivity.class, in.putExtra("contentUrl", LINK + path[0]));
			Intent next = Ui.nextIntent();
			String screen = next.getComponent().getShortClassName();
			// The last part of the short class name is compared, so "cv_task/task/view/50" must
			// give TaskViewActivity.
			assertEquals(path[0], path[1] + "Activity", screen.substring(screen.lastIndexOf('.') + 1));
			assertEquals(path[0], path[2], next.getStringExtra("fileId"));
			// isCurrent is true because every link here is on the network already logged into.
			assertTrue(next.getBooleanExtra("isCurrent", false));
			if (path[2] == null) {
				// A web page gets the path as a full https address and no id, as for
				// "cv_content/content/view/" with no number.
				assertEquals("https://" + Ui.HOST + "/pg/" + path[0], next.getStringExtra("contentUrl"));
			} else {
				// For a native screen the id is given again in task_id.
				assertEquals(path[2], next.getStringExtra("task_id"));
			}
		}
	}

	/** Resolves a VIEW link through the package manager, as another app's tap does, and starts it. */
	private static void follow(Class<? extends Activity> type, String uri) {
		// The browsable category is what lets the package manager match the link the way another
		// app's tap would.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
		// The manifest must route this link to the expected activity.
		assertEquals(type.getName(), target.activityInfo.name);
		// The resolved component is set explicitly so the launch starts exactly the matched
		// activity.
		Ui.launch(type, view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
	}

	/** Runs the main looper's clock past the splash's 3 s fade, after which the link is routed. */
	private static void splashEnds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
	}

	private static Activity shows(Activity screen, String text) {
		View root = screen.getWindow().getDecorView();
		// The text may appear anywhere on the screen once its content has loaded.
		Ui.waitUntil(() -> Ui.texts(root).contains(text));
		return screen;
	}

	private static void backHome(Activity content) {
		content.onBackPressed();
		HomeActivity home = Ui.follow(HomeActivity.class);
		assertEquals("Test Network", Ui.text(home, R.id.headerTitle));
	}

	/** Taps the last link in a text, after checking the link's text. */
	private static void tap(CharSequence text, String link) {
		Spanned s = (Spanned) text;
		ClickableSpan[] spans = s.getSpans(0, s.length(), ClickableSpan.class);
		// Only the last link is tapped, so a text with several links must list the wanted one
		// last.
		ClickableSpan span = spans[spans.length - 1];
		assertEquals(link, s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
		span.onClick(null);
	}
}
