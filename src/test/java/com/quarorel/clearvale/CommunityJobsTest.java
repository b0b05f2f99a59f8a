/*
 * Drives the communities screens against the StubServer: logging in, opening the Communities tile,
 * switching the guest, internal and external filters, searching by name in a popup, opening a
 * community with its tabs, and calling CommunityDAO and CommunityParser directly. Most screens
 * load in the background, so the tests wait on view states such as a spinner going away or a text
 * appearing before they assert. Small helpers find a button by its text, take the newest window as
 * the open popup and collect a screen's texts. The filters live on the tabbed main screen, which
 * the tests reach as the list's parent.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.ActivitiesListActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.communities.CommunityInfoListActivity;
import com.quarorel.clearvale.activities.communities.CommunityListMainActivity;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.mystreams.MyStreamsActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.parsers.CommunityParser;
import com.quarorel.clearvale.service.CommunityDAO;
import com.quarorel.clearvale.service.DatabaseOpenHelper;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** J53-J57: communities, through the Communities tile and the community page. */
@RunWith(RobolectricTestRunner.class)
public class CommunityJobsTest {


	/** Logs in as alice on a site whose context info says external members are not allowed. */
	static HomeActivity loginHomeWithoutExternalMembers() {
		// The server is reset before the site flag is set, so the flag applies to a clean seed and
		// the login that follows sees it.
		Ui.freshServer();
		StubServer.setSiteFlag("allow_external_members", 0);
		NetworkListActivity list = Ui.addNetworkAndLogin("alice", "alice123");
		// Opening the first network row is what leads to the home screen that is then followed.
		Ui.row(list, R.id.networks, 0);
		return Ui.follow(HomeActivity.class);
	}

	/** Clicks the button with that text under a view (buttons bound by android:onClick only). */
	static void tap(View root, String text) {
		Button b = button(root, text);
		// A missing button fails at once with its text rather than with a null pointer later.
		if (b == null) {
			throw new AssertionError("no button " + text);
		}
		b.performClick();
		Ui.settle(0);
	}

	private static Button button(View v, String text) {
		// The search is depth-first in child order and the first visible Button with exactly that
		// text wins. Hidden buttons with the same text are passed over.
		if (v instanceof Button && text.contentEquals(((Button) v).getText()) && v.isShown()) {
			return (Button) v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** The newest window: an open popup. */
	static View popup() {
		// The last window view is taken as the newest one, which is the popup just opened. An
		// empty window list would throw here.
		List<View> views = WindowManagerGlobal.getInstance().getWindowViews();
		return views.get(views.size() - 1);
	}

	/** Waits until the screen (its current tab) shows the text, and returns all its texts. */
	static String waitForText(Activity a, String text) {
		// A lambda cannot assign a local, so a one-element array carries out the last texts the
		// condition read, and those are returned once the text appears.
		String[] shown = new String[1];
		Ui.waitUntil(() -> (shown[0] = Ui.texts(Ui.shown(a).getWindow().getDecorView())).contains(text));
		return shown[0];
	}

	private static Activity communities(HomeActivity home) {
		Ui.tile(home, "communities");
		// The shown child of the main screen is the list itself, which is ready once its
		// full-screen spinner is gone.
		Activity list = Ui.shown(Ui.follow(CommunityListMainActivity.class));
		Ui.waitUntil(() -> list.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return list;
	}

	private static String rows(Activity list) {
		ListView rows = (ListView) list.findViewById(R.id.communitiesListView);
		// Before anything loads, the list has no adapter, and that reads as an empty list, [].
		return rows.getAdapter() == null ? "[]" : Ui.rows(rows).toString();
	}

	@Test
	public void j53_myCommunitiesListAllWhenExternalMembersAreOff() {
		Activity list = communities(loginHomeWithoutExternalMembers());
		// With external members off, the list footer stays hidden and the list shows the user's
		// communities without a filter.
		assertEquals(View.GONE, list.getParent().findViewById(R.id.communityListFooter).getVisibility());

		String shown = rows(list);
		assertTrue(shown, shown.contains("Product Team | Created by Alice Andrews | Updated 4 days ago"));
		assertTrue(shown, shown.contains("Partner Hub | Created by Bob Baker | Updated 5 hours ago"));
		// The closed community is not among the rows.
		assertTrue(shown, !shown.contains("Board"));
	}

	@Test
	public void j54_internalGuestExternalFilterTheList() {
		HomeActivity home = Ui.loginHome();
		Activity list = communities(home);
		Activity main = list.getParent();
		// Guest is the first filter; the seed has no guest community.
		assertEquals(View.VISIBLE, list.findViewById(R.id.noItemFoundView).getVisibility());
		assertEquals(list.getString(R.string.noCommunity), Ui.text(list, R.id.noItemFound));

		Ui.click(main, R.id.internal);
		Ui.waitUntil(() -> list.findViewById(R.id.communityListMainView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.noItemFoundView).getVisibility());
		// Row 0 of a loaded list is the pull-to-refresh row. Internal rows show their type where
		// the conduit row shows its creator.
		assertEquals("[Pull down to refresh, Product Team | Community type: Internal | Updated 4 days ago]", rows(list));

		Ui.click(main, R.id.external);
		Ui.waitUntil(() -> rows(list).contains("Partner Hub"));
		// Partner Hub is a conduit, which has no type name: its row names the creator instead.
		assertEquals("[Pull down to refresh, *Partner Hub | Created by Bob Baker | Updated 5 hours ago]", rows(list));
	}

	@Test
	public void j55_searchMyCommunitiesByName() {
		Activity list = communities(loginHomeWithoutExternalMembers());

		// The screen's own Search button opens the popup. The later taps are rooted at the popup,
		// so they hit the popup's button.
		tap(list.getWindow().getDecorView(), "Search");
		View search = popup();
		((TextView) search.findViewById(R.id.searchEditText)).setText("TEAM");
		tap(search, "Search");
		ListView results = (ListView) search.findViewById(R.id.searchResultList);
		Ui.waitUntil(() -> results.getAdapter().getCount() == 1);
		assertTrue(Ui.rows(results).get(0).startsWith("Product Team | Created by Alice Andrews"));
		// Clicking the single result opens that community's page with id 10 in its intent.
		results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
		CommunityActivity community = Ui.follow(CommunityActivity.class);
		assertEquals(10, community.getIntent().getIntExtra("communityId", 0));

		((TextView) search.findViewById(R.id.searchEditText)).setText("nothing like it");
		tap(search, "Search");
		Ui.waitUntil(() -> results.getAdapter().getCount() == 0);
		// With no match, the results are empty and the no-match toast shows.
		assertEquals(list.getString(R.string.noMatchingCommunity), ShadowToast.getTextOfLatestToast());

		// An empty search lists all the communities again.
		((TextView) search.findViewById(R.id.searchEditText)).setText("");
		tap(search, "Search");
		// Both of the user's communities come back.
		Ui.waitUntil(() -> results.getAdapter().getCount() == 2);
	}

	@Test
	public void searchWithNoListLoadedFindsNothing() {
		HomeActivity home = loginHomeWithoutExternalMembers();
		Ui.freshServer(); // the stand-in forgets every session, so the list loads no communities
		Activity list = communities(home);
		// The list loaded nothing, so the empty view shows.
		assertEquals(View.VISIBLE, list.findViewById(R.id.noItemFoundView).getVisibility());

		tap(list.getWindow().getDecorView(), "Search");
		View search = popup();
		((TextView) search.findViewById(R.id.searchEditText)).setText("TEAM");
		tap(search, "Search");
		// The search has nothing to filter, so it reports no match and leaves the result list
		// empty.
		Ui.waitUntil(() -> list.getString(R.string.noMatchingCommunity).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) search.findViewById(R.id.searchResultList)).getAdapter().getCount());
	}

	@Test
	public void j56_openACommunityWithItsTabsAndNotAClosedOne() {
		HomeActivity home = Ui.loginHome();
		Activity list = communities(home);
		Ui.click(list.getParent(), R.id.internal);
		Ui.waitUntil(() -> rows(list).contains("Product Team"));
		// Index 1 skips the pull-to-refresh row and opens the first community.
		Ui.row(list, R.id.communitiesListView, 1);
		CommunityActivity community = Ui.follow(CommunityActivity.class);

		// The page is ready once its community has loaded and it shows a tab screen of its own
		// instead of itself.
		Ui.waitUntil(() -> community.community != null && Ui.shown(community) != community);
		assertEquals("Product Team", Ui.text(community, R.id.headerTitle));
		assertEquals("Product Team", Ui.text(community, R.id.communityName));
		assertEquals("Internal", Ui.text(community, R.id.communityType));
		// The first tab is the activity stream, and a click on communityFiles switches to the
		// files tab.
		assertTrue(Ui.shown(community) instanceof ActivitiesListActivity);
		waitForText(community, "Quarterly review");
		Ui.click(community, R.id.communityFiles);
		assertTrue(Ui.shown(community) instanceof FileListActivity);
		waitForText(community, "Designs");
		// Opening the community also records it in the app database's recent_community table under
		// its id and name.
		Cursor c = new DatabaseOpenHelper(home).getReadableDatabase()
				.rawQuery("SELECT name FROM recent_community WHERE community_id=10", null);
		assertTrue(c.moveToFirst());
		assertEquals("Product Team", c.getString(0));
		c.close();

		// The closed community 12, from the link in bob's invitation (action item 71).
		Ui.tile(home, "myStreams");
		MyStreamsActivity streams = Ui.follow(MyStreamsActivity.class);
		Ui.click(streams, R.id.radioButtonActionItems);
		Activity items = Ui.shown(streams);
		waitForText(streams, "invited you to");
		ListView rows = (ListView) items.findViewById(R.id.ais);
		// Each action-item row is built through the adapter, and every clickable span whose text
		// is the closed community's name is clicked, which opens that community's page.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			TextView title = row == null ? null : (TextView) row.findViewById(R.id.aiTitle);
			if (title != null && title.getText() instanceof Spanned) {
				Spanned text = (Spanned) title.getText();
				for (ClickableSpan link : text.getSpans(0, text.length(), ClickableSpan.class)) {
					if ("Board".contentEquals(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)))) {
						link.onClick(title);
					}
				}
			}
		}
		CommunityActivity board = Ui.follow(CommunityActivity.class);
		// A closed community shows the no-access message in place of its main view.
		Ui.waitUntil(() -> board.findViewById(R.id.noItemFoundView).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, board.findViewById(R.id.communityMainView).getVisibility());
		assertEquals(board.getString(R.string.noAccessToContent), Ui.text(board, R.id.noItemFound));
	}

	@Test
	public void j57_contactInfoTab() {
		HomeActivity home = Ui.loginHome();
		Activity list = communities(home);
		Ui.click(list.getParent(), R.id.external);
		Ui.waitUntil(() -> rows(list).contains("Partner Hub"));
		Ui.row(list, R.id.communitiesListView, 1);
		CommunityActivity community = Ui.follow(CommunityActivity.class);
		Ui.waitUntil(() -> Ui.shown(community) != community);
		// J56: a conduit community shows the conduit label where others show their type.
		assertEquals(community.getString(R.string.messageConduit), Ui.text(community, R.id.communityType));

		// The info tab lists the contact fields as label | value pairs, ending with the
		// description.
		Ui.click(community, R.id.communityInfo);
		Activity info = Ui.shown(community);
		assertTrue(info instanceof CommunityInfoListActivity);
		assertEquals("[Contact person | Bob Baker, Mobile | +353 1 555 0102, Contact email | partners@test.local, "
				+ "Description | Shared space with our partners.]",
				Ui.rows((ListView) info.findViewById(R.id.communityInfoList)).toString());
	}

	/**
	 * Names are joined in list order, so the assertions also fix the order the DAO returns.
	 */
	private static String names(List<Community> list) {
		List<String> names = new ArrayList<String>();
		for (Community c : list) {
			names.add(c.getName());
		}
		return names.toString();
	}

	@Test
	public void communityParserKeepsTheChosenTypeOfTheStandInsReply() throws Exception {
		CommunityDAO dao = new CommunityDAO(Ui.loginHome());
		// User 2's communities under each filter the list screen uses: all gives both, internal
		// gives one, guest gives none.
		assertEquals("[Product Team, Partner Hub]", names(dao.getCommunitiesForUser("2", Constant.COMMUNITY_ALL)));
		assertEquals("[Product Team]", names(dao.getCommunitiesForUser("2", Constant.COMMUNITY_TYPE_INTERNAL)));
		assertEquals("[]", names(dao.getCommunitiesForUser("2", Constant.COMMUNITY_TYPE_GUEST)));
		Community hub = dao.getCommunitiesForUser("2", Constant.COMMUNITY_TYPE_EXTERNAL).get(0);
		// The conduit has no type name, hence the double space between space type 2 and the
		// conduit flag 1.
		assertEquals("11 Partner Hub 2  1 Bob Baker", hub.getId() + " " + hub.getName() + " "
				+ hub.getSpace_type() + " " + hub.getSpace_type_name() + " " + hub.getIs_conduit() + " "
				+ hub.getOwner_name());
		// The update time comes back as digits only, not as a formatted date.
		assertTrue(hub.getTime_updated().matches("\\d+"));

		assertEquals("product@test.local", dao.getCommunityProfile(10).getContactemail());
		// The closed community has no readable profile, so the read gives null.
		assertNull(dao.getCommunityProfile(12));
		// A JSON null space_type counts as internal.
		assertEquals("[Old]", names(new CommunityParser().parse(
				"{\"status\":0,\"result\":[{\"id\":5,\"name\":\"Old\",\"space_type\":null}]}",
				Constant.COMMUNITY_TYPE_INTERNAL)));
	}
}
