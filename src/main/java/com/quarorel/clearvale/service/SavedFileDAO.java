/*
 * Stores metadata about saved files in the local saved_files table, and asks the server for a
 * report on saved files by id. Each database method calls the private open() and close() itself,
 * so callers never manage the connection. Rows are keyed by file_id together with site_id for
 * updates and deletes. Reads also filter on the current user id, and on the current network taken
 * from CVUtil at the time of each call. clearSavedFiles combines a read, deletion of local files
 * from disk, and a bulk row delete.
 */
package com.quarorel.clearvale.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.quarorel.clearvale.parsers.FileParser;
import com.quarorel.clearvale.util.CVUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class SavedFileDAO {

	private Context context;
	private DatabaseOpenHelper databaseHelper;
	private SQLiteDatabase database;
	private String url;
	private String token;
	
	public SavedFileDAO(Context context){
		this.context=context;
	}
	
	/**
	 * Private. Each public method pairs it with close() and opens a new helper every time.
	 */
	private void open(){
		databaseHelper = new DatabaseOpenHelper(context);
		database = databaseHelper.getWritableDatabase();
	}
	
	private void close() {
		database.close();
		databaseHelper.close();
	}
	
	/**
	 * Writes all thirteen metadata columns and returns the new row id, or -1 if the insert fails.
	 */
	public long addSavedFile(SavedFile savedFile){
		open();
		
		ContentValues  initialValues=new ContentValues();
		initialValues.put("site_id", savedFile.siteId);
		initialValues.put("user_id", savedFile.userId);
		initialValues.put("file_id", savedFile.fileId);
		initialValues.put("date_added", savedFile.dateAdded);
		initialValues.put("date_viewed", savedFile.dateViewed);
		initialValues.put("time_created", savedFile.filectime);
		initialValues.put("name", savedFile.filename);
		initialValues.put("mime_type", savedFile.mimetype);
		initialValues.put("owner_name", savedFile.ownername);
		initialValues.put("path", savedFile.path);
		initialValues.put("size", savedFile.size);		
		initialValues.put("title", savedFile.title);
		initialValues.put("version", savedFile.version);
		
		long result=database.insert("saved_files", null, initialValues);
		
		close();
		
		return result;
	}
	
	/**
	 * Rewrites only the file-content columns. site_id, user_id, file_id, date_added, date_viewed
	 * and owner_name keep their stored values. Returns the number of rows changed, so 0 means no
	 * row had this file id and site id.
	 */
	public int updateSavedFile(SavedFile savedFile){
		open();
		
		ContentValues  initialValues=new ContentValues();
		initialValues.put("time_created", savedFile.filectime);
		initialValues.put("name", savedFile.filename);
		initialValues.put("mime_type", savedFile.mimetype);
		initialValues.put("path", savedFile.path);
		initialValues.put("size", savedFile.size);		
		initialValues.put("title", savedFile.title);
		initialValues.put("version", savedFile.version);
		
		// The match uses file_id and site_id but not user_id, so rows of every user for this file
		// on that network are changed.
		String whereClause = "file_id="+String.valueOf(savedFile.fileId)+
								" and site_id="+String.valueOf(savedFile.siteId);
		int result = database.update("saved_files", initialValues, whereClause, null);
		
		close();
		return result;
		
	}
	
	/**
	 * Returns the number of rows removed under the same file_id and site_id key as the updates. It
	 * does not remove the file on disk.
	 */
	public int deleteSavedFile(SavedFile savedFile){
		open();
		
		String whereClause = "file_id="+String.valueOf(savedFile.fileId) +" and site_id="+String.valueOf(savedFile.siteId);
		int result = database.delete("saved_files", whereClause, null);
		
		close();
		return result;
	}
	
	/**
	 * Touches only date_viewed, so other metadata is kept intact. Returns the number of rows
	 * updated.
	 */
	public int updateSavedFileViewTime(SavedFile savedFile){
		open();
		
		ContentValues  initialValues=new ContentValues();
		initialValues.put("date_viewed", savedFile.dateViewed);
		String whereClause = "file_id="+String.valueOf(savedFile.fileId)+
								" and site_id="+String.valueOf(savedFile.siteId);
		int result = database.update("saved_files", initialValues, whereClause, null);
		
		close();
		return result;
		
	}
	
	/**
	 * Returns null when no row matches the current network, the current user and fileId. If
	 * several rows match, each one overwrites savedFile and the last is kept.
	 */
	public SavedFile getSavedFile(int fileId){
		SavedFile savedFile=null;
		open();
		
		String siteID=CVUtil.getCurrentNetworkId(context);
		StringBuffer where = new StringBuffer();
		where.append("site_id=");
		where.append(siteID);
		where.append(" and ");
		where.append("user_id=");
		where.append("'"+CVUtil.getCurrentUserId(context)+"'");
		where.append(" and ");
		where.append("file_id=");
		where.append(fileId);
		
		Cursor cursor = database.query("saved_files", null, where.toString(), null, null, null, null);
		
		while (cursor.moveToNext()) {
			savedFile=new SavedFile();
			savedFile._id=cursor.getInt(cursor.getColumnIndex("_id"));
			savedFile.siteId=cursor.getInt(cursor.getColumnIndex("site_id"));
			savedFile.fileId=cursor.getInt(cursor.getColumnIndex("file_id"));
			savedFile.dateAdded=cursor.getInt(cursor.getColumnIndex("date_added"));
			savedFile.dateViewed=cursor.getInt(cursor.getColumnIndex("date_viewed"));
			savedFile.filectime=cursor.getInt(cursor.getColumnIndex("time_created"));
			savedFile.filename=cursor.getString(cursor.getColumnIndex("name"));
			savedFile.mimetype=cursor.getString(cursor.getColumnIndex("mime_type"));
			savedFile.ownername=cursor.getString(cursor.getColumnIndex("owner_name"));
			savedFile.path=cursor.getString(cursor.getColumnIndex("path"));
			savedFile.size=cursor.getInt(cursor.getColumnIndex("size"));
			savedFile.title=cursor.getString(cursor.getColumnIndex("title"));
			savedFile.version=cursor.getInt(cursor.getColumnIndex("version"));
		}
				
		cursor.close();
		
		close();
		
		return savedFile;
	}
	
	/**
	 * key and sort are both optional. With both null the method returns every saved file of the
	 * current network and user, in the order SQLite returns them.
	 */
	public ArrayList<SavedFile> getSavedFiles(String key, String sort){
		open();
		
		ArrayList<SavedFile> savedFileList=new ArrayList<SavedFile>();
		String siteID=CVUtil.getCurrentNetworkId(context);
		StringBuffer where = new StringBuffer();
		where.append("site_id=");
		where.append(siteID);
		where.append(" and ");
		where.append("user_id=");
		where.append("'"+CVUtil.getCurrentUserId(context)+"'");
		String[] whereArgs = null;
		if(key!=null){
			where.append(" and title like ?");
			// key is bound as a LIKE pattern, for example "plan" becomes "%plan%" and matches a
			// title such as "Q1 plan.pdf".
			whereArgs = new String[]{"%" + key + "%"};
		}
		
		String orderBy=null;
		// A null sort leaves orderBy null. Otherwise the value is taken as a column name and
		// sorted descending, for example "date_added" becomes "date_added DESC".
		if(sort==null){
			orderBy=sort;
		}else{
			orderBy=sort+" DESC";
		}
		
		final Cursor cursor = database.query("saved_files", null, where.toString(), whereArgs, null, null, orderBy);
		 
		SavedFile savedFile=null;
		while (cursor.moveToNext()) {
			savedFile=new SavedFile();
			
			savedFile._id=cursor.getInt(cursor.getColumnIndex("_id"));
			savedFile.siteId=cursor.getInt(cursor.getColumnIndex("site_id"));
			savedFile.fileId=cursor.getInt(cursor.getColumnIndex("file_id"));
			savedFile.dateAdded=cursor.getInt(cursor.getColumnIndex("date_added"));
			savedFile.dateViewed=cursor.getInt(cursor.getColumnIndex("date_viewed"));
			savedFile.filectime=cursor.getInt(cursor.getColumnIndex("time_created"));
			savedFile.filename=cursor.getString(cursor.getColumnIndex("name"));
			savedFile.mimetype=cursor.getString(cursor.getColumnIndex("mime_type"));
			savedFile.ownername=cursor.getString(cursor.getColumnIndex("owner_name"));
			savedFile.path=cursor.getString(cursor.getColumnIndex("path"));
			savedFile.size=cursor.getInt(cursor.getColumnIndex("size"));
			savedFile.title=cursor.getString(cursor.getColumnIndex("title"));
			savedFile.version=cursor.getInt(cursor.getColumnIndex("version"));
			savedFileList.add(savedFile);
		}
				
		cursor.close();
		
		close();
		
		return savedFileList;
	}

	/**
	 * The disk files are found through getSavedFiles, which filters by the current network and
	 * user. The row delete then filters only by the siteId argument. A file that cannot be deleted
	 * is ignored.
	 */
	public void clearSavedFiles(int siteId) {
		ArrayList<SavedFile> sfs = getSavedFiles(null,null);
		
		for (SavedFile sf : sfs) {
			File file = new File(sf.path);
			if (file.exists()) {
				file.delete();
			}
		}
		
		// The connection is opened only after getSavedFiles has opened and closed its own, because
		// both share the same fields.
		open();
		
		String where = "site_id="+String.valueOf(siteId);
        database.delete("saved_files", where, null);
        
        close();
		
	}
	
	/**
	 * Posts the comma-free or comma-joined ids exactly as given to the server. It returns the
	 * parsed report, or null when the response is not a success. Connection and server failures
	 * reach the caller as the declared exceptions.
	 */
	public SavedFilesReport reportSavedFiles(String ids) throws ConnectionException, FailException{
		String cvApiMethod = "mobile.report_saved_files";
		String networkURL = CVUtil.getCurrentNetworkURL(context);
		String userToken = CVUtil.getCurrentUserToken(context);		
		
		ClearvaleClient cvClient = new ClearvaleClient(networkURL, cvApiMethod, context);
		cvClient.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		cvClient.addParameter(new BasicNameValuePair("ids", ids));
		cvClient.setAuthToken(userToken);
		if((CVUtil.getCurrentSiteURL(context)).startsWith("https://")){
			cvClient.setSecurityMode(true);
		}
		
		String jsonData = cvClient.doPost();
		
		if (!CVUtil.isSuccess(jsonData)) {
			return null;
		}else{
			FileParser fileParser = new FileParser();
			return fileParser.parseSavedFilesReport(jsonData);
		}
	}	
}
