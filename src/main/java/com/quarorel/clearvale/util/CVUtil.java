package com.quarorel.clearvale.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.network.LoginActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.listeners.CustomUrlListener;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.model.SavedFilesReport;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: login and session, the current session's settings, server replies, and text,
 * time and view utilities. The session lives in the preferences Constant.PREFS_NAME, which are
 * cleared whenever a network is opened; the saved-file keys live in Constant.PREFS_SAVED_FILE_INFO,
 * which are not.
 */
public class CVUtil {

	/**
	 * Server method names. A reply is {"status":0,"result":...} on success and
	 * {"status":<code>,"message":...} on failure.
	 */
	private static final String METHOD_AUTH_GET_TOKEN = "auth.gettoken";
	private static final String METHOD_GET_CONTEXT_INFO = "mobile.get_context_info";
	private static final String METHOD_CREATE_MICROBLOG = "mobile.create_microblog";

	/**
	 * The status of a reply whose auth_token is missing, unknown or expired.
	 */
	private static final int STATUS_TOKEN_INVALID = -20;

	/**
	 * Keys with no constant in Constant: the saved-files API level (0 = synced saved files, -1 =
	 * local only) and, in the saved-file preferences, the user id kept per network for offline use
	 * (USER_ID_<network id>).
	 */
	public static final String PREFS_SAVED_FILE_API = "SAVED_FILE_API";
	public static final String PREFS_USER_ID_OF_NETWORK = "USER_ID_";

	/**
	 * A session is renewed by ClearvaleClient once this many seconds have passed.
	 */
	private static final long SESSION_LIFETIME = 60;

	private static final Pattern CLEARVALE_URL = Pattern.compile(Constant.CLEARVALE_SCHEMA + "[^\\s<>\"]+");
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
	private static final Map<String, String> NAMED_ENTITIES = new HashMap<String, String>();
	static {
		NAMED_ENTITIES.put("amp", "&");
		NAMED_ENTITIES.put("lt", "<");
		NAMED_ENTITIES.put("gt", ">");
		NAMED_ENTITIES.put("quot", "\"");
		NAMED_ENTITIES.put("apos", "'");
		NAMED_ENTITIES.put("nbsp", "\u00a0");
		NAMED_ENTITIES.put("copy", "\u00a9");
		NAMED_ENTITIES.put("reg", "\u00ae");
		NAMED_ENTITIES.put("hellip", "\u2026");
		NAMED_ENTITIES.put("ndash", "\u2013");
		NAMED_ENTITIES.put("mdash", "\u2014");
		NAMED_ENTITIES.put("lsquo", "\u2018");
		NAMED_ENTITIES.put("rsquo", "\u2019");
		NAMED_ENTITIES.put("ldquo", "\u201c");
		NAMED_ENTITIES.put("rdquo", "\u201d");
	}

	// ======Session and authentication==========

	/**
	 * Logs in through doLogin, which also keeps the session cookies for later downloads and bare
	 * posts. mode is "" for a password login, or "gapps" / "openid", where password holds the web
	 * token. Returns the auth token, or null when the server refuses or answers nothing.
	 */
	public static String authenticateUser(String host, String user, String password, String mode)
			throws ConnectionException {
		ClearvaleClient client = new ClearvaleClient(host, METHOD_AUTH_GET_TOKEN);
		client.addParameter(new BasicNameValuePair("username", user));
		client.addParameter(new BasicNameValuePair("password", password));
		if ("gapps".equals(mode) || "openid".equals(mode)) {
			client.addParameter(new BasicNameValuePair("auth_system", mode));
		}
		String result = client.doLogin();
		if (result == null || !isSuccess(result)) {
			return null;
		}
		return new JsonParser().parse(result).getAsJsonObject().get("result").getAsString();
	}

	/**
	 * Reads the context info of network n with this token and makes it the current session.
	 * Returns the network's name. A failed reply throws FailException and stores nothing.
	 */
	public static String storeContextInfo(Network n, String token, Context c)
			throws ConnectionException, FailException {
		ClearvaleClient client = new ClearvaleClient(n.getUrl(), METHOD_GET_CONTEXT_INFO, c);
		client.setAuthToken(token);
		client.setForceCheckTokenExpired(false);
		String strResult = client.doGet();
		if (!isSuccess(strResult)) {
			throw new FailException(getResultCode(strResult));
		}

		SharedPreferences settings = c.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		String networkName;
		String userId;
		try {
			JSONObject info = new JSONObject(strResult).getJSONObject("result");
			networkName = info.getString("network_name");
			userId = info.getString("user_guid");

			editor.putString(Constant.PREFS_NETWORK_URL, n.getUrl());
			editor.putString(Constant.PREFS_USER_TOKEN, token);
			editor.putInt(Constant.PREFS_NETWORK_ID, n.getId());
			editor.putBoolean(Constant.PREFS_NETWORK_ONLINE, true);
			editor.putLong(Constant.PREFS_SESSION_EXPIRED_TIME, System.currentTimeMillis() / 1000
					+ SESSION_LIFETIME);
			editor.putString(Constant.PREFS_NETWORK_NAME, networkName);
			editor.putString(Constant.PREFS_USER_ID, userId);
			editor.putString(Constant.PREFS_SITE_URL, info.getString("network_url"));
			editor.putString(Constant.PREFS_SITE_ID, info.getString("site_id"));
			editor.putString(Constant.PREFS_USER_NAME, n.getUserId());
			editor.putBoolean(Constant.PREFS_SAVED_FILE_ENABLED, 1 == info.getInt("saved_file_enabled"));

			// The page flags count as on when absent or null; the others as off.
			editor.putBoolean(Constant.PREFS_HAS_NETWORK_PAGE, 1 == info.optInt("has_network_page", 1));
			editor.putBoolean(Constant.PREFS_HAS_MEMBERS_PAGE, 1 == info.optInt("has_members_page", 1));
			editor.putBoolean(Constant.PREFS_HAS_TASK_LIST, 1 == info.optInt("has_task_list", 1));
			editor.putBoolean(Constant.PREFS_ALLOW_EXTERNAL_MEMBERS,
					1 == info.optInt("allow_external_members", 0));
			editor.putBoolean(Constant.PREFS_ALLOW_EXTERNAL_COMMUNITY,
					1 == info.optInt("allow_external_community", 0));
			editor.putBoolean(Constant.PREFS_EXTERNAL_MEMBER_TYPE,
					1 == info.optInt("external_member_type", 0));
			editor.putBoolean(Constant.PREFS_ALLOW_GUEST_ACCESS_NETWORK_SPACE,
					1 == info.optInt("allow_guest_access_network_space", 0));
			editor.putBoolean(Constant.PREFS_NETWORK_ALLOW_GUEST, 1 == info.optInt("network_allow_guest", 0));
			editor.putBoolean(Constant.PREFS_GUEST_ROLE, 1 == info.optInt("is_guest", 0));
			editor.putInt(PREFS_SAVED_FILE_API, info.optInt("saved_file_api", 0));
		} catch (JSONException e) {
			throw new FailException(e.getMessage());
		}
		editor.commit();

		// Kept apart from the session, which is cleared on every open, so the offline saved files
		// can still be filtered by this user.
		SharedPreferences savedFileInfo = c.getSharedPreferences(Constant.PREFS_SAVED_FILE_INFO,
				Context.MODE_PRIVATE);
		savedFileInfo.edit().putString(PREFS_USER_ID_OF_NETWORK + n.getId(), userId).commit();
		return networkName;
	}

	/**
	 * True once nowSeconds reaches the session's expiry time; false when there is no session.
	 */
	public static boolean isTokenExpired(Context c, long nowSeconds) {
		SharedPreferences settings = getSettings(c);
		return settings.contains(Constant.PREFS_SESSION_EXPIRED_TIME)
				&& nowSeconds >= settings.getLong(Constant.PREFS_SESSION_EXPIRED_TIME, 0);
	}

	/**
	 * True for a failed reply whose status means the auth token is missing, bad or expired.
	 */
	public static boolean isTokenInvalid(String json) {
		return getResultCode(json) == STATUS_TOKEN_INVALID;
	}

	/**
	 * Opens the login screen for the current network and user.
	 */
	public static void redirectToLogin(Context c) {
		Intent intent = new Intent(c, LoginActivity.class);
		intent.putExtra("network", getCurrentNetworkURL(c));
		intent.putExtra("username", getCurrentUserName(c));
		intent.putExtra("id", getCurrentNetworkId(c));
		c.startActivity(intent);
	}

	public static boolean isNetworkAvailable(Context c) {
		ConnectivityManager manager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// ======Current session==========

	private static SharedPreferences getSettings(Context c) {
		return c.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The network's host, without scheme.
	 */
	public static String getCurrentNetworkURL(Context c) {
		return getSettings(c).getString(Constant.PREFS_NETWORK_URL, null);
	}

	public static String getCurrentUserToken(Context c) {
		return getSettings(c).getString(Constant.PREFS_USER_TOKEN, null);
	}

	/**
	 * The user's numeric guid on the server.
	 */
	public static String getCurrentUserId(Context c) {
		return getSettings(c).getString(Constant.PREFS_USER_ID, null);
	}

	/**
	 * The local id of the network (networks._id), which is stored as an int.
	 */
	public static String getCurrentNetworkId(Context c) {
		return String.valueOf(getSettings(c).getInt(Constant.PREFS_NETWORK_ID, 0));
	}

	/**
	 * The site's address with scheme and without a trailing "/"; "" while none is stored (offline).
	 */
	public static String getCurrentSiteURL(Context c) {
		return getSettings(c).getString(Constant.PREFS_SITE_URL, "");
	}

	public static String getCurrentNetworkName(Context c) {
		return getSettings(c).getString(Constant.PREFS_NETWORK_NAME, null);
	}

	/**
	 * The login alias.
	 */
	public static String getCurrentUserName(Context c) {
		return getSettings(c).getString(Constant.PREFS_USER_NAME, null);
	}

	/**
	 * The server guid of the network space.
	 */
	public static String getCurrentSiteID(Context c) {
		return getSettings(c).getString(Constant.PREFS_SITE_ID, null);
	}

	// ======Feature flags, written by storeContextInfo==========

	public static boolean isExternalMembersAllowed(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_ALLOW_EXTERNAL_MEMBERS, false);
	}

	public static boolean isExternalCommunityEnabled(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_ALLOW_EXTERNAL_COMMUNITY, false);
	}

	/**
	 * True hides the All / Members / Guests footer of the members page.
	 */
	public static boolean externalMemberType(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_EXTERNAL_MEMBER_TYPE, false);
	}

	public static boolean isAllowGuestAccessNetworkSpace(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_ALLOW_GUEST_ACCESS_NETWORK_SPACE, false);
	}

	/**
	 * Whether the current user has the guest role on this network.
	 */
	public static boolean isGuestUser(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_GUEST_ROLE, false);
	}

	public static boolean isNetworkPageEnabled(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_HAS_NETWORK_PAGE, true);
	}

	public static boolean isMembersPageEnabled(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_HAS_MEMBERS_PAGE, true);
	}

	public static boolean isTaskEnabled(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_HAS_TASK_LIST, true);
	}

	public static boolean isCurrentNetworkSavedFileEnabled(Context c) {
		return getSettings(c).getBoolean(Constant.PREFS_SAVED_FILE_ENABLED, false);
	}

	/**
	 * 0 when the server syncs saved files (SavedFiles screens), -1 when it does not (PSavedFiles
	 * screens).
	 */
	public static int isSavedFileAPIEnable(Context c) {
		return getSettings(c).getInt(PREFS_SAVED_FILE_API, 0);
	}

	// ======Saved-file info, per network==========

	/**
	 * Keeps the server's saved-file paths, one per line. A null s or path list keeps the stored
	 * value.
	 */
	public static void setSavedFileInfo(Context c, SavedFilesReport s) {
		if (s == null || s.getAllPaths() == null) {
			return;
		}
		SharedPreferences savedFileInfo = c.getSharedPreferences(Constant.PREFS_SAVED_FILE_INFO,
				Context.MODE_PRIVATE);
		savedFileInfo.edit().putString(Constant.PREFS_SAVED_FILE_PATHS + getCurrentNetworkId(c),
				TextUtils.join("\n", s.getAllPaths())).commit();
	}

	/**
	 * The paths stored by setSavedFileInfo for the current network, or null.
	 */
	public static String getSavedFileInfo(Context c) {
		return c.getSharedPreferences(Constant.PREFS_SAVED_FILE_INFO, Context.MODE_PRIVATE)
				.getString(Constant.PREFS_SAVED_FILE_PATHS + getCurrentNetworkId(c), null);
	}

	// ======Server replies==========

	public static boolean isSuccess(String json) {
		return getResultCode(json) == 0;
	}

	/**
	 * The reply's status: 0 on success, -1 no access, 6 no permission, 8 upload failed. -1 too
	 * when the reply cannot be read.
	 */
	public static int getResultCode(String json) {
		try {
			JsonElement status = new JsonParser().parse(json).getAsJsonObject().get("status");
			if (status != null && !status.isJsonNull()) {
				return status.getAsInt();
			}
		} catch (RuntimeException e) {
			// null, empty or not JSON
		}
		return -1;
	}

	/**
	 * The reply's "result" array; empty when there is none.
	 */
	public static JsonArray getResultArray(String json) {
		try {
			JsonObject reply = new JsonParser().parse(json).getAsJsonObject();
			if (reply.has("result") && reply.get("result").isJsonArray()) {
				return reply.getAsJsonArray("result");
			}
		} catch (RuntimeException e) {
			// null, empty or not JSON
		}
		return new JsonArray();
	}

	/**
	 * Strips the quotes of a JSON string's text, as given by JsonElement.toString(). Escapes stay
	 * as they are; numbers and null pass unchanged.
	 */
	public static String removeQuotes(String s) {
		if (s != null && s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}

	// ======Text==========

	/**
	 * Decodes HTML entities, named or numeric, and nothing else. Unknown entities stay as they are.
	 */
	public static String decodeEntities(String s) {
		if (s == null) {
			return null;
		}
		Matcher matcher = ENTITY.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String entity = matcher.group(1);
			String decoded;
			if (entity.charAt(0) == '#') {
				try {
					int codePoint = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') ? Integer
							.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
					decoded = new String(Character.toChars(codePoint));
				} catch (IllegalArgumentException e) {
					decoded = null;
				}
			} else {
				decoded = NAMED_ENTITIES.get(entity);
			}
			matcher.appendReplacement(sb, Matcher.quoteReplacement(decoded != null ? decoded : matcher.group()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Turns line breaks into <br/> for Html.fromHtml.
	 */
	public static String replaceCRLF(String s) {
		return s.replace("\r\n", "<br/>").replace("\n", "<br/>");
	}

	/**
	 * Counts the non-overlapping occurrences of needle in haystack.
	 */
	public static int countStringOccurrences(String needle, String haystack) {
		if (needle == null || "".equals(needle) || haystack == null) {
			return 0;
		}
		int count = 0;
		int index = haystack.indexOf(needle);
		while (index != -1) {
			count++;
			index = haystack.indexOf(needle, index + needle.length());
		}
		return count;
	}

	/**
	 * Makes every clearvale:// URL in s clickable; a click opens it through CustomUrlListener.
	 * Spans already on s stay.
	 */
	public static SpannableString getClickableSpan(SpannableString s, final Context c) {
		Matcher matcher = CLEARVALE_URL.matcher(s.toString());
		while (matcher.find()) {
			final String url = matcher.group();
			s.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					new CustomUrlListener(c, url).onClick(widget);
				}
			}, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return s;
	}

	// ======Time==========

	/**
	 * A relative time such as "5 minutes ago"; older than 30 days gives the date.
	 */
	public static String getFriendlyTime(long epochSeconds, Context c) {
		long diff = System.currentTimeMillis() / 1000 - epochSeconds;
		if (diff < 60) {
			return c.getString(R.string.justNow);
		} else if (diff < 120) {
			return c.getString(R.string.oneMinuteAgo);
		} else if (diff < 3600) {
			return c.getString(R.string.minutesAgo, diff / 60);
		} else if (diff < 7200) {
			return c.getString(R.string.oneHourAgo);
		} else if (diff < 86400) {
			return c.getString(R.string.hoursAgo, diff / 3600);
		} else if (diff < 2 * 86400) {
			return c.getString(R.string.yesterday);
		} else if (diff < 30 * 86400) {
			return c.getString(R.string.daysAgo, diff / 86400);
		}
		return getStandardTime(epochSeconds);
	}

	/**
	 * The date, for example 2024-06-10.
	 */
	public static String getStandardTime(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/**
	 * The date and time, for example 2024-06-10 14:30.
	 */
	public static String formatEventTime(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(seconds * 1000));
	}

	public static String formatSavedFileTime(long seconds) {
		return getStandardTime(seconds);
	}

	// ======Views==========

	/**
	 * A bundled icon for the MIME type; parameters such as "; charset=utf-8" are ignored and a
	 * null or unknown type gives the default icon.
	 */
	public static Bitmap getDefaultIconByFileType(Context c, String mimeType) {
		String type = mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.US);
		int icon;
		if (type.startsWith("image/")) {
			icon = R.drawable.icon_jpg;
		} else if (type.startsWith("audio/")) {
			icon = R.drawable.icon_music;
		} else if (type.startsWith("video/") || Constant.FILE_MIME_TYPE_VIDEO.equals(type)) {
			icon = R.drawable.icon_video;
		} else if (type.startsWith("text/")) {
			icon = R.drawable.icon_text;
		} else if (Constant.FILE_MIME_TYPE_WORD.equals(type) || Constant.FILE_MIME_TYPE_DOCUMENT.equals(type)) {
			icon = R.drawable.icon_word;
		} else if (Constant.FILE_MIME_TYPE_EXCEL.equals(type) || Constant.FILE_MIME_TYPE_XLSX.equals(type)) {
			icon = R.drawable.icon_excel;
		} else if (Constant.FILE_MIME_TYPE_PDF.equals(type)) {
			icon = R.drawable.icon_pdf;
		} else if (Constant.FILE_MIME_TYPE_PPT.equals(type) || Constant.FILE_MIME_TYPE_PPTX.equals(type)) {
			icon = R.drawable.icon_ppt;
		} else if (Constant.FILE_MIME_TYPE_ZIP.equals(type)) {
			icon = R.drawable.icon_archive;
		} else {
			icon = R.drawable.icon_application;
		}
		return BitmapFactory.decodeResource(c.getResources(), icon);
	}

	public static void toastInCenter(Context c, int resId) {
		Toast toast = Toast.makeText(c, resId, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Gives a list that sits inside another scrolling view the height of all its rows and
	 * dividers, so it shows whole.
	 */
	public static void setListViewHeightBasedOnChildren(ListView lv) {
		ListAdapter adapter = lv.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, lv);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = lv.getLayoutParams();
		params.height = totalHeight + lv.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		lv.setLayoutParams(params);
	}

	/**
	 * Opens My Page for the current user, else the member's page with title as where it came
	 * from.
	 */
	public static void goUserView(Context c, long userId, String title) {
		Intent intent = new Intent();
		if (String.valueOf(userId).equals(getCurrentUserId(c))) {
			intent.setClass(c, MyPageActivity.class);
		} else {
			intent.setClass(c, MemberViewActivity.class);
			intent.putExtra("userId", (int) userId);
			intent.putExtra("comeFrom", title);
		}
		c.startActivity(intent);
	}

	/**
	 * Posts a status into the space with guid containerGuid (the site, a community or a user).
	 */
	public static boolean createMicroblog(Context c, String containerGuid, String text)
			throws ConnectionException, FailException {
		ClearvaleClient client = new ClearvaleClient(getCurrentNetworkURL(c), METHOD_CREATE_MICROBLOG, c);
		client.setAuthToken(getCurrentUserToken(c));
		client.addParameter(new BasicNameValuePair("container_guid", containerGuid));
		client.addParameter(new BasicNameValuePair("text", text));
		client.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		return isSuccess(client.doPost());
	}
}
