/*
 * Data holder pairing a display label with a URL; both start null.
 */
package com.quarorel.clearvale.model;

public class ActionButton {
	public String label;
	public String url;
}
