/*
 * Bean for one user's profile data, read and written through getters and setters with no checks or
 * conversions. Most fields are strings as received, id and is_guest are ints, and fields holds a
 * Profile object.
 */
package com.quarorel.clearvale.model;

public class User {
	/**
	 * Zero until set, as is is_guest.
	 */
	private int id;
	private String name;
	private String pron_first;
	private String pron_last;
	/**
	 * Creation and update times stay strings, with no parsing here.
	 */
	private String time_created;
	private String time_updated;
	private String icon;
	private String small_icon;
	private String hide_data;
	private String profile_using_custom;
	/**
	 * Null until setFields is called; getFields returns the stored object itself.
	 */
	private Profile fields;
	/**
	 * The int flag and is_guest_string are kept separately, so setting one does not update the
	 * other.
	 */
	private int is_guest;
	private String is_guest_string;



	public String getIs_guest_string() {
		return is_guest_string;
	}

	public void setIs_guest_string(String is_guest_string) {
		this.is_guest_string = is_guest_string;
	}

	public int getIs_guest() {
		return is_guest;
	}

	public void setIs_guest(int is_guest) {
		this.is_guest = is_guest;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPron_first() {
		return pron_first;
	}

	public void setPron_first(String pron_first) {
		this.pron_first = pron_first;
	}

	public String getPron_last() {
		return pron_last;
	}

	public void setPron_last(String pron_last) {
		this.pron_last = pron_last;
	}

	public String getTime_created() {
		return time_created;
	}

	public void setTime_created(String time_created) {
		this.time_created = time_created;
	}

	public String getTime_updated() {
		return time_updated;
	}

	public void setTime_updated(String time_updated) {
		this.time_updated = time_updated;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getSmall_icon() {
		return small_icon;
	}

	public void setSmall_icon(String small_icon) {
		this.small_icon = small_icon;
	}

	public String getHide_data() {
		return hide_data;
	}

	public void setHide_data(String hide_data) {
		this.hide_data = hide_data;
	}

	public String getProfile_using_custom() {
		return profile_using_custom;
	}

	public void setProfile_using_custom(String profile_using_custom) {
		this.profile_using_custom = profile_using_custom;
	}

	public Profile getFields() {
		return fields;
	}

	public void setFields(Profile fields) {
		this.fields = fields;
	}
}
