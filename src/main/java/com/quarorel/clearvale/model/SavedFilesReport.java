/*
 * Groups results about saved files: a confirmedActions string, saved ids, all paths and a map from
 * id to SavedFileInfo.
 */
package com.quarorel.clearvale.model;

import java.util.ArrayList;
import java.util.Map;

public class SavedFilesReport {
	public String confirmedActions;
	/**
	 * All three collections stay null until set, and the getters return the stored objects
	 * themselves, not copies.
	 */
	private ArrayList<Integer> savedGuids;
	private ArrayList<String> allPaths;
	private Map<Integer, SavedFileInfo> filesInfo;
	public ArrayList<Integer> getSavedGuids() {
		return savedGuids;
	}
	public void setSavedGuids(ArrayList<Integer> savedGuids) {
		this.savedGuids = savedGuids;
	}
	public ArrayList<String> getAllPaths() {
		return allPaths;
	}
	public void setAllPaths(ArrayList<String> allPaths) {
		this.allPaths = allPaths;
	}
	public Map<Integer, SavedFileInfo> getFilesInfo() {
		return filesInfo;
	}
	public void setFilesInfo(Map<Integer, SavedFileInfo> filesInfo) {
		this.filesInfo = filesInfo;
	}
}
