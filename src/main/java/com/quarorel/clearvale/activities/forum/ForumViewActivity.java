/*
 * Shows the details of one forum. A background thread fetches the forum as a JSON object through
 * ForumDAO, using the current network URL, user token and device language. It then posts a message
 * to the handler. On the main thread the handler swaps the loading layout for the main view, fills
 * the list header and installs a pull-to-refresh listener that refetches and refills the same
 * header. A load error or a missing forum shows a toast and finishes the activity. doNext opens
 * the forum in FileReadInWebActivity, taking its space from the launching intent or from the
 * forum's container fields.
 */
package com.quarorel.clearvale.activities.forum;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileReadInWebActivity;
import com.quarorel.clearvale.adapters.FileDetailsAdapter;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.service.ForumDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;
import com.quarorel.clearvale.view.CustomListView;
import com.google.gson.JsonObject;

import java.util.Locale;

public class ForumViewActivity extends Activity {

	private ForumDAO forumDAO = new ForumDAO(this);

	/**
	 * Written by worker threads in getForumInformation and read on the main thread by
	 * setForumDetail and doNext, which assume it is non-null; that holds only after a load has
	 * succeeded.
	 */
	private JsonObject forum;

	private ImageView forumIcon;

	private TextView forumName;

	private TextView forumDescription;

	private TextView createdTime;

	private View headerView;

	private CustomListView forumView;

	/**
	 * Comes from the "fileId" extra of the launching intent.
	 */
	private String forumId;

	private LinearLayout mLoadingLayout;

	private LinearLayout mMain;

	private TextView headerTitle;

	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * worker threads are handled there and the views are touched only on the UI thread.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				// -2 and -1 come only from the first load: with no forum to show, the screen closes
				// after the toast, and opening it again retries.
				case Constant.CONNECTION_ERROR:

					Toast.makeText(ForumViewActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
					quit();
					break;
				case Constant.FAILURE:
					Toast.makeText(ForumViewActivity.this, R.string.operationFail, Toast.LENGTH_LONG).show();
					quit();
					break;
				// First successful load: the content is revealed and filled before the refresh
				// listener is attached, so a refresh can never run before forum exists.
				case Constant.LOAD_DONE:
					mLoadingLayout.setVisibility(View.GONE);
					mMain.setVisibility(View.VISIBLE);

					setForumDetail();
					initRefresher();
					break;
				// Refill only, without changing visibility or attaching the listeners again.
				case Constant.REFRESH:
					setForumDetail();
					break;

				case Constant.NO_FOUND:
					Toast.makeText(ForumViewActivity.this, R.string.noObject, Toast.LENGTH_LONG).show();
					quit();
					break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and setFeatureInt must come
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.forum_view);

		Intent intent = this.getIntent();
		forumId = intent.getStringExtra("fileId");

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);

		// Needs the header layout installed just above, since headerTitle and the right button
		// live in R.layout.header.
		initLayout();
		setHeader();

		new Thread() {

			@Override
			public void run() {
				// The message defaults to LOAD_DONE and a catch only overwrites what, so exactly
				// one message is sent. Any other exception, including the null-forum case and
				// runtime errors, becomes NO_FOUND.
				Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");

				try {
					getForumInformation();
				}
				catch (ConnectionException e1) {
					msg.what = Constant.CONNECTION_ERROR;
				}
				catch (FailException e2) {
					msg.what = Constant.FAILURE;
				}
				catch (Exception e3) {
					msg.what = Constant.NO_FOUND;
				}
				handler.sendMessage(msg);
			}
		}.start();

	}

	public void doNext(View v) {
		// Next button onClick action
		Intent intent = new Intent();
		intent.setClass(ForumViewActivity.this, FileReadInWebActivity.class);
		intent.putExtra("contentId", forumId);

		// If the caller supplied a spaceType, it and spaceId (default 0) are passed through.
		// Otherwise they are derived from the forum: "group" gives community, "user" gives no
		// spaceType, and any other type gives network.
		if (getIntent().getStringExtra("spaceType") == null) {
			if (forum.get("container_guid") != null) {
				intent.putExtra("spaceId", forum.get("container_guid").getAsInt());
			}

			if (forum.get("container_type") != null) {
				String type = forum.get("container_type").getAsString();

				if ("group".equals(type)) {
					intent.putExtra("spaceType", "community");
				}
				else if ("user".equals(type)) {

				}
				else {
					intent.putExtra("spaceType", "network");
				}
			}
		}
		else {
			intent.putExtra("spaceType", getIntent().getStringExtra("spaceType"));
			intent.putExtra("spaceId", getIntent().getIntExtra("spaceId", 0));
		}

		// object_type and subtype must be present, because a missing key makes get return null.
		String objectType = forum.get("object_type").getAsString();
		String subType = forum.get("subtype").getAsString();
		intent.putExtra("object_type", objectType);
		intent.putExtra("subType", subType);
		startActivity(intent);
	}

	private void getForumInformation() throws ConnectionException, FailException, Exception {

		String URL = CVUtil.getCurrentNetworkURL(this);
		String token = CVUtil.getCurrentUserToken(this);
		// Runs on a worker thread; a null result is turned into a plain Exception so callers map
		// it to NO_FOUND.
		forum = forumDAO.getForumInfo(forumId, Locale.getDefault().getLanguage(), URL, token);
		if (forum == null) {
			throw new Exception();
		}
	}

	private void setHeader() {
		Button rightButton = (Button) findViewById(R.id.buttonHeaderRight);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.buttonShowOnWeb);
	}

	private void initLayout() {
		// add header
		headerView = LayoutInflater.from(this).inflate(R.layout.forum_view_item, null);
		forumView = (CustomListView) findViewById(R.id.forumInfoList);
		forumView.addHeaderView(headerView);

		forumIcon = (ImageView) headerView.findViewById(R.id.forumIcon);
		forumName = (TextView) headerView.findViewById(R.id.forumName);
		forumDescription = (TextView) headerView.findViewById(R.id.forumDescription);
		createdTime = (TextView) headerView.findViewById(R.id.forumCreatedTime);

		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
		mMain = (LinearLayout) findViewById(R.id.forumMainView);

		headerTitle = (TextView) findViewById(R.id.headerTitle);

	}

	private void setForumDetail() {

		if (forum.has("forum_icon")) {
			String forumIconUrl = forum.get("forum_icon").getAsString();
			showForumIcon(forumIconUrl);
		}
		else {
			forumIcon.setImageResource(R.drawable.icon_communities);
		}

		forumName.setText(CVUtil.decodeEntities(forum.get("title").getAsString()));

		// The description is rendered from HTML. Linkify then adds web-URL spans, using the "http"
		// prefix for matches without a scheme, and LinkMovementMethod makes them tappable.
		forumDescription.setText(Html.fromHtml(forum.get("description").getAsString()));

		Linkify.addLinks(forumDescription, Patterns.WEB_URL, "http", null, null);

		forumDescription.setMovementMethod(LinkMovementMethod.getInstance());

		// time_created must be a decimal integer string, or Long.valueOf throws on the main
		// thread.
		String time = forum.get("time_created").getAsString();
		Long timeL = Long.valueOf(time);
		createdTime.setText(CVUtil.getFriendlyTime(timeL.longValue(), ForumViewActivity.this));

		// A new adapter is set on every fill; the header added in initLayout is shown as part of
		// this adapter's list.
		FileDetailsAdapter adapter = new FileDetailsAdapter(this, null, forumView);
		forumView.setAdapter(adapter);
		headerTitle.setText(CVUtil.decodeEntities(forum.get("title").getAsString()));
	}

	private void refreshForum() throws ConnectionException, FailException, Exception {
		getForumInformation();
	}

	private void initRefresher() {

		// set onRefreshListener
		forumView.setonRefreshListener(new CustomListView.OnRefreshListener() {

			public void onRefresh() {
				new Thread(new Runnable() {

					public void run() {
						// Any failure during refresh, including connection errors, is sent as
						// NO_FOUND, which toasts and closes the screen. onRefreshComplete is
						// posted in either case, after the message.
						Message message = handler.obtainMessage();
						try {
							refreshForum();
							message.what = Constant.REFRESH;
							handler.sendMessage(message);
						}
						catch (Exception e) {
							message.what = Constant.NO_FOUND;
							handler.sendMessage(message);
						}

						runOnUiThread(new Runnable() {

							public void run() {
								forumView.onRefreshComplete();
							}
						});

					}
				}).start();

			}
		});

		// set onMoreListener
		if (forumView.getFootView() != null) {
			// Drops the load-more footer; the load-more listener below does nothing.
			forumView.removeFooterView(forumView.getFootView());
		}

		forumView.setOnLoadMoreListener(new CustomListView.OnLoadMoreListener() {

			public void onLoadMore() {

			}
		});
	}

	private void showForumIcon(String url) {
		// A new downloader for each call, with the community icon as its fallback drawable.
		ImageDownloader imageDownloader = new ImageDownloader(this, R.drawable.icon_communities);
		imageDownloader.download(url, forumIcon);
	}

	private void quit() {
		finish();
	}

}
