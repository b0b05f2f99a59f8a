/*
 * Builds Activity objects from an activity stream's result array, and separately reads the
 * stream's filter choices from result.options. For each activity, scalar fields are copied as
 * strings, and the params array is flattened into a list of string maps. A param is shaped as a
 * reference (type, name, guid) or as text (type, text), depending on whether it has a text key.
 */
package com.quarorel.clearvale.parsers;

import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.util.CVUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityParser {

	public List<Activity> parseActivities(String jsonData, String space) {
        JsonArray jsonarray = CVUtil.getResultArray(jsonData);
		List<Activity> activityList = new ArrayList<Activity>();
		
		// community and member streams skip the first result entry
		int firstIndex = 0;
		// The literal is compared first, so a null space is allowed and gives firstIndex 0.
		if ("community".equals(space) || "member".equals(space)) {
			firstIndex = 1;
		} else {
			firstIndex = 0;
		}

		// With firstIndex 1, a result holding a single entry yields an empty list.
		for (int i = firstIndex; i < jsonarray.size(); i++) {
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
			// getAsString returns the unescaped string content directly, unlike the removeQuotes
			// path used for the other fields, and it throws if description is not a primitive.
			ca.setDescription(jso.get("description").getAsString());

			ca.setMime_type(CVUtil
					.removeQuotes(jso.get("mime_type").toString()));
			if (jso.has("file_version")) {
				ca.setFile_version(CVUtil.removeQuotes(jso.get("file_version")
						.toString()));
			}
			if (jso.has("is_downloadable")) {
				ca.setIs_downloadable(CVUtil.removeQuotes(jso.get(
						"is_downloadable").toString()));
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
			ca.setTime_diff(CVUtil
					.removeQuotes(jso.get("time_diff").toString()));
			ca.setRiver_id(CVUtil
					.removeQuotes(jso.get("river_id").toString()));
			ca.setRid(CVUtil.removeQuotes(jso.get("rid").toString()));

			JsonArray parameters = jso.getAsJsonArray("params");
			List<HashMap<String, String>> params = new ArrayList<HashMap<String, String>>();
			for (int j = 0; j < parameters.size(); j++) {
				HashMap<String, String> param = new HashMap<String, String>();
				// JSON null entries in params are dropped, so the stored list can be shorter than
				// the array; for example [null, {...}] yields one map.
				if (!parameters.get(j).isJsonNull()) {
					JsonObject parameter = parameters.get(j).getAsJsonObject();
					// Params without text must have type, name and guid, with subtype optional.
					// Params with text keep only type and text.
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
						if (parameter.has("subtype")) {
							param.put("subtype", CVUtil.removeQuotes(parameter
									.get("subtype").toString()));
						}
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

	public List<HashMap<String, String>> parseStreamOptions(String jsonData) {
		// Here result must be an object holding an options array, not the result array used by
		// parseActivities. Each option becomes a map with filter_id and filter_name.
		JsonParser jsonparer = new JsonParser();
		JsonArray jsonArray = jsonparer.parse(jsonData).getAsJsonObject()
				.getAsJsonObject("result").getAsJsonArray("options");
		List<HashMap<String, String>> filters = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < jsonArray.size(); i++) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			JsonObject jso = (JsonObject) jsonArray.get(i);
			hashMap.put("filter_id",
					CVUtil.removeQuotes(jso.get("filter_id").toString()));
			hashMap.put("filter_name",
					CVUtil.removeQuotes(jso.get("filter_name").toString()));
			filters.add(hashMap);
		}
		return filters;
	}

}
