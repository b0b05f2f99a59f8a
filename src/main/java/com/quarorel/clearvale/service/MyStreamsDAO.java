package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.ActionItem;
import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.parsers.ActionItemParser;
import com.quarorel.clearvale.parsers.ActivityParser;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * For all network operation about myStreams
 * 
 */
public class MyStreamsDAO {
	private int limit = 20;
	private int offset = 0;
	private String userId;
	private String title;
	private String share_id;
	private String lang = Locale.getDefault().getLanguage();
	private String filter_id = "";
	private String rid = "";
	private String guids = "0";
	private String time_divider;

	private String url;
	private ClearvaleClient cvClient;
	private String authToken;
	private Context ctx;

	public MyStreamsDAO(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Get user id
	 * 
	 * @return user id
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * Set user id
	 * 
	 * @param userId
	 *            user id
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Get count of items that display on each page
	 * 
	 * @return count or items
	 */
	public int getLimit() {
		return limit;
	}

	/**
	 * Set count of items that display on each page
	 * 
	 * @param limit
	 *            count of items
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Get first index of items
	 * 
	 * @return index
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Set first index of items
	 * 
	 * @param offset
	 *            first index
	 */
	public void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * Get language
	 * 
	 * @return language
	 */
	public String getLang() {
		return lang;
	}

	/**
	 * Set language
	 * 
	 * @param lang
	 *            language
	 */
	public void setLang(String lang) {
		this.lang = lang;
	}

	/**
	 * Get rid
	 * 
	 * @return rid
	 */
	public String getRid() {
		return rid;
	}

	/**
	 * Set rid
	 * 
	 * @param rid
	 *            rid
	 */
	public void setRid(String rid) {
		this.rid = rid;
	}

	/**
	 * Get guids
	 * 
	 * @return guids
	 */
	public String getGuids() {
		return guids;
	}

	/**
	 * Set guids
	 * 
	 * @param guids
	 *            guids
	 */
	public void setGuids(String guids) {
		this.guids = guids;
	}

	/**
	 * Get time divider
	 * 
	 * @return time divider
	 */
	public String getTime_divider() {
		return time_divider;
	}

	/**
	 * Set time divider
	 * 
	 * @param time_divider
	 *            time divider
	 */
	public void setTime_divider(String time_divider) {
		this.time_divider = time_divider;
	}

	/**
	 * Get filter id
	 * 
	 * @return filter id
	 */
	public String getFilter_id() {
		return filter_id;
	}

	/**
	 * Set filter id
	 * 
	 * @param filter_id
	 *            filter id
	 */
	public void setFilter_id(String filter_id) {
		this.filter_id = filter_id;
	}

	/**
	 * Get share id
	 * 
	 * @return share id
	 */
	public String getShare_id() {
		return share_id;
	}

	/**
	 * Set share id
	 * 
	 * @param share_id
	 *            share id
	 */
	public void setShare_id(String share_id) {
		this.share_id = share_id;
	}

	/**
	 * Get title
	 * 
	 * @return title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Set title
	 * 
	 * @param title
	 *            title
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Get update activities
	 * 
	 * @return List of activities
	 * @throws ConnectionException
	 * @throws FailException
	 */
	public List<Activity> getUpdate() throws ConnectionException,
	FailException {
		String method = "mobile.get_updates";
		url = CVUtil.getCurrentNetworkURL(ctx);
		authToken = CVUtil.getCurrentUserToken(ctx);
		cvClient = new ClearvaleClient(url, method, ctx);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		parameters
		.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		parameters.add(new BasicNameValuePair("user_id", userId));
		int show_all_values = 5;
		parameters.add(new BasicNameValuePair("show_all", String
				.valueOf(show_all_values)));
		parameters.add(new BasicNameValuePair("lang", lang));
		parameters.add(new BasicNameValuePair("filter_id", filter_id));
		parameters.add(new BasicNameValuePair("rid", rid));
		parameters.add(new BasicNameValuePair("guids", guids));
		cvClient.setParameters(parameters);
		cvClient.setAuthToken(authToken);
		String result = cvClient.doGet();
		List<Activity> activityList = null;
		if (CVUtil.isSuccess(result)) {
			ActivityParser activityParser = new ActivityParser();
			activityList = activityParser.parseActivities(result, "mypage");
		}
		return activityList;
	}

	/**
	 * Get action items
	 * 
	 * @return return the list of action items
	 * @throws ConnectionException
	 * @throws FailException
	 */
	public List<ActionItem> getActionItems() throws ConnectionException,
	FailException {
		String method = "mobile.get_action_items";
		url = CVUtil.getCurrentNetworkURL(ctx);
		authToken = CVUtil.getCurrentUserToken(ctx);
		cvClient = new ClearvaleClient(url, method, ctx);
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("limit", String.valueOf(limit)));
		parameters.add(new BasicNameValuePair("lang", lang));
		parameters.add(new BasicNameValuePair("time_divider", time_divider));
		cvClient.setParameters(parameters);
		cvClient.setAuthToken(authToken);
		String result = cvClient.doGet();
		List<ActionItem> actionItemList = null;
		if (CVUtil.isSuccess(result)) {
			ActionItemParser actionItemParser = new ActionItemParser();
			actionItemList = actionItemParser.parse(result);
		}
		return actionItemList;
	}

	/**
	 * Get the stream options
	 * 
	 * @return return the list of stream options.
	 * @throws ConnectionException
	 * @throws FailException
	 */
	public List<HashMap<String, String>> getStreamOptions()
			throws ConnectionException, FailException {
		String method = "mobile.get_stream_options";
		String networkUrl = CVUtil.getCurrentNetworkURL(ctx);
		String authToken = CVUtil.getCurrentUserToken(ctx);
		cvClient = new ClearvaleClient(networkUrl, method, ctx);
		cvClient.addParameter(new BasicNameValuePair("lang", lang));
		cvClient.setAuthToken(authToken);
		String result = cvClient.doGet();
		List<HashMap<String, String>> optionsStreams = null;
		if (CVUtil.isSuccess(result)) {
			ActivityParser activityParser = new ActivityParser();
			optionsStreams = activityParser.parseStreamOptions(result);
		}
		return optionsStreams;
	}
}
