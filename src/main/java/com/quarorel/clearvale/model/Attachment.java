/*
 * Holder for an attachment's guid, name and mime type; all start null.
 */
package com.quarorel.clearvale.model;

public class Attachment {
	public String guid;
	public String name;
	public String mimytype;
}
