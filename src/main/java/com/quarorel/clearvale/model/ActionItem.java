/*
 * Bean for one action item, covering sender, message text, times and subtype, plus two lists of
 * string maps for parameters and buttons. Every field is read and written through plain getters
 * and setters.
 */
package com.quarorel.clearvale.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionItem {
	private String subtype;
	private String time_created;
	private String sender_id;
	private String sender_icon;
	private String message;
	private String desc;
	/**
	 * Both lists start empty rather than null, so callers can add to them without setting one
	 * first; a setter can still replace either one with null.
	 */
	private List<HashMap<String, String>> aiParams = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> aiButtons = new ArrayList<HashMap<String, String>>();
	/**
	 * Stored as given; nothing here derives it from time_created.
	 */
	private String time_diff;
	
	public String getSubtype() {
		return subtype;
	}
	public void setSubtype(String subtype) {
		this.subtype = subtype;
	}
	public String getTime_created() {
		return time_created;
	}
	public void setTime_created(String time_created) {
		this.time_created = time_created;
	}
	public String getSender_id() {
		return sender_id;
	}
	public void setSender_id(String sender_id) {
		this.sender_id = sender_id;
	}
	public String getSender_icon() {
		return sender_icon;
	}
	public void setSender_icon(String sender_icon) {
		this.sender_icon = sender_icon;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Returns the live list, so changes made by the caller alter this item.
	 */
	public List<HashMap<String, String>> getAiParams() {
		return aiParams;
	}
	public void setAiParams(List<HashMap<String, String>> aiParams) {
		this.aiParams = aiParams;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public List<HashMap<String, String>> getAiButtons() {
		return aiButtons;
	}
	public void setAiButtons(List<HashMap<String, String>> aiButtons) {
		this.aiButtons = aiButtons;
	}
	public String getTime_diff() {
		return time_diff;
	}
	public void setTime_diff(String time_diff) {
		this.time_diff = time_diff;
	}
	
}
