/*
 * Two lists of task filters, profile and others; both are null until set.
 */
package com.quarorel.clearvale.model;

import java.util.ArrayList;

public class TaskFilterSpace {
	public ArrayList<TaskFilter> profile;
	public ArrayList<TaskFilter> others;
}
