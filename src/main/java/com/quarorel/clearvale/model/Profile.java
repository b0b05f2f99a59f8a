package com.quarorel.clearvale.model;

/**
 * The profile fields of a user (User.fields). Gson fills it from the "fields" object, so the
 * field names are the JSON keys; an empty string means the field is not shown.
 */
public class Profile {
	private String briefdescription;
	private String companyname;
	private String department;
	private String location;
	private String country;
	private String contactemail;
	private String mobileemail;
	private String phone;
	private String mobile;
	private String skypeid;
	private String msnid;
	private String yahooid;

	public String getBriefdescription() {
		return briefdescription;
	}

	public String getCompanyname() {
		return companyname;
	}

	public String getDepartment() {
		return department;
	}

	public String getLocation() {
		return location;
	}

	public String getCountry() {
		return country;
	}

	public String getContactemail() {
		return contactemail;
	}

	public String getMobileemail() {
		return mobileemail;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getSkypeid() {
		return skypeid;
	}

	public String getMsnid() {
		return msnid;
	}

	public String getYahooid() {
		return yahooid;
	}
}
