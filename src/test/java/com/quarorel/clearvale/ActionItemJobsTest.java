package com.quarorel.clearvale;

import static com.quarorel.clearvale.StreamJobsTest.loadMore;
import static com.quarorel.clearvale.StreamJobsTest.opened;
import static com.quarorel.clearvale.StreamJobsTest.reply;
import static com.quarorel.clearvale.StreamJobsTest.row;
import static com.quarorel.clearvale.StreamJobsTest.rows;
import static com.quarorel.clearvale.StreamJobsTest.tapLink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mystreams.MyStreamsActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.model.ActionItem;
import com.quarorel.clearvale.parsers.ActionItemParser;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.view.CustomListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;

/** J20-J22: my action items, paged, acted on, and what they refer to. */
@RunWith(RobolectricTestRunner.class)
public class ActionItemJobsTest {

	private static final String JOIN_REQUEST = "Carol Chen asks to join Product Team";
	private static final String INVITE = "Bob Baker invited you to Board";
	private static final String TASK = "Bob Baker assigned you Prepare release notes";
	private static final String REPORT = "Carol Chen reported Welcome to the network";

	@Before
	public void touchMode() {
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
	}

	@Test
	public void j20_actionItemsPageByTimeDivider() throws IOException {
		File seed = moreActionItems();
		Activity tab;
		try {
			tab = actionItems(Ui.loginHome());
		} finally {
			System.clearProperty("stub.seed");
			seed.delete();
		}
		CustomListView list = (CustomListView) Ui.find(tab, R.id.ais);
		assertEquals(20, rows(list).size());
		assertEquals(REPORT + " | Reason: out of date | 30 minutes ago | Dismiss", rows(list).get(0));
		assertEquals(INVITE + " | 2 hours ago | Join | Decline", rows(list).get(2));
		assertEquals("Bob Baker sent feedback number 16 | 16 days ago | Dismiss", rows(list).get(19));
		ImageView carol = (ImageView) row(list, REPORT).findViewById(R.id.senderIcon);
		assertEquals(R.drawable.icon_default_person, shadowOf(carol.getDrawable()).getCreatedFromResId());

		loadMore(list, 25);
		assertTrue(rows(list).get(24).startsWith("Bob Baker sent feedback number 21"));
		// that last one has no buttons, also in a row last bound to an item with two
		ListAdapter a = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		View recycled = a.getView(24, a.getView(2, null, list), list);
		assertEquals(View.GONE, recycled.findViewById(R.id.actionItemleftButtonView).getVisibility());
		assertEquals(View.GONE, recycled.findViewById(R.id.actionItemRightButtonView).getVisibility());
		list.getFootView().performClick();
		Ui.waitUntil(() -> tab.getString(R.string.noMoreActionItems).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, list.getFooterViewsCount());

		StreamJobsTest.pull(list);
		Ui.waitUntil(() -> rows(list).size() == 20);
		loadMore(list, 25);
	}

	@Test
	public void j21_actOnAnItemAfterConfirmingTheSecondButton() throws Exception {
		Activity tab = actionItems(Ui.loginHome());
		CustomListView list = (CustomListView) Ui.find(tab, R.id.ais);
		assertEquals(4, rows(list).size());

		button(list, INVITE, R.id.actionItemRightButtonView);
		AlertDialog confirm = Ui.alert();
		assertEquals(tab.getString(R.string.deleteItem), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.settle(300);
		assertEquals(4, rows(list).size());
		button(list, INVITE, R.id.actionItemRightButtonView);
		Ui.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.waitUntil(() -> rows(list).size() == 3);
		assertEquals(tab.getString(R.string.operate),
				shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		button(list, JOIN_REQUEST, R.id.actionItemleftButtonView);
		Ui.waitUntil(() -> rows(list).size() == 2);
		assertTrue(rows(list).get(0).startsWith(REPORT));
		assertTrue(rows(list).get(1).startsWith(TASK));
		List<ActionItem> left = new ActionItemParser().parse(reply(tab, "mobile.get_action_items"));
		assertEquals(2, left.size());

		// an action that can't reach the server closes its dialog and keeps the list
		StubServer.stop();
		try {
			button(list, TASK, R.id.actionItemleftButtonView);
			Ui.waitUntil(() -> tab.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, tab.findViewById(R.id.noItemFoundView).getVisibility());
		assertEquals(2, rows(list).size());
	}

	@Test
	public void j22_namesAndIconsOpenWhatAnItemRefersTo() {
		Activity tab = actionItems(Ui.loginHome());
		CustomListView list = (CustomListView) Ui.find(tab, R.id.ais);
		row(list, REPORT).findViewById(R.id.senderIcon).performClick();
		assertEquals(4, opened(MemberViewActivity.class).getIntExtra("userId", 0));
		tapLink(title(list, TASK), "Bob Baker");
		assertEquals(3, opened(MemberViewActivity.class).getIntExtra("userId", 0));
		tapLink(title(list, TASK), "Prepare release notes");
		assertEquals("50", opened(TaskViewActivity.class).getStringExtra("task_id"));
		tapLink(title(list, REPORT), "Welcome to the network");
		assertEquals("https://127.0.0.1/pg/cv_blog/content/view/40",
				opened(FileReadInWebActivity.class).getStringExtra("webURL"));
		tapLink(title(list, JOIN_REQUEST), "Product Team");
		CommunityActivity community = Ui.follow(CommunityActivity.class);
		assertEquals(10, community.getIntent().getIntExtra("communityId", 0));
		assertEquals("Product Team", Ui.text(community, R.id.headerTitle));
	}

	/** ActionItemParser on the stand-in's reply, and the time_divider that pages it. */
	@Test
	public void actionItemParserReadsTheStandInsItems() throws Exception {
		HomeActivity home = Ui.loginHome();
		List<ActionItem> items = new ActionItemParser().parse(reply(home, "mobile.get_action_items"));
		assertEquals(4, items.size());
		ActionItem report = items.get(0);
		assertEquals("reported_content", report.getSubtype());
		assertEquals("Reason: out of date", report.getDesc());
		assertTrue(report.getSender_icon().endsWith("defaultsmall.gif"));
		assertEquals(1, report.getAiButtons().size());
		assertEquals("Dismiss", report.getAiButtons().get(0).get("label"));
		assertEquals("https://127.0.0.1/action/ai/73/dismiss", report.getAiButtons().get(0).get("url"));
		assertEquals("https://127.0.0.1/pg/cv_blog/content/view/40", report.getAiParams().get(1).get("url"));
		assertEquals("blog", report.getAiParams().get(1).get("subtype"));
		assertEquals("4", report.getAiParams().get(0).get("guid"));
		ActionItem invite = items.get(2);
		assertEquals(2, invite.getAiButtons().size());
		assertEquals("https://127.0.0.1/action/ai/71/decline", invite.getAiButtons().get(1).get("url"));

		List<ActionItem> older = new ActionItemParser().parse(reply(home, "mobile.get_action_items",
				"time_divider", items.get(1).getTime_created()));
		assertEquals(2, older.size());
		assertEquals("group_invite", older.get(0).getSubtype());
		assertEquals("group_joinrequest", older.get(1).getSubtype());
	}

	// ------------------------------------------------------------------ helpers

	/** My Streams from the home grid, then its Action Items radio, loaded. */
	private static Activity actionItems(HomeActivity home) {
		MyStreamsActivity streams = StreamJobsTest.open(home);
		Ui.click(streams, R.id.radioButtonActionItems);
		Ui.waitUntil(() -> Ui.shown(streams).findViewById(R.id.ais) != null
				&& Ui.shown(streams).findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return Ui.shown(streams);
	}

	private static TextView title(CustomListView list, String text) {
		return (TextView) row(list, text).findViewById(R.id.aiTitle);
	}

	private static void button(CustomListView list, String item, int button) {
		row(list, item).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The seed data with 21 feedback items more for alice, a day apart (25 in all; the last has no buttons), for the next reset. */
	private static File moreActionItems() throws IOException {
		JsonObject seed;
		try (FileReader in = new FileReader("stubs/seed.json")) {
			seed = JsonParser.parseReader(in).getAsJsonObject();
		}
		JsonArray items = seed.getAsJsonArray("action_items");
		for (int i = 1; i <= 21; i++) {
			items.add(JsonParser.parseString("{\"guid\":" + (900 + i) + ",\"owner\":2,\"subtype\":\"feedback\","
					+ "\"message\":\"%1$s sent feedback %2$s\",\"params\":[{\"guid\":3},{\"text\":\"number " + i
					+ "\"}],\"buttons\":[" + (i < 21 ? "{\"label\":\"Dismiss\",\"verb\":\"dismiss\"}" : "")
					+ "],\"age\":\"" + i + "d\"}"));
		}
		File file = File.createTempFile("seed", ".json");
		try (Writer out = new FileWriter(file)) {
			out.write(seed.toString());
		}
		System.setProperty("stub.seed", file.getPath());
		return file;
	}
}
