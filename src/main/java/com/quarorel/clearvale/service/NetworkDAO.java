package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.parsers.ActivityParser;
import com.quarorel.clearvale.util.CVUtil;

import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * For all network operation about network activities
 * 
 * 
 */
public class NetworkDAO {
	private int limit = 20;
	private int offset = 0;
	private String rid = "";
	private String guids = "0";

	private String url;
	private String token;
	private Context context;

	public NetworkDAO(Context context) {
		this.context = context;
	}

	/**
	 * To get the limit
	 * 
	 * @return the limit
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Set the limit
	 * 
	 * @param limit
	 *            the number means maximum items query
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Get the offset
	 * 
	 * @return offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Set the offset
	 * 
	 * @param offset
	 *            the number means skip items
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Get rid
	 * 
	 * @return the rid
	 */
	public String getRid() {
		return rid;
	}

	/**
	 * Set rid
	 * 
	 * @param rid
	 *            the rid
	 */
	public void setRid(String rid) {
		this.rid = rid;
	}

	/**
	 * Get guids
	 * 
	 * @return the guids
	 */
	public String getGuids() {
		return guids;
	}

	/**
	 * Set guids
	 * 
	 * @param guids
	 *            the guids
	 */
	public void setGuids(String guids) {
		this.guids = guids;
	}

	/**
	 * Get network activities
	 * 
	 * @param lang
	 *            language
	 * @return list of network activities
	 * @throws ConnectionException
	 * @throws FailException
	 */
	public List<Activity> getNetworkActivities(String lang)
			throws ConnectionException, FailException {
		String method = "mobile.get_network_activities";
		url = CVUtil.getCurrentNetworkURL(context);
		token = CVUtil.getCurrentUserToken(context);
		ClearvaleClient client = new ClearvaleClient(url, method, context);
		client.addParameter(new BasicNameValuePair("limit", String
				.valueOf(limit)));
		client.addParameter(new BasicNameValuePair("offset", String
				.valueOf(offset)));
		client.addParameter(new BasicNameValuePair("rid", rid));
		client.addParameter(new BasicNameValuePair("lang", lang));
		client.addParameter(new BasicNameValuePair("guids", guids));
		client.setAuthToken(token);
		String response = client.doGet();
		List<Activity> activityList = null;
		if (CVUtil.isSuccess(response)) {
			ActivityParser activityParser = new ActivityParser();
			activityList = activityParser.parseActivities(response, "network");
		}
		return activityList;
	}

}
