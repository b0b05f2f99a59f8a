/*
 * Exercises the saved-files screen on a server whose context info reports saved_file_api -1, where
 * the Saved Files tile opens PSavedFilesActivity. Each test logs in through plainHome and adds
 * files by opening them and pressing download through save. It then drives the Added, Updated and
 * Viewed sorts, the delete mode and the update button. Results are checked against the rows, the
 * local copies under Constant.APP_OFFLINE_DIR and the SavedFileDAO records; file ids 30 and 32 are
 * the files titled Roadmap and Meeting notes, as the paths and lookups show.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.activities.savedfiles.PSavedFilesActivity;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J45-J48: saved files on a server without the sync API (saved_file_api -1). */
@RunWith(RobolectricTestRunner.class)
public class PlainSavedFileJobsTest {

	@Test
	public void j45_listTheAddedFiles() throws Exception {
		HomeActivity home = plainHome();
		PSavedFilesActivity empty = savedFiles(home);
		// With nothing saved, the screen shows a message instead of rows.
		assertTrue(Ui.texts(Ui.shown(empty).getWindow().getDecorView()).contains("No saved files."));
		empty.finish();

		save(home, "Meeting notes");
		// A copy is written under the offline directory, then the current network id, then the
		// file id, 32 for the notes.
		File copy = new File(Constant.APP_OFFLINE_DIR + "/" + CVUtil.getCurrentNetworkId(home) + "/32/notes.txt");
		assertTrue(new String(Files.readAllBytes(copy.toPath())).startsWith("Meeting notes\n"));
		// A row holds the title, the date label, the version, the owner and the size, and this
		// small text file shows as 0KB.
		assertEquals("[Meeting notes | Added just now | [v1] | [Alice Andrews] | [0KB]]",
				Ui.rows(list(savedFiles(home))).toString());
	}

	@Test
	public void j46_sortByAddedUpdatedAndViewed() throws Exception {
		HomeActivity home = plainHome();
		save(home, "Meeting notes");
		// Waiting for the next second gives the two saves different added dates, and so a fixed
		// order.
		nextSecond();
		save(home, "Roadmap");
		PSavedFilesActivity saved = savedFiles(home);
		ListView list = list(saved);
		// Added sorts newest first, while Updated follows the server's update dates, which put the
		// notes first at five days ago.
		assertEquals("[Roadmap | Added, Meeting notes | Added]", titles(list));
		Ui.click(saved, R.id.savedFilesUpdatedFiles);
		assertEquals("[Meeting notes | Updated, Roadmap | Updated]", titles(list));
		assertTrue(Ui.rows(list).get(0).contains("Updated 5 days ago"));
		Ui.click(saved, R.id.savedFilesViewedFiles);
		// Before anything is viewed, Viewed gives the same order as Added.
		assertEquals("[Roadmap | Viewed, Meeting notes | Viewed]", titles(list));

		nextSecond();
		// Opening row 1, the notes, starts a reader with file 32's stored path and records a view
		// date a second after the saves.
		Ui.row(saved, R.id.savedFilesList, 1);
		assertEquals(new SavedFileDAO(home).getSavedFile(32).path, Ui.nextIntent().getStringExtra("file"));
		// Switching to Added and back reloads Viewed, which now puts the notes first.
		Ui.click(saved, R.id.savedFilesAddedFiles);
		Ui.click(saved, R.id.savedFilesViewedFiles);
		assertEquals("[Meeting notes | Viewed, Roadmap | Viewed]", titles(list));
	}

	@Test
	public void j47_deleteASavedFile() throws Exception {
		HomeActivity home = plainHome();
		save(home, "Meeting notes");
		nextSecond();
		save(home, "Roadmap");
		SavedFileDAO dao = new SavedFileDAO(home);
		// The path is read before deleting, since the record is gone afterwards.
		File roadmap = new File(dao.getSavedFile(30).path);
		PSavedFilesActivity saved = savedFiles(home);
		// The header button turns on delete mode; row 0 is the roadmap, the most recently added
		// file.
		Ui.click(saved, R.id.buttonHeaderRight);
		ListView list = list(saved);
		Ui.rowView(list, 0).findViewById(R.id.buttonSavedFileDelete).performClick();
		// The deletion finishes in the background, so the test waits for the adapter count to drop
		// to one.
		Ui.waitUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("[Meeting notes | Added]", titles(list));
		assertFalse(roadmap.exists());
		assertNull(dao.getSavedFile(30));
	}

	@Test
	public void j48_updateDownloadsNewerVersions() throws Exception {
		HomeActivity home = plainHome();
		PSavedFilesActivity none = savedFiles(home);
		// With nothing saved, the update button only shows noFileFound.
		Ui.click(none, R.id.savedFilesUpdate);
		assertEquals(home.getString(R.string.noFileFound), ShadowToast.getTextOfLatestToast());
		none.finish();

		save(home, "Roadmap");
		save(home, "Meeting notes");
		// Only file 30 gets a newer server version; after the update, file 30 is at version 3 with
		// the new content, file 32 stays at version 1, and the toast reads filesUpToDate.
		StubServer.newFileVersion(30, "roadmap, third version");
		PSavedFilesActivity saved = savedFiles(home);
		Ui.click(saved, R.id.savedFilesUpdate);
		assertEquals(home.getString(R.string.filesUpToDate), ShadowToast.getTextOfLatestToast());
		SavedFileDAO dao = new SavedFileDAO(home);
		SavedFile roadmap = dao.getSavedFile(30);
		assertEquals(3, roadmap.version);
		assertEquals("roadmap, third version", new String(Files.readAllBytes(new File(roadmap.path).toPath())));
		assertEquals(1, dao.getSavedFile(32).version);
		// The row shows the new version, while its added date still reads just now.
		assertTrue(Ui.rows(list(saved)).toString().contains("Roadmap | Added just now | [v3]"));

		// A download that fails, here on a folder where the file is to be written, keeps the version.
		StubServer.newFileVersion(32, "notes, second version");
		File notes = new File(dao.getSavedFile(32).path);
		// Replacing the notes copy with a directory of the same name makes writing the new version
		// fail.
		assertTrue(notes.delete() && notes.mkdir());
		Ui.click(saved, R.id.savedFilesUpdate);
		// The directory is removed afterwards so the file check stays simple; the stored version
		// remains 1.
		assertTrue(notes.delete());
		assertEquals(1, dao.getSavedFile(32).version);
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in as alice on a site whose context info says saved_file_api -1. */
	private static HomeActivity plainHome() {
		Ui.freshServer();
		// The flag is set before login, since the context info that carries it is read during
		// login.
		StubServer.setSiteFlag("saved_file_api", -1);
		NetworkListActivity networks = Ui.addNetworkAndLogin("alice", "alice123");
		Ui.row(networks, R.id.networks, 0);
		return Ui.follow(HomeActivity.class);
	}

	/** Adds a network file to Saved Files from the download icon of its page (J37). */
	private static void save(HomeActivity home, String title) {
		// Opens the file page through SavedFileJobsTest, presses download, runs the started
		// FileDownloadActivity until it finishes, checks the toast, and then takes the intent the
		// download screen started.
		FileReadActivity read = SavedFileJobsTest.openFile(home, title);
		read.findViewById(R.id.fileDownload).performClick();
		Intent request = Ui.nextIntent();
		FileDownloadActivity download = Ui.launch(FileDownloadActivity.class, request);
		Ui.waitUntil(download::isFinishing);
		assertEquals(home.getString(R.string.addedToSavedFile), ShadowToast.getTextOfLatestToast());
		Ui.nextIntent();
	}

	private static PSavedFilesActivity savedFiles(HomeActivity home) {
		Ui.tile(home, "savedFiles");
		return Ui.follow(PSavedFilesActivity.class);
	}

	private static ListView list(PSavedFilesActivity saved) {
		return (ListView) Ui.find(saved, R.id.savedFilesList);
	}

	/** Each row's title and the label of its date. */
	private static String titles(ListView list) {
		// Splits each row on " | " and keeps the title and the first word of the second part, so
		// "Roadmap | Added just now | [v1]" gives "Roadmap | Added".
		StringBuilder sb = new StringBuilder("[");
		for (String row : Ui.rows(list)) {
			String[] parts = row.split(" \\| ");
			sb.append(sb.length() > 1 ? ", " : "").append(parts[0]).append(" | ").append(parts[1].split(" ")[0]);
		}
		return sb.append("]").toString();
	}

	/** Waits for the clock's next second, so that the next date stored differs. */
	private static void nextSecond() {
		// Compares whole seconds, so it returns as soon as the clock's second has moved on.
		long now = System.currentTimeMillis() / 1000;
		Ui.waitUntil(() -> System.currentTimeMillis() / 1000 > now);
	}
}
