/*
 * Drives the saved-files screens end to end under Robolectric and checks the results on the
 * screen, on disk and in the database. Every test logs in. All but j37 set the server's saved ids
 * with SavedFileDAO.reportSavedFiles and press Update to download them. They then check the folder
 * and file lists, the files under Constant.APP_OFFLINE_DIR and the rows SavedFileDAO returns. The
 * helpers chain the screens: synced reports ids and runs one update, savedFiles opens the screen
 * from the home tile, and update returns only after a new toast has shown.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.activities.files.FileOpenActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.activities.savedfiles.SavedFileSubListActivity;
import com.quarorel.clearvale.activities.savedfiles.SavedFilesActivity;
import com.quarorel.clearvale.activities.savedfiles.SavedFilesSearchActivity;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** J37-J44 and J49: saved files that sync with the server (saved_file_api 0), and offline use. */
@RunWith(RobolectricTestRunner.class)
public class SavedFileJobsTest {

	/**
	 * J37 saves a file from its read page rather than through Update, so the DAO row and the file
	 * on disk come from FileDownloadActivity alone.
	 */
	@Test
	public void j37_addAFileFromItsDownloadIcon() throws Exception {
		HomeActivity home = Ui.loginHome();
		FileReadActivity read = openFile(home, "Meeting notes");
		ImageView icon = (ImageView) read.findViewById(R.id.fileDownload);
		icon.performClick();
		// The icon's click queues this request, and the download screen is launched with that same
		// intent so receiveResult below can be matched to it.
		Intent request = Ui.nextIntent();
		assertEquals(FileDownloadActivity.class.getName(), request.getComponent().getClassName());
		FileDownloadActivity download = Ui.launch(FileDownloadActivity.class, request);
		Ui.waitUntil(download::isFinishing);
		assertEquals(read.getString(R.string.addedToSavedFile), ShadowToast.getTextOfLatestToast());
		// Once the download is done, the next started intent opens the saved copy.
		assertEquals(FileOpenActivity.class.getName(), Ui.nextIntent().getComponent().getClassName());

		// The local path is built from the offline dir, "new", the current network id, the file id
		// 32 and the file's name.
		File saved = new File(Constant.APP_OFFLINE_DIR + "/new/" + CVUtil.getCurrentNetworkId(read) + "/32/notes.txt");
		assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("Meeting notes\n"));
		SavedFile row = new SavedFileDAO(read).getSavedFile(32);
		assertEquals(saved.getPath(), row.path);
		assertEquals("Meeting notes|text/plain|Alice Andrews|1", row.title + "|" + row.mimetype + "|" + row.ownername + "|" + row.version);
		// The report read back lists guid 32 only, so the download also recorded the file as
		// saved.
		assertEquals(Arrays.asList(32), new SavedFileDAO(read).reportSavedFiles("0").getSavedGuids());

		// The icon turns grey and unclickable only after RESULT_OK comes back to the read screen;
		// its state before that is not checked.
		shadowOf(read).receiveResult(request, Activity.RESULT_OK, null);
		assertFalse(icon.isClickable());
		assertEquals(R.drawable.icon_download_grey, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void j38_openSavedFilesShowsTheSyncedFolders() throws Exception {
		// Three ids give three folders. Uncategorized is listed last after the named ones.
		HomeActivity home = synced("30.1,31.1,32.1");
		SavedFilesActivity saved = savedFiles(home);
		assertEquals("[Specs, Designs, Uncategorized]", Ui.rows(list(saved)).toString());
		// Online, the Update button is visible; j49 expects INVISIBLE when offline.
		assertEquals(View.VISIBLE, saved.findViewById(R.id.savedFilesUpdate).getVisibility());
	}

	@Test
	public void j39_switchBetweenFoldersAndAllFiles() throws Exception {
		SavedFilesActivity saved = savedFiles(synced("30.1,32.1"));
		Ui.click(saved, R.id.savedFilesAll);
		List<String> rows = Ui.rows(list(saved));
		assertEquals(2, rows.size());
		// Each file row reads title, "Updated" with a date matched by .+, then
		// [version][owner][size]. Id 32 is Meeting notes v1 and id 30 is Roadmap v2.
		assertTrue(rows.get(0), rows.get(0).matches("Meeting notes \\| Updated .+ \\| \\[v1\\]\\[Alice Andrews\\]\\[0KB\\]"));
		assertTrue(rows.get(1), rows.get(1).matches("Roadmap \\| Updated .+ \\| \\[v2\\]\\[Bob Baker\\]\\[0KB\\]"));
		Ui.click(saved, R.id.savedFilesFolder);
		// Compared with j38, leaving out id 31 also drops the Designs folder.
		assertEquals("[Specs, Uncategorized]", Ui.rows(list(saved)).toString());
	}

	@Test
	public void j40_browseASavedFolder() throws Exception {
		SavedFilesActivity saved = savedFiles(synced("30.1,32.1"));
		// Row 0 is Specs, which holds only Roadmap, id 30.
		Ui.row(saved, R.id.savedFilesList, 0);
		SavedFileSubListActivity specs = Ui.follow(SavedFileSubListActivity.class);
		assertEquals("Specs", Ui.text(specs, R.id.headerTitle));
		List<String> rows = Ui.rows((ListView) specs.findViewById(R.id.savedFileList));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("Roadmap | Updated "));
	}

	@Test
	public void j41_openASavedFileSetsItsViewedDate() throws Exception {
		SavedFilesActivity saved = savedFiles(synced("31.1"));
		SavedFileDAO dao = new SavedFileDAO(saved);
		long before = dao.getSavedFile(31).dateViewed;
		// dateViewed is compared in whole seconds, so the wait lets the clock pass the stored
		// second; opening within the same second would leave the value equal and the strict check
		// below would not hold.
		Ui.waitUntil(() -> System.currentTimeMillis() / 1000 > before);
		Ui.click(saved, R.id.savedFilesAll);
		Ui.row(saved, R.id.savedFilesList, 0);
		FileOpenActivity open = Ui.follow(FileOpenActivity.class);
		assertTrue(((BitmapDrawable) ((ImageView) open.findViewById(R.id.fileImage)).getDrawable()).getBitmap() != null);
		assertTrue(dao.getSavedFile(31).dateViewed > before);
	}

	@Test
	public void j42_deleteASavedFile() throws Exception {
		SavedFilesActivity saved = savedFiles(synced("30.1,32.1"));
		SavedFileDAO dao = new SavedFileDAO(saved);
		// The path is read before deleting, because the row is gone afterwards.
		File roadmap = new File(dao.getSavedFile(30).path);
		Ui.click(saved, R.id.savedFilesAll);
		// The right header button switches the list to edit mode, and its label becomes Done.
		Ui.click(saved, R.id.buttonHeaderRight);
		assertEquals(saved.getString(R.string.buttonDone), Ui.text(saved, R.id.buttonHeaderRight));
		ListView list = list(saved);
		// In the All list, Meeting notes is row 0 and Roadmap is row 1 (see j39), so this deletes
		// id 30.
		Ui.rowView(list, 1).findViewById(R.id.buttonSavedFileDelete).performClick();
		// The delete finishes after the click returns, so the adapter count is awaited.
		Ui.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertTrue(Ui.rows(list).get(0).startsWith("Meeting notes"));
		assertFalse(roadmap.exists());
		assertNull(dao.getSavedFile(30));
		assertEquals(Arrays.asList(32), dao.reportSavedFiles("0").getSavedGuids());
	}

	@Test
	public void j43_updateFetchesChangedFilesAndDropsRemovedOnes() throws Exception {
		HomeActivity home = Ui.loginHome();
		SavedFileDAO dao = new SavedFileDAO(home);
		// Id 33 was never downloaded, so the first update fetches both files and shows 2/2.
		dao.reportSavedFiles("30.1,33.1");
		SavedFilesActivity saved = savedFiles(home);
		update(saved);
		assertEquals("2/2", Ui.text(saved, R.id.updateProgress));
		File logo = new File(dao.getSavedFile(33).path);
		assertTrue(logo.exists());

		StubServer.newFileVersion(30, "roadmap, third version");
		StubServer.dropFile(33);
		update(saved);
		// Only the changed file 30 counts as a download (1/1); removing 33 is not counted.
		assertEquals("1/1", Ui.text(saved, R.id.updateProgress));
		SavedFile roadmap = dao.getSavedFile(30);
		assertEquals(3, roadmap.version);
		assertEquals("roadmap, third version", new String(Files.readAllBytes(new File(roadmap.path).toPath())));
		assertNull(dao.getSavedFile(33));
		assertFalse(logo.exists());
		// With 33 gone only Specs remains, so the Uncategorized folder is not listed.
		assertEquals("[Specs]", Ui.rows(list(saved)).toString());

		// A third update with no change shows noNeedToUpdate, hides the progress view and leaves
		// the saved path as it was.
		update(saved);
		assertEquals(saved.getString(R.string.noNeedToUpdate), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, saved.findViewById(R.id.updateSavedFilesView).getVisibility());
		assertEquals(roadmap.path, dao.getSavedFile(30).path);
	}

	@Test
	public void j44_searchSavedFilesAndOpenAResult() throws Exception {
		SavedFilesActivity saved = savedFiles(synced("30.1,32.1"));
		button(Ui.shown(saved), "Search");
		SavedFilesSearchActivity search = Ui.follow(SavedFilesSearchActivity.class);
		// "note" matches only Meeting notes.
		Ui.type(search, R.id.searchEditText, "note");
		button(search, "Search");
		Ui.waitUntil(() -> search.findViewById(R.id.searchResultList).getVisibility() == View.VISIBLE);
		List<String> rows = Ui.rows((ListView) search.findViewById(R.id.searchResultList));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).startsWith("Meeting notes"));
		Ui.row(search, R.id.searchResultList, 0);
		Intent open = Ui.nextIntent();
		// The opened intent carries the saved file's local path in its "file" extra.
		assertEquals(new SavedFileDAO(search).getSavedFile(32).path, open.getStringExtra("file"));

		Ui.type(search, R.id.searchEditText, "budget");
		button(search, "Search");
		Ui.waitUntil(() -> search.findViewById(R.id.noItemFoundView).getVisibility() == View.VISIBLE);
	}

	@Test
	public void j49_withoutAConnectionTheNetworkOpensItsSavedFiles() throws Exception {
		HomeActivity home = synced("30.1,32.1");
		// Going back from home reaches the network list.
		home.onBackPressed();
		NetworkListActivity networks = Ui.follow(NetworkListActivity.class);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set to a disconnected Wi-Fi before the row tap, so the tap sees no
		// connection and offers the saved files.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		Ui.row(networks, R.id.networks, 0);
		android.app.AlertDialog offline = Ui.alert();
		assertEquals(networks.getString(R.string.offlineMessage), shadowOf(offline).getMessage().toString());
		offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SavedFilesActivity saved = Ui.follow(SavedFilesActivity.class);
		// Offline, Update is INVISIBLE instead of GONE, and folders and files still list from
		// local data.
		assertEquals(View.INVISIBLE, saved.findViewById(R.id.savedFilesUpdate).getVisibility());
		assertEquals("[Specs, Uncategorized]", Ui.rows(list(saved)).toString());
		Ui.click(saved, R.id.savedFilesAll);
		assertEquals(2, list(saved).getAdapter().getCount());
		Ui.row(saved, R.id.savedFilesList, 0);
		Intent open = Ui.nextIntent();
		// Opening offline passes the stored MIME type and the local file path as extras.
		assertEquals("text/plain", open.getStringExtra("fileMimeType"));
		assertTrue(new String(Files.readAllBytes(new File(open.getStringExtra("file")).toPath())).startsWith("Meeting notes"));

		// Offline the server can't be told of a delete, so the file stays.
		Ui.click(saved, R.id.buttonHeaderRight);
		Ui.rowView(list(saved), 0).findViewById(R.id.buttonSavedFileDelete).performClick();
		// Only the connectionError toast appears; the row count and the file stay unchanged.
		Ui.waitUntil(() -> saved.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, list(saved).getAdapter().getCount());
		assertTrue(new File(open.getStringExtra("file")).exists());
	}

	/** The saved-file path grammar: folders under root, sub-folders, the file ids at the end. */
	@Test
	public void pathsBecomeFoldersSubFoldersAndFiles() throws Exception {
		// An empty path list gives no folders even though file 32 is saved. The All view still
		// lists that file.
		HomeActivity home = synced("32.1");
		SavedFilesReport paths = new SavedFilesReport();
		paths.setAllPaths(new ArrayList<String>());
		CVUtil.setSavedFileInfo(home, paths);
		SavedFilesActivity none = savedFiles(home);
		assertEquals(View.VISIBLE, Ui.find(none, R.id.noItemFoundView).getVisibility());
		Ui.click(none, R.id.savedFilesAll);
		assertEquals(View.GONE, Ui.find(none, R.id.noItemFoundView).getVisibility());
		assertEquals(1, list(none).getAdapter().getCount());
		none.finish();

		// Expected results: the root holds Specs and Uncategorized. Specs shows only Drafts, so
		// neither 99 (not saved) nor the 25_specs path adds a row. Drafts lists Meeting notes.
		paths.setAllPaths(new ArrayList<String>(Arrays.asList("1_root|\t20_Specs|\t24_Drafts|\t32",
				"1_root|\t20_Specs|\t99", "1_root|\t25_specs|\t32", "2_root|\tu2_Uncategorized|\t32")));
		CVUtil.setSavedFileInfo(home, paths);
		SavedFilesActivity saved = savedFiles(home);
		assertEquals("[Specs, Uncategorized]", Ui.rows(list(saved)).toString());
		Ui.row(saved, R.id.savedFilesList, 0);
		SavedFileSubListActivity specs = Ui.follow(SavedFileSubListActivity.class);
		assertEquals("[Drafts]", Ui.rows((ListView) specs.findViewById(R.id.savedFileList)).toString());
		Ui.row(specs, R.id.savedFileList, 0);
		SavedFileSubListActivity drafts = Ui.follow(SavedFileSubListActivity.class);
		assertEquals("Drafts", Ui.text(drafts, R.id.headerTitle));
		List<String> rows = Ui.rows((ListView) drafts.findViewById(R.id.savedFileList));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0).startsWith("Meeting notes"));
	}

	/** An update with nothing saved on the server deletes every local file and shows the empty view. */
	@Test
	public void updateWithAnEmptyServerSetDeletesEverything() throws Exception {
		HomeActivity home = synced("30.1,32.1");
		SavedFileDAO dao = new SavedFileDAO(home);
		// The path is taken before the update, because the row is gone afterwards.
		File notes = new File(dao.getSavedFile(32).path);
		// The same ids with .0 in place of .1 leave, per this test's doc, nothing saved on the
		// server.
		dao.reportSavedFiles("30.0,32.0");
		SavedFilesActivity saved = savedFiles(home);
		update(saved);
		assertTrue(dao.getSavedFiles(null, null).isEmpty());
		assertFalse(notes.exists());
		assertEquals(View.VISIBLE, Ui.find(saved, R.id.noItemFoundView).getVisibility());
	}

	/** A failed download leaves its file to the next update, which still runs; a failure reply shows. */
	@Test
	public void anUpdateAfterAFailedDownloadRuns() throws Exception {
		HomeActivity home = Ui.loginHome();
		SavedFileDAO dao = new SavedFileDAO(home);
		dao.reportSavedFiles("32.1");
		// A folder where the file is to be written makes its download fail.
		File notes = new File(Constant.APP_OFFLINE_DIR + "/new/" + CVUtil.getCurrentNetworkId(home) + "/32/notes.txt");
		// Removing any file left at this path lets mkdirs create a folder there; mkdirs returns
		// false when the path already exists.
		notes.delete();
		assertTrue(notes.mkdirs());
		SavedFilesActivity saved = savedFiles(home);
		update(saved);
		// 0/1 means the one download failed, and no DAO row is written for it.
		assertEquals("0/1", Ui.text(saved, R.id.updateProgress));
		assertNull(dao.getSavedFile(32));
		// With the folder removed, the next update downloads the file: 1/1.
		assertTrue(notes.delete());
		update(saved);
		assertEquals("1/1", Ui.text(saved, R.id.updateProgress));
		assertTrue(notes.isFile());

		// The server dropped the session: its replies carry a failure status, and nothing local changes.
		StubServer.reset();
		// Clicked directly instead of through update(), because this run ends on the operationFail
		// toast.
		Ui.click(saved, R.id.savedFilesUpdate);
		Ui.waitUntil(() -> saved.getString(R.string.operationFail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(notes.getPath(), dao.getSavedFile(32).path);
		Ui.click(saved, R.id.savedFilesAll);
		Ui.click(saved, R.id.buttonHeaderRight);
		// The latest toast may already read operationFail from the update above, so the count is
		// compared instead of the text alone.
		int toasts = ShadowToast.shownToastCount();
		Ui.rowView(list(saved), 0).findViewById(R.id.buttonSavedFileDelete).performClick();
		Ui.waitUntil(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(saved.getString(R.string.operationFail), ShadowToast.getTextOfLatestToast());
		assertTrue(notes.isFile());
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Logs in with these files saved on the server from another device, then fetches them here
	 * with the Update button of Saved Files, and goes back home.
	 */
	private static HomeActivity synced(String ids) throws Exception {
		HomeActivity home = Ui.loginHome();
		// The ids become the server's saved set before Saved Files is opened.
		new SavedFileDAO(home).reportSavedFiles(ids);
		SavedFilesActivity saved = savedFiles(home);
		update(saved);
		// Finishing the screen makes home the screen shown again for the next step.
		saved.finish();
		return home;
	}


	private static SavedFilesActivity savedFiles(HomeActivity home) {
		Ui.tile(home, "savedFiles");
		return Ui.follow(SavedFilesActivity.class);
	}

	private static ListView list(Activity screen) {
		return (ListView) Ui.find(screen, R.id.savedFilesList);
	}

	/** Taps Update and waits until the downloads, if any, are done and the toast is shown. */
	static void update(Activity saved) {
		// Counting first keeps a toast from an earlier run from ending this wait.
		int toasts = ShadowToast.shownToastCount();
		Ui.click(saved, R.id.savedFilesUpdate);
		View progress = saved.findViewById(R.id.updateSavedFilesView);
		// A null progress view counts as done, as does one that is GONE.
		Ui.waitUntil(() -> ShadowToast.shownToastCount() > toasts
				&& (progress == null || progress.getVisibility() == View.GONE));
	}

	/** Clicks the button with this text. */
	static void button(Activity screen, String text) {
		List<View> found = new ArrayList<View>();
		// findViewsWithText takes an ArrayList<View>, so the List is cast through List<?>.
		screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) (List<?>) found, text,
				View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v instanceof Button) {
				v.performClick();
				Ui.settle(0);
				return;
			}
		}
		// A missing button fails the test with the text that was sought.
		throw new AssertionError("no button " + text);
	}

	/** Opens a network file's page: Network tile, Files, All files, the file's row. */
	static FileReadActivity openFile(HomeActivity home, String title) {
		Ui.tile(home, "network");
		NetworkActivity net = Ui.follow(NetworkActivity.class);
		Ui.click(net, R.id.networkFiles);
		Ui.waitUntil(() -> ((ListView) Ui.find(net, R.id.fileList)).getAdapter() != null);
		// Row 1 of the network's file list is All files.
		Ui.row(net, R.id.fileList, 1);
		FileListActivity all = Ui.follow(FileListActivity.class);
		ListView files = (ListView) all.findViewById(R.id.fileList);
		// The wait needs more than one row, so a list holding only its first row is not read too
		// early.
		Ui.waitUntil(() -> files.getAdapter() != null && files.getAdapter().getCount() > 1);
		List<String> rows = Ui.rows(files);
		for (int i = 0; i < rows.size(); i++) {
			// Matching the title followed by " |" keeps a longer title that starts with the same
			// words from matching.
			if (rows.get(i).startsWith(title + " |")) {
				Ui.row(all, R.id.fileList, i);
				FileReadActivity read = Ui.follow(FileReadActivity.class);
				// The page counts as ready only once the download icon exists and is visible.
				Ui.waitUntil(() -> read.findViewById(R.id.fileDownload) != null
						&& read.findViewById(R.id.fileDownload).getVisibility() == View.VISIBLE);
				return read;
			}
		}
		throw new AssertionError("no file " + title + " in " + rows);
	}
}
