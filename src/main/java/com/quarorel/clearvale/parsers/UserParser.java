/*
 * Binds user replies with Gson: parse returns only the first entry of the result array, and
 * parseUsers returns every entry in order. Each call builds its own JsonParser and Gson.
 */
package com.quarorel.clearvale.parsers;

import com.quarorel.clearvale.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class UserParser {

	public User parse(String jsonData) {
		JsonParser jsonParser = new JsonParser();
		JsonArray jsonarray = jsonParser.parse(jsonData).getAsJsonObject()
				.getAsJsonArray("result");
		Gson gson = new Gson();

		// Only entry 0 is read, and an empty result throws IndexOutOfBoundsException.
		User user = gson.fromJson(jsonarray.get(0).toString(), User.class);
		return user;
	}

	public List<User> parseUsers(String jsonData) {
		List<User> users = new ArrayList<User>();
		JsonParser jsonParser = new JsonParser();

		JsonArray jsonarray = jsonParser.parse(jsonData).getAsJsonObject()
				.getAsJsonArray("result");

		Gson gson = new Gson();

		for (int i = 0; i < jsonarray.size(); i++) {
			JsonObject jso = (JsonObject) jsonarray.get(i);
			User user = gson.fromJson(jso.toString(), User.class);

			users.add(user);
		}

		return users;
	}

	/**
	 * Parses the whole reply and returns its result array, or null when the key is missing.
	 */
	public JsonArray getResultArray(String jsonData) {
		JsonParser jsonParser = new JsonParser();
		return jsonParser.parse(jsonData).getAsJsonObject()
				.getAsJsonArray("result");
	}

}
