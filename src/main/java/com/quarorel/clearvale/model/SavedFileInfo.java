/*
 * Details of one file: id, name, size, time, type, version, title and owner name.
 */
package com.quarorel.clearvale.model;

public class SavedFileInfo {
	public int fileId;
	public String filename;
	public long size;
	public long filectime;
	public String mimetype;
	public int version;
	public String title;
	public String ownername;
}
