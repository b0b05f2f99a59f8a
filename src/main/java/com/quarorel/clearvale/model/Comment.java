/*
 * Holder for one comment: its text, id, owner details and creation time.
 */
package com.quarorel.clearvale.model;

public class Comment {
	public String desc;
	public String id;
	public String owner;
	public String owner_icon;
	public String owner_id;
	public String time_created;
}
