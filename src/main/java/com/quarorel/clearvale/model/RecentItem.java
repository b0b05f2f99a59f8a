/*
 * Carries one row of a recent-items table and is a bare holder: each accessor reads or writes one
 * field with no checks. The int fields start at 0 and the String fields at null. An item of one
 * kind therefore leaves the other kinds' fields at those defaults, and a reader cannot tell an
 * unset int from a real 0.
 */
package com.quarorel.clearvale.model;

/**
 * A recently viewed member or community, or a recent upload, as kept in the recent_member,
 * recent_community and recent_upload tables. Only the fields of its own kind are filled.
 * viewDate is in seconds; status is the upload progress from 0 to 100 (100 = done).
 */
public class RecentItem {
	private int siteId;
	private int userId;
	/**
	 * An int holds at most 2147483647 seconds, so a larger epoch value would not fit.
	 */
	private int viewDate;
	private int memberId;
	/**
	 * This is an int, while isConduit below is a String. That matches the integer is_guest column
	 * and the text is_conduit column declared by InitializationAppManager.
	 */
	private int isGuest;
	private int communityId;
	private int fileId;
	private int spaceId;
	/**
	 * The range 0 to 100 is not checked here, so a setter call with any other int is stored
	 * unchanged.
	 */
	private int status;
	private String icon;
	private String name;
	private String isConduit;
	private String desc;
	private String filePath;
	private String spaceName;
	private String url;

	public int getSiteId() {
		return siteId;
	}
	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getViewDate() {
		return viewDate;
	}
	public void setViewDate(int viewDate) {
		this.viewDate = viewDate;
	}
	public int getMemberId() {
		return memberId;
	}
	public void setMemberId(int memberId) {
		this.memberId = memberId;
	}
	public int getIsGuest() {
		return isGuest;
	}
	public void setIsGuest(int isGuest) {
		this.isGuest = isGuest;
	}
	public int getCommunityId() {
		return communityId;
	}
	public void setCommunityId(int communityId) {
		this.communityId = communityId;
	}
	public int getFileId() {
		return fileId;
	}
	public void setFileId(int fileId) {
		this.fileId = fileId;
	}
	public int getSpaceId() {
		return spaceId;
	}
	public void setSpaceId(int spaceId) {
		this.spaceId = spaceId;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getIsConduit() {
		return isConduit;
	}
	public void setIsConduit(String isConduit) {
		this.isConduit = isConduit;
	}
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getSpaceName() {
		return spaceName;
	}
	public void setSpaceName(String spaceName) {
		this.spaceName = spaceName;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
}
