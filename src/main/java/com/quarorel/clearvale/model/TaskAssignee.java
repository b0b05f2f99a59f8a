/*
 * Holder for an assignee's guid and name, with is_guest as an int.
 */
package com.quarorel.clearvale.model;

public class TaskAssignee {
	public String guid;
	public String name;
	public int is_guest;
}
