/*
 * Fetches one forum entity through the same mobile.get_entity_with_comments call that
 * FileDAO.getFileInfoWithComments uses, but keeps only the entity itself. Element 0 of the
 * response's "result" array is returned as a JsonObject and any comment elements after it are
 * ignored.
 */
package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.util.CVUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.message.BasicNameValuePair;

public class ForumDAO {
	
	private Context context;
	
	public ForumDAO(Context mContext) {
	    this.context = mContext;
	}
	
	public JsonObject getForumInfo(String forumId, String lang, String url, String token) throws ConnectionException, FailException {
		String method = "mobile.get_entity_with_comments";
		ClearvaleClient client = new ClearvaleClient(url, method, context);
		client.addParameter(new BasicNameValuePair("entity_id", forumId));
		client.addParameter(new BasicNameValuePair("lang", lang));
		client.setAuthToken(token);
		String result = client.doGet();
		// jso stays null when CVUtil.isSuccess rejects the response, so callers must check for
		// null.
		JsonObject  jso=null; 
		if (CVUtil.isSuccess(result)) {
		    	JsonParser jsonparer=new JsonParser();
			JsonArray jsonarray = jsonparer.parse(result).getAsJsonObject().getAsJsonArray("result");
			jso = (JsonObject) jsonarray.get(0);
		}
		return jso;
	}
}
