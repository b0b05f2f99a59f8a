/*
 * Turns a reply's result array into ActionItem objects, one per entry, in array order. Each scalar
 * field is copied as a string by passing the element's JSON text through CVUtil.removeQuotes. Each
 * entry's buttons and params arrays become lists of string maps held by the item. Optional fields
 * are guarded with has checks, but subtype, time_created, time_diff, buttons and params are read
 * directly, so an entry lacking any of them throws instead of being skipped.
 */
package com.quarorel.clearvale.parsers;

import com.quarorel.clearvale.model.ActionItem;
import com.quarorel.clearvale.util.CVUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionItemParser {

	public List<ActionItem> parse(String jsonData) {
		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		JsonArray jsonarray = CVUtil.getResultArray(jsonData);
		for (int i = 0; i < jsonarray.size(); i++) {
			ActionItem ai = new ActionItem();
			JsonObject jso = (JsonObject) jsonarray.get(i);
			// For a JSON string, toString yields its quoted, escaped text, so removeQuotes runs on
			// every copied value, not only on strings.
			ai.setSubtype(CVUtil.removeQuotes(jso.get("subtype").toString()));
			ai.setTime_created(CVUtil.removeQuotes(jso.get("time_created")
					.toString()));
			if (jso.has("sender_id")) {
				ai.setSender_id(CVUtil.removeQuotes(jso.get("sender_id")
						.toString()));
			}
			if (jso.has("desc")) {
				ai.setDesc(CVUtil.removeQuotes(jso.get("desc").toString()));
			}
			if (jso.has("message")) {
				ai.setMessage(CVUtil.removeQuotes(jso.get("message").toString()));
			}
			ai.setTime_diff(CVUtil.removeQuotes(jso.get("time_diff")
					.toString()));
			if (jso.has("sender_icon")) {
				ai.setSender_icon(CVUtil.removeQuotes(jso.get("sender_icon")
						.toString()));
			}
			JsonArray buttons = jso.getAsJsonArray("buttons");
			// Every button must carry both label and url; each button becomes a map with exactly
			// those two keys.
			for (int j = 0; j < buttons.size(); j++) {
				HashMap<String, String> data1 = new HashMap<String, String>();
				JsonObject button = buttons.get(j).getAsJsonObject();
				data1.put("label",
						CVUtil.removeQuotes(button.get("label").toString()));
				data1.put("url",
						CVUtil.removeQuotes(button.get("url").toString()));
				ai.getAiButtons().add(data1);
			}
			JsonArray params = jso.getAsJsonArray("params");
			// Each param map always holds type; name, guid, text, subtype and url appear only when
			// present, so readers of getAiParams must allow for absent keys.
			for (int k = 0; k < params.size(); k++) {
				HashMap<String, String> data2 = new HashMap<String, String>();
				JsonObject param = params.get(k).getAsJsonObject();
				data2.put("type",
						CVUtil.removeQuotes(param.get("type").toString()));
				if (param.has("name")) {
					data2.put("name",
							CVUtil.removeQuotes(param.get("name").toString()));
				}
				if (param.has("guid")) {
					data2.put("guid",
							CVUtil.removeQuotes(param.get("guid").toString()));
				}
				if (param.has("text")) {
					data2.put("text",
							CVUtil.removeQuotes(param.get("text").toString()));
				}
				if (param.has("subtype")) {
					data2.put("subtype",
							CVUtil.removeQuotes(param.get("subtype")
									.toString()));
				}
				if (param.has("url")) {
					data2.put("url",
							CVUtil.removeQuotes(param.get("url").toString()));
				}

				ai.getAiParams().add(data2);
			}
			actionItems.add(ai);
		}

		return actionItems;
	}

}
