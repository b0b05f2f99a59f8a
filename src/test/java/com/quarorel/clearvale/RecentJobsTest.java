/*
 * Checks the Recent screen's three lists, which the app fills as a user opens a member profile,
 * opens a community or uploads a file. Each test logs in with Ui.loginHome and acts through the
 * real screens with the helpers below. It then reads rows back from RecentActivity, or directly
 * from RecentDAO, where types 1010, 1011 and 1012 select the member, community and upload lists,
 * as the helpers' waits show. One test writes a row straight into the database to check that
 * listing and clearing stay within the current network.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.communities.CommunityListMainActivity;
import com.quarorel.clearvale.activities.files.FileUploadActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.members.MembersActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.recent.RecentActivity;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.service.DatabaseOpenHelper;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.util.CVUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J50-J52: the Recent lists, written by opening members and communities and by uploads. */
@RunWith(RobolectricTestRunner.class)
public class RecentJobsTest {

	@Test
	public void j50_recentMembersCommunitiesAndUploads() throws Exception {
		HomeActivity home = Ui.loginHome();
		openMember(home, "Bob Baker");
		openCommunity(home, R.id.external, "Partner Hub");
		upload(home);
		RecentActivity recent = recent(home);
		// The member list shows only the opened member, with the relative time of the visit.
		assertEquals("[Bob Baker | just now]", Ui.rows(list(recent)).toString());
		Ui.click(recent, R.id.recent_communities);
		// Partner Hub is a conduit: its recent row carries the red star.
		assertEquals("[*Partner Hub | just now]", Ui.rows(list(recent)).toString());
		Ui.click(recent, R.id.recent_uploads);
		// The upload row gives the file title, the space it went to, the status text and the time.
		assertEquals("[Uploaded from Android | @Test Network | " + home.getString(R.string.uploadCompleted) + " | just now]",
				Ui.rows(list(recent)).toString());
	}

	@Test
	public void j51_reopenARecentMemberOrCommunity() throws Exception {
		HomeActivity home = Ui.loginHome();
		openMember(home, "Bob Baker");
		openCommunity(home, R.id.internal, "Product Team");
		RecentActivity recent = recent(home);
		// Row 0 of the member list reopens the profile with member id 3 in the intent, and the
		// page loads the name.
		Ui.row(recent, R.id.recentList, 0);
		MemberViewActivity bob = Ui.follow(MemberViewActivity.class);
		assertEquals(3, bob.getIntent().getIntExtra("userId", 0));
		Ui.waitUntil(() -> Ui.texts(bob.getWindow().getDecorView()).contains("Bob Baker"));

		Ui.click(recent, R.id.recent_communities);
		Ui.row(recent, R.id.recentList, 0);
		CommunityActivity team = Ui.follow(CommunityActivity.class);
		// The community row reopens the community page with community id 10.
		assertEquals(10, team.getIntent().getIntExtra("communityId", 0));
		Ui.waitUntil(() -> Ui.texts(team.getWindow().getDecorView()).contains("Product Team"));
	}

	@Test
	public void j52_clearAllEmptiesTheShownList() throws Exception {
		HomeActivity home = Ui.loginHome();
		openMember(home, "Bob Baker");
		openCommunity(home, R.id.internal, "Product Team");
		RecentActivity recent = recent(home);
		// The header button clears only the list on show; afterwards the empty view replaces the
		// main view.
		Ui.click(recent, R.id.buttonHeaderRight);
		Ui.waitUntil(() -> Ui.find(recent, R.id.noItemFoundView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, Ui.find(recent, R.id.recentMainView).getVisibility());
		// A second clear on an empty list only shows noMoreRecentItems, and the community list
		// (type 1011) keeps its one row.
		Ui.click(recent, R.id.buttonHeaderRight);
		assertEquals(home.getString(R.string.noMoreRecentItems), ShadowToast.getTextOfLatestToast());
		assertEquals(1, new RecentDAO(home).getRecentItems(1011).size());
	}

	/** One row per member or file: a second visit updates it; another network's rows are neither listed nor cleared. */
	@Test
	public void recentRowsAreCreatedOrUpdatedPerNetwork() throws Exception {
		HomeActivity home = Ui.loginHome();
		// A member row for site id 99 is inserted directly, so that it should neither be listed
		// nor cleared for the current network.
		SQLiteDatabase db = new DatabaseOpenHelper(home).getWritableDatabase();
		ContentValues other = new ContentValues();
		for (String[] kv : new String[][] { { "site_id", "99" }, { "user_id", "2" }, { "member_id", "4" },
				{ "view_date", "1" }, { "icon", "" }, { "name", "Carol elsewhere" }, { "is_guest", "0" } }) {
			other.put(kv[0], kv[1]);
		}
		db.insert("recent_member", null, other);
		db.close();

		openMember(home, "Bob Baker");
		// The first visit's view date; waiting until the clock passes it guarantees a larger date
		// on the second visit.
		long first = new RecentDAO(home).getRecentItems(1010).get(0).getViewDate();
		Ui.waitUntil(() -> System.currentTimeMillis() / 1000 > first);
		openMember(home, "Bob Baker");
		RecentDAO dao = new RecentDAO(home);
		List<RecentItem> members = dao.getRecentItems(1010);
		// The second visit updated the existing row instead of adding another.
		assertEquals(1, members.size());
		assertTrue(members.get(0).getViewDate() > first);

		// An upload row built by hand and stored under type 1012, for checking updateRecent
		// matched by file id 70.
		RecentItem upload = new RecentItem();
		upload.setUserId(2);
		upload.setFileId(70);
		upload.setName("Team lunch");
		upload.setIcon("file icon");
		upload.setDesc("");
		upload.setFilePath("file path");
		upload.setSpaceId(1);
		upload.setSpaceName("Test Network");
		upload.setStatus(0);
		upload.setUrl("url");
		dao.createRecent(upload, 1012);
		// With the current network's id set, updateRecent changes one row, replacing the space
		// name and moving the status from 0 to 100, as the read-back shows.
		upload.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(home)));
		upload.setSpaceName("Product Team");
		upload.setStatus(100);
		assertEquals(1, dao.updateRecent(upload, 70, 1012));
		RecentItem stored = dao.getRecentItems(1012).get(0);
		assertEquals("Product Team 100", stored.getSpaceName() + " " + stored.getStatus());

		// deleteRecentItems returns true when it removed rows and false on the repeat, when none
		// were left, while the row for site 99 survives.
		assertTrue(dao.deleteRecentItems(1010));
		assertTrue(dao.getRecentItems(1010).isEmpty());
		assertFalse(dao.deleteRecentItems(1010));
		db = new DatabaseOpenHelper(home).getReadableDatabase();
		assertEquals(1, android.database.DatabaseUtils.queryNumEntries(db, "recent_member", "site_id=99"));
		db.close();
		// An unknown network name gives null rather than an id.
		assertNull(dao.getNetworkIdByName("No such network"));
	}

	// ------------------------------------------------------------------ helpers

	private static RecentActivity recent(HomeActivity home) {
		Ui.tile(home, "recent");
		RecentActivity recent = Ui.follow(RecentActivity.class);
		// Waits for the loading overlay to hide, so the first list is filled before any rows are
		// read.
		Ui.waitUntil(() -> Ui.find(recent, R.id.fullscreenLoading).getVisibility() == View.GONE);
		return recent;
	}

	private static ListView list(RecentActivity recent) {
		// The same wait is made on every access, since switching lists loads again.
		Ui.waitUntil(() -> Ui.find(recent, R.id.fullscreenLoading).getVisibility() == View.GONE);
		return (ListView) Ui.find(recent, R.id.recentList);
	}

	/** Members tile, the member's row: the profile (J60). */
	private static void openMember(HomeActivity home, String name) {
		Ui.tile(home, "members");
		MembersActivity members = Ui.follow(MembersActivity.class);
		Ui.row(members, R.id.membersList, rowOf(members, R.id.membersList, name));
		MemberViewActivity member = Ui.follow(MemberViewActivity.class);
		// Waits until Ui.shown returns a screen other than the profile activity itself and that
		// screen displays the name.
		Ui.waitUntil(() -> Ui.shown(member) != member && Ui.texts(member.getWindow().getDecorView()).contains(name));
	}

	/** Communities tile, the type filter, the community's row: the community page (J56). */
	private static void openCommunity(HomeActivity home, int filter, String name) {
		Ui.tile(home, "communities");
		CommunityListMainActivity communities = Ui.follow(CommunityListMainActivity.class);
		Ui.waitUntil(() -> Ui.find(communities, R.id.fullscreenLoading).getVisibility() == View.GONE);
		Ui.click(communities, filter);
		Ui.row(communities, R.id.communitiesListView, rowOf(communities, R.id.communitiesListView, name));
		CommunityActivity community = Ui.follow(CommunityActivity.class);
		// The visit is recorded in the background, so the helper waits until RecentDAO holds the
		// community's id under type 1011.
		Ui.waitUntil(() -> new RecentDAO(home).isExists(1011, String.valueOf(community.getIntent().getIntExtra("communityId", 0))));
	}

	/** The position of the first row that shows the text, once the list has loaded. */
	private static int rowOf(Activity screen, int listId, String text) {
		// A one-element array lets the lambda store the result; the loop stops once a match sets
		// it to zero or more, and a list without an adapter counts as empty until it loads, so
		// text in the third of five rows gives 2.
		int[] at = { -1 };
		Ui.waitUntil(() -> {
			ListView list = (ListView) Ui.find(screen, listId);
			List<String> rows = list.getAdapter() == null ? java.util.Collections.emptyList() : Ui.rows(list);
			for (int i = 0; i < rows.size() && at[0] < 0; i++) {
				at[0] = rows.get(i).contains(text) ? i : -1;
			}
			return at[0] >= 0;
		});
		return at[0];
	}

	/** The network stream's camera button, a photo from the library, Upload (J17, J32). */
	private static void upload(HomeActivity home) throws Exception {
		Ui.tile(home, "network");
		NetworkActivity network = Ui.follow(NetworkActivity.class);
		// The camera button sits on the network activity, but the picked image goes back to the
		// child screen it shows, so results are delivered there.
		Activity stream = Ui.shown(network);
		Ui.waitUntil(() -> stream.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		Ui.click(network, R.id.openCamera);
		ListView choices = Ui.alert().getListView();
		// Choosing item 1 of the camera alert asks for an image from the library.
		choices.performItemClick(Ui.rowView(choices, 1), 1, 1);
		Intent pick = Ui.nextIntent();
		File photo = new File(Environment.getExternalStorageDirectory(), "lunch.png");
		// Writes 3000 zero bytes under external storage as the picked image file.
		Files.write(photo.toPath(), new byte[3000]);
		shadowOf(stream).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		FileUploadActivity upload = Ui.follow(FileUploadActivity.class);
		Ui.click(upload, R.id.buttonUpload);
		Ui.waitUntil(upload::isFinishing);
		// The upload screen's result is handed back to the stream by hand, and the wait lasts
		// until the upload row appears under type 1012.
		shadowOf(stream).receiveResult(upload.getIntent(), shadowOf(upload).getResultCode(),
				shadowOf(upload).getResultIntent());
		Ui.waitUntil(() -> !new RecentDAO(home).getRecentItems(1012).isEmpty());
	}
}
