/*
 * Shows site content inside a WebView once the user's session cookie has been requested. onCreate
 * takes a ready URL from the "contentUrl" extra, or has getURL pick one of the URL builders from
 * the intent's subType and object_type extras. showOnWeb wraps that URL in a small HTML page. The
 * page's stylesheet link calls the network's set_cookie endpoint with the user's token, and its
 * meta refresh then jumps to the target. The page is written to the temp directory and loaded into
 * the WebView, whose client swaps the WebView and a loading panel on each page start and finish.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.io.File;

public class FileReadInWebActivity extends Activity {

	/**
	 * Assigned in onCreate before showOnWeb runs; showOnWeb and its WebViewClient depend on it
	 * being set.
	 */
	private WebView webView;
	/**
	 * Full-screen loading panel shown instead of the WebView while a page loads.
	 */
	private LinearLayout mLoadingLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.entity_show_on_web);
		webView = (WebView) findViewById(R.id.entityWebView);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);

		// contentUrl takes priority over every other extra; only when it is missing are webURL,
		// subType and the rest read.
		if (getIntent().getStringExtra("contentUrl") != null) {
			showOnWeb(getIntent().getStringExtra("contentUrl"));
		} else {
			showOnWeb(getURL());
		}

	}

	/**
	 * A non-empty webURL extra is returned as is; otherwise subType picks a builder, and unknown
	 * types fall back to the generic content view. spaceId defaults to 1 when absent, which the
	 * community builders treat as no space segment.
	 */
	private String getURL() {
		String url = getIntent().getStringExtra("webURL");
		String spaceType = getIntent().getStringExtra("spaceType");
		String objectType = getIntent().getStringExtra("object_type");
		String subType = getIntent().getStringExtra("subType");
		int spaceId = getIntent().getIntExtra("spaceId", 1);
		if (url == null || "".equals(url)) {
			if ("blog".equals(subType)) {
				url = getBlogViewURL(spaceType, spaceId);
			} else if ("bookmarks".equals(subType)) {
				url = getBookmarkViewURL(spaceType, spaceId);
			} else if ("event_calendar".equals(subType)) {
				url = getEventViewURL();
			} else if ("poll".equals(subType)) {
				url = getPollViewURL(spaceType, spaceId);
			} else if ("microblog".equals(subType)) {
				url = getMicroblogViewURL(spaceType, spaceId);
			} else if ("forumtopic".equals(subType)) {
				url = getTopicViewURL(spaceType, spaceId);
			} else if ("forum".equalsIgnoreCase(objectType)) {
				url = getForumViewURL(spaceType, spaceId);
			} else if ("page".equalsIgnoreCase(subType)
					|| "page_top".equalsIgnoreCase(subType)
					|| "pages_welcome".equalsIgnoreCase(subType)) {
				url = getWikiViewURL();
			} else {
				url = getContentViewURL(spaceType, spaceId);
			}
		}

		return url;
	}

	/**
	 * Builds siteURL/pg/cv_content/content/view/<contentId>, adding /<spaceId> for a community
	 * space other than 1, or /network for a network space. For example, contentId 42 in community
	 * 7 gives .../view/42/7, and in community 1 just .../view/42. The blog and microblog builders
	 * follow the same rules with their own paths.
	 */
	private String getContentViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/cv_content/content/view/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		// The two suffix checks can't both match because spaceType holds one value; any other
		// spaceType gets no suffix.
		if ("community".equals(spaceType) && 1 != spaceId) {
			urlBuffer.append("/");
			urlBuffer.append(spaceId);
		}

		if ("network".equals(spaceType)) {
			urlBuffer.append("/");
			urlBuffer.append("network");
		}
		return urlBuffer.toString();

	}

	private String getBlogViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/cv_blog/content/view/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		if ("community".equals(spaceType) && 1 != spaceId) {
			urlBuffer.append("/");
			urlBuffer.append(spaceId);
		}

		if ("network".equals(spaceType)) {
			urlBuffer.append("/");
			urlBuffer.append("network");
		}
		return urlBuffer.toString();
	}

	/**
	 * Unlike the content builders, the space id always comes first and is never skipped: space 7
	 * with content 42 gives .../pg/topic/view/7/42.
	 */
	private String getTopicViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/topic/view/");
		urlBuffer.append(spaceId);
		urlBuffer.append("/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		return urlBuffer.toString();
	}

	/**
	 * The space id sits between /pg/forum/ and /view/, as in .../pg/forum/7/view/42, even for the
	 * default 1.
	 */
	private String getForumViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/forum/");
		urlBuffer.append(spaceId);
		urlBuffer.append("/view/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		return urlBuffer.toString();
	}

	/**
	 * Wiki pages, like events, use only the content id, with no space part.
	 */
	private String getWikiViewURL() {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/pages/view/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		return urlBuffer.toString();
	}

	/**
	 * Bookmarks and polls share one shape, /pg/<kind>/<spaceId>/read/<contentId>, so space 7 with
	 * content 42 gives .../pg/bookmarks/7/read/42.
	 */
	private String getBookmarkViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/bookmarks/");
		urlBuffer.append(spaceId);
		urlBuffer.append("/read/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		return urlBuffer.toString();
	}

	private String getPollViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/poll/");
		urlBuffer.append(spaceId);
		urlBuffer.append("/read/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		return urlBuffer.toString();
	}

	private String getMicroblogViewURL(String spaceType, int spaceId) {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/microblog/content/view/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		if ("community".equals(spaceType) && 1 != spaceId) {
			urlBuffer.append("/");
			urlBuffer.append(spaceId);
		}

		if ("network".equals(spaceType)) {
			urlBuffer.append("/");
			urlBuffer.append("network");
		}
		return urlBuffer.toString();
	}

	private String getEventViewURL() {
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(CVUtil.getCurrentSiteURL(this));
		urlBuffer.append("/pg/event_calendar/view/");
		urlBuffer.append(getIntent().getStringExtra("contentId"));
		return urlBuffer.toString();
	}

	/**
	 * Loads a page that both requests the set_cookie endpoint with the user token and then
	 * redirects to url.
	 */
	private void showOnWeb(String url) {
		StringBuffer html = new StringBuffer();
		html.append("<html>");
		html.append("<head>");
		html.append("<link rel='stylesheet' type='text/css' href='https://");
		html.append(CVUtil.getCurrentNetworkURL(this));
		// The stylesheet URL is the auth call itself: loading the link sends the token with
		// from_trusted_agent=1 to the current network over https.
		html.append("/pg/cvapi/rest/json?method=cvauth.set_cookie&auth_token=");
		html.append(CVUtil.getCurrentUserToken(this));
		html.append("&from_trusted_agent=1' />");
		// A refresh delay of 0 moves the WebView on to the target as soon as the page is read.
		// htmlEncode escapes quotes and ampersands so the URL cannot end the content attribute
		// early, and a null url becomes an empty target.
		html.append("<meta http-equiv='refresh' content='0;URL=");
		html.append(TextUtils.htmlEncode(url == null ? "" : url));
		html.append("' />");
		html.append("</head>");
		html.append("<body></body>");
		html.append("</html>");

		// The page is saved as redirect.htm in the app temp directory, and the same path serves as
		// the base URL when loading.
		String fileName = Constant.APP_TEMP_DIR + File.separator
				+ "redirect.htm";
		writeStringToFile(fileName, html.toString(), "UTF-8");

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// WebView reports 0 to 100 while Activity.setProgress takes 0 to 10000, so 50
				// percent becomes 5000.
				setProgress(newProgress * 100);
			}
		});

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This fires for the redirect page and again for the target, so the WebView
				// reappears after each load and hides again when the next one starts.
				webView.setVisibility(View.VISIBLE);
				mLoadingLayout.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				webView.setVisibility(View.GONE);
				mLoadingLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				handler.cancel(); // Refuse pages with invalid SSL certificates
			}
		});
		WebSettings setting = webView.getSettings();
		setting.setSupportZoom(true);
		setting.setBuiltInZoomControls(true);

		// JavaScript is enabled for the site pages reached after the redirect; the redirect itself
		// uses a meta tag.
		setting.setJavaScriptEnabled(true);

		// The HTML string is loaded directly, with the temp file path as base URL and an empty
		// history URL.
		webView.loadDataWithBaseURL("file://" + fileName, html.toString(),
				"text/html", "utf-8", "");

	}

	/**
	 * Writes content to fileName in the given charset, or in the platform default when encode is
	 * null or empty. If anything throws, it prints the stack trace and returns false. An existing
	 * file is marked for deletion at VM exit and then written again through a new File for the
	 * same absolute path.
	 */
	private boolean writeStringToFile(String fileName, String content,
			String encode) {
		java.io.File file = new java.io.File(fileName);
		try {
			java.io.OutputStreamWriter os;
			if (file.isFile()) {
				file.deleteOnExit();
				file = new java.io.File(file.getAbsolutePath());
			}
			if (encode == null || encode.length() == 0) {
				os = new java.io.OutputStreamWriter(
						new java.io.FileOutputStream(file));
			} else {
				os = new java.io.OutputStreamWriter(
						new java.io.FileOutputStream(file), encode);
			}
			// The finally block closes the writer even when write throws, which also flushes the
			// buffered text.
			try {
				os.write(content);
			} finally {
				os.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Both flags default to false, so without these extras only the normal back action runs.
		boolean comFromOut = getIntent().getBooleanExtra("comFromOut", false);
		boolean isCurrent = getIntent().getBooleanExtra("isCurrent", false);
		// When the activity was opened from outside for a network that isn't current, it starts
		// HomeActivity with that network id, fades, and finishes; super.onBackPressed still runs
		// afterwards.
		if (comFromOut && !isCurrent) {
			String networkId = getIntent().getStringExtra("networkId");
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("id", networkId);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			this.finish();
		}
		super.onBackPressed();
	}

}
