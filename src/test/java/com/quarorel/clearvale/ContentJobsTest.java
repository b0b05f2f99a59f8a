/*
 * Exercises the item screens reached from activity streams: reading files, blogs, bookmarks,
 * microblogs and events with their comments, voting and undoing, commenting, opening items in the
 * web view, forums and polls, plus FileDAO and ForumDAO on the server's replies. Each test logs
 * in, opens the Network stream, and taps a row's comment link or goes through another member's
 * stream to reach a screen. Helpers then read the screen's header row and wait for background
 * loads to end. Screens that close when their first load fails are checked by stopping the
 * StubServer and restarting it in a finally block, so later steps still have a server.
 */
package com.quarorel.clearvale;

import static com.quarorel.clearvale.FileJobsTest.header;
import static com.quarorel.clearvale.FileJobsTest.position;
import static com.quarorel.clearvale.FileJobsTest.press;
import static com.quarorel.clearvale.FileJobsTest.read;
import static com.quarorel.clearvale.FileJobsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileCommentActivity;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.forum.ForumViewActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.poll.PollViewActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.service.ForumDAO;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/** J26-J29 and J34-J36: items with comments, votes, the web view, forums and polls. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

	@Test
	public void j26_readAFileABlogABookmarkAMicroblogAndAnEventWithComments() {
		Activity stream = networkStream();
		FileReadActivity file = read(viaComments(stream, "posted Roadmap", FileReadActivity.class));
		assertEquals("Roadmap", Ui.text(file, R.id.headerTitle));
		// The header reads title, author, age and description, then both vote labels, each with
		// its count.
		assertEquals("Roadmap | Bob Baker | 8 days ago | The product roadmap for this year. | Yes | 1 | No | 0",
				Ui.texts(header(file)));
		List<String> rows = Ui.rows((ListView) file.findViewById(R.id.fileCommentList));
		// The first two rows are the pull-to-refresh row and the header, so the comments start at
		// index 2.
		assertEquals("[Alice Andrews | 7 days ago | Looks good, Bob Baker | 7 days ago | Thanks]",
				rows.subList(2, rows.size()).toString());

		FileReadActivity blog = read(viaComments(stream, "posted Welcome to the network", FileReadActivity.class));
		TextView description = (TextView) header(blog).findViewById(R.id.fileDescription);
		Spanned text = (Spanned) description.getText();
		// The blog text holds a single link, made from the content address written in it.
		assertEquals(1, text.getSpans(0, text.length(), ClickableSpan.class).length);
		assertEquals("Welcome to the network | Bob Baker | 9 days ago | Welcome, everyone! Start with the roadmap: "
				+ "clearvale://127.0.0.1/pg/cv_content/content/view/30 | Yes | 0 | No | 0", Ui.texts(header(blog)));

		FileReadActivity bookmark = read(viaComments(stream, "posted Team wiki", FileReadActivity.class));
		// A bookmark's header ends with its visit button instead of the vote labels.
		assertEquals("Team wiki | Bob Baker | 1 hour ago | The pages of the team wiki. | Visit the resource",
				Ui.texts(header(bookmark)));

		FileReadActivity microblog = read(viaComments(stream, "Coffee machine is fixed", FileReadActivity.class));
		assertEquals("Coffee machine is fixed", Ui.text(microblog, R.id.headerTitle));
		// A microblog's text serves as both the header title and the body.
		assertEquals("Bob Baker | yesterday | Coffee machine is fixed", Ui.texts(header(microblog)));

		FileReadActivity event = read(viaComments(bobsStream(stream), "posted Quarterly review", FileReadActivity.class));
		String details = Ui.texts(header(event));
		assertTrue(details, details.startsWith("Quarterly review | Bob Baker | 4 days ago | Start:  "));
		// An event lists its start, location and details separated by blank lines, shows no votes
		// and hides the comment box.
		assertTrue(details, details.contains("\n\nLocation:  Room 1\n\nDetails:  Review of the quarter's results."));
		assertFalse(details, details.contains("Yes"));
		assertEquals(View.GONE, event.findViewById(R.id.fileCommentLayout).getVisibility());

		// An unknown id shows the no-access message on the screen instead of closing it.
		FileReadActivity missing = read(Ui.launch(FileReadActivity.class,
				new Intent(event, FileReadActivity.class).putExtra("fileId", "999")));
		assertEquals("You do not have access to this content.", Ui.text(missing, R.id.noItemFound));
		closesWhenOffline(FileReadActivity.class, missing.getIntent());
	}

	@Test
	public void j27_voteHelpfulThenUndoThenNotHelpful() {
		FileReadActivity read = read(viaComments(networkStream(), "posted Roadmap", FileReadActivity.class));
		// Voting greys the up button and shows undo, and undo restores both: 1 up becomes 2 and
		// then 1 again, and a down vote then gives 1/1.
		assertEquals("1/0 open", votes(read));
		header(read).findViewById(R.id.buttonFileThumUp).performClick();
		Ui.waitUntil(() -> votes(read).startsWith("2/0"));
		assertEquals("2/0 greyed undo", votes(read));
		header(read).findViewById(R.id.buttonUndoPreference).performClick();
		Ui.waitUntil(() -> votes(read).startsWith("1/0"));
		assertEquals("1/0 open", votes(read));
		header(read).findViewById(R.id.buttonFileThumDown).performClick();
		Ui.waitUntil(() -> votes(read).startsWith("1/1"));
		assertEquals("1/1 greyed undo", votes(read));
	}

	/** The vote buttons for the owner, and a forum topic's votes through the built /mod/topic URLs. */
	@Test
	public void voteButtonsForOwnerVotedAndNotVotedAndForumTopics() {
		Activity stream = networkStream();
		FileListActivity uncategorized = FileJobsTest.open(FileJobsTest.networkFiles(), "Uncategorized",
				FileListActivity.class);
		FileReadActivity mine = read(FileJobsTest.open(uncategorized, "Meeting notes", FileReadActivity.class));
		// On the user's own file, the counts are zero, the up button is greyed and there is no
		// undo.
		assertEquals("0/0 greyed", votes(mine));

		FileReadActivity topic = read(viaComments(bobsStream(stream), "posted Release schedule", FileReadActivity.class));
		// A forum topic asks for replies with its own hint and uses the same vote buttons.
		assertEquals("What do you think?", ((TextView) topic.findViewById(R.id.comment)).getHint().toString());
		assertEquals("1/0 open", votes(topic));
		header(topic).findViewById(R.id.buttonFileThumUp).performClick();
		Ui.waitUntil(() -> votes(topic).startsWith("2/0"));
		assertEquals("2/0 greyed undo", votes(topic));
		header(topic).findViewById(R.id.buttonUndoPreference).performClick();
		Ui.waitUntil(() -> votes(topic).startsWith("1/0"));
		assertEquals("1/0 open", votes(topic));

		// Without the session cookie the stand-in refuses the vote.
		ClearvaleClient.getCookieStore().clear();
		header(topic).findViewById(R.id.buttonFileThumUp).performClick();
		Ui.waitUntil(() -> "Your vote could not be saved.".equals(ShadowToast.getTextOfLatestToast()));
		// After the refusal, the counts and buttons stay as they were.
		assertEquals("1/0 open", votes(topic));
	}

	@Test
	public void j28_commentOnAnItem() {
		FileReadActivity read = read(viaComments(networkStream(), "posted Roadmap", FileReadActivity.class));
		Ui.click(read, R.id.comment);
		FileCommentActivity comment = Ui.follow(FileCommentActivity.class);
		// A comment the server refuses (blank) ends the progress dialog and says so; the screen stays.
		Ui.type(comment, R.id.fileCommentText, "  ");
		// The right header button sends the comment.
		Ui.click(comment, R.id.buttonHeaderRight);
		Ui.waitUntil(() -> comment.getString(R.string.operationFail).equals(ShadowToast.getTextOfLatestToast()));
		// A refusal closes the progress dialog and leaves the screen open for another try.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(comment.isFinishing());
		Ui.type(comment, R.id.fileCommentText, "Ship it");
		Ui.click(comment, R.id.buttonHeaderRight);
		Ui.waitUntil(comment::isFinishing);
		FileJobsTest.deliver(read, comment.getIntent(), comment);
		ListView list = (ListView) read.findViewById(R.id.fileCommentList);
		// Five rows: the refresh row, the header, the two existing comments and the new one at
		// index 4.
		Ui.waitUntil(() -> Ui.rows(list).size() == 5);
		assertEquals("Alice Andrews | just now | Ship it", Ui.rows(list).get(4));
	}

	@Test
	public void j29_openAnItemOnTheWeb() throws Exception {
		Activity stream = networkStream();
		FileReadActivity read = read(viaComments(stream, "posted Roadmap", FileReadActivity.class));
		Ui.click(read, R.id.buttonHeaderRight);
		FileReadInWebActivity web = Ui.follow(FileReadInWebActivity.class);
		String page = "https://127.0.0.1/pg/cv_content/content/view/30/network";
		// The web view loads a local page that refreshes to the item's address.
		String data = loadedData(web, page);
		String cookiePage = "https://127.0.0.1/pg/cvapi/rest/json?method=cvauth.set_cookie&auth_token="
				+ CVUtil.getCurrentUserToken(web) + "&from_trusted_agent=1";
		// The page carries the current user's token in the cookie address, and the same page is
		// written to redirect.htm in the app's temp directory.
		assertTrue(data, data.contains("href='" + cookiePage + "'"));
		assertEquals(data, new String(Files.readAllBytes(Paths.get(Constant.APP_TEMP_DIR, "redirect.htm")),
				StandardCharsets.UTF_8));
		// Fetched directly, the cookie address answers as a stylesheet that sets the session
		// cookie, and the item's address serves its page.
		HttpsURLConnection cookie = (HttpsURLConnection) new URL(cookiePage).openConnection();
		assertEquals(200, cookie.getResponseCode());
		assertEquals("text/css", cookie.getContentType());
		assertTrue(cookie.getHeaderField("Set-Cookie").startsWith("CVSID="));
		assertTrue(fetch(page).contains("<h1>Roadmap</h1>"));

		WebView view = (WebView) web.findViewById(R.id.entityWebView);
		// The client's callbacks are called by hand: the spinner shows when the page starts and
		// goes when it finishes, leaving the web view visible.
		shadowOf(view).getWebViewClient().onPageStarted(view, page, null);
		assertEquals(View.VISIBLE, web.findViewById(R.id.fullscreenLoading).getVisibility());
		shadowOf(view).getWebViewClient().onPageFinished(view, page);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(View.GONE, web.findViewById(R.id.fullscreenLoading).getVisibility());

		FileReadActivity bookmark = read(viaComments(stream, "posted Team wiki", FileReadActivity.class));
		// A bookmark's visit button opens the bookmarked address in the same web screen.
		header(bookmark).findViewById(R.id.bookMarkVisitResource).performClick();
		loadedData(Ui.follow(FileReadInWebActivity.class), "https://127.0.0.1/pg/cv_blog/content/view/40");
	}

	@Test
	public void j34_viewAForum() throws Exception {
		View row = row(bobsStream(networkStream()), "posted Release schedule in General");
		// The forum's name in the topic row is a link, and tapping it opens the forum screen.
		tapName((TextView) row.findViewById(R.id.title), "General");
		ForumViewActivity forum = Ui.follow(ForumViewActivity.class);
		Ui.waitUntil(() -> forum.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		assertEquals("General", Ui.text(forum, R.id.headerTitle));
		View header = Ui.rowView((ListView) forum.findViewById(R.id.forumInfoList), 1);
		assertTrue(Ui.texts(header), Ui.texts(header).startsWith("General | 3 days ago | General talk for the product team."));
		ImageView icon = (ImageView) header.findViewById(R.id.forumIcon);
		// The icon starts as the communities drawable and changes once the forum's own image
		// loads.
		Ui.waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_communities);

		String forumPage = "https://127.0.0.1/pg/forum/10/view/44";
		Ui.click(forum, R.id.buttonHeaderRight);
		loadedData(Ui.follow(FileReadInWebActivity.class), forumPage);
		assertTrue(fetch(forumPage).contains("<h1>General</h1>"));
		// The same forum opened as an item page gets the same forum address (c7).
		FileReadActivity item = read(Ui.launch(FileReadActivity.class,
				new Intent(forum, FileReadActivity.class).putExtra("fileId", "44")));
		Ui.click(item, R.id.buttonHeaderRight);
		loadedData(Ui.follow(FileReadInWebActivity.class), forumPage);

		ForumViewActivity missing = Ui.launch(ForumViewActivity.class,
				new Intent(forum, ForumViewActivity.class).putExtra("fileId", "999"));
		// An unknown forum id closes the screen with a not-found toast.
		Ui.waitUntil(missing::isFinishing);
		assertEquals("This item could not be found.", ShadowToast.getTextOfLatestToast());

		closesWhenOffline(ForumViewActivity.class, forum.getIntent());
	}

	@Test
	public void j35_viewAPollAndVote() {
		PollViewActivity poll = poll();
		View header = Ui.rowView((ListView) poll.findViewById(R.id.pollCommentList), 1);
		assertEquals("Office | Online | Cafe", Ui.texts(header.findViewById(R.id.pollOptionListLayout)));
		press(header, "Vote");
		// Voting with no option chosen only shows a prompt.
		assertEquals("Please select an option.", ShadowToast.getTextOfLatestToast());
		((View) withText(header, "Cafe").getParent()).findViewById(R.id.pollOptionButton).performClick();
		press(header, "Vote");
		View results = header.findViewById(R.id.pollResultLayout);
		Ui.waitUntil(() -> results.getVisibility() == View.VISIBLE);
		// After this vote, each of the three options has one response, so each shows 1 of 3, or
		// 33.3%.
		assertEquals("Office | (1) | 33.3% | Online | (1) | 33.3% | Cafe | (1) | 33.3%", Ui.texts(results));
		assertEquals(View.GONE, header.findViewById(R.id.pollVoteLayout).getVisibility());
	}

	@Test
	public void j36_showPollResultsAndGoBackToVote() {
		PollViewActivity poll = poll();
		View header = Ui.rowView((ListView) poll.findViewById(R.id.pollCommentList), 1);
		press(header, "Results");
		View results = header.findViewById(R.id.pollResultLayout);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(View.GONE, header.findViewById(R.id.pollVoteLayout).getVisibility());
		// Before any vote here, the two responses go one to each of the first two options, giving
		// 50.0%, 50.0% and 0.0%.
		assertEquals("Office | (1) | 50.0% | Online | (1) | 50.0% | Cafe | (0) | 0.0%", Ui.texts(results));
		// Going back to vote swaps the layouts again and hides the back button.
		Ui.click(poll, R.id.pollBackToVoteButton);
		assertEquals(View.VISIBLE, header.findViewById(R.id.pollVoteLayout).getVisibility());
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(View.GONE, poll.findViewById(R.id.pollBackToVoteButton).getVisibility());
	}

	/** A refresh drops the picks with the buttons, a refused vote says so, a poll that cannot load closes. */
	@Test
	public void pollPicksOnRefreshRefusedVoteAndFailedLoad() {
		PollViewActivity poll = poll();
		ListView list = (ListView) poll.findViewById(R.id.pollCommentList);
		pick(poll, "Cafe");
		// A pull to refresh rebuilds the header and drops the pick, so Vote again asks for an
		// option.
		StreamJobsTest.pull(list);
		Ui.waitUntil(() -> "Pull down to refresh".equals(Ui.rows(list).get(0)));
		press(Ui.rowView(list, 1), "Vote");
		assertEquals("Please select an option.", ShadowToast.getTextOfLatestToast());

		// The same poll voted on in another screen first: the server refuses this screen's vote.
		PollViewActivity other = Ui.launch(PollViewActivity.class, poll.getIntent());
		Ui.waitUntil(() -> other.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		pick(other, "Cafe");
		press(Ui.rowView((ListView) other.findViewById(R.id.pollCommentList), 1), "Vote");
		Ui.waitUntil(() -> other.findViewById(R.id.pollResultLayout).getVisibility() == View.VISIBLE);
		pick(poll, "Online");
		press(Ui.rowView(list, 1), "Vote");
		// The refused vote shows the failure toast and closes the progress dialog.
		Ui.waitUntil(() -> poll.getString(R.string.operationFail).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		closesWhenOffline(PollViewActivity.class, poll.getIntent());
	}

	/** FileDAO and ForumDAO on the stand-in's entity replies: element 0, comments after it, failures as null. */
	@Test
	public void entityReadersOnTheStandInsReplies() throws Exception {
		Activity a = Ui.loginHome();
		String token = CVUtil.getCurrentUserToken(a);
		FileDAO files = new FileDAO(a);
		// The reply becomes a map in which fileInfo holds element 0 and fileComments holds the
		// elements after it, in order.
		Map<?, ?> roadmap = files.getFileInfoWithComments("30", "en", Ui.HOST, token);
		JsonObject file = (JsonObject) roadmap.get("fileInfo");
		assertEquals("file application/pdf 1 no", file.get("object_type").getAsString() + " "
				+ file.get("mime_type").getAsString() + " " + file.get("is_downloadable").getAsInt() + " "
				+ file.get("hasVoted").getAsString());
		assertEquals("https://127.0.0.1/pg/vote/30/up", file.get("up_vote_url").getAsString());
		List<?> comments = (List<?>) roadmap.get("fileComments");
		assertEquals("Looks good", ((JsonObject) comments.get(0)).get("desc").getAsString());
		assertEquals("Thanks", ((JsonObject) comments.get(1)).get("desc").getAsString());

		Map<?, ?> bookmark = files.getFileInfoWithComments("41", "en", Ui.HOST, token);
		// A bookmark has no comments key at all, rather than an empty list.
		assertFalse(bookmark.containsKey("fileComments"));
		assertEquals("https://127.0.0.1/pg/cv_blog/content/view/40",
				((JsonObject) bookmark.get("fileInfo")).get("address").getAsString());
		JsonObject poll = (JsonObject) files.getFileInfoWithComments("43", "en", Ui.HOST, token).get("fileInfo");
		// Poll responses come as name and count pairs, along with the user response total and
		// whether the user may vote.
		assertEquals("[{\"name\":\"Office\",\"count\":1},{\"name\":\"Online\",\"count\":1},{\"name\":\"Cafe\",\"count\":0}] 2 yes",
				poll.get("responses") + " " + poll.get("user_responses_count") + " " + poll.get("can_vote").getAsString());
		// An unknown id gives null instead of a map.
		assertNull(files.getFileInfoWithComments("999", "en", Ui.HOST, token));

		ForumDAO forums = new ForumDAO(a);
		// A forum read returns its info object directly, and an unknown id gives null.
		assertEquals("General forum", forums.getForumInfo("44", "en", Ui.HOST, token).get("title").getAsString()
				+ " " + forums.getForumInfo("44", "en", Ui.HOST, token).get("object_type").getAsString());
		assertNull(forums.getForumInfo("999", "en", Ui.HOST, token));
	}

	// ---------------------------------------------------------------- helpers

	/** Logs in and opens the Network tile's stream. */
	private static Activity networkStream() {
		return loadedStream(Ui.shown(FileJobsTest.tile(Ui.loginHome(), "network", NetworkActivity.class)));
	}

	private static Activity loadedStream(Activity stream) {
		// A stream counts as loaded once its full-screen spinner is gone.
		Ui.waitUntil(() -> stream.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return stream;
	}

	/** Bob's stream: a tap on his icon in a stream row opens his page on its Activity tab. */
	private static Activity bobsStream(Activity stream) {
		// The author icon in a row opens the member page, whose shown child becomes the member's
		// stream once it replaces the page itself.
		row(stream, "Bob Baker posted Roadmap").findViewById(R.id.userIcon).performClick();
		MemberViewActivity bob = Ui.follow(MemberViewActivity.class);
		Ui.waitUntil(() -> Ui.shown(bob) != bob);
		return loadedStream(Ui.shown(bob));
	}

	private static View row(Activity stream, String text) {
		ListView list = (ListView) stream.findViewById(R.id.activities);
		return Ui.rowView(list, position(list, text));
	}

	/** Taps the comment link of the stream row with the text and launches the screen it opens. */
	private static <T extends Activity> T viaComments(Activity stream, String text, Class<T> type) {
		row(stream, text).findViewById(R.id.comment).performClick();
		// Idling the main looper runs the work the click posted, so the next screen has started
		// before Ui.follow looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		return Ui.follow(type);
	}

	/** Taps the link on a name in a stream row's title. */
	private static void tapName(TextView title, String name) {
		Spanned text = (Spanned) title.getText();
		// The link is the span over the name's first occurrence. If the name is absent, indexOf
		// gives -1, no span is found and the [0] access throws.
		int at = text.toString().indexOf(name);
		text.getSpans(at, at + name.length(), ClickableSpan.class)[0].onClick(title);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PollViewActivity poll() {
		PollViewActivity poll = viaComments(networkStream(), "posted Where do we meet?", PollViewActivity.class);
		// The test waits for the first load so the poll's header row exists.
		Ui.waitUntil(() -> poll.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return poll;
	}

	/** With the server down, a screen's first load says so and the screen closes: no spinner stays up. */
	private static void closesWhenOffline(Class<? extends Activity> type, Intent intent) {
		// Stopping the server makes the screen's first load fail. The finally block restarts it
		// even when an assertion fails, so later steps and tests can still reach it.
		StubServer.stop();
		try {
			Activity offline = Ui.launch(type, intent);
			Ui.waitUntil(offline::isFinishing);
			assertEquals(offline.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
	}

	/** Taps the option button of a poll's option. */
	private static void pick(PollViewActivity poll, String option) {
		// Row 1 is the poll header, and an option's button sits beside its label, under the
		// label's parent.
		View header = Ui.rowView((ListView) poll.findViewById(R.id.pollCommentList), 1);
		((View) withText(header, option).getParent()).findViewById(R.id.pollOptionButton).performClick();
	}

	/** Counts and button states: "up/down", "open" or "greyed", and "undo" when undo shows. */
	private static String votes(FileReadActivity read) {
		View h = header(read);
		// For example, an up vote on 1/0 reads 2/0 greyed undo.
		return ((TextView) h.findViewById(R.id.fileThumbup)).getText() + "/"
				+ ((TextView) h.findViewById(R.id.fileThumbdown)).getText()
				+ (h.findViewById(R.id.buttonFileThumUp).isClickable() ? " open" : " greyed")
				+ (h.findViewById(R.id.buttonUndoPreference).getVisibility() == View.VISIBLE ? " undo" : "");
	}

	/** The web view's local page: it loads the set_cookie stylesheet, then refreshes to the address. */
	private static String loadedData(FileReadInWebActivity web, String address) {
		ShadowWebView.LoadDataWithBaseURL load = shadowOf((WebView) web.findViewById(R.id.entityWebView))
				.getLastLoadDataWithBaseURL();
		// The page must load from a base in the app's temp directory and hold a zero-second meta
		// refresh to the expected address.
		assertEquals("file://" + Constant.APP_TEMP_DIR + "/redirect.htm", load.baseUrl);
		assertTrue(load.data, load.data.contains("<meta http-equiv='refresh' content='0;URL=" + address + "' />"));
		return load.data;
	}

	private static String fetch(String address) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(address).openConnection();
		// The status must be 200 before the body is read, and try-with-resources closes the
		// stream.
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
