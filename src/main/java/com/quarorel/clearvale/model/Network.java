package com.quarorel.clearvale.model;

/**
 * One saved network, a row of the local "networks" table. url is a host without scheme, userId
 * is the login alias and password holds the password or, for gapps and openid, the web token.
 * status is "1" (active) or "0", and type is "normal", "gapps" or "openid".
 */
public class Network {
	private int id;
	private String name;
	private String url;
	private String userId;
	private String password;
	private String status;
	private String type;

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
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
}
