/*
 * Fetches task data from the server over authenticated GET requests. The network URL and user
 * token are read once in the constructor and reused for every call. Each call builds a new
 * ClearvaleClient, stores it in the shared cvClient field, sends the device language with its
 * other parameters, and hands the JSON to a static TaskParser method. A response that CVUtil does
 * not judge a success yields null rather than an exception.
 */
package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Task;
import com.quarorel.clearvale.model.TaskFilterSpace;
import com.quarorel.clearvale.parsers.TaskParser;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TaskDAO {
	/**
	 * Replaced on every request. It holds only the client of the most recent call.
	 */
	private ClearvaleClient cvClient;
	
	private String networkURL;
	
	private String userToken;
	
	private Context context;
	
	/**
	 * The URL and token are captured here, so a login or network change after construction needs a
	 * new instance.
	 */
	public TaskDAO(Context _context) {
		this.context = _context;
		networkURL = CVUtil.getCurrentNetworkURL(context);
		userToken = CVUtil.getCurrentUserToken(context);
	}
	
	/**
	 * Fetches the filter options for the task list. Its only parameter is the device language.
	 */
	public TaskFilterSpace getFilterSpace() throws ConnectionException, FailException {
		String cvAPIMethod = "mobile.get_task_list_options";
		
		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	 	
		parameters.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));		
		
		cvClient = new ClearvaleClient(networkURL, cvAPIMethod, context);
		cvClient.setParameters(parameters);
		cvClient.setAuthToken(userToken);
		String jsonData = cvClient.doGet();
		
		if(!CVUtil.isSuccess(jsonData)) {
			return null;
		} else {
			return TaskParser.parseFilterSpace(jsonData);
		}
        
	}
	
	/**
	 * Pages through tasks with limit and offset. filterSpaceTag is sent as view_param, filterId as
	 * simpletype, and searchKey as search, all passed through unchanged.
	 */
	public List<Task> getTaskList(int limit, int offset, String filterSpaceTag, String filterId, String searchKey)
				throws ConnectionException, FailException { 
		String cvAPIMethod = "mobile.get_tasks";
		
		final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	 	
	 	parameters.add(new BasicNameValuePair("view_param", filterSpaceTag));
	 	parameters.add(new BasicNameValuePair("simpletype", filterId));
		parameters.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		parameters.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		parameters.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		parameters.add(new BasicNameValuePair("search", searchKey));
		
		cvClient = new ClearvaleClient(networkURL, cvAPIMethod, context);
		cvClient.setParameters(parameters);
		cvClient.setAuthToken(userToken);
		String jsonData = cvClient.doGet();
		
		if(!CVUtil.isSuccess(jsonData)) {
			return null;
		} else {
			return TaskParser.parseTaskList(jsonData);
		}
	}
	
	/**
	 * Loads a single entity with its comments by id and parses the result as a Task. Returns null
	 * on an unsuccessful response.
	 */
	public Task getTaskWithComments(String taskId) throws ConnectionException, FailException{
		String cvAPIMethod = "mobile.get_entity_with_comments";
		
		cvClient = new ClearvaleClient(networkURL, cvAPIMethod, context);
	 	
	 	cvClient.addParameter(new BasicNameValuePair("entity_id", taskId));
	 	cvClient.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		cvClient.setAuthToken(userToken);		
		
		String jsonData = cvClient.doGet();
		
		if(!CVUtil.isSuccess(jsonData)) {
			return null;
		}
		
		return TaskParser.parseTask(jsonData);
		
	}

}
