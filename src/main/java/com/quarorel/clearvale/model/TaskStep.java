/*
 * One step of a task: a sequence kept as a string, a name and a guid.
 */
package com.quarorel.clearvale.model;

public class TaskStep {
	public String sequence;
	public String name;
	public String guid;
}
