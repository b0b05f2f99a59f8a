/*
 * Holder for one task as plain public fields; flags, dates and statuses are all kept as strings,
 * with no parsing here.
 */
package com.quarorel.clearvale.model;

import java.util.ArrayList;

public class Task {
	public String weburl;
	public String guid;
	public String comment_on;
	public String description;
	public String user_icon;
	public String owner_guid;
	public String multi_step;
	public String hasFlag;
	public String creator;
	public String task_status;
	public String duedate;
	public String owner_user_name;
	public String duedate_caption;
	public String title;
	public String assignees_caption;
	public String creator_id;
	public String active_step;
	public String time_created;
	public String status_string;
	public String my_status;
	/**
	 * These lists are null until assigned, so readers must check them before iterating.
	 */
	public ArrayList<ActionButton> buttons;
	public ArrayList<Comment> comments;
	public ArrayList<TaskAssignee> assignees;
	public ArrayList<Attachment> attachments;
	public ArrayList<TaskStep> steps;
	
}
