/*
 * Robolectric tests that drive the app's file screens against StubServer: browsing a space's file
 * list, opening folders and items, searching, downloading and then showing or handing off a file,
 * captioning and uploading a photo, and cancelling or failing each transfer. Most tests log in,
 * open a home tile with tile, wait for the full-screen loading view to go with loaded or read, and
 * pick list rows by their text through position and open. Each step takes the screen started by
 * the previous tap through Ui.follow, so the taps must happen in order. The stream field is shared
 * between pickPhoto, which sets it to the network stream screen, and j32, which later hands the
 * upload's result back to it. The last two tests call FileDAO, FilesListAdapter and
 * FileUploadActivity directly to check paging, row ids and byte-exact transfer.
 */
package com.quarorel.clearvale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.activities.files.FileOpenActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileSearchActivity;
import com.quarorel.clearvale.activities.files.FileUploadActivity;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.mystreams.UserStatusInputActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.adapters.FilesListAdapter;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.stub.StubServer;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J23-J25 and J30-J33: a space's files, search, download and upload. */
@RunWith(RobolectricTestRunner.class)
public class FileJobsTest {

	@Test
	public void j23_browseTheNetworkFilesTab() {
		// Row 0 is the pull-to-refresh header, so the space's entries start at index 1: the two
		// pseudo-folders first, then the real folder Specs.
		assertEquals("[Pull down to refresh, All files, Uncategorized, Specs | Updated 10 days ago]",
				Ui.rows(loaded(networkFiles())).toString());
	}

	@Test
	public void j23_browseMyPageFilesTabWithImageIcons() {
		MyPageActivity page = tile(Ui.loginHome(), "myPage", MyPageActivity.class);
		Ui.click(page, R.id.myPageFiles);
		FileListActivity files = (FileListActivity) Ui.shown(page);
		// The personal space lists only the two pseudo-folders and no folder of its own.
		assertEquals("[Pull down to refresh, All files, Uncategorized]", Ui.rows(loaded(files)).toString());

		FileListActivity all = open(files, "All files", FileListActivity.class);
		ListView list = loaded(all);
		assertEquals("All files", Ui.text(all, R.id.headerTitle));
		assertEquals("Alice Andrews", Ui.text(all, R.id.spaceName));
		// Index 1 skips the refresh header row and gives the first file.
		assertEquals("Logo | Owner: Alice Andrews | Updated yesterday", Ui.rows(list).get(1));
		ImageView icon = (ImageView) Ui.rowView(list, 1).findViewById(R.id.fileIcon);
		// The row icon starts as the generic application drawable and changes only once the image
		// thumbnail has loaded in the background, so the wait ends when that resource id is gone.
		Ui.waitUntil(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.icon_application);
		ImageView spaceIcon = (ImageView) all.findViewById(R.id.spaceIcon);
		// The space icon likewise starts as the default person drawable until the owner's picture
		// arrives.
		Ui.waitUntil(() -> shadowOf(spaceIcon.getDrawable()).getCreatedFromResId() != R.drawable.icon_default_person);
	}

	@Test
	public void j24_openAFolder() {
		FileListActivity specs = open(networkFiles(), "Specs", FileListActivity.class);
		ListView list = loaded(specs);
		assertEquals("Specs", Ui.text(specs, R.id.headerTitle));
		assertEquals("Test Network", Ui.text(specs, R.id.spaceName));
		// A network space shows its banner as the icon view's background, not as its image.
		assertEquals(R.drawable.icon_banner_cv,
				shadowOf(specs.findViewById(R.id.spaceIcon).getBackground()).getCreatedFromResId());
		// The folder holds one file, after the refresh header.
		assertEquals("[Pull down to refresh, Roadmap | Owner: Bob Baker | Updated 8 days ago]", Ui.rows(list).toString());
	}

	@Test
	public void j25_searchFilesInASpace() {
		FileListActivity files = networkFiles();
		loaded(files);
		// press looks up the visible view that shows exactly "Search" and clicks it.
		press(files.getWindow().getDecorView(), "Search");
		FileSearchActivity search = Ui.follow(FileSearchActivity.class);
		Ui.type(search, R.id.searchEditText, "zzz");
		press(search.getWindow().getDecorView(), "Search");
		// "zzz" matches nothing, so the empty-result view is shown instead of the list.
		Ui.waitUntil(() -> search.findViewById(R.id.noItemFoundView).getVisibility() == View.VISIBLE);
		assertEquals("No files found.", Ui.text(search, R.id.noItemFound));

		Ui.type(search, R.id.searchEditText, "ROAD");
		press(search.getWindow().getDecorView(), "Search");
		// Waiting for GONE is needed because the empty view from the previous search stays visible
		// until the new reply arrives; "ROAD" finding Roadmap shows the match ignores case.
		Ui.waitUntil(() -> search.findViewById(R.id.noItemFoundView).getVisibility() == View.GONE);
		ListView results = (ListView) search.findViewById(R.id.searchResultList);
		assertEquals("[Roadmap | Owner: Bob Baker | Updated 8 days ago]", Ui.rows(results).toString());
		// The result list has no refresh header, so the first result is at position 0.
		Ui.row(search, R.id.searchResultList, 0);
		// The result opens under the space's title until its own has loaded.
		Intent open = Ui.nextIntent();
		assertEquals("Test Network", open.getStringExtra("comeFrom"));
		// The captured intent is launched here so its extras can be checked first.
		assertEquals("Roadmap", Ui.text(read(Ui.launch(FileReadActivity.class, open)), R.id.headerTitle));
	}

	@Test
	public void j30_downloadAnImageAndShowIt() {
		MyPageActivity page = tile(Ui.loginHome(), "myPage", MyPageActivity.class);
		Ui.click(page, R.id.myPageFiles);
		FileReadActivity logo = read(open(open(Ui.shown(page), "All files", FileListActivity.class), "Logo",
				FileReadActivity.class));
		// Tapping the file icon in the item header starts the download screen.
		header(logo).findViewById(R.id.fileIcon).performClick();
		FileDownloadActivity download = Ui.follow(FileDownloadActivity.class);
		Ui.waitUntil(download::isFinishing);
		// The progress bar had been given a positive maximum by the time the download screen
		// finished.
		assertTrue(((ProgressBar) download.findViewById(R.id.downloadProgress)).getMax() > 0);
		FileOpenActivity open = Ui.follow(FileOpenActivity.class);
		// The file is saved under APP_TEMP_DIR with the file's own name.
		assertEquals(Constant.APP_TEMP_DIR + "/logo.png", open.getIntent().getStringExtra("file"));
		Drawable shown = ((ImageView) open.findViewById(R.id.fileImage)).getDrawable();
		// An image is decoded and shown in place rather than handed to another app.
		assertTrue(((BitmapDrawable) shown).getBitmap() != null);
	}

	@Test
	public void j30_downloadAPdfAndHandItToAViewer() throws Exception {
		FileReadActivity roadmap = roadmap();
		header(roadmap).findViewById(R.id.fileIcon).performClick();
		Ui.waitUntil(Ui.follow(FileDownloadActivity.class)::isFinishing);
		FileOpenActivity open = Ui.follow(FileOpenActivity.class);
		// For a PDF the open screen finishes at once and passes the saved file on in an
		// ACTION_VIEW intent.
		assertTrue(open.isFinishing());
		Intent view = Ui.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals("file://" + Constant.APP_TEMP_DIR + "/roadmap.pdf", view.getDataString());
		byte[] pdf = Files.readAllBytes(new java.io.File(view.getData().getPath()).toPath());
		// ISO-8859-1 maps each byte to one character, so the first four bytes compare directly
		// with the PDF signature.
		assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.ISO_8859_1));
	}

	@Test
	public void j31_cancelADownload() throws Exception {
		FileReadActivity roadmap = roadmap();
		FileDownloadActivity download;
		// While this lock is held the server cannot answer, so the cancel is pressed while the
		// download thread is still waiting; the block's end releases the lock and lets the thread
		// run on.
		synchronized (standInLock()) {
			header(roadmap).findViewById(R.id.fileIcon).performClick();
			download = Ui.follow(FileDownloadActivity.class);
			press(download.getWindow().getDecorView(), "Cancel");
			assertTrue(download.isFinishing());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(download).getResultCode());
		}
		// The download thread must be waited for and its posted work run before checking that
		// nothing was started after the cancel.
		join(download, "downloadThread");
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void j32_captionAndUploadAPhoto() throws Exception {
		// 3000 zero bytes are enough for a file the upload screen accepts.
		FileUploadActivity upload = pickPhoto("lunch.png", new byte[3000]);
		Ui.click(upload, R.id.buttonWriteDesc);
		UserStatusInputActivity caption = Ui.follow(UserStatusInputActivity.class);
		assertEquals("Caption", Ui.text(caption, R.id.headerTitle));
		Ui.type(caption, R.id.status, "Team lunch");
		Ui.click(caption, R.id.buttonHeaderRight);
		// Robolectric does not route results by itself, so the caption screen's result is handed
		// back to the upload screen here.
		deliver(upload, caption.getIntent(), caption);
		assertEquals("Team lunch", Ui.text(upload, R.id.fileUploadDescriptionView));
		// Once a description is set, the button's label switches to editing it.
		assertEquals("Edit description", Ui.text(upload, R.id.buttonWriteDesc));

		Ui.click(upload, R.id.buttonUpload);
		Ui.waitUntil(upload::isFinishing);
		// The finished upload's result goes to the stream screen that pickPhoto saved in the
		// field.
		deliver(stream, upload.getIntent(), upload);
		ListView rows = (ListView) stream.findViewById(R.id.activities);
		// Index 1 skips the stream's header row; the new post appears once the stream reloads.
		Ui.waitUntil(() -> Ui.rows(rows).get(1).startsWith("Alice Andrews posted Team lunch in Test Network"));
		RecentItem recent = new RecentDAO(stream).getRecentItems(1012).get(0);
		assertEquals("Team lunch", recent.getName());
		// A completed upload leaves status 100 on the newest recent item, while the cancelled one
		// in j33 leaves 0.
		assertEquals(100, recent.getStatus());
		assertTrue(uncategorized(stream).contains("Team lunch by Alice Andrews"));
	}

	@Test
	public void j33_cancelAnUpload() throws Exception {
		// 4 << 20 is 4,194,304 bytes, large enough that the upload is still running when Back is
		// pressed.
		FileUploadActivity upload = pickPhoto("big.jpg", new byte[4 << 20]);
		upload.findViewById(R.id.buttonUpload).performClick();
		// Back is sent straight to the screen's onKeyDown, which stops the running upload.
		upload.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		join(upload, "uploadThread");
		assertTrue(upload.isFinishing());
		RecentItem recent = new RecentDAO(upload).getRecentItems(1012).get(0);
		// The recent item keeps the default title and status 0, and the uncategorized folder below
		// holds only the file that was there before, so nothing was stored.
		assertEquals("Uploaded from Android", recent.getName());
		assertEquals(0, recent.getStatus());
		assertEquals("[Meeting notes by Alice Andrews]", uncategorized(upload).toString());
	}

	/** Failures say so and end: a refresh off the server, an upload off the server, a removed file's download. */
	@Test
	public void failedRefreshUploadAndDownloadSaySoAndEnd() throws Exception {
		FileListActivity files = networkFiles();
		ListView list = loaded(files);
		// With the server stopped every request fails; the finally block restarts it so the
		// download check and later tests have a server.
		StubServer.stop();
		try {
			StreamJobsTest.pull(list);
			Ui.waitUntil(() -> files.getString(R.string.connectionError).equals(ShadowToast.getTextOfLatestToast()));
			// After the failed refresh the header row returns to its idle text.
			Ui.waitUntil(() -> "Pull down to refresh".equals(Ui.rows(list).get(0)));
			// A failed refresh keeps the rows already shown and does not switch to the empty view.
			assertEquals(View.GONE, files.findViewById(R.id.noItemFoundView).getVisibility());
			FileUploadActivity upload = Ui.launch(FileUploadActivity.class, uploadIntent(photo("a.png", new byte[99]), "1"));
			Ui.click(upload, R.id.buttonUpload);
			Ui.waitUntil(upload::isFinishing);
			assertEquals("The upload failed.", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.start();
		}
		// File 30 is Roadmap; dropping it makes its download fail on a running server.
		StubServer.dropFile(30);
		FileDownloadActivity download = Ui.launch(FileDownloadActivity.class, new Intent(files, FileDownloadActivity.class)
				.putExtra("fileId", "30").putExtra("fileMimeType", "application/pdf"));
		Ui.waitUntil(download::isFinishing);
		assertEquals(files.getString(R.string.operationFail), ShadowToast.getTextOfLatestToast());
	}

	/** FileParser, FileDAO and FilesListAdapter on the stand-in's replies: pseudo-folders, paging, order, search. */
	@Test
	public void fileParserAndRowsOnTheStandInsReplies() throws Exception {
		Activity a = Ui.loginHome();
		// Page 0 of space 0's top level holds the pseudo-folders "all" and "uncat" ahead of folder
		// 20.
		ArrayList<File> top = files(a, 0, "top", 0);
		assertEquals("[all, uncat, 20]", ids(top));
		// Offset 1 gives an empty list, not null.
		assertEquals("[]", ids(files(a, 0, "top", 1)));
		ArrayList<File> all = files(a, 0, "all", 0);
		assertEquals("[32, 30]", ids(all));
		assertEquals("application/pdf", all.get(1).getMime_type());
		// Space 12 gives null rather than an empty list.
		assertNull(files(a, 12, "top", 0));
		FileDAO dao = new FileDAO(a);
		// Search finds file 30 by its title in another case and file 32 by its file name.
		assertEquals("[30]", ids(dao.searchFiles(0, "ROAD", 99999, 0, Ui.HOST, CVUtil.getCurrentUserToken(a))));
		assertEquals("[32]", ids(dao.searchFiles(0, "notes.txt", 99999, 0, Ui.HOST, CVUtil.getCurrentUserToken(a))));

		FilesListAdapter adapter = new FilesListAdapter(a, top);
		// The pseudo-folders get item ids -1 and -2, while folder 20 keeps its numeric id.
		assertEquals(-1, adapter.getItemId(0));
		assertEquals(-2, adapter.getItemId(1));
		assertEquals(20, adapter.getItemId(2));
		View row = adapter.getView(0, null, null);
		assertEquals("All files", Ui.texts(row));
		// A recycled folder row shows the owner line again for a file (c32).
		adapter.getList().addAll(all);
		// top has 3 entries and all adds [32, 30], so position 3 is file 32 and position 4 is
		// Roadmap, drawn into the recycled folder row.
		assertEquals("Roadmap | Owner: Bob Baker | Updated 8 days ago", Ui.texts(adapter.getView(4, row, null)));
	}

	/** What FileUploadActivity sends arrives whole: the stand-in stores the part's bytes under its file name. */
	@Test
	public void uploadBodyArrivesWholeUnderItsFileNameAndComesBackInContentDisposition() throws Exception {
		byte[] bytes = new byte[2600];
		// Byte values repeat 0 to 255, so every byte value appears in the body.
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		// Nine bytes at offset 1000 are overwritten with a CRLF and dashed-boundary sequence, so a
		// body cut at such a sequence would come back short.
		System.arraycopy("\r\n--x--\r\n".getBytes(StandardCharsets.ISO_8859_1), 0, bytes, 1000, 9);
		Activity home = Ui.loginHome();
		// The file name holds a space, which must survive both the upload and the saved download.
		FileUploadActivity upload = Ui.launch(FileUploadActivity.class, uploadIntent(photo("odd name.png", bytes), "1"));
		Ui.click(upload, R.id.buttonUpload);
		Ui.waitUntil(upload::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		// The new upload is the first entry of space 0's uncategorized folder and keeps the
		// default title.
		File stored = files(home, 0, "uncat", 0).get(0);
		assertEquals("Uploaded from Android", stored.getTitle());
		assertEquals("image/png", stored.getMime_type());

		Intent get = new Intent(home, FileDownloadActivity.class).putExtra("fileId", stored.getId())
				.putExtra("fileMimeType", "image/png");
		Ui.waitUntil(Ui.launch(FileDownloadActivity.class, get)::isFinishing);
		String path = Ui.nextIntent().getStringExtra("file");
		// The download is saved under the uploaded file's name, not under the "IMG.jpg" fileName
		// extra that uploadIntent sets.
		assertEquals(Constant.APP_TEMP_DIR + "/odd name.png", path);
		// The saved bytes must match the upload byte for byte, boundary-like run included.
		assertArrayEquals(bytes, Files.readAllBytes(new java.io.File(path).toPath()));

		// Share 12 refuses the upload with a permission message.
		FileUploadActivity closed = Ui.launch(FileUploadActivity.class, uploadIntent(photo("b.png", bytes), "12"));
		Ui.click(closed, R.id.buttonUpload);
		Ui.waitUntil(closed::isFinishing);
		assertEquals("You do not have permission to upload here.", ShadowToast.getTextOfLatestToast());
		// An empty file fails like an upload with no server.
		FileUploadActivity empty = Ui.launch(FileUploadActivity.class, uploadIntent(photo("empty.png", new byte[0]), "1"));
		Ui.click(empty, R.id.buttonUpload);
		Ui.waitUntil(empty::isFinishing);
		assertEquals("The upload failed.", ShadowToast.getTextOfLatestToast());
		Ui.launch(FileUploadActivity.class, uploadIntent(photo("notes.txt", bytes), "1"));
		// A .txt file is refused with an alert before any upload is started.
		assertEquals("The selected file is not an image.", shadowOf(Ui.alert()).getMessage());
	}

	// ---------------------------------------------------------------- helpers (also used by ContentJobsTest)

	private Activity stream;

	/** The network stream's camera button, "choose from library" and a picked photo: the upload screen. */
	private FileUploadActivity pickPhoto(String name, byte[] bytes) throws Exception {
		// Called first in j32 and j33, because it sets stream for them.
		NetworkActivity network = tile(Ui.loginHome(), "network", NetworkActivity.class);
		stream = Ui.shown(network);
		// The camera button is used only after the stream has loaded.
		Ui.waitUntil(() -> stream.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		Ui.click(network, R.id.openCamera);
		ListView choices = Ui.alert().getListView();
		// The choice at position 1 is the one that starts the library picker checked below.
		choices.performItemClick(Ui.rowView(choices, 1), 1, 1);
		Intent pick = Ui.nextIntent();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The picked file comes back as the picker's result with a file URI, which starts the
		// upload screen.
		shadowOf(stream).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(name, bytes))));
		return Ui.follow(FileUploadActivity.class);
	}

	private static java.io.File photo(String name, byte[] bytes) throws Exception {
		java.io.File f = new java.io.File(Environment.getExternalStorageDirectory(), name);
		// Files.write creates the file or truncates an existing one, so a name reused by another
		// test gets the new bytes.
		Files.write(f.toPath(), bytes);
		return f;
	}

	/** The intent a stream gives the upload screen. */
	private static Intent uploadIntent(java.io.File photo, String shareId) {
		return new Intent(RuntimeEnvironment.getApplication(), FileUploadActivity.class)
				.putExtra("filePath", photo.getPath()).putExtra("shareId", shareId).putExtra("fileName", "IMG.jpg")
				.putExtra("space", "network").putExtra("spaceId", shareId);
	}

	static ArrayList<File> files(Context c, int space, String folder, int offset) throws Exception {
		// Asks for language "en" and at most 20 entries a page, starting at offset.
		return new FileDAO(c).getFolderAndFiles(space, folder, "en", Ui.HOST, CVUtil.getCurrentUserToken(c), 20, offset);
	}

	private static List<String> uncategorized(Context c) throws Exception {
		List<String> out = new ArrayList<String>();
		for (File f : files(c, 0, "uncat", 0)) {
			// Each entry becomes "title by owner", the form j32, j33 and the upload test compare
			// against.
			out.add(f.getTitle() + " by " + f.getOwner_name());
		}
		return out;
	}

	private static String ids(List<File> files) {
		List<String> out = new ArrayList<String>();
		for (File f : files) {
			out.add(f.getId());
		}
		// The ids come back as one bracketed string such as "[all, uncat, 20]".
		return out.toString();
	}

	/** The stand-in handles each request holding this lock: holding it stalls every reply. */
	private static Object standInLock() throws Exception {
		// StubServer is loaded through the system class loader, not this test's loader, and LOCK
		// is read by reflection because it is not accessible from here.
		Field lock = Class.forName("com.quarorel.clearvale.stub.StubServer", true, ClassLoader.getSystemClassLoader())
				.getDeclaredField("LOCK");
		lock.setAccessible(true);
		return lock.get(null);
	}

	/** Waits for a screen's worker thread to end, then runs what it posted. */
	private static void join(Activity a, String threadField) throws Exception {
		Field f = a.getClass().getDeclaredField(threadField);
		f.setAccessible(true);
		((Thread) f.get(a)).join(20000);
		// Idling the main looper runs whatever the finished thread posted, such as finishing the
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Network Files, Specs, Roadmap: its item page, loaded. */
	static FileReadActivity roadmap() {
		return read(open(open(networkFiles(), "Specs", FileListActivity.class), "Roadmap", FileReadActivity.class));
	}

	/** The item page's list header: title, owner, icon and vote buttons. */
	static View header(FileReadActivity read) {
		// The header is the comment list's row at position 1.
		return Ui.rowView((ListView) read.findViewById(R.id.fileCommentList), 1);
	}

	/** Taps the home tile with the given id and launches the screen it starts. */
	static <T extends Activity> T tile(HomeActivity home, String id, Class<T> type) {
		Ui.tile(home, id);
		return Ui.follow(type);
	}

	/** Logs in, opens the Network tile and its Files tab. */
	static FileListActivity networkFiles() {
		NetworkActivity net = tile(Ui.loginHome(), "network", NetworkActivity.class);
		Ui.click(net, R.id.networkFiles);
		// The Files tab's screen is taken from the network screen that shows it.
		return (FileListActivity) Ui.shown(net);
	}

	/** Waits for a screen's loading view to go and returns the file list. */
	static ListView loaded(Activity files) {
		// The list is returned only after the loading view has gone, so its rows are the server's
		// reply.
		Ui.waitUntil(() -> files.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return (ListView) files.findViewById(R.id.fileList);
	}

	/** The adapter position of the first row of a list whose texts contain the text. */
	static int position(ListView list, String text) {
		List<String> rows = Ui.rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// The first row whose text contains the text wins, so a shorter text can match an
			// earlier row.
			if (rows.get(i).contains(text)) {
				return i;
			}
		}
		// The failure lists every row, which shows what the list held instead.
		throw new AssertionError("no row with " + text + " in " + rows);
	}

	/** Taps the file list row with the text and launches the screen it opens. */
	static <T extends Activity> T open(Activity files, String text, Class<T> type) {
		Ui.row(files, R.id.fileList, position(loaded(files), text));
		return Ui.follow(type);
	}

	/** Waits for an item page to load. */
	static FileReadActivity read(FileReadActivity read) {
		Ui.waitUntil(() -> read.findViewById(R.id.fullscreenLoading).getVisibility() == View.GONE);
		return read;
	}

	/** The visible view under root showing exactly the text, or null. */
	static View withText(View root, String text) {
		// A hidden view hides its whole subtree, so its children are never searched.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// contentEquals needs the exact text, so a label that only contains it does not match.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		if (root instanceof ViewGroup) {
			// Children are searched depth first in order, and the first match is returned.
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = withText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the visible button or text under root that shows the text. */
	static void press(View root, String text) {
		View v = withText(root, text);
		assertTrue("nothing shows " + text, v != null);
		v.performClick();
		// Idling runs the work the click posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the result of a finished screen back to the screen that started it for a result. */
	static void deliver(Activity receiver, Intent request, Activity finished) {
		// Only a screen that has finished has a final result code and intent to hand on.
		assertTrue(finished.isFinishing());
		shadowOf(receiver).receiveResult(request, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
