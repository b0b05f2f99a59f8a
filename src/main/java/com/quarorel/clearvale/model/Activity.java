/*
 * Holds one activity record and has no behaviour of its own. Each accessor reads or writes a
 * single field, and nothing checks or converts the value. Every field stays null until its setter
 * runs, so readers must handle null for any of them, params included.
 */
package com.quarorel.clearvale.model;

import java.util.HashMap;
import java.util.List;

/**
 * One entry of an activity stream. The scalar fields keep the server's names and stay strings;
 * params holds the message's placeholders in order, each a string-to-string map.
 */
public class Activity {
	private String key;
	private String message;
	private String subject_icon;
	private String object_id;
	private String object_type;
	private String action_type;
	private String description;
	private String mime_type;
	private String file_version;
	/**
	 * This flag is kept as text like the rest. Compare it as a string, because nothing here turns
	 * it into a boolean.
	 */
	private String is_downloadable;
	private String object_small_icon;
	private String comments_on;
	/**
	 * The count is held as text. A caller that needs a number has to parse it and must cope with
	 * null or a value that is not numeric.
	 */
	private String comments_count;
	private String posted;
	private String time_diff;
	private String river_id;
	private String rid;
	/**
	 * The element type is HashMap, not Map, so a list passed to setParams must hold HashMap
	 * instances.
	 */
	private List<HashMap<String, String>> params;

	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getSubject_icon() {
		return subject_icon;
	}
	public void setSubject_icon(String subject_icon) {
		this.subject_icon = subject_icon;
	}
	public String getObject_id() {
		return object_id;
	}
	public void setObject_id(String object_id) {
		this.object_id = object_id;
	}
	public String getObject_type() {
		return object_type;
	}
	public void setObject_type(String object_type) {
		this.object_type = object_type;
	}
	public String getAction_type() {
		return action_type;
	}
	public void setAction_type(String action_type) {
		this.action_type = action_type;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getMime_type() {
		return mime_type;
	}
	public void setMime_type(String mime_type) {
		this.mime_type = mime_type;
	}
	public String getFile_version() {
		return file_version;
	}
	public void setFile_version(String file_version) {
		this.file_version = file_version;
	}
	public String getIs_downloadable() {
		return is_downloadable;
	}
	public void setIs_downloadable(String is_downloadable) {
		this.is_downloadable = is_downloadable;
	}
	public String getObject_small_icon() {
		return object_small_icon;
	}
	public void setObject_small_icon(String object_small_icon) {
		this.object_small_icon = object_small_icon;
	}
	public String getComments_on() {
		return comments_on;
	}
	public void setComments_on(String comments_on) {
		this.comments_on = comments_on;
	}
	public String getComments_count() {
		return comments_count;
	}
	public void setComments_count(String comments_count) {
		this.comments_count = comments_count;
	}
	public String getPosted() {
		return posted;
	}
	public void setPosted(String posted) {
		this.posted = posted;
	}
	public String getTime_diff() {
		return time_diff;
	}
	public void setTime_diff(String time_diff) {
		this.time_diff = time_diff;
	}
	public String getRiver_id() {
		return river_id;
	}
	public void setRiver_id(String river_id) {
		this.river_id = river_id;
	}
	public String getRid() {
		return rid;
	}
	public void setRid(String rid) {
		this.rid = rid;
	}
	/**
	 * Returns the stored list itself, so any change a caller makes to it shows up in this object.
	 */
	public List<HashMap<String, String>> getParams() {
		return params;
	}
	/**
	 * Stores the given reference as it is. A later change to the caller's list therefore also
	 * changes this entry.
	 */
	public void setParams(List<HashMap<String, String>> params) {
		this.params = params;
	}
}
