/*
 * Opens the SQLite database "cv_db" at schema version 2 and upgrades older copies by adding one
 * column each to the networks, recent_member and recent_community tables.
 */
package com.quarorel.clearvale.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
    
	private final static int DATABASE_VERSION = 2;

	private final static String DATABASE_NAME = "cv_db";

	public DatabaseOpenHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// No tables are created here; onCreate only prints the version to standard output.
		System.out.println("DB version: " + db.getVersion());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    
	    // The ALTER statements run only when the versions differ by exactly one, e.g. 1 to 2; any
	    // other jump executes nothing.
	    if(1 == (newVersion - oldVersion)) {
		String alterNetworksSQL = "ALTER TABLE networks ADD type varchar(50) NOT NULL DEFAULT 'normal'";
		db.execSQL(alterNetworksSQL);
		
		String alterRecentMemberSQL = "ALTER TABLE recent_member ADD is_guest integer NOT NULL DEFAULT 0";
	        db.execSQL(alterRecentMemberSQL);
	        
	        String alterRecentCommunitySQL = "ALTER TABLE recent_community ADD is_conduit varchar(20) NOT NULL DEFAULT '0'";
	        db.execSQL(alterRecentCommunitySQL);
	    }
	}
}
