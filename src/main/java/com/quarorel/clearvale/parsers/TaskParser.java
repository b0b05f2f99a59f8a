/*
 * Static helpers that bind task replies, sharing one Gson and one JsonParser across all calls.
 * Filter spaces come from a result object, and task lists from the result array. A single task is
 * read from entry 0, with its comments in the entries after it in the same array.
 */
package com.quarorel.clearvale.parsers;

import com.quarorel.clearvale.model.Comment;
import com.quarorel.clearvale.model.Task;
import com.quarorel.clearvale.model.TaskFilterSpace;
import com.quarorel.clearvale.util.CVUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

public class TaskParser {
	private static Gson gson = new Gson();
	private static JsonParser jsonParser = new JsonParser();
	
	public static TaskFilterSpace parseFilterSpace(String jsonData) {
		JsonObject jsonObject = jsonParser.parse(jsonData).getAsJsonObject().getAsJsonObject("result");
		return gson.fromJson(jsonObject.toString(), TaskFilterSpace.class);
	}

	public static List<Task> parseTaskList(String jsonData) {
		List<Task> tasks = new ArrayList<Task>();
		JsonArray taskJSonArray = CVUtil.getResultArray(jsonData);
		for (int i = 0; i < taskJSonArray.size(); i++) {  
			JsonObject jso = (JsonObject) taskJSonArray.get(i);
			Task task = gson.fromJson(jso.toString(), Task.class);
			tasks.add(task);
		}

		return tasks;
		
	}
	
    public static Task parseTask(String jsonData) {
    	JsonArray jsonarray = jsonParser.parse(jsonData).getAsJsonObject().getAsJsonArray("result");
    	// Entry 0 is the task and every later entry is a comment; for example, three entries give
    	// a task with two comments. An empty result throws IndexOutOfBoundsException.
    	Task task = gson.fromJson(jsonarray.get(0).toString(), Task.class);
    	// Replaces any comments Gson may have bound from entry 0 with those built from the later
    	// entries.
    	task.comments = new ArrayList<Comment>();
    	for (int i = 1; i < jsonarray.size(); i++) {  
    		Comment taskComment = gson.fromJson(jsonarray.get(i).toString(), Comment.class);
    		task.comments.add(taskComment);
    	}
    	return task;
    }
}
