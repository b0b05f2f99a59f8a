/*
 * Robolectric tests that drive the member screens from the home grid: the tabbed member list,
 * member search, a member's profile with its activity, files and info tabs, the user's own page,
 * and the UserDAO that parses member data. Each test logs in with Ui.loginHome, taps a tile and
 * takes the started activity with Ui.follow. Lists load on a worker, so list screens are read only
 * after loaded sees the full-screen spinner hidden. Rows come back as one List.toString string, so
 * row order, spacing and the leading header row all count. The search helpers note the last toast
 * and the current rows before acting, which lets them tell when a worker has finished.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.ActivitiesListActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberInfoActivity;
import com.quarorel.clearvale.activities.members.MemberListActivity;
import com.quarorel.clearvale.activities.members.MemberSearchActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.members.MembersActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.network.LoginActivity;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.service.DatabaseOpenHelper;
import com.quarorel.clearvale.service.UserDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J58-J62: members, member profiles and my own page. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {

	/**
	 * Rows exactly as the member list draws them: a leading space, the display name, a bar, then
	 * the two readings with three spaces between them. The readings appear last-then-first, so BOB
	 * ends in the pron_first value the UserDAO test reads.
	 */
	private static final String ALICE = " Alice Andrews | AN-drooz   AL-iss";
	private static final String BOB = " Bob Baker | BAY-ker   BOB";
	/**
	 * Header row that Ui.rows reports at index 0, so member positions start at 1: 1 is ALICE, 2 is
	 * BOB and 3 is the guest, as openMember's callers rely on.
	 */
	private static final String HEADER = "Pull down to refresh";

	/** The Members tile on a site that allows external members: the tabbed MembersActivity. */
	private static MembersActivity members(HomeActivity home) {
		// Loads before returning, so callers see the first page rather than the spinner.
		Ui.tile(home, "members");
		MembersActivity members = Ui.follow(MembersActivity.class);
		loaded(members);
		return members;
	}

	/**
	 * Ui.shown may give a tab's child activity rather than screen itself, and that child is
	 * returned so callers read its views.
	 */
	private static Activity loaded(Activity screen) {
		Activity list = Ui.shown(screen);
		// Polled on list, not screen, because for a host screen the spinner to watch belongs to
		// the shown child.
		Ui.waitUntil(() -> list.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return list;
	}

	/**
	 * For the all tab this yields "[HEADER, ALICE, BOB, *Carol Chen]" with the constants expanded.
	 */
	private static String rows(Activity screen) {
		return Ui.rows((ListView) Ui.find(screen, R.id.membersList)).toString();
	}

	private static MemberSearchActivity search(Activity list) {
		// Taps whatever view in the list's window is labelled Search, then takes the search screen
		// it starts.
		CommunityJobsTest.tap(list.getWindow().getDecorView(), "Search");
		return Ui.follow(MemberSearchActivity.class);
	}

	private static String find(MemberSearchActivity search, String text) {
		Ui.type(search, R.id.searchEditText, text);
		// The search screen's own button carries the same label, so the same tap helper starts the
		// query.
		return searched(search, () -> CommunityJobsTest.tap(search.getWindow().getDecorView(), "Search"));
	}

	/** Starts a search and returns the rows once its worker has shown them or the no-match toast. */
	private static String searched(MemberSearchActivity search, Runnable start) {
		// A null snapshot stands for "no results shown yet", so the first search counts as changed
		// once any adapter appears.
		ListView results = (ListView) search.findViewById(R.id.searchResultList);
		String before = results.getAdapter() == null ? null : Ui.rows(results).toString();
		// Toast objects are compared by identity, because the no-match text is the same every time
		// and a text check would match the previous search's toast.
		Toast toast = ShadowToast.getLatestToast();
		start.run();
		// Ends on a new toast (no match, rows unchanged, such as "[]") or on rows that differ from
		// the snapshot. A search whose rows equal the earlier ones and raises no toast is never
		// seen to finish, so each query must change the result or toast.
		Ui.waitUntil(() -> ShadowToast.getLatestToast() != toast
				|| results.getAdapter() != null && !Ui.rows(results).toString().equals(before));
		return Ui.rows(results).toString();
	}

	private static MemberViewActivity openMember(Activity list, int position) {
		// Position counts the header row, so 2 opens BOB.
		Ui.row(list, R.id.membersList, position);
		MemberViewActivity member = Ui.follow(MemberViewActivity.class);
		// Waits until the profile shows a child other than itself, meaning its first tab has been
		// attached.
		Ui.waitUntil(() -> Ui.shown(member) != member);
		return member;
	}

	@Test
	public void j58_browseMembersInTheAllMembersAndGuestsTabs() {
		MembersActivity members = members(Ui.loginHome());
		assertEquals(members.getString(R.string.participants), Ui.text(members, R.id.headerTitle));
		// The guest row has no reading part after its name.
		assertEquals("[" + HEADER + ", " + ALICE + ", " + BOB + ", *Carol Chen]", rows(members));
		// Three members are less than a page of 50: no load-more footer.
		assertEquals(0, ((ListView) Ui.find(members, R.id.membersList)).getFooterViewsCount());

		// Switching tabs reloads the list, so loaded must run again before rows are read; the
		// member tab drops the guest.
		Ui.click(members, R.id.radioButtonNormalMember);
		loaded(members);
		assertEquals("[" + HEADER + ", " + ALICE + ", " + BOB + "]", rows(members));
		Ui.click(members, R.id.radioButtonGuestMember);
		loaded(members);
		assertEquals("[" + HEADER + ", *Carol Chen]", rows(members));
	}

	@Test
	public void j58_memberListAloneWhenExternalMembersAreOff() {
		// With external members off, the tile starts the plain MemberListActivity, titled with the
		// members string rather than participants, and it still lists the guest.
		Ui.tile(CommunityJobsTest.loginHomeWithoutExternalMembers(), "members");
		MemberListActivity list = Ui.follow(MemberListActivity.class);
		loaded(list);
		assertEquals(list.getString(R.string.members), Ui.text(list, R.id.headerTitle));
		assertEquals("[" + HEADER + ", " + ALICE + ", " + BOB + ", *Carol Chen]", rows(list));
	}

	@Test
	public void memberListSendsAnUnknownSessionToTheLoginScreen() {
		HomeActivity home = Ui.loginHome();
		// The session from loginHome is no longer known to the server, so the member screen starts
		// and then hands over to the login screen.
		Ui.freshServer(); // the stand-in forgets every session
		Ui.tile(home, "members");
		Ui.follow(MembersActivity.class);
		LoginActivity login = Ui.follow(LoginActivity.class);
		// The login screen is prefilled with the network host and the user name.
		assertEquals(Ui.HOST, login.getIntent().getStringExtra("network"));
		assertEquals("alice", login.getIntent().getStringExtra("username"));
	}

	@Test
	public void j59_searchMembersByButtonAndEnter() {
		MemberSearchActivity search = search(loaded(members(Ui.loginHome())));
		// "Bak" matches only part of the surname.
		assertEquals("[" + BOB + "]", find(search, "Bak"));
		Ui.row(search, R.id.searchResultList, 0);
		MemberViewActivity bob = Ui.follow(MemberViewActivity.class);
		// User id 3 is the same member that the UserDAO test reads by id.
		assertEquals(3, bob.getIntent().getIntExtra("userId", 0));

		Ui.type(search, R.id.searchEditText, "Nobody");
		// Enter on the search screen starts the same search as the button; no match leaves "[]"
		// and raises the no-match toast.
		assertEquals("[]", searched(search, () -> search.onKeyUp(KeyEvent.KEYCODE_ENTER,
				new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))));
		assertEquals(search.getString(R.string.noMatchingMember), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void memberSearchMatchesNamesAndReadingsCaseSensitivelyWithinTheTab() {
		MembersActivity members = members(Ui.loginHome());
		MemberSearchActivity search = search(Ui.shown(members));
		// "drooz" matches inside the reading, not the display name.
		assertEquals("[" + ALICE + "]", find(search, "drooz"));
		// The stand-in matches "bob" in any case; the device keeps exact-case matches only.
		assertEquals("[]", find(search, "bob"));
		assertEquals(search.getString(R.string.noMatchingMember), ShadowToast.getTextOfLatestToast());
		// The all tab's search includes the guest.
		assertEquals("[*Carol Chen]", find(search, "Chen"));

		Ui.click(members, R.id.radioButtonNormalMember);
		// A search screen opened from the member tab searches only that tab's rows, so the guest's
		// surname now finds nothing.
		search = search(loaded(members));
		assertEquals("[]", find(search, "Chen"));
	}

	@Test
	public void j60_memberProfileWithItsTabsAndGuestNote() {
		HomeActivity home = Ui.loginHome();
		MembersActivity members = members(home);
		MemberViewActivity bob = openMember(Ui.shown(members), 2);
		assertEquals("Bob Baker", Ui.text(bob, R.id.headerTitle));
		assertEquals("Bob Baker", Ui.text(bob, R.id.memberUserName));
		// On the profile the readings are joined by two spaces, not the three of the list row.
		assertEquals("BAY-ker  BOB", Ui.text(bob, R.id.memberProfileName));
		// The guest note is hidden for non-guests.
		assertEquals(View.GONE, bob.findViewById(R.id.memberGuestInfo).getVisibility());
		// The profile opens on its activities tab.
		assertTrue(Ui.shown(bob) instanceof ActivitiesListActivity);
		CommunityJobsTest.waitForText(bob, "Bob Baker posted Team wiki in Test Network");
		Ui.click(bob, R.id.buttonMemberFiles);
		assertTrue(Ui.shown(bob) instanceof FileListActivity);
		// Opening a profile records it in recent_member; member_id 3 is the profile just opened.
		Cursor c = new DatabaseOpenHelper(home).getReadableDatabase()
				.rawQuery("SELECT name, is_guest FROM recent_member WHERE member_id=3", null);
		assertTrue(c.moveToFirst());
		assertEquals("Bob Baker", c.getString(0));
		c.close();

		// The all-tab list is still shown after the first profile; position 3 is the guest.
		MemberViewActivity carol = openMember(Ui.shown(members), 3);
		assertEquals("Carol Chen", Ui.text(carol, R.id.memberUserName));
		// The guest has no reading, so the profile-name view is hidden.
		assertEquals(View.GONE, carol.findViewById(R.id.memberProfileName).getVisibility());
		assertEquals("Guest", Ui.text(carol, R.id.memberGuestInfo));
	}

	@Test
	public void j61_profileDetailsInTheInfoTabOrNoInfoWhenHidden() {
		MembersActivity members = members(Ui.loginHome());
		MemberViewActivity bob = openMember(Ui.shown(members), 2);
		Ui.click(bob, R.id.buttonMemberInfo);
		Activity info = loaded(bob);
		assertTrue(info instanceof MemberInfoActivity);
		// Info rows are "label | value" in this fixed order.
		assertEquals("[Job title | Release engineer, Company | Test Corp, Department | Engineering, "
				+ "Location | Building B, Country | Ireland, Contact email | bob@test.local, "
				+ "Mobile email | bob.mobile@test.local, Phone | +353 1 555 0102, Mobile | +353 85 555 0102, "
				+ "Skype ID | bob.baker, MSN | bob@msn.test, Yahoo ID | bob_baker]",
				Ui.rows((ListView) info.findViewById(R.id.memberInfoList)).toString());

		MemberViewActivity carol = openMember(Ui.shown(members), 3);
		Ui.click(carol, R.id.buttonMemberInfo);
		Activity hidden = loaded(carol);
		// For the guest, the info tab shows the no-item view with the no-info text in place of
		// rows.
		assertEquals(View.VISIBLE, hidden.findViewById(R.id.noItemFoundView).getVisibility());
		assertEquals(hidden.getString(R.string.noInfo), Ui.text(hidden, R.id.noItemFound));
	}

	@Test
	public void j62_myPageOpensOnMyInfoThenMyFiles() {
		HomeActivity home = Ui.loginHome();
		Ui.tile(home, "myPage");
		MyPageActivity page = Ui.follow(MyPageActivity.class);
		// My page opens on its info tab, whose first row is the job title.
		Activity info = loaded(page);
		assertTrue(info instanceof MemberInfoActivity);
		assertTrue(Ui.rows((ListView) info.findViewById(R.id.memberInfoList)).get(0).equals("Job title | Product manager"));
		assertEquals("Alice Andrews", Ui.text(page, R.id.headerTitle));
		assertEquals("Alice Andrews", Ui.text(page, R.id.userName));
		assertEquals("AN-drooz  AL-iss", Ui.text(page, R.id.profileName));

		Ui.click(page, R.id.myPageFiles);
		assertTrue(Ui.shown(page) instanceof FileListActivity);
		// Waits for the category row, since the file list loads after the tab switch.
		CommunityJobsTest.waitForText(page, "All files | Uncategorized");
	}

	/**
	 * Reduces users to their names in list order, as a List.toString string.
	 */
	private static String names(List<User> users) {
		List<String> names = new ArrayList<String>();
		for (User u : users) {
			names.add(u.getName());
		}
		return names.toString();
	}

	@Test
	public void userParserReadsProfilesAndMemberPagesOfTheStandIn() throws Exception {
		UserDAO dao = new UserDAO(Ui.loginHome());
		User bob = dao.getUserById(3);
		// Fields joined by spaces: id, name, first reading, last reading, hide_data "NO", is_guest
		// 0, company.
		assertEquals("3 Bob Baker BOB BAY-ker NO 0 Test Corp", bob.getId() + " " + bob.getName() + " "
				+ bob.getPron_first() + " " + bob.getPron_last() + " " + bob.getHide_data() + " "
				+ bob.getIs_guest() + " " + bob.getFields().getCompanyname());
		User carol = dao.getUserById(4);
		assertEquals(1, carol.getIs_guest());
		assertEquals("Guest", carol.getIs_guest_string());
		assertTrue(carol.getSmall_icon().endsWith("defaultsmall.gif"));
		// A guest with no company gives an empty string, not null.
		assertEquals("", carol.getFields().getCompanyname());
		// An unknown id yields null rather than throwing.
		assertNull(dao.getUserById(99));

		// Read from the results as (count, offset, query, type): offset 1 skips the first of the
		// three members, and count 1 keeps only the first member. The query "0" leaves the list
		// unfiltered.
		assertEquals("[Bob Baker, Carol Chen]", names(dao.getMemberUsers(50, 1, "0", "all")));
		assertEquals("[Alice Andrews]", names(dao.getMemberUsers(1, 0, "0", "member")));
		assertEquals("[Carol Chen]", names(dao.getMemberUsers(50, 0, "0", "guest")));
		// The DAO returns the server's matches, which ignore case, so "an-DR" finds the reading
		// "AN-drooz", unlike the search screen's exact-case filter.
		assertEquals("[Alice Andrews]", names(dao.getMemberUsers(50, 0, "an-DR", "all")));
	}
}
