/*
 * Turns a clearvale link into a host and path, finds a stored network for that host, and opens the
 * matching content screen. The link comes from the intent data on an outside launch, or from a
 * "contentUrl" extra otherwise. readLink runs first in onCreate and fills host, path, network and
 * currentNetworkURL, which every later step reads. An outside launch fades in the logo and, when
 * the fade ends, opens network setup for an unknown host or signs in to the stored one. An inside
 * launch opens the content at once if the host is the current network, or asks first with a
 * dialog. getContentId also sets nextActivity and contentType, so it must run before they are
 * read.
 */
package com.quarorel.clearvale.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.activities.network.NetworkEditActivity;
import com.quarorel.clearvale.activities.poll.PollViewActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.util.CVUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClearvaleActivity extends Activity {
	/**
	 * Passed to showDialog in showContentInApp and matched in onCreateDialog.
	 */
	private static final int CHANGE_NETWORK_DIALOG_ID = 1001;

	private NetworkManager networkManager = new NetworkManager(this);
	private ImageView logo;
	/**
	 * True when no "contentUrl" extra was given; decides whether the URL is rebuilt from host plus
	 * path or from contentUrl.
	 */
	private boolean isComeFromOut = false;
	private String path;
	private Uri data;
	private String host;
	private String contentUrl;
	private String currentNetworkURL;
	/**
	 * Set by getContentId: FileReadActivity by default, replaced for poll and task paths.
	 */
	private Intent nextActivity;
	private Network network;
	/**
	 * Only set to "poll" or "task" by getContentId; otherwise it keeps its earlier value, null at
	 * first.
	 */
	private String contentType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both branches rely on the fields readLink fills, so it must run first.
		if (readLink()) {
			setContentView(R.layout.initialize);
			logo = (ImageView) findViewById(R.id.logo);
			this.openApp(logo);
		} else {
			showContentInApp();
		}

	}

	/**
	 * Returns true only when launched without a "contentUrl" extra, i.e. from an external link
	 * whose host and path come from the intent data.
	 */
	private boolean readLink() {
		contentUrl = getIntent().getStringExtra("contentUrl");
		if (contentUrl == null) {
			isComeFromOut = true;
			data = this.getIntent().getData();
			path = data.getPath();
			host = data.getHost();
		} else {
			isComeFromOut = false;
			int start = contentUrl.indexOf("clearvale://")
					+ "clearvale://".length();
			contentUrl = contentUrl.substring(start);
			if (contentUrl.contains("/")) {
				int end = contentUrl.indexOf("/");
				host = contentUrl.substring(0, end);
				path = contentUrl.substring(end + 1);
			} else {
				// With no slash the whole remainder is the host, and path is not assigned here.
				host = contentUrl.substring(0);
			}

		}
		currentNetworkURL = CVUtil.getCurrentNetworkURL(this);
		// Null when no stored network matches the host; later steps branch on that.
		network = networkManager.getNetworkByURL(host);

		return isComeFromOut;
	}

	public void openApp(ImageView logo) {
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);

		// Routing waits for this 3000 ms fade to end.
		animation.setDuration(3000);

		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// The host is unknown, so the setup screen gets the host, the rebuilt URL and the
				// id. getContentId runs while "fileId" is built, before contentType is read, so a
				// poll or task type is already set.
				if (network == null) {
					Intent intent = new Intent(ClearvaleActivity.this,
							NetworkEditActivity.class);
					intent.putExtra("network", host);
					intent.putExtra("comFromOut", true);
					intent.putExtra("contentUrl", "https://" + host + path);
					intent.putExtra("fileId", String.valueOf(getContentId(path)));
					intent.putExtra("contentType", contentType);
					startActivity(intent);
					finish();
				} else {
					changeToOtherNetwork();
				}
			}
		});

		logo.setAnimation(animation);
	}

	private void showContentInApp() {
		// A null current URL also falls through to the dialog; matching ignores case.
		if (currentNetworkURL != null
				&& currentNetworkURL.equalsIgnoreCase(host)) {
			viewContent(getContentId(path), true);
		} else {
			showDialog(CHANGE_NETWORK_DIALOG_ID);
		}
	}

	/**
	 * Callers only reach this with a non-null network. The network type picks the sign-in kind,
	 * "openid", "gapps" or "" for any other type, and the token is stored before the content opens
	 * with isCurrent false. Either failure shows a toast and closes the screen.
	 */
	private void changeToOtherNetwork() {
		try {
			String token;
			// Calling equalsIgnoreCase on the literal lets a null type fall to the last branch.
			if ("openid".equalsIgnoreCase(network
					.getType())) {
				token = CVUtil.authenticateUser(network.getUrl(),
						network.getUserId(), network.getPassword(),
						"openid");
			} else if ("gapps"
					.equalsIgnoreCase(network.getType())) {
				token = CVUtil.authenticateUser(network.getUrl(),
						network.getUserId(), network.getPassword(),
						"gapps");
			} else {
				token = CVUtil.authenticateUser(network.getUrl(),
						network.getUserId(), network.getPassword(), "");
			}
			CVUtil.storeContextInfo(network, token, this);
			viewContent(getContentId(path), false);
		} catch (ConnectionException e) {
			handleException(R.string.connectionError);
		} catch (FailException e) {
			handleException(R.string.operationFail);
		}
	}

	/**
	 * The first route fragment found in path picks subPath, the text after it. It then counts
	 * "digits/digits" pairs and takes the first number, or the second when a pair exists and the
	 * path is not a content, blog or microblog content view. "pg/topic/view/12/34" gives 34;
	 * "pg/cv_content/content/view/12/title" gives 12. It returns 0 when no number is found.
	 */
	private int getContentId(String path) {
		int contentId = 0;
		String subPath = "";
		// Reset on every call so a poll or task choice from an earlier call does not carry over.
		nextActivity = new Intent(this, FileReadActivity.class);
		if (path != null && !"".equals(path)) {

			if (path.contains("pg/cv_content/content/view/")) {
				subPath = subString(path, "pg/cv_content/content/view/");
			} else if (path.contains("pg/microblog/") && path.contains("/view/")) {
				subPath = subString(path, "/view/");
			} else if (path.contains("pg/cv_blog/content/view/")) {
				subPath = subString(path, "pg/cv_blog/content/view/");
			} else if (path.contains("pg/bookmarks/")
					&& path.contains("/read/")) {
				subPath = subString(path, "/read/");
			} else if (path.contains("pg/topic/view/")) {
				subPath = subString(path, "pg/topic/view/");
			} else if (path.contains("pg/poll/") && path.contains("/read/")) {
				subPath = subString(path, "/read/");
				contentType = "poll";
				nextActivity = new Intent(this, PollViewActivity.class);
			} else if (path.contains("pg/cv_task/task/view/")) {
				subPath = subString(path, "pg/cv_task/task/view/");
				contentType = "task";
				nextActivity = new Intent(this, TaskViewActivity.class);
			} else if (path.contains("pg/event_calendar/view/")) {
				subPath = subString(path, "pg/event_calendar/view/");
			} else if (path.contains("pg/pages/view/")) {
				subPath = subString(path, "pg/pages/view/");
			}

			int index = 0;
			try {
				Pattern pattern = Pattern.compile("(\\d)+/(\\d)+");
				Matcher matcher = pattern.matcher(subPath);
				while (matcher.find()) {
					index++;
				}
			} catch (IllegalStateException e) {
				// do nothing
			}

			try {
				Pattern pattern = Pattern.compile("(\\d)+");
				Matcher matcher = pattern.matcher(subPath);
				matcher.find();
				// index is at least 1 only when a pair like "12/34" exists, so a second number is
				// always there to find.
				if (index >= 1
						&& (!path.contains("pg/cv_content/content/view/"))
						&& (!path.contains("pg/cv_blog/content/view/"))
						&& (!path.contains("pg/microblog/content/view/"))) {
					matcher.find();
				}
				// group() throws IllegalStateException when find matched nothing; the catch leaves
				// contentId at 0. A digit run too large for an int makes parseInt throw
				// NumberFormatException, which is not caught here.
				contentId = Integer.parseInt(matcher.group());
			} catch (IllegalStateException e) {
				// do nothing
			}
		}
		return contentId;
	}

	/**
	 * Returns the text after the first occurrence of str; callers check contains first, so indexOf
	 * is never -1 here.
	 */
	private String subString(String path, String str) {
		return path.substring(path.indexOf(str) + str.length());
	}

	/**
	 * A non-zero id opens the native viewer picked by getContentId. Zero falls back to a web view
	 * of the full URL. Both paths close this screen.
	 */
	private void viewContent(int contentId, boolean isCurrent) {
		if (contentId != 0) {
			nextActivity.putExtra("comFromOut", isComeFromOut);
			nextActivity.putExtra("isCurrent", isCurrent);
			nextActivity.putExtra("fileId", String.valueOf(contentId));
			// The same id goes under two keys, so file and task viewers can each read their own.
			nextActivity.putExtra("task_id", String.valueOf(contentId));
			nextActivity
					.putExtra("networkId", String.valueOf(network.getId()));
			startActivity(nextActivity);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		} else {
			Intent intent = new Intent(ClearvaleActivity.this,
					FileReadInWebActivity.class);
			intent.putExtra("networkId", String.valueOf(network.getId()));
			intent.putExtra("comFromOut", isComeFromOut);
			intent.putExtra("isCurrent", isCurrent);
			if (isComeFromOut) {
				intent.putExtra("contentUrl", "https://" + host + path);
			} else {
				intent.putExtra("contentUrl", "https://" + contentUrl);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
		}
		finish();
	}

	private void handleException(int errorMsgId) {
		Toast.makeText(this, errorMsgId, Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case CHANGE_NETWORK_DIALOG_ID:

			builder.setMessage("You're about to leave the current network.");
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (network == null) {
								Intent intent = new Intent(
										ClearvaleActivity.this,
										NetworkEditActivity.class);
								intent.putExtra("network", host);
								intent.putExtra("comFromOut", true);
								// As in openApp, this call sets contentType before the next line
								// reads it.
								intent.putExtra("fileId",
										String.valueOf(getContentId(path)));
								intent.putExtra("contentType", contentType);
								if (isComeFromOut) {
									intent.putExtra("contentUrl", "https://"
											+ host + path);
								} else {
									intent.putExtra("contentUrl", "https://"
											+ contentUrl);
								}
								startActivity(intent);
							} else {
								changeToOtherNetwork();
							}
							dialog.dismiss();
							finish();
						}
					});
			builder.setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					});
			break;

		// Any other id gets an empty dialog from the builder.
		default:
			break;
		}
		return builder.create();
	}

}
