/*
 * Fetches user profiles, member lists and personal activity feeds from the server. The network URL
 * and auth token are read from CVUtil once at construction and shared by all three calls. Each
 * method builds its own ClearvaleClient, adds its parameters, sends a GET request, and parses the
 * JSON with UserParser or ActivityParser. Only getMemberUsers tells an invalid token apart from
 * other failures. The rest return null whenever CVUtil does not judge the response a success.
 */
package com.quarorel.clearvale.service;

import android.content.Context;

import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.http.exception.InvalidTokenException;
import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.parsers.ActivityParser;
import com.quarorel.clearvale.parsers.UserParser;
import com.quarorel.clearvale.util.CVUtil;

import java.util.List;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class UserDAO {
	private String url;

	private String token;

	private Context context;

	/**
	 * Because URL and token are cached here, a new session needs a new UserDAO.
	 */
	public UserDAO(Context _context) {
		context = _context;
		url = CVUtil.getCurrentNetworkURL(context);
		token = CVUtil.getCurrentUserToken(context);
	}

	/**
	 * Returns the parsed profile, or null when the response is not a success. Transport and server
	 * errors surface as the declared exceptions.
	 */
	public User getUserById(int userId) throws ConnectionException,
			FailException {
		String cvAPIMethod = "mobile.get_profile_for_user";
		ClearvaleClient cvClient = new ClearvaleClient(url, cvAPIMethod,
				context);
		cvClient.addParameter(new BasicNameValuePair("user_id", String
				.valueOf(userId)));
		cvClient.addParameter(new BasicNameValuePair("lang", Locale
				.getDefault().getLanguage()));
		cvClient.setAuthToken(token);
		String jsonData = cvClient.doGet();

		if (CVUtil.isSuccess(jsonData)) {
			UserParser userParser = new UserParser();
			User user = userParser.parse(jsonData);
			return user;
		} else {
			return null;
		}

	}

	/**
	 * Has three outcomes: a parsed list on success, InvalidTokenException when CVUtil recognises
	 * an invalid-token response, and null for any other failure. Unlike the other requests, it
	 * sends no lang parameter.
	 */
	public List<User> getMemberUsers(int limit, int offset, String searchKey,
			String viewParam) throws ConnectionException, FailException,
			InvalidTokenException {

		String cvAPIMethod = "mobile.get_members_list";
		ClearvaleClient cvClient = new ClearvaleClient(url, cvAPIMethod,
				context);

		cvClient.addParameter(new BasicNameValuePair("limit", String
				.valueOf(limit)));
		cvClient.addParameter(new BasicNameValuePair("offset", String
				.valueOf(offset)));
		cvClient.addParameter(new BasicNameValuePair("search", searchKey));
		cvClient.addParameter(new BasicNameValuePair("type", viewParam));
		cvClient.setAuthToken(token);

		String jsonData = cvClient.doGet();

		if (CVUtil.isSuccess(jsonData)) {
			UserParser userParser = new UserParser();
			List<User> members = userParser.parseUsers(jsonData);
			return members;
		} else if (CVUtil.isTokenInvalid(jsonData)) {
			throw new InvalidTokenException();
		}

		return null;
	}

	/**
	 * Pages through a user's activity feed with limit and offset. rid and guids are passed through
	 * unchanged.
	 */
	public List<Activity> getPersonalActivities(String userId, int limit,
			int offset, String rid, String guids) throws ConnectionException,
			FailException {
		String cvAPIMethod = "mobile.get_personal_activities";
		ClearvaleClient cvClient = new ClearvaleClient(url, cvAPIMethod,
				context);

		cvClient.addParameter(new BasicNameValuePair("user_id", userId));
		cvClient.addParameter(new BasicNameValuePair("limit", String
				.valueOf(limit)));
		cvClient.addParameter(new BasicNameValuePair("offset", String
				.valueOf(offset)));
		// show_all is always sent as the fixed string "5", whatever the caller passes.
		cvClient.addParameter(new BasicNameValuePair("show_all",String.valueOf(5)));
		cvClient.addParameter(new BasicNameValuePair("lang", Locale
				.getDefault().getLanguage()));
		cvClient.addParameter(new BasicNameValuePair("rid", rid));
		cvClient.addParameter(new BasicNameValuePair("guids", guids));
		cvClient.setAuthToken(token);

		String jsonData = cvClient.doGet();

		if (CVUtil.isSuccess(jsonData)) {
			ActivityParser activityParser = new ActivityParser();
			// The parser is given the literal label "member" along with the JSON. Returns null
			// instead of a list when the response is not a success.
			List<Activity> friendActs = activityParser.parseActivities(jsonData, "member");
			return friendActs;
		} else {
			return null;
		}
	}	
}
