/*
 * Maps community replies: a list filtered by space type, a single community, a community's
 * activity stream, and a folder's contents. Community and File objects are bound by Gson from each
 * entry's JSON text. Activities are copied field by field and, unlike ActivityParser, always skip
 * result entry 0. Methods share no state, and each call creates its own Gson.
 */
package com.quarorel.clearvale.parsers;

import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommunityParser {

	public List<Community> parse(String jsonData, int communityType) {
		List<Community> communityList = new ArrayList<Community>();
		JsonArray jsonarray = CVUtil.getResultArray(jsonData);
		Gson gson = new Gson();

		for (int i = 0; i < jsonarray.size(); i++) {
			JsonObject jso = (JsonObject) jsonarray.get(i);
			// A JSON null space_type counts as 0, but the key itself must be present, since get
			// returns null for a missing key.
			int spaceType = (jso.get("space_type").isJsonNull() ? 0 : jso.get(
					"space_type").getAsInt());

			// Unless communityType is COMMUNITY_ALL, only exact matches are kept. For example,
			// communityType 2 keeps an entry with space_type 2 and drops one with 3.
			if ((Constant.COMMUNITY_ALL == communityType)
					|| (communityType == spaceType)) {
				Community community = gson.fromJson(jso.toString(),
						Community.class);
				communityList.add(community);
			}
		}
		return communityList;

	}

	/**
	 * Returns null when the result array is empty, so callers must check before use.
	 */
	public Community parseCommunity(String jsonData) {
		JsonArray jsonarray = CVUtil.getResultArray(jsonData);
		Gson gson = new Gson();
		Community community = null;

		// only the first result entry is used
		if (jsonarray.size() > 0) {
			JsonObject jso = (JsonObject) jsonarray.get(0);
			community = gson.fromJson(jso.toString(), Community.class);
		}
		return community;
	}

	public List<Activity> parseCommunityActivities(String jsonData) {
		JsonArray jsonarray = CVUtil.getResultArray(jsonData);
		List<Activity> activityList = new ArrayList<Activity>();
		// Starts at index 1, matching ActivityParser for community and member spaces; a result
		// with only one entry yields an empty list.
		for (int i = 1; i < jsonarray.size(); i++) {
			Activity ca = new Activity();
			JsonObject jso = (JsonObject) jsonarray.get(i);
			ca.setKey(CVUtil.removeQuotes(jso.get("key").toString()));
			ca.setMessage(CVUtil.removeQuotes(jso.get("message").toString()));
			ca.setSubject_icon(CVUtil.removeQuotes(jso.get("subject_icon")
					.toString()));
			ca.setObject_id(CVUtil
					.removeQuotes(jso.get("object_id").toString()));
			ca.setObject_type(CVUtil.removeQuotes(jso.get("object_type")
					.toString()));
			ca.setAction_type(CVUtil.removeQuotes(jso.get("action_type")
					.toString()));
			// description goes through removeQuotes on the JSON text here, whereas ActivityParser
			// uses getAsString for the same field.
			ca.setDescription(CVUtil.removeQuotes(jso.get("description")
					.toString()));
			ca.setMime_type(CVUtil
					.removeQuotes(jso.get("mime_type").toString()));
			if (jso.has("file_version")) {
				ca.setFile_version(CVUtil.removeQuotes(jso.get("file_version")
						.toString()));
			}
			if (jso.has("object_small_icon")) {
				ca.setObject_small_icon(CVUtil.removeQuotes(jso.get(
						"object_small_icon").toString()));
			}
			ca.setComments_on(CVUtil.removeQuotes(jso.get("comments_on")
					.toString()));
			ca.setComments_count(CVUtil.removeQuotes(jso.get("comments_count")
					.toString()));
			ca.setPosted(CVUtil.removeQuotes(jso.get("posted").toString()));
			ca.setTime_diff(CVUtil.removeQuotes(jso.get("time_diff")
					.toString()));
			ca.setRiver_id(CVUtil.removeQuotes(jso.get("river_id").toString()));
			ca.setRid(CVUtil.removeQuotes(jso.get("rid").toString()));

			JsonArray parameters = jso.getAsJsonArray("params");
			List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
			for (int j = 0; j < parameters.size(); j++) {
				HashMap<String, String> param = new HashMap<String, String>();
				if (!parameters.get(j).isJsonNull()) {
					JsonObject parameter = parameters.get(j).getAsJsonObject();
					// Unlike ActivityParser, subtype is never copied here, and is_downloadable is
					// not read above.
					if (!parameter.has("text")) {
						param.put("type",
								CVUtil.removeQuotes(parameter.get("type")
										.toString()));
						param.put("name",
								CVUtil.removeQuotes(parameter.get("name")
										.toString()));
						param.put("guid",
								CVUtil.removeQuotes(parameter.get("guid")
										.toString()));
					} else {
						param.put("type",
								CVUtil.removeQuotes(parameter.get("type")
										.toString()));
						param.put("text",
								CVUtil.removeQuotes(parameter.get("text")
										.toString()));
					}

					params.add(param);
				}
			}
			ca.setParams(params);
			activityList.add(ca);
		}

		return activityList;

	}

	/**
	 * Binds every result entry to File in order, as FileParser.parseFile does, but returns a List.
	 */
	public List<File> parseCommunityFolder(String jsonData) {

		JsonArray jsonarray = CVUtil.getResultArray(jsonData);
		Gson gson = new Gson();
		List<File> folderList = new ArrayList<File>();

		for (int i = 0; i < jsonarray.size(); i++) {
			JsonObject jso = (JsonObject) jsonarray.get(i);
			File folder = gson.fromJson(jso.toString(), File.class);
			folderList.add(folder);
		}
		return folderList;

	}
}
