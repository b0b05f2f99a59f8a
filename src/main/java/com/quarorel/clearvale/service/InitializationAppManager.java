/*
 * Prepares local storage at start-up. The constructor opens a writable database through
 * DatabaseOpenHelper. init then runs initDatabase, which creates five tables and closes that
 * connection, and then initAppDir, which makes the three app folders. Because the shared database
 * field is closed by initDatabase, each instance supports one init call. Running a new instance
 * again is harmless, since existing tables and folders are kept.
 */
package com.quarorel.clearvale.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quarorel.clearvale.util.Constant;

import java.io.File;

public class InitializationAppManager {
	private final Context context;
	private DatabaseOpenHelper mDbHelper;
	/**
	 * This handle is opened in the constructor, so building an instance already opens the database
	 * file before init runs.
	 */
	private SQLiteDatabase database;

	public InitializationAppManager(Context ctx) {
		this.context = ctx;
		mDbHelper = new DatabaseOpenHelper(context);
		// getWritableDatabase creates the database file when it is missing and throws if it cannot
		// open it. For the Application this happens on the main thread.
		database = mDbHelper.getWritableDatabase();
	}

	/** Initialize DB. */
	public void initDatabase() {
		// networks table
		String NETWORK_TABLE_NAME = "networks";
		String NETWORK_COLUMN_NAME = "network_name";
		String NETWORK_COLUMN_URL = "network_url";
		String NETWORK_COLUMN_USER = "user_alias";
		String NETWORK_COLUMN_PASSWORD = "password";
		String NETWORK_COLUMN_STATUS = "status";
		String NETWORK_COLUMN_LOGIN_TYPE = "type";
		// Every column is NOT NULL, so an insert must give a value for each one. SQLite accepts
		// the single-quoted names as identifiers here, and it does not enforce the VARCHAR
		// lengths.
		String networkSQL = "CREATE TABLE IF NOT EXISTS " + NETWORK_TABLE_NAME
				+ " (" + "'_id'" + " integer PRIMARY KEY autoincrement ," + "'"
				+ NETWORK_COLUMN_NAME + "'" + " VARCHAR(45) NOT NULL, " + "'"
				+ NETWORK_COLUMN_URL + "'" + " VARCHAR(45) NOT NULL, " + "'"
				+ NETWORK_COLUMN_USER + "'" + " VARCHAR(45) NOT NULL, " + "'"
				+ NETWORK_COLUMN_PASSWORD + "'" + " VARCHAR(45) NOT NULL, "
				+ "'" + NETWORK_COLUMN_STATUS + "'" + " VARCHAR(45) NOT NULL, "
				+ "'" + NETWORK_COLUMN_LOGIN_TYPE + "'"
				+ " VARCHAR(45) NOT NULL)";

		// IF NOT EXISTS turns this into a no-op once the table is there, so it can run on every
		// start without losing rows. It also means a changed column list here never reaches an
		// existing table.
		database.execSQL(networkSQL);

		// recent_member table
		String RECENT_MEMBER_TABLE_NAME = "recent_member";
		String RECENT_MEMBER_COLUMN_SITE_ID = "site_id";
		String RECENT_MEMBER_COLUMN_USER_ID = "user_id";
		String RECENT_MEMBER_COLUMN_MEMBER_ID = "member_id";
		String RECENT_MEMBER_COLUMN_VIEW_DATE = "view_date";
		String RECENT_MEMBER_COLUMN_ICON = "icon";
		String RECENT_MEMBER_COLUMN_NAME = "name";
		String RECENT_MEMBER_COLUMN_IS_GUEST = "is_guest";

		// These columns match the member fields of RecentItem: site, user, member id, view date,
		// icon, name and the integer guest flag.
		String memberRecentSQL = "CREATE TABLE IF NOT EXISTS "
				+ RECENT_MEMBER_TABLE_NAME + " (" + "'_id'"
				+ " integer PRIMARY KEY autoincrement ," + "'"
				+ RECENT_MEMBER_COLUMN_SITE_ID + "'" + " integer NOT NULL, "
				+ "'" + RECENT_MEMBER_COLUMN_USER_ID + "'"
				+ " integer NOT NULL, " + "'" + RECENT_MEMBER_COLUMN_MEMBER_ID
				+ "'" + " integer NOT NULL, " + "'"
				+ RECENT_MEMBER_COLUMN_VIEW_DATE + "'" + " integer NOT NULL, "
				+ "'" + RECENT_MEMBER_COLUMN_ICON + "'"
				+ " VARCHAR(255) NOT NULL, " + "'" + RECENT_MEMBER_COLUMN_NAME
				+ "'" + " VARCHAR(255) NOT NULL, " + "'"
				+ RECENT_MEMBER_COLUMN_IS_GUEST + "'" + " integer NOT NULL)";

		database.execSQL(memberRecentSQL);

		// recent_community table
		String RECENT_COMMUNITY_TABLE_NAME = "recent_community";
		String RECENT_COMMUNITY_COLUMN_SITE_ID = "site_id";
		String RECENT_COMMUNITY_COLUMN_USER_ID = "user_id";
		String RECENT_COMMUNITY_COLUMN_COMMUNITY_ID = "community_id";
		String RECENT_COMMUNITY_COLUMN_VIEW_DATE = "view_date";
		String RECENT_COMMUNITY_COLUMN_ICON = "icon";
		String RECENT_COMMUNITY_COLUMN_NAME = "name";
		String RECENT_COMMUNITY_COLUMN_IS_CONDUIT = "is_conduit";

		// is_conduit is text here, while is_guest in recent_member is an integer.
		String communityRecentSQL = "CREATE TABLE IF NOT EXISTS "
				+ RECENT_COMMUNITY_TABLE_NAME + " (" + "'_id'"
				+ " integer PRIMARY KEY autoincrement ," + "'"
				+ RECENT_COMMUNITY_COLUMN_SITE_ID + "'" + " integer NOT NULL, "
				+ "'" + RECENT_COMMUNITY_COLUMN_USER_ID + "'"
				+ " integer NOT NULL, " + "'"
				+ RECENT_COMMUNITY_COLUMN_COMMUNITY_ID + "'"
				+ " integer NOT NULL, " + "'"
				+ RECENT_COMMUNITY_COLUMN_VIEW_DATE + "'" + " integer NOT NULL, "
				+ "'" + RECENT_COMMUNITY_COLUMN_ICON + "'"
				+ " VARCHAR(255) NOT NULL, " + "'"
				+ RECENT_COMMUNITY_COLUMN_NAME + "'" + " VARCHAR(255) NOT NULL, " + "'"
				+ RECENT_COMMUNITY_COLUMN_IS_CONDUIT + "'" + " VARCHAR(20) NOT NULL)";

		database.execSQL(communityRecentSQL);

		// recent_upload table
		String RECENT_UPLOAD_TABLE_NAME = "recent_upload";
		String RECENT_UPLOAD_COLUMN_SITE_ID = "site_id";
		String RECENT_UPLOAD_COLUMN_USER_ID = "user_id";
		String RECENT_UPLOAD_COLUMN_FILE_ID = "file_id";
		String RECENT_UPLOAD_COLUMN_VIEW_DATE = "view_date";
		String RECENT_UPLOAD_COLUMN_ICON = "icon";
		String RECENT_UPLOAD_COLUMN_NAME = "name";
		// DESC is an SQL keyword. The quotes in the CREATE statement let it serve as a column
		// name, and any query that names this column must quote it too.
		String RECENT_UPLOAD_COLUMN_DESC = "desc";
		String RECENT_UPLOAD_COLUMN_FILE_PATH = "file_path";
		String RECENT_UPLOAD_COLUMN_SPACE_ID = "space_id";
		String RECENT_UPLOAD_COLUMN_SPACE_NAME = "space_name";
		String RECENT_UPLOAD_COLUMN_STATUS = "status";
		String RECENT_UPLOAD_COLUMN_URL = "url";

		String uploadRecentSQL = "CREATE TABLE IF NOT EXISTS "
				+ RECENT_UPLOAD_TABLE_NAME + " (" + "'_id'"
				+ " integer PRIMARY KEY autoincrement ," + "'"
				+ RECENT_UPLOAD_COLUMN_SITE_ID + "'" + " integer NOT NULL, "
				+ "'" + RECENT_UPLOAD_COLUMN_USER_ID + "'"
				+ " integer NOT NULL, " + "'" + RECENT_UPLOAD_COLUMN_FILE_ID
				+ "'" + " integer NOT NULL, " + "'"
				+ RECENT_UPLOAD_COLUMN_VIEW_DATE + "'" + " integer NOT NULL, "
				+ "'" + RECENT_UPLOAD_COLUMN_ICON + "'"
				+ " VARCHAR(255) NOT NULL, " + "'" + RECENT_UPLOAD_COLUMN_NAME
				+ "'" + " VARCHAR(255) NOT NULL, " + "'"
				+ RECENT_UPLOAD_COLUMN_DESC + "'" + " VARCHAR(255) NOT NULL, "
				+ "'" + RECENT_UPLOAD_COLUMN_FILE_PATH + "'"
				+ " VARCHAR(255) NOT NULL, " + "'"
				+ RECENT_UPLOAD_COLUMN_SPACE_ID + "'" + " integer NOT NULL, "
				+ "'" + RECENT_UPLOAD_COLUMN_SPACE_NAME + "'"
				+ " VARCHAR(255) NOT NULL, " + "'"
				+ RECENT_UPLOAD_COLUMN_STATUS + "'" + " integer NOT NULL, "
				+ "'" + RECENT_UPLOAD_COLUMN_URL + "'"
				+ " VARCHAR(255) NOT NULL)";

		database.execSQL(uploadRecentSQL);

		// saved_files table
		String SAVED_FILE_TABLE_NAME = "saved_files";
		String SAVED_FILE_COLUMN_SITE_ID = "site_id";
		String SAVED_FILE_COLUMN_USER_ID = "user_id";
		String SAVED_FILE_COLUMN_FILE_ID = "file_id";
		String SAVED_FILE_COLUMN_ADDED_DATE = "date_added";
		String SAVED_FILE_COLUMN_VIEWED_DATE = "date_viewed";
		String SAVED_FILE_COLUMN_CREATED_TIME = "time_created";
		String SAVED_FILE_COLUMN_NAME = "name";
		String SAVED_FILE_COLUMN_MIME_TYPE = "mime_type";
		String SAVED_FILE_COLUMN_OWNER_NAME = "owner_name";
		String SAVED_FILE_COLUMN_PATH = "path";
		String SAVED_FILE_COLUMN_SIZE = "size";
		String SAVED_FILE_COLUMN_VERSION = "version";
		String SAVED_FILE_COLUMN_TITLE = "title";

		// path is declared integer. Under SQLite's integer affinity a path that is not numeric is
		// still stored as text, but a path made only of digits would be stored as a number.
		String savedFilesSQL = "CREATE TABLE IF NOT EXISTS "
				+ SAVED_FILE_TABLE_NAME + " (" + "'_id'"
				+ " integer PRIMARY KEY autoincrement ," + "'"
				+ SAVED_FILE_COLUMN_SITE_ID + "'" + " integer NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_USER_ID + "'" + " integer NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_FILE_ID + "'" + " integer NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_ADDED_DATE + "'" + " integer NOT NULL, "
				+ "'" + SAVED_FILE_COLUMN_VIEWED_DATE + "'"
				+ " integer NOT NULL, " + "'" + SAVED_FILE_COLUMN_CREATED_TIME
				+ "'" + " integer NOT NULL, " + "'" + SAVED_FILE_COLUMN_NAME
				+ "'" + " VARCHAR(255) NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_MIME_TYPE + "'"
				+ " VARCHAR(255) NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_OWNER_NAME + "'"
				+ " VARCHAR(255) NOT NULL, " + "'" + SAVED_FILE_COLUMN_PATH
				+ "'" + " integer NOT NULL, " + "'" + SAVED_FILE_COLUMN_SIZE
				+ "'" + " integer NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_VERSION + "'" + " integer NOT NULL, " + "'"
				+ SAVED_FILE_COLUMN_TITLE + "'" + " VARCHAR(255) NOT NULL)";

		database.execSQL(savedFilesSQL);

		// This closes the connection opened in the constructor. The database field then refers to
		// a closed database.
		database.close();
	}

	/** Initialize application directories. */
	private void initAppDir() {
		// mkdir creates one level only and returns false on failure instead of throwing, so a
		// folder whose parent is missing is not made. Here APP_DIR is made before the other two.
		File appDir = new File(Constant.APP_DIR);
		if (!appDir.exists()) {
			appDir.mkdir();
		}

		File tempDir = new File(Constant.APP_TEMP_DIR);
		if (!tempDir.exists()) {
			tempDir.mkdir();
		}

		File offlineDir = new File(Constant.APP_OFFLINE_DIR);
		if (!offlineDir.exists()) {
			offlineDir.mkdir();
		}

	}

	/**
	 * 
	 * All the initialize work will be done here.
	 * 
	 * @return true if the initialization successful.
	 */
	public boolean init() {

		// Tables are created before folders. The method returns true in every case, because
		// neither step returns a status; a database error shows up as an exception instead.
		this.initDatabase();
		this.initAppDir();
		return true;
	}
}
