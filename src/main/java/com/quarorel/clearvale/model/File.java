package com.quarorel.clearvale.model;

/**
 * An entry of a file list: a folder, a file, external content or embedded content. Gson fills it
 * from the server's JSON, so the field names are the JSON keys. id is digits, or "all" / "uncat"
 * for the two pseudo-folders.
 */
public class File {
	private String id;
	private String type;
	private String title;
	private String mime_type;
	private String owner_name;
	private String time_updated;

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getMime_type() {
		return mime_type;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public String getTime_updated() {
		return time_updated;
	}
}
