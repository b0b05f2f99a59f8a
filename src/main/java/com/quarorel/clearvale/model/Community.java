package com.quarorel.clearvale.model;

/**
 * A community as the server sends it. Gson fills it, so the field names are the JSON keys.
 * space_type is "0" internal, "1" guest or "2" external; is_conduit is "0" or "1".
 */
public class Community {
	private int id;
	private String name;
	private String icon;
	private String owner_name;
	private String time_updated;
	private String space_type;
	private String space_type_name;
	private String is_conduit;
	private String contactperson;
	private String contactphone;
	private String contactemail;
	private String description;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getIcon() {
		return icon;
	}

	public String getOwner_name() {
		return owner_name;
	}

	public String getTime_updated() {
		return time_updated;
	}

	public String getSpace_type() {
		return space_type;
	}

	public String getSpace_type_name() {
		return space_type_name;
	}

	public String getIs_conduit() {
		return is_conduit;
	}

	public String getContactperson() {
		return contactperson;
	}

	public String getContactphone() {
		return contactphone;
	}

	public String getContactemail() {
		return contactemail;
	}

	public String getDescription() {
		return description;
	}
}
