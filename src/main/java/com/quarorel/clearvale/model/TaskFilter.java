/*
 * Pairs a filter's display name with its id, both as strings.
 */
package com.quarorel.clearvale.model;

public class TaskFilter {
	public String filter_name;
	public String filter_id;
}
