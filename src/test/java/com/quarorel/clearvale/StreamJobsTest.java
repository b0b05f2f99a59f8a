/*
 * Drives the activity-stream screens under Robolectric against StubServer. Tests open a stream tab
 * and read its rows as their joined texts. They tap the clickable spans in titles, page with the
 * load-more footer, pull down to refresh, and check which intent each tap starts. Rows are read
 * through the adapter that the header-view adapter wraps, so the pull header and the footer are
 * not counted. Some tests post as Bob through the server's REST endpoint so a stream runs past one
 * page of 20. MediaScanner answers for the media provider, so camera output and gallery URIs
 * resolve to files.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.quarorel.clearvale.activities.ClearvaleActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileUploadActivity;
import com.quarorel.clearvale.activities.forum.ForumViewActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.mystreams.MyStreamsActivity;
import com.quarorel.clearvale.activities.mystreams.UserStatusInputActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.poll.PollViewActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.parsers.ActivityParser;
import com.quarorel.clearvale.service.DatabaseOpenHelper;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.view.CustomListView;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/** J12-J19: the activity streams, read, paged, filtered and posted to, and what their rows open. */
@RunWith(RobolectricTestRunner.class)
public class StreamJobsTest {

	/**
	 * Both texts pick out rows and title spans in several tests. TEAM_WIKI is row 0 of My Streams,
	 * and WELCOME is the oldest row in each stream shown.
	 */
	private static final String TEAM_WIKI = "Bob Baker posted Team wiki in Test Network";
	private static final String WELCOME = "Bob Baker posted Welcome to the network in Test Network";

	/** A phone is used with a finger: the screens are in touch mode, as after the first touch. */
	@Before
	public void touchMode() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void j12_myStreamShowsTheRiverNewestFirst() {
		ListView list = list(Ui.shown(myStreams()));
		List<String> rows = rows(list);
		// The stream holds 11 rows, newest first.
		assertEquals(11, rows.size());
		assertEquals(TEAM_WIKI + " | The pages of the team wiki. | 1 hour ago | Comment", rows.get(0));
		// The Team wiki title holds three links: Bob Baker, Team wiki and Test Network, each
		// tapped in j18 or j19.
		assertEquals(3, links(title(list, TEAM_WIKI)).length);
		assertEquals("Bob Baker posted Roadmap in Test Network | The product roadmap for this year."
				+ " | 8 days ago | 2 Comments", rows.get(9));
		View roadmap = row(list, "posted Roadmap");
		assertEquals(View.VISIBLE, roadmap.findViewById(R.id.pic).getVisibility());
		// The Roadmap post shows its picture and the save-to-files button.
		assertEquals(View.VISIBLE, roadmap.findViewById(R.id.file2SavedFiles).getVisibility());
		// my own name is no link in my stream; the file I commented on is
		assertEquals("Alice Andrews commented on Roadmap | Looks good | 7 days ago | 2 Comments", rows.get(8));
		assertEquals(1, links(title(list, "Alice Andrews commented")).length);
	}

	@Test
	public void j13_pullToRefreshAndLoadMoreUntilTheEnd() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		HomeActivity home = Ui.loginHome();
		// Bob's 15 posts push the stream past one page, so the first load shows 20 rows with News
		// 15 on top.
		bobPosts(15, "News");
		CustomListView list = list(Ui.shown(open(home)));
		assertEquals(20, rows(list).size());
		assertTrue(rows(list).get(0).startsWith("Bob Baker in Test Network: News 15"));

		// 11 original rows plus 15 posts make 26.
		loadMore(list, 26);
		assertTrue(rows(list).get(19).startsWith("Bob Baker posted Release schedule"));
		assertTrue(rows(list).get(25).startsWith(WELCOME));
		// A footer click with nothing left shows noMoreActivities and removes the footer.
		list.getFootView().performClick();
		Ui.waitUntil(() -> app.getString(R.string.noMoreActivities).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getFooterViewsCount());

		bobPosts(1, "Late");
		// A pull reloads only the first page of 20, with Late 1 on top, and brings the footer
		// back.
		pull(list);
		Ui.waitUntil(() -> rows(list).get(0).startsWith("Bob Baker in Test Network: Late 1"));
		assertEquals(20, rows(list).size());
		assertEquals(1, list.getFooterViewsCount());
		// 26 rows plus Late 1 make 27.
		loadMore(list, 27);
	}

	@Test
	public void j14_filterReloadsTheStreamWithTheChosenOption() throws Exception {
		HomeActivity home = Ui.loginHome();
		bobPosts(15, "News");
		MyStreamsActivity streams = open(home);
		assertEquals("[All activities, My activities, Files, Communities, Status updates]",
				String.valueOf(filterOptions(streams)));
		// Option 2 is Files. The header button then shows the chosen label and the stream reloads
		// with 3 rows.
		chooseFilter(streams, 2);
		assertEquals("Files", Ui.text(streams, R.id.buttonHeaderRight));
		Ui.waitUntil(() -> rows(list(Ui.shown(streams))).size() == 3);
		assertTrue(rows(list(Ui.shown(streams))).get(1).startsWith("Alice Andrews commented on Roadmap"));
		chooseFilter(streams, 4);
		// Option 4, Status updates: 15 News posts plus the Coffee machine status make 16, the
		// oldest last.
		Ui.waitUntil(() -> rows(list(Ui.shown(streams))).size() == 16);
		assertTrue(rows(list(Ui.shown(streams))).get(15).startsWith("Bob Baker in Test Network: Coffee machine"));
		// After those short pages, a full page of All can still load the rest.
		chooseFilter(streams, 0);
		CustomListView all = list(Ui.shown(streams));
		Ui.waitUntil(() -> rows(all).size() == 20);
		loadMore(all, 26);
	}

	@Test
	public void aFailedLoadShowsTheEmptyViewUntilAFilterLoadsAgain() {
		MyStreamsActivity streams = myStreams();
		Context app = RuntimeEnvironment.getApplication();
		// The server is stopped so the reload fails; the finally block restarts it even when an
		// assertion fails.
		StubServer.stop();
		try {
			chooseFilter(streams, 2);
			Ui.waitUntil(() -> app.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(View.VISIBLE, Ui.find(streams, R.id.noItemFoundView).getVisibility());
		} finally {
			StubServer.start();
		}
		// With the server back, choosing All hides the empty view and reloads the 11 rows.
		chooseFilter(streams, 0);
		Ui.waitUntil(() -> Ui.find(streams, R.id.noItemFoundView).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, Ui.find(streams, R.id.activityMainView).getVisibility());
		assertEquals(11, rows(list(Ui.shown(streams))).size());
	}

	@Test
	public void j15_networkCommunityAndMemberStreamsInTheirTabs() {
		HomeActivity home = Ui.loginHome();
		// Grid item 7 opens the network screen. Its stream has 7 rows, Team wiki first and Welcome
		// last.
		Ui.row(home, R.id.gridview, 7);
		NetworkActivity network = Ui.follow(NetworkActivity.class);
		List<String> site = rows(list(loaded(network)));
		assertEquals(7, site.size());
		assertTrue(site.get(0).startsWith(TEAM_WIKI));
		assertTrue(site.get(6).startsWith(WELCOME));

		ListView stream = list(Ui.shown(open(home)));
		// The community link in the Quarterly review row opens a stream of 3 rows.
		tapLink(title(stream, "Quarterly review"), "Product Team");
		CommunityActivity community = Ui.follow(CommunityActivity.class);
		List<String> group = rows(list(loaded(community)));
		assertEquals(3, group.size());
		assertTrue(group.get(0).startsWith("Bob Baker posted Release schedule in General"));
		assertTrue(group.get(2).startsWith("Bob Baker posted Team photo in Product Team"));

		// Bob's avatar opens his member page, whose stream ends with Welcome as row 9.
		row(stream, TEAM_WIKI).findViewById(R.id.userIcon).performClick();
		MemberViewActivity bob = Ui.follow(MemberViewActivity.class);
		List<String> member = rows(list(loaded(bob)));
		assertEquals(9, member.size());
		assertTrue(member.get(8).startsWith(WELCOME));
	}

	@Test
	public void j16_postAStatusIntoMyStream() {
		Activity tab = Ui.shown(myStreams());
		Ui.click(tab, R.id.state);
		UserStatusInputActivity blank = Ui.follow(UserStatusInputActivity.class);
		// A status of spaces alone raises the emptyMessageError alert.
		Ui.type(blank, R.id.status, "   ");
		Ui.click(blank, R.id.buttonHeaderRight);
		AlertDialog alert = Ui.alert();
		assertEquals(tab.getString(R.string.emptyMessageError), shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the OK click posted, after which the input screen
		// is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(blank.isFinishing());

		Ui.click(tab, R.id.state);
		UserStatusInputActivity input = Ui.follow(UserStatusInputActivity.class);
		// The trailing space is typed on purpose; the expected row has it trimmed.
		Ui.type(input, R.id.status, "Line one\nLine two ");
		Ui.click(input, R.id.buttonHeaderRight);
		// The result passed back makes the tab reload: 11 rows plus the new status make 12.
		answer(tab, input);
		ListView list = list(tab);
		Ui.waitUntil(() -> rows(list).size() == 12);
		// the text param's escaped line break is shown as one, and the title holds the whole status
		assertEquals("Alice Andrews: Line one\nLine two | just now | Comment", rows(list).get(0));
	}

	@Test
	public void j17_sharePhotoFromTheCameraOrTheLibrary() throws IOException {
		Activity tab = Ui.shown(myStreams());
		// MediaScanner is registered under the media authority before either picture path is
		// taken.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// With storage removed, choosing the camera shows noSDCard.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		pictureFrom(tab, 0);
		assertEquals(tab.getString(R.string.noSDCard), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		pictureFrom(tab, 0);
		Intent camera = Ui.nextIntent();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The output file's name is IMG_, eight digits, an underscore, six digits and .jpg.
		assertTrue(photo.getName(), photo.getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		// A real JPEG is written at the camera's output path, and the result carries an empty
		// intent, so the tab must use the path it gave the camera.
		image(photo, Bitmap.CompressFormat.JPEG);
		shadowOf(tab).receiveResult(camera, Activity.RESULT_OK, new Intent());
		FileUploadActivity upload = Ui.follow(FileUploadActivity.class);
		assertEquals(photo.getPath(), upload.getIntent().getStringExtra("filePath"));
		assertNotNull(((ImageView) upload.findViewById(R.id.imageShow)).getDrawable());
		// the upload itself is J32; its result reloads the stream and records a recent upload
		Ui.click(upload, R.id.buttonUpload);
		// upload is reassigned further down, so the lambda needs this effectively final copy.
		FileUploadActivity sent = upload;
		Ui.waitUntil(() -> sent.isFinishing());
		answer(tab, upload);
		Ui.waitUntil(() -> rows(list(tab)).get(0).startsWith("Alice Andrews posted Uploaded from Android in Test Network"));
		// The upload also writes a recent_upload row holding the file's name and space name.
		Cursor recent = new DatabaseOpenHelper(tab).getReadableDatabase().rawQuery(
				"SELECT name, space_name FROM recent_upload", null);
		assertTrue(recent.moveToFirst());
		assertEquals("Uploaded from Android Test Network", recent.getString(0) + " " + recent.getString(1));
		recent.close();

		pictureFrom(tab, 1);
		Intent pick = Ui.nextIntent();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File picked = new File(tab.getCacheDir(), "picked.png");
		image(picked, Bitmap.CompressFormat.PNG);
		shadowOf(tab).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		upload = Ui.follow(FileUploadActivity.class);
		assertEquals(picked.getPath(), upload.getIntent().getStringExtra("filePath"));
		assertEquals("0", upload.getIntent().getStringExtra("shareId"));
		// a gallery's content URI: the path comes from the image's data column
		pictureFrom(tab, 1);
		// The gallery URI is resolved through MediaScanner.query, whose _data column holds the
		// path.
		shadowOf(tab).receiveResult(Ui.nextIntent(), Activity.RESULT_OK, new Intent().setData(gallery(picked)));
		assertEquals(picked.getPath(), Ui.nextIntent().getStringExtra("filePath"));
	}

	/** J17 in a space stream: a gallery's content URI, and a photo taken while the screen was recreated. */
	@Test
	public void spaceStreamSharesAGalleryImageOrAPhotoTakenWhileItWasRecreated() throws IOException {
		HomeActivity home = Ui.loginHome();
		Ui.row(home, R.id.gridview, 7);
		Activity tab = loaded(Ui.follow(NetworkActivity.class));
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File picked = new File(tab.getCacheDir(), "picked.png");
		pictureFrom(tab, 1);
		shadowOf(tab).receiveResult(Ui.nextIntent(), Activity.RESULT_OK, new Intent().setData(gallery(picked)));
		assertEquals(picked.getPath(), Ui.nextIntent().getStringExtra("filePath"));

		pictureFrom(tab, 0);
		Intent camera = Ui.nextIntent();
		// The tab's state is saved and a new screen is built from it, and the camera result goes
		// to that new screen. The output path must survive recreation in the saved state.
		Bundle state = new Bundle();
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation()
				.callActivityOnSaveInstanceState(tab, state);
		Activity again = Robolectric.buildActivity(tab.getClass(), tab.getIntent()).setup(state).get();
		shadowOf(again).receiveResult(camera, Activity.RESULT_OK, new Intent());
		assertEquals(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(),
				Ui.nextIntent().getStringExtra("filePath"));
	}

	@Test
	public void j18_rowLinksOpenWhatTheRowIsAbout() {
		ListView list = list(Ui.shown(myStreams()));
		tapLink(title(list, TEAM_WIKI), "Team wiki");
		// Each link passes its object's id: Team wiki 41, the General forum 44, the poll 43, and
		// the task 50 under "task_id" instead of "fileId".
		assertEquals("41", opened(FileReadActivity.class).getStringExtra("fileId"));
		tapLink(title(list, "Release schedule"), "General");
		assertEquals("44", opened(ForumViewActivity.class).getStringExtra("fileId"));
		tapLink(title(list, "Where do we meet?"), "Where do we meet?");
		assertEquals("43", opened(PollViewActivity.class).getStringExtra("fileId"));
		tapLink(title(list, "Prepare release notes"), "Prepare release notes");
		assertEquals("50", opened(TaskViewActivity.class).getStringExtra("task_id"));
		// The Comment button opens the file read page for Roadmap, id 30.
		row(list, "posted Roadmap").findViewById(R.id.comment).performClick();
		assertEquals("30", opened(FileReadActivity.class).getStringExtra("fileId"));
		// The picture opens the download screen with the file's id and its MIME type.
		row(list, "posted Team photo").findViewById(R.id.pic).performClick();
		Intent photo = opened(FileDownloadActivity.class);
		assertEquals("31", photo.getStringExtra("fileId"));
		assertEquals("image/png", photo.getStringExtra("fileMimeType"));
		// a clearvale:// link in a description
		TextView welcome = (TextView) row(list, WELCOME).findViewById(R.id.desc);
		tapLink(welcome, "clearvale://127.0.0.1/pg/cv_content/content/view/30");
		assertEquals("clearvale://127.0.0.1/pg/cv_content/content/view/30",
				opened(ClearvaleActivity.class).getStringExtra("contentUrl"));
	}

	@Test
	public void j19_avatarsAndNamesOpenPeopleCommunitiesAndTheNetwork() {
		ListView list = list(Ui.shown(myStreams()));
		// Bob, user 3, opens from both his avatar and his name.
		row(list, TEAM_WIKI).findViewById(R.id.userIcon).performClick();
		assertEquals(3, opened(MemberViewActivity.class).getIntExtra("userId", 0));
		tapLink(title(list, TEAM_WIKI), "Bob Baker");
		assertEquals(3, opened(MemberViewActivity.class).getIntExtra("userId", 0));
		// The user's own avatar opens My Page instead of a member page.
		row(list, "Alice Andrews commented").findViewById(R.id.userIcon).performClick();
		opened(MyPageActivity.class);
		tapLink(title(list, "Carol Chen joined"), "Partner Hub");
		Intent group = opened(CommunityActivity.class);
		assertEquals(11, group.getIntExtra("communityId", 0));
		assertEquals("Partner Hub", group.getStringExtra("communityName"));
		tapLink(title(list, TEAM_WIKI), "Test Network");
		opened(NetworkActivity.class);

		// With has_network_page set to 0, the network link only shows networkPageDisabled and
		// starts no screen.
		StubServer.setSiteFlag("has_network_page", 0);
		tapLink(title(list, TEAM_WIKI), "Test Network");
		assertEquals(list.getContext().getString(R.string.networkPageDisabled), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	/** J13/J16 in a space stream: paging by rid, a post reloads the first page, refresh resumes paging. */
	@Test
	public void spaceStreamPagesByRidAndReloadsItsFirstPageAfterAPost() throws Exception {
		HomeActivity home = Ui.loginHome();
		bobPosts(15, "News");
		Ui.row(home, R.id.gridview, 7);
		NetworkActivity network = Ui.follow(NetworkActivity.class);
		Activity tab = loaded(network);
		CustomListView list = list(tab);
		assertEquals(20, rows(list).size());
		// The site's 7 rows plus 15 posts make 22, shown after a first page of 20.
		loadMore(list, 22);
		assertTrue(rows(list).get(21).startsWith(WELCOME));
		list.getFootView().performClick();
		Ui.waitUntil(() -> list.getFooterViewsCount() == 0);

		Ui.click(tab, R.id.state);
		UserStatusInputActivity input = Ui.follow(UserStatusInputActivity.class);
		Ui.type(input, R.id.status, "Hello network");
		Ui.click(input, R.id.buttonHeaderRight);
		answer(tab, input);
		// A post reloads only the first page: 20 rows with the new status on top.
		Ui.waitUntil(() -> rows(list).get(0).startsWith("Alice Andrews in Test Network: Hello network"));
		assertEquals(20, rows(list).size());

		pull(list);
		Ui.waitUntil(() -> list.getFooterViewsCount() == 1);
		// After the pull the footer is back, and paging reaches 22 plus the post, 23.
		loadMore(list, 23);
	}

	/** ActivityParser on the stand-in's replies: a space stream's header element is dropped. */
	@Test
	public void activityParserReadsTheStandInsStreams() throws Exception {
		Context app = Ui.loginHome();
		List<com.quarorel.clearvale.model.Activity> group = new ActivityParser().parseActivities(reply(app,
				"mobile.get_community_activities", "community_id", "10"), "community");
		assertEquals(3, group.size());
		com.quarorel.clearvale.model.Activity topic = group.get(0);
		assertEquals("forumtopic", topic.getObject_type());
		assertEquals("106", topic.getRid());
		// Parameter 1 of the forum topic is the forum object; sorted makes the map's string order
		// fixed.
		assertEquals("{guid=44, name=General, subtype=forum, type=object}", sorted(topic.getParams().get(1)));
		List<com.quarorel.clearvale.model.Activity> site = new ActivityParser().parseActivities(reply(app,
				"mobile.get_network_activities"), "network");
		assertEquals(7, site.size());
		com.quarorel.clearvale.model.Activity blog = site.get(6);
		assertEquals("100", blog.getRid());
		assertEquals("{guid=3, name=Bob Baker, type=user}", sorted(blog.getParams().get(0)));
		assertEquals("Welcome, everyone! Start with the roadmap: clearvale://127.0.0.1/pg/cv_content/content/view/30",
				blog.getDescription());
		com.quarorel.clearvale.model.Activity status = site.get(2);
		assertEquals("microblog", status.getObject_type());
		assertEquals("{text=Coffee machine is fixed, type=text}", sorted(status.getParams().get(2)));
	}

	// ------------------------------------------------------------------ helpers

	private static MyStreamsActivity myStreams() {
		return open(Ui.loginHome());
	}

	/** The My Streams tile, its stream loaded. */
	static MyStreamsActivity open(HomeActivity home) {
		// Grid item 0 is the My Streams tile.
		Ui.row(home, R.id.gridview, 0);
		MyStreamsActivity streams = Ui.follow(MyStreamsActivity.class);
		loaded(streams);
		return streams;
	}

	/** The tab screen's stream, once its first load is done. */
	private static Activity loaded(Activity tabScreen) {
		// The loading view may not exist yet, so it must be present and GONE before the stream
		// counts as loaded.
		Ui.waitUntil(() -> Ui.shown(tabScreen).findViewById(R.id.fullscreenLoading) != null
				&& Ui.shown(tabScreen).findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return Ui.shown(tabScreen);
	}

	private static CustomListView list(Activity tab) {
		return (CustomListView) Ui.find(tab, R.id.activities);
	}

	/** The stream's own rows (no pull header, no load-more footer), as their visible texts. */
	static List<String> rows(ListView list) {
		// The list's adapter must be a HeaderViewListAdapter, or the cast throws. Unwrapping it
		// leaves out the pull header and the footer.
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes each row a fresh view, so no text comes from a recycled
			// row.
			out.add(Ui.texts(a.getView(i, null, list)));
		}
		return out;
	}

	/** The first row whose texts hold the given text. */
	static View row(ListView list, String text) {
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			// The first row whose texts contain the text is returned, so the text should be unique
			// in the stream.
			if (Ui.texts(row).contains(text)) {
				return row;
			}
		}
		throw new AssertionError("no row with " + text);
	}

	private static TextView title(ListView list, String text) {
		return (TextView) row(list, text).findViewById(R.id.title);
	}

	private static ClickableSpan[] links(TextView t) {
		// All ClickableSpans over the whole text, in the order getSpans returns them.
		return ((Spanned) t.getText()).getSpans(0, t.getText().length(), ClickableSpan.class);
	}

	/** Taps the link that starts where the given text does. */
	static void tapLink(TextView t, String text) {
		Spanned s = (Spanned) t.getText();
		// Only the first occurrence is used, and a span must start and end exactly there. For
		// "Test Network" in TEAM_WIKI that is the network link. A text not found gives -1, no span
		// matches, and the test fails.
		int at = s.toString().indexOf(text);
		for (ClickableSpan span : links(t)) {
			if (s.getSpanStart(span) == at && s.getSpanEnd(span) == at + text.length()) {
				span.onClick(t);
				// Idling runs whatever the click posted, so the started intent can be read at
				// once.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no link over " + text + " in " + s);
	}

	static Intent opened(Class<?> screen) {
		Intent next = Ui.nextIntent();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	static void loadMore(CustomListView list, int rows) {
		// The footer must be present, or the call fails before clicking.
		assertEquals(1, list.getFooterViewsCount());
		list.getFootView().performClick();
		Ui.waitUntil(() -> rows(list).size() == rows);
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(ListView list) {
		// Down at y 0, a move to y 2000 after 50 ms, and up after 100 ms, all at x 10: a drag far
		// down from the top.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 2000, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 10, 2000, 0));
	}

	private static PopupWindow filterPopup(MyStreamsActivity streams) {
		Ui.click(streams, R.id.buttonHeaderRight);
		// The popup is the latest one the application shows, which must be the filter list.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	private static List<String> filterOptions(MyStreamsActivity streams) {
		PopupWindow popup = filterPopup(streams);
		List<String> names = new ArrayList<String>();
		ListView options = (ListView) popup.getContentView().findViewById(R.id.filterList);
		for (int i = 0; i < options.getAdapter().getCount(); i++) {
			names.add(String.valueOf(options.getAdapter().getItem(i)));
		}
		// Dismissing leaves no popup open, so the next header click opens a fresh one.
		popup.dismiss();
		return names;
	}

	private static void chooseFilter(MyStreamsActivity streams, int option) {
		ListView options = (ListView) filterPopup(streams).getContentView().findViewById(R.id.filterList);
		// Position and id both equal the option index, and no row view is passed.
		options.performItemClick(null, option, option);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The camera button, then "take photo" (0) or "choose from library" (1) in its dialog. */
	private static void pictureFrom(Activity tab, int which) {
		Ui.click(tab, R.id.openCamera);
		// The dialog's list has take photo at 0 and choose from library at 1.
		Ui.alert().getListView().performItemClick(null, which, which);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void image(File file, Bitmap.CompressFormat format) throws IOException {
		// A 64 by 48 blue bitmap, so the written image is real and decodable. Quality 90 matters
		// only to JPEG.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			assertTrue(bitmap.compress(format, 90, out));
		}
		assertTrue(file.length() > 0);
	}

	/** Hands the result a finished screen set back to the tab that started it, as Android does. */
	private static void answer(Activity tab, Activity finished) {
		// The finished screen passes its own intent as the request, with its result code and
		// result intent.
		assertTrue(finished.isFinishing());
		shadowOf(tab).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Bob's status posts into the site, sent straight to the stand-in as his own app would. */
	private static void bobPosts(int count, String text) throws IOException {
		// Bob's token comes from auth.gettoken with his form login.
		String token = JsonParser.parseString(call("auth.gettoken", null, "username=bob&password=bob123"))
				.getAsJsonObject().get("result").getAsString();
		for (int i = 1; i <= count; i++) {
			// In the form body "+" encodes a space, so post i reads, for example, "News 15".
			assertTrue(CVUtil.isSuccess(call("mobile.create_microblog", token,
					"container_guid=1&text=" + text + "+" + i)));
		}
	}

	private static String call(String method, String token, String form) throws IOException {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1/pg/cvapi/rest/json?method="
				+ method + (token == null ? "" : "&auth_token=" + token)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes the whole reply a single token.
			return in.useDelimiter("\\A").next();
		}
	}

	/** A first page of a stream method, fetched with the app's own client and session. */
	static String reply(Context c, String method, String... params) throws Exception {
		ClearvaleClient client = new ClearvaleClient(CVUtil.getCurrentNetworkURL(c), method, c);
		client.setAuthToken(CVUtil.getCurrentUserToken(c));
		// params come as name and value pairs, so an odd count throws on the missing value.
		for (int i = 0; i < params.length; i += 2) {
			client.addParameter(new BasicNameValuePair(params[i], params[i + 1]));
		}
		// These four fixed values ask for the first page of 20.
		client.addParameter(new BasicNameValuePair("limit", "20"));
		client.addParameter(new BasicNameValuePair("offset", "0"));
		client.addParameter(new BasicNameValuePair("rid", "0"));
		client.addParameter(new BasicNameValuePair("guids", "0"));
		return client.doGet();
	}

	/** A gallery's content URI for a file: the file's path under the media provider. */
	private static Uri gallery(File file) {
		// The file's absolute path becomes the URI path under the media authority, so getPath on
		// the URI gives it back, as query's _data expects.
		return Uri.parse("content://" + MediaStore.AUTHORITY + file.getPath());
	}

	/**
	 * The device's media provider, which Android asks to scan a camera's file:// output before it
	 * starts the camera. Like the camera it is absent here; this one answers with the file itself,
	 * and a query of a gallery URI with the file's row, its path in the data column (not second).
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// Without a projection, all three columns are returned. With one, add skips columns
			// that the projection lacks.
			MatrixCursor c = new MatrixCursor(p != null ? p : new String[] { "_id", "_display_name", "_data" });
			// Every query gets one row with _id 7, whatever URI is asked for.
			c.newRow().add("_id", 7).add("_display_name", u.getLastPathSegment()).add("_data", u.getPath());
			return c;
		}

		@Override
		public String getType(Uri u) {
			// No MIME type is given, and insert, delete and update change nothing.
			return null;
		}

		@Override
		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private static String sorted(java.util.Map<String, String> m) {
		// A TreeMap orders the keys, so the string does not depend on the source map's iteration
		// order.
		return new java.util.TreeMap<String, String>(m).toString();
	}
}
