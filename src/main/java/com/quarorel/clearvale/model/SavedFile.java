/*
 * Record of a stored file; numeric ids, sizes and times default to zero and text fields to null
 * until filled.
 */
package com.quarorel.clearvale.model;

public class SavedFile {
	public int _id;
	public int fileId;
	public String filename;
	public long size;
	public long filectime;
	public String mimetype;
	public long dateAdded;
	public int userId;
	public String userName;
	public int version;
	public String title;
	public int siteId;
	public String path;
	public String ownername;
	public long dateViewed;
}
