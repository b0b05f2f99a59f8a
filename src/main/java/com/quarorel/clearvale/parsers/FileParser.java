/*
 * Reads file replies in three shapes. parseFile binds the result array to File objects through
 * this class's own getResultArray. parseSavedFile walks result as an object whose keys are file
 * ids. parseSavedFilesReport uses org.json to join saved_guids with their files_info entries, and
 * adds confirmed_actions and all_paths into one report.
 */
package com.quarorel.clearvale.parsers;

import com.quarorel.clearvale.model.File;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.quarorel.clearvale.model.SavedFileInfo;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileParser {



	public ArrayList<File> parseFile(String jsonData) {
		JsonArray jsonarray = getResultArray(jsonData);
		Gson gson = new Gson();
		ArrayList<File> folderList = new ArrayList<File>();

		for (int i = 0; i < jsonarray.size(); i++) {
			JsonObject jso = (JsonObject) jsonarray.get(i);

			File folder = gson.fromJson(jso.toString(), File.class);
			folderList.add(folder);
		}
		return folderList;
	}

	/**
	 * The reply must be a JSON object. If it has no result key, null is returned, and parseFile
	 * then throws on size().
	 */
	public JsonArray getResultArray(String jsonData) {
		JsonParser jsonparer = new JsonParser();
		return jsonparer.parse(jsonData).getAsJsonObject()
				.getAsJsonArray("result");
	}

	// savedFileLists
	public ArrayList<SavedFile> parseSavedFile(String jsonData) {

		JsonParser jsonparer = new JsonParser();
		// Here result must be an object, not an array; the list follows the order of its keys in
		// the reply.
		Set<Map.Entry<String, JsonElement>> fileSet = jsonparer.parse(jsonData)
				.getAsJsonObject().get("result").getAsJsonObject().entrySet();

		Iterator<Map.Entry<String, JsonElement>> it = fileSet.iterator();

		Gson gson = new Gson();
		ArrayList<SavedFile> fileList = new ArrayList<SavedFile>();

		// each key of the result object is a file id
		while (it.hasNext()) {

			Map.Entry<String, JsonElement> element = it.next();
			JsonElement value = element.getValue();

			JsonObject jso = value.getAsJsonObject();

			SavedFile file = gson.fromJson(jso.toString(), SavedFile.class);

			// The key overrides any fileId Gson bound. A non-numeric key throws
			// NumberFormatException, which is not caught.
			file.fileId = Integer.valueOf(element.getKey());
			fileList.add(file);
		}

		return fileList;
	}

	public SavedFilesReport parseSavedFilesReport(String jsonData) {

		SavedFilesReport report=new SavedFilesReport();
		Gson gson = new Gson();

		try {
			// Uses org.json rather than Gson; on any JSONException it is printed and null is
			// returned, as for a reply that is not a success.
			JSONObject jsonObject = new JSONObject(jsonData).getJSONObject("result");
			JSONObject filesInfo = jsonObject.getJSONObject("files_info");
			JSONArray savedGuidsList = jsonObject.getJSONArray("saved_guids");
			
			ArrayList<Integer> guids = new ArrayList<Integer>();
			Map<Integer, SavedFileInfo> savedFilesInfo = new HashMap<Integer, SavedFileInfo>();
			
			for (int i = 0; i < savedGuidsList.length(); i++) {
				guids.add(savedGuidsList.getInt(i));
				// files_info is looked up by the guid's decimal text; for example, guid 42 reads
				// "42". A guid with no entry throws JSONException, so the whole report becomes
				// null.
				JSONObject jso = (JSONObject) filesInfo.get(String.valueOf(savedGuidsList.getInt(i)));
				SavedFileInfo savedFileInfo = gson.fromJson(jso.toString(), SavedFileInfo.class);
				
				savedFileInfo.fileId=savedGuidsList.getInt(i);
				// These fields are reset from org.json values after Gson binding. For numbers,
				// toString gives the digits, so size given as 2048 or "2048" both become 2048L.
				// Non-numeric text throws NumberFormatException, which escapes the catch.
				savedFileInfo.title=jso.get("title").toString();
				savedFileInfo.filectime=Long.parseLong(jso.get("filectime").toString());
				savedFileInfo.filename=jso.get("filename").toString();
				savedFileInfo.mimetype=jso.get("mimetype").toString();
				savedFileInfo.size=Long.parseLong(jso.get("size").toString());
				savedFileInfo.ownername=jso.get("ownername").toString();
				savedFileInfo.version=Integer.parseInt(jso.get("version").toString());
				
				savedFilesInfo.put(savedGuidsList.getInt(i), savedFileInfo);
			}
			
			report.setSavedGuids(guids);
			report.setFilesInfo(savedFilesInfo);
			report.confirmedActions=jsonObject.getString("confirmed_actions");

			JSONArray allPathsList = jsonObject.getJSONArray("all_paths");
			ArrayList<String> filePaths = new ArrayList<String>();
			
			// Paths keep their array order.
			for (int i = 0; i < allPathsList.length(); i++) {
				filePaths.add(allPathsList.getString(i));
			}		
			report.setAllPaths(filePaths);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return report;
	}
}
