/*
 * Robolectric tests drive the task screens against StubServer: the tasks tile on home, the header
 * filter popup, the "Assigned to me" and "Created by me" sections, search, pull to refresh, and
 * the task view with its steps, attachments, assignees, status buttons, comments and web page; the
 * last test calls TaskDAO directly. The helpers open the tile, wait until R.id.fullscreenLoading
 * is GONE, and turn the list's rows into one string, so each test compares whole lists. Tests that
 * stop StubServer restart it in a finally block, so later steps and tests find it running.
 * Expected due dates are built from LocalDate.now() offsets.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quarorel.clearvale.activities.ClearvaleActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileCommentActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.tasks.TaskActivity;
import com.quarorel.clearvale.activities.tasks.TaskListActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.model.Task;
import com.quarorel.clearvale.model.TaskFilterSpace;
import com.quarorel.clearvale.service.TaskDAO;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.view.CustomListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** J63-J71: my tasks, their filters and search, a task with its steps, status, comments and web page. */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

	/**
	 * Text of the list's header view, so every expected list string starts with it and task rows
	 * begin at position 1.
	 */
	private static final String HEADER = "Pull down to refresh";

	/**
	 * Expected row for the task due in five days, without its status; callers append " | Open" or
	 * " | Declined".
	 */
	private static String release() {
		return "Prepare release notes | Assigned by: Bob Baker | Due date: " + LocalDate.now().plusDays(5);
	}

	/**
	 * Goes through the "tasks" tile of home and returns the TaskActivity only after its list has
	 * finished loading, so callers can read rows at once.
	 */
	private static TaskActivity tasks(HomeActivity home) {
		Ui.tile(home, "tasks");
		TaskActivity tasks = Ui.follow(TaskActivity.class);
		loaded(tasks);
		return tasks;
	}

	private static void loaded(TaskActivity tasks) {
		// The loading view is looked up in the activity Ui.shown returns for tasks, which other
		// tests cast to TaskListActivity, not in tasks itself.
		Activity list = Ui.shown(tasks);
		Ui.waitUntil(() -> list.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
	}

	private static ListView list(TaskActivity tasks) {
		return (ListView) Ui.find(tasks, R.id.taskListView);
	}

	private static String rows(TaskActivity tasks) {
		// List.toString gives "[HEADER, row, ...]", with each row's fields joined by " | ", as the
		// expected strings show.
		return Ui.rows(list(tasks)).toString();
	}

	/** Chooses a filter in the header popup. */
	private static void filter(TaskActivity tasks, int position) {
		Ui.click(tasks, R.id.buttonHeaderRight);
		ListView filters = (ListView) CommunityJobsTest.popup().findViewById(R.id.filterList);
		// The filter's position is passed as both position and id, then the list reload started by
		// the choice is waited out.
		filters.performItemClick(filters.getChildAt(position), position, position);
		loaded(tasks);
	}

	private static TaskViewActivity open(TaskActivity tasks, int position) {
		// Position 0 is the HEADER row, so 1 opens the first task.
		Ui.row(tasks, R.id.taskListView, position);
		TaskViewActivity view = Ui.follow(TaskViewActivity.class);
		Ui.waitUntil(() -> view.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return view;
	}

	/** Back from a screen started for a result: Android hands the result to the activity that asked (a tab's child too). */
	private static void back(Activity started, Activity starter) {
		started.onBackPressed();
		// The started intent, result code and result intent go to the starter here, so its result
		// handling runs: the list reload in j68 and the comment refresh in j69 depend on it.
		shadowOf(starter).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
				shadowOf(started).getResultIntent());
	}

	@Test
	public void j63_myTasksWithStatusInColour() {
		TaskActivity tasks = tasks(Ui.loginHome());
		// "All" is the filter label before any choice.
		assertEquals("All", Ui.text(tasks, R.id.buttonHeaderRight));
		assertEquals("[" + HEADER + ", " + release() + " | Open, Book venue | Assigned by: Bob Baker | Due date: "
				+ LocalDate.now().minusDays(10) + " | Approved]", rows(tasks));
		// Row 2 is "Book venue"; its status text must take R.color.ApprovedColor.
		TextView approved = (TextView) Ui.rowView(list(tasks), 2).findViewById(R.id.status);
		assertEquals(tasks.getResources().getColor(R.color.ApprovedColor), approved.getCurrentTextColor());
		// Two tasks are less than a page of 20: no load-more footer.
		assertEquals(0, list(tasks).getFooterViewsCount());
	}

	@Test
	public void j64_chooseAFilter() {
		TaskActivity tasks = tasks(Ui.loginHome());
		// Position 5 is "Flagged"; the parser test confirms profile.get(5) is "flagged Flagged".
		// Only the open release task is flagged.
		filter(tasks, 5);
		assertEquals("Flagged", Ui.text(tasks, R.id.buttonHeaderRight));
		assertEquals("[" + HEADER + ", " + release() + " | Open]", rows(tasks));

		// c46: another filter in the same section, named by an equal string that is another object.
		((TaskListActivity) Ui.shown(tasks)).reloadTaskList(new String("profile"), "completed");
		loaded(tasks);
		// Only "Book venue" with status Approved may appear; the middle of the row is not checked.
		assertTrue(rows(tasks), rows(tasks).matches("\\[" + HEADER + ", Book venue \\|.*\\| Approved\\]"));
	}

	@Test
	public void j65_assignedToMeAndCreatedByMe() {
		TaskActivity tasks = tasks(Ui.loginHome());
		Ui.click(tasks, R.id.createdByMeTabView);
		loaded(tasks);
		String created = rows(tasks);
		// The "Created by me" list must end with these two tasks in this order, with these
		// statuses.
		assertTrue(created, created.matches(".*Collect feedback \\|.*\\| Declined, Refresh team photo \\|.*\\| Completed\\]"));

		Ui.click(tasks, R.id.assignedToMeTabView);
		loaded(tasks);
		// Going back to "Assigned to me" must load its own list again, not keep the created tasks.
		assertTrue(rows(tasks).contains(release() + " | Open"));
	}

	@Test
	public void taskFilterFollowsTheSectionAndAReloadKeepsOneFooter() {
		HomeActivity home = Ui.loginHome();
		// c48: a filter chosen while the first switch to "Created by me" still loads.
		TaskActivity tasks = tasks(home);
		TaskListActivity list = (TaskListActivity) Ui.shown(tasks);
		((RadioButton) tasks.findViewById(R.id.createdByMeTabView)).setChecked(true);
		list.reloadTaskList("others", "approval");
		// Checked before the loads end: the overlap must not add a second footer.
		assertEquals(1, list(tasks).getFooterViewsCount());
		loaded(tasks);

		// c46: "Completed" in "Assigned to me" stays "Completed" in "Created by me".
		tasks = tasks(home);
		// Position 2 is "Completed"; in "Assigned to me" it holds only the Approved "Book venue".
		filter(tasks, 2);
		assertEquals("[" + HEADER + ", Book venue | Assigned by: Bob Baker | Due date: "
				+ LocalDate.now().minusDays(10) + " | Approved]", rows(tasks));
		Ui.click(tasks, R.id.createdByMeTabView);
		loaded(tasks);
		// The label stays "Completed" after the section switch, and the created list keeps only
		// the completed task, dropping the declined one.
		assertEquals("Completed", Ui.text(tasks, R.id.buttonHeaderRight));
		String created = rows(tasks);
		assertTrue(created, created.contains("Refresh team photo") && !created.contains("Collect feedback"));
	}

	@Test
	public void j66_searchTasks() {
		TaskActivity tasks = tasks(Ui.loginHome());
		Activity list = Ui.shown(tasks);
		// Upper-case "VENUE" must still find "Book venue".
		Ui.type(list, R.id.taskSearchView, "VENUE");
		CommunityJobsTest.tap(list.getWindow().getDecorView(), "Search");
		loaded(tasks);
		assertTrue(rows(tasks), rows(tasks).matches("\\[" + HEADER + ", Book venue \\|.*\\| Approved\\]"));

		Ui.type(list, R.id.taskSearchView, "no such task");
		CommunityJobsTest.tap(list.getWindow().getDecorView(), "Search");
		loaded(tasks);
		// No match leaves only the header row, and a noMatchingTask toast explains the empty list.
		assertEquals("[" + HEADER + "]", rows(tasks));
		assertEquals(list.getString(R.string.noMatchingTask), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedLoadsCloseTheTasksOrLeaveAListThatLoadsAgain() throws Exception {
		HomeActivity home = Ui.loginHome();
		tasks(home);
		// c58: the filters are kept from the first visit; the list's first load fails.
		StubServer.stop();
		TaskActivity tasks;
		try {
			Ui.tile(home, "tasks");
			tasks = Ui.follow(TaskActivity.class);
			// The first load fails while the server is down; the wait ends when the
			// connectionError toast appears.
			Ui.waitUntil(() -> home.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
		// With the server back, a search loads rows into the same screen, so the failed load did
		// not close it.
		Activity list = Ui.shown(tasks);
		Ui.type(list, R.id.taskSearchView, "venue");
		CommunityJobsTest.tap(list.getWindow().getDecorView(), "Search");
		loaded(tasks);
		assertTrue(rows(tasks), rows(tasks).contains("Book venue"));
		// A reload that fails leaves the rows shown, and they still open.
		StubServer.stop();
		try {
			// Position 2 is "Completed"; with the server down the reload fails, and row 1 must
			// still open task 56 from the rows already shown.
			filter(tasks, 2);
			Ui.row(tasks, R.id.taskListView, 1);
			assertEquals("56", Ui.follow(TaskViewActivity.class).getIntent().getStringExtra("task_id"));
		} finally {
			StubServer.start();
		}

		// c35, c14: no filters yet, and the server is down or the session is gone: the screen closes.
		Field spaces = TaskActivity.class.getDeclaredField("taskFilterSpace");
		spaces.setAccessible(true);
		spaces.set(null, null);
		StubServer.stop();
		try {
			Ui.tile(home, "tasks");
			// Without saved filters and without a server, the screen finishes at once.
			assertTrue(Ui.follow(TaskActivity.class).isFinishing());
		} finally {
			StubServer.start();
		}
		// After StubServer.reset the server is up, and the screen still finishes; this is the
		// second case named in the comment above.
		StubServer.reset();
		Ui.tile(home, "tasks");
		assertTrue(Ui.follow(TaskActivity.class).isFinishing());
	}

	@Test
	public void pullToRefreshKeepsTheRowsItShowsAndBringsTheFooterBack() {
		TaskActivity tasks = tasks(Ui.loginHome());
		CustomListView list = (CustomListView) list(tasks);
		// c15: the refresh finds no tasks; the rows shown stay and still open.
		StubServer.dropFile(50);
		StubServer.dropFile(56);
		StreamJobsTest.pull(list);
		// The wait ends once the refresh has finished and the header is row 0 again; row 2 is then
		// still task 56.
		Ui.waitUntil(() -> HEADER.equals(Ui.rows(list).get(0)));
		Ui.row(tasks, R.id.taskListView, 2);
		assertEquals("56", Ui.follow(TaskViewActivity.class).getIntent().getStringExtra("task_id"));

		// c36: the first load was short, so no footer; a refresh with a full page brings it back.
		StubServer.bobAssignsTasks(20);
		StreamJobsTest.pull(list);
		// "Task 20 |" shows the refreshed page has reached the list.
		Ui.waitUntil(() -> rows(tasks).contains("Task 20 |"));
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void j67_openATaskOrNoAccess() {
		TaskViewActivity view = open(tasks(Ui.loginHome()), 1);
		assertEquals("Prepare release notes", Ui.text(view, R.id.headerTitle));
		// All texts of the layout are joined with " | "; the active step is marked "(active)"
		// before its name.
		String shown = Ui.texts(view.findViewById(R.id.taskViewLayout));
		assertTrue(shown, shown.contains("Due date: " + LocalDate.now().plusDays(5)
				+ " | Write the notes for the next release. | Steps | Alice Andrews | (1) (active)Draft | (2)Review"
				+ " | Attachments | Roadmap"));
		// Both status buttons show for this open task, Complete on the left and Decline on the
		// right.
		assertTrue(shown, shown.contains("Complete | Decline"));
		String comments = Ui.rows((ListView) view.findViewById(R.id.commentListView)).toString();
		// The last comment row holds author, relative age and text.
		assertTrue(comments, comments.endsWith("Bob Baker | 2 days ago | Draft due Friday]"));
		assertEquals("Created by Bob Baker", Ui.text(view, R.id.createdByView));

		// A link to a task that is not there, followed inside the app.
		Intent link = new Intent(RuntimeEnvironment.getApplication(), ClearvaleActivity.class);
		// Task 99 does not exist; the parser test shows getTaskWithComments("99") returns null.
		link.putExtra("contentUrl", "clearvale://127.0.0.1/pg/cv_task/task/view/99");
		Ui.launch(ClearvaleActivity.class, link);
		TaskViewActivity none = Ui.follow(TaskViewActivity.class);
		// Instead of closing, the task view shows a noAccessToContent message.
		Ui.waitUntil(() -> none.findViewById(R.id.noItemFoundView).getVisibility() == View.VISIBLE);
		assertEquals(none.getString(R.string.noAccessToContent), Ui.text(none, R.id.noItemFound));
	}

	@Test
	public void j68_declineAfterConfirmingThenTheListReloads() {
		TaskActivity tasks = tasks(Ui.loginHome());
		TaskViewActivity view = open(tasks, 1);
		// c47: the post fails; the progress dialog closes and says why.
		StubServer.stop();
		try {
			Ui.click(view, R.id.leftButtonView);
			Ui.waitUntil(() -> view.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			StubServer.start();
		}
		// The progress dialog must be closed after the failure, not left on screen.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Ui.click(view, R.id.rightButtonView);
		AlertDialog confirm = Ui.alert();
		assertEquals("Are you sure you want to decline the task \"Prepare release notes\"?",
				shadowOf(confirm).getMessage().toString());
		// Decline runs only after the confirmation's positive button; the buttons hide once the
		// post succeeds.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitUntil(() -> view.findViewById(R.id.leftButtonView).getVisibility() == View.GONE);
		assertEquals(View.GONE, view.findViewById(R.id.rightButtonView).getVisibility());

		back(view, Ui.shown(tasks));
		loaded(tasks);
		// Delivering the result makes the list reload and show the new status of the release task.
		assertTrue(rows(tasks), rows(tasks).contains(release() + " | Declined"));
	}

	@Test
	public void j69_commentOnATask() {
		TaskViewActivity view = open(tasks(Ui.loginHome()), 1);
		Ui.click(view, R.id.comment);
		FileCommentActivity comment = Ui.follow(FileCommentActivity.class);
		Ui.type(comment, R.id.fileCommentText, "Starting on it today");
		// The header's right button sends the comment; the screen finishing marks the post done.
		Ui.click(comment, R.id.buttonHeaderRight);
		Ui.waitUntil(comment::isFinishing);

		back(comment, view);
		// The comment appears only after the result reaches the task view, with "just now" as its
		// age.
		Ui.waitUntil(() -> Ui.rows((ListView) view.findViewById(R.id.commentListView)).toString()
				.contains("Alice Andrews | just now | Starting on it today"));
	}

	@Test
	public void j70_openAStepAnAttachmentAndAnAssignee() {
		TaskActivity tasks = tasks(Ui.loginHome());
		TaskViewActivity view = open(tasks, 1);
		// Step row 0, "Draft", opens another TaskViewActivity, whose comment button is hidden.
		Ui.row(view, R.id.stepListView, 0);
		TaskViewActivity step = Ui.follow(TaskViewActivity.class);
		Ui.waitUntil(() -> step.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		assertEquals("Draft", Ui.text(step, R.id.headerTitle));
		assertEquals(View.GONE, step.findViewById(R.id.comment).getVisibility());

		Ui.row(view, R.id.attachmentListView, 0);
		// Attachment row 0 opens the reader with file 30, "Roadmap" in the parser test.
		assertEquals("30", Ui.follow(FileReadActivity.class).getIntent().getStringExtra("fileId"));

		back(view, Ui.shown(tasks));
		Ui.click(tasks, R.id.createdByMeTabView);
		loaded(tasks);
		// In "Created by me", row 2 is "Refresh team photo", after "Collect feedback" in row 1.
		TaskViewActivity photo = open(tasks, 2);
		Ui.row(photo, R.id.assigneeListView, 0);
		MemberViewActivity bob = Ui.follow(MemberViewActivity.class);
		// The header is read only after Ui.shown returns an activity other than bob itself.
		Ui.waitUntil(() -> Ui.shown(bob) != bob);
		assertEquals("Bob Baker", Ui.text(bob, R.id.headerTitle));
	}

	@Test
	public void j71_showTheTaskOnTheWeb() {
		TaskViewActivity view = open(tasks(Ui.loginHome()), 1);
		Ui.click(view, R.id.buttonHeaderRight);
		FileReadInWebActivity web = Ui.follow(FileReadInWebActivity.class);
		WebView page = (WebView) web.findViewById(R.id.entityWebView);
		ShadowWebView shadow = shadowOf(page);
		// The page is given as data with a base URL; that data must carry the task's https
		// address.
		assertTrue(shadow.getLastLoadDataWithBaseURL().data
				.contains("URL=https://127.0.0.1/pg/cv_task/task/view/50"));
		// onPageFinished is called by hand, since no page loads here; the page must be visible
		// afterwards.
		shadow.getWebViewClient().onPageFinished(page, "https://127.0.0.1/pg/cv_task/task/view/50");
		assertEquals(View.VISIBLE, page.getVisibility());
	}

	/**
	 * One entry per task: guid, status text, then my_status and task_status; an empty my_status
	 * gives "53 Completed /completed".
	 */
	private static String guids(List<Task> tasks) {
		List<String> guids = new ArrayList<String>();
		for (Task t : tasks) {
			guids.add(t.guid + " " + t.status_string + " " + t.my_status + "/" + t.task_status);
		}
		return guids.toString();
	}

	@Test
	public void taskParserReadsOptionsListsAndTheTaskOfTheStandIn() throws Exception {
		TaskDAO dao = new TaskDAO(Ui.loginHome());
		TaskFilterSpace filters = dao.getFilterSpace();
		// Seven filters in the profile section; index 5 is the "Flagged" entry chosen in j64.
		assertEquals(7, filters.profile.size());
		assertEquals("flagged Flagged", filters.profile.get(5).filter_id + " " + filters.profile.get(5).filter_name);
		assertEquals("approval", filters.others.get(1).filter_id);

		assertEquals("[50 Open pending/pending, 56 Approved approved/approved]",
				guids(dao.getTaskList(20, 0, "profile", "all", "")));
		// With 1 as the second argument, task 50 is skipped and only 56 is returned, so that
		// argument is an offset into a page of up to 20.
		assertEquals("[56 Approved approved/approved]", guids(dao.getTaskList(20, 1, "profile", "all", "")));
		assertEquals("[53 Completed /completed]", guids(dao.getTaskList(20, 0, "others", "approval", "")));
		// Search text "feed" in "others"/"all" matches only task 57, "Collect feedback".
		assertEquals("[57 Declined /declined]", guids(dao.getTaskList(20, 0, "others", "all", "feed")));

		Task task = dao.getTaskWithComments("50");
		// hasFlag 1, active step 1 and owner guid 3 for task 50.
		assertEquals("Prepare release notes 1 1 3", task.title + " " + task.hasFlag + " " + task.active_step
				+ " " + task.owner_guid);
		assertEquals("1 Draft 51", task.steps.get(0).sequence + " " + task.steps.get(0).name + " " + task.steps.get(0).guid);
		assertEquals("2 Alice Andrews 0", task.assignees.get(0).guid + " " + task.assignees.get(0).name + " "
				+ task.assignees.get(0).is_guest);
		assertEquals("30 Roadmap application/pdf", task.attachments.get(0).guid + " " + task.attachments.get(0).name
				+ " " + task.attachments.get(0).mimytype);
		assertEquals("Decline", task.buttons.get(1).label);
		// Each button carries the URL its action posts to; Decline's ends with
		// submit_action=decline.
		assertTrue(task.buttons.get(1).url.endsWith("/action/task/status?guid=50&submit_action=decline"));
		assertEquals("Draft due Friday 3", task.comments.get(0).desc + " " + task.comments.get(0).owner_id);
		assertNull(dao.getTaskWithComments("99"));
	}
}
