/*
 * Shows one content item (a file, forum topic, bookmark, event, microblog or poll) with a header
 * of details, vote buttons and a list of comments. A worker thread loads the item and its comments
 * through FileDAO into shared fields, then posts a code to the main-thread handler, which fills
 * the views from those fields. Voting sends a GET to the chosen vote URL on a worker thread and
 * reloads the whole item. Returning from the comment screen reloads only the comment list. The
 * view setters all read currentItem, so they run only from the handler after a load has succeeded.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.home.HomeActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.adapters.FileDetailsAdapter;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.service.FileDAO;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;
import com.quarorel.clearvale.view.CustomListView;
import com.quarorel.clearvale.view.CustomListView.OnLoadMoreListener;
import com.quarorel.clearvale.view.CustomListView.OnRefreshListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Each reload overwrites currentItem, comments and fileInfoWithComments from a worker thread, and
 * the handler reads them on the main thread only after it receives that thread's message.
 */
public class FileReadActivity extends Activity {
	private DisplayMetrics displayMetrics;
	/**
	 * The item's JSON, which stays null until the first load succeeds; the handler uses that null
	 * to decide whether a failure should close the screen.
	 */
	private JsonObject currentItem;
	private String fileId;
	private CustomListView commentListView;
	private LinearLayout mLoadingLayout;
	private LinearLayout mMain;
	private LinearLayout noContentLayout;
	private TextView noContentView;
	private TextView fileName;
	private TextView fileDescription;
	private TextView fileOwnerName;
	private TextView fileCreatedTime;
	private TextView thumbdown;
	private TextView thumbup;
	private ImageView fileIcon;
	private ImageView downloadIcon;
	private ProgressDialog progressDialog;
	private View headerView;
	private Button buttonYes;
	private Button buttonNo;
	private Button buttonUnDoPre;
	private TextView headerTitle;
	private Button rightButton;
	private List<JsonObject> comments;
	/**
	 * Holds the item JSON under "fileInfo" and the comment list under "fileComments", as returned
	 * by the last load.
	 */
	private Map fileInfoWithComments;
	boolean isFootViewRemoved = false;
	private FileDetailsAdapter adapter;
	private FileDAO fileDAO = new FileDAO(this);
	private boolean hasVoted = false;
	/**
	 * The result of the comment screen comes back under this code, and onActivityResult then
	 * reloads the comments.
	 */
	private final int REQUEST_CODE_COMMENT_ID = 1000;
	private final int REQUEST_CODE_ADD_TO_SAVED_FILE_ID = 1001;
	/**
	 * Set by setDownloadIcon and read by setFileIcon, so setDownloadIcon has to run first for the
	 * file icon to open a local copy.
	 */
	private SavedFile savedFile;
	/**
	 * voteUrl is written by a button's click listener just before vote() starts, and the worker
	 * thread reads it from this field.
	 */
	private String voteUrl, currentUserId;
	private boolean negativeVote = false;
	private final int VOTING_ID = 100;
	/**
	 * The handler uses this as a case label next to the Constant codes, so it compiles only while
	 * it differs from each of them.
	 */
	private final int VOTE_FAILED = 600000;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView, and the header
		// layout is installed after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.file_detail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		// setHeader uses the title views that init looks up, so init must run first.
		init();
		setHeader();
		// download and show file information with comments
		new Thread(){
			@Override
			public void run() {
				// The message starts with the success code, so only the failure branches need to
				// change what.
				Message msg = handler.obtainMessage(Constant.LOAD_DONE,"loadDone");
				try {
					getFileInfoWithComments();
				} catch (ConnectionException ce) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException fe) {
					msg.what = Constant.FAILURE; 
				} catch (Exception e) {
					// A null result from the DAO comes here as a plain Exception, as does any
					// runtime error while the item is read.
					msg.what = Constant.NO_FOUND;
				}
				// The handler was created on the main thread, so the result is handled there.
				// Message codes are 1006 for a loaded page, -2 for a connection error, -1 for a
				// server failure and 1015 for anything else. On -1 and -2 a toast appears and the
				// screen closes.
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/** show the file in a web view
	 * @param v
	 */
	public void doNext(View v) {
		// If the caller sent no spaceType, the space comes from the item: container_guid gives the
		// id, with the caller's string spaceId as fallback. A container_type of "group" becomes
		// "community", "dvault" stays as it is, "user" sends nothing, and any other value is sent
		// as "network".
		Intent intent = new Intent();
		intent.setClass(this, FileReadInWebActivity.class);
		intent.putExtra("contentId", fileId);
		String spaceId = "0";
		String spaceType = "";
		if(getIntent().getStringExtra("spaceType")==null){
			if (currentItem.get("container_guid") != null) {
				// The JSON int goes through a string and back to an int, so a string spaceId from
				// the caller must parse as an integer.
				spaceId = "" + currentItem.get("container_guid").getAsInt();		
				intent.putExtra("spaceId", Integer.valueOf(spaceId).intValue());
			} else {
				if (getIntent().getStringExtra("spaceId") != null){
					spaceId =  "" + getIntent().getStringExtra("spaceId");
					intent.putExtra("spaceId", Integer.valueOf(spaceId).intValue());
				}
			}
			if (currentItem.get("container_type") != null) {
				spaceType = currentItem.get("container_type").getAsString();
				if ("group".equals(spaceType)) {
					spaceType = "community";
					intent.putExtra("spaceType", spaceType);
				} else if ("user".equals(spaceType)) {
					// a user's own space passes no space type
				} else if ("dvault".equals(spaceType)) {
					spaceType = "dvault";
					intent.putExtra("spaceType", spaceType);
				} else {
					spaceType = "network";
					intent.putExtra("spaceType", spaceType);
				}
			}
		}else{
			
			intent.putExtra("spaceType",getIntent().getStringExtra("spaceType"));
			// In this branch the caller's spaceId is read as an int extra, while the branch above
			// reads it as a string extra.
			intent.putExtra("spaceId",getIntent().getIntExtra("spaceId",0));
		}
		// object_type and subtype must be present; Gson returns null for a missing member, and
		// getAsString on that null throws.
		String objectType = currentItem.get("object_type").getAsString();
		String subType = currentItem.get("subtype").getAsString();
		intent.putExtra("object_type", objectType);
		intent.putExtra("subType", subType);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The comments are reloaded whatever the result code. A saved-file download greys the icon
		// only on RESULT_OK, which is the same state setDownloadIcon shows for a file that is
		// already saved.
		switch (requestCode) {
		case REQUEST_CODE_COMMENT_ID:
			refreshComments();
			break;
		case REQUEST_CODE_ADD_TO_SAVED_FILE_ID:
			if (Activity.RESULT_OK==resultCode) {
				downloadIcon.setImageResource(R.drawable.icon_download_grey);
				downloadIcon.setClickable(false);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Called through showDialog(VOTING_ID) in vote(). A managed dialog is built once and then
		// reused, so progressDialog keeps pointing at this instance. Any other id returns null.
		Dialog dialog = null;
		switch(id) {
		case VOTING_ID:
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getResources().getString(R.string.pollVoting));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(true);
			dialog = progressDialog;
			break;
		}
		return dialog;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Hides the voting dialog if the activity is destroyed while a vote is still running.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
		super.onDestroy();
	}

	/**
	 * initial
	 */
	private void init() {
		commentListView = (CustomListView) findViewById(R.id.fileCommentList);
		mLoadingLayout = (LinearLayout) findViewById(R.id.fullscreenLoading);
		mMain = (LinearLayout) findViewById(R.id.fileMainView);
		// The detail header is inflated with no parent and added to the list, so its views are
		// found through headerView. The title-bar views are found through the activity.
		headerView = LayoutInflater.from(this).inflate(R.layout.file_detail_header, null);
		commentListView.addHeaderView(headerView);
		// This id drives the load, the vote URLs built for forum topics, and the web view.
		fileId = getIntent().getStringExtra("fileId");
		downloadIcon = (ImageView) headerView.findViewById(R.id.fileDownload);
		buttonYes = (Button) headerView.findViewById(R.id.buttonFileThumUp);
		buttonNo = (Button) headerView.findViewById(R.id.buttonFileThumDown);
		buttonUnDoPre = (Button) headerView.findViewById(R.id.buttonUndoPreference);
		thumbdown = (TextView) headerView.findViewById(R.id.fileThumbdown);
		thumbup = (TextView) headerView.findViewById(R.id.fileThumbup);
		currentUserId = CVUtil.getCurrentUserId(this);
		fileName = (TextView) headerView.findViewById(R.id.fileName);
		headerTitle = (TextView) findViewById(R.id.headerTitle);
		fileCreatedTime = (TextView) headerView.findViewById(R.id.fileCreatedTime);
		fileOwnerName = (TextView) headerView.findViewById(R.id.fileOwnerName);
		fileDescription = (TextView) headerView.findViewById(R.id.fileDescription);
		fileIcon = (ImageView) headerView.findViewById(R.id.fileIcon);
		rightButton = (Button) findViewById(R.id.buttonHeaderRight);
	}

	/**
	 * set header
	 */
	private void setHeader() {
		// The caller's label stands in as the title until setFileName replaces it with the item
		// title. The right button stays hidden until LOAD_DONE shows it.
		headerTitle.setText(getIntent().getStringExtra("comeFrom"));
		rightButton.setVisibility(View.INVISIBLE);
		rightButton.setText(R.string.buttonShowOnWeb);
	}

	/**
	 * getting file info and comments from remote server
	 */
	private void getFileInfoWithComments() throws ConnectionException,FailException, Exception{
		// Runs on a worker thread. The request carries the device's language code, for example
		// "en".
		String url = CVUtil.getCurrentNetworkURL(this);
		String token = CVUtil.getCurrentUserToken(this);
		fileInfoWithComments = fileDAO.getFileInfoWithComments(fileId,Locale.getDefault().getLanguage(), url, token);
		// A null map is turned into a plain Exception so that callers report it as no access.
		if (fileInfoWithComments==null) {
			throw new Exception();
		}
		currentItem = (JsonObject) fileInfoWithComments.get("fileInfo");
		comments = (List<JsonObject>) fileInfoWithComments.get("fileComments");
	}

	/**
	 * set file name
	 */
	private void setFileName() {
		String title = currentItem.get("title").getAsString();
		// Titles can hold HTML entities or markup, so both the title bar and the header show the
		// parsed text.
		headerTitle.setText(Html.fromHtml(title));
		fileName.setText(Html.fromHtml(title));
	}

	/**
	 * set file detail info
	 */
	private void setFileDetailInformation() {
		// time_created arrives as a string of epoch digits and is parsed to a long before it is
		// formatted.
		fileCreatedTime.setText(CVUtil.getFriendlyTime(Long.valueOf(currentItem.get("time_created").getAsString()), this));
		// The tag holds the owner's guid. On a tap it is compared, ignoring case, with the current
		// user id: a match opens the user's own page, and otherwise the member page opens with the
		// guid parsed as an int.
		fileOwnerName.setTag(currentItem.get("owner_guid").getAsString());
		fileOwnerName.setText(Html.fromHtml(currentItem.get("owner_user_name").getAsString()));
		fileOwnerName.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(currentUserId.equalsIgnoreCase(v.getTag().toString())){
					intent.setClass(FileReadActivity.this, MyPageActivity.class);
				}else{
					intent.setClass(FileReadActivity.this, MemberViewActivity.class);
					intent.putExtra("userId", Integer.valueOf(v.getTag().toString()));
				}
				startActivity(intent);
			}
		});
		//show owner icon
		String url = currentItem.get("user_icon").getAsString();
		showProfileIcon(url,headerView);
		String description ;
		// An event that has labels gets a description built from "label:  value" pairs, each
		// followed by a blank line: start, end, location, then description. The two times pass
		// through formatEventTime.
		if("event_calendar".equalsIgnoreCase(currentItem.get("object_type").getAsString())&&currentItem.has("start_date_label")){
			description =currentItem.get("start_date_label").getAsString()+":  "+CVUtil.formatEventTime(currentItem.get("start_date").getAsLong())+"\n\n";
			description +=currentItem.get("end_date_label").getAsString()+":  "+CVUtil.formatEventTime(currentItem.get("end_date").getAsLong())+"\n\n";
			description+=currentItem.get("location_label").getAsString()+":  "+currentItem.get("location").getAsString()+"\n\n";
			description +=currentItem.get("desc_label").getAsString()+":  "+currentItem.get("desc").getAsString()+"\n";
			
		}else{
			description = currentItem.get("description").getAsString();
		}
		// A description holding the app's own link scheme becomes clickable, and the link movement
		// method lets taps reach the spans. Other text only has its entities decoded.
		if (description.contains("clearvale://")) {
			fileDescription.setText(CVUtil.getClickableSpan(new SpannableString(description), this));
			fileDescription.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			fileDescription.setText(CVUtil.decodeEntities(description));
		}
		String mimeType = currentItem.get("mime_type").getAsString();
		String fileType = currentItem.get("object_type").getAsString();
		// Only "file" objects get the download and file icons. The download icon appears when the
		// network allows saved files and is_downloadable is absent or exactly 1, so a value of 0
		// hides it.
		if ("file".equalsIgnoreCase(fileType)) {
			boolean isDownloadable = true;
			if (currentItem.has("is_downloadable")) {
				JsonElement downloadable = currentItem.get("is_downloadable");
				isDownloadable = 1 == downloadable.getAsInt();
			}
			if (CVUtil.isCurrentNetworkSavedFileEnabled(this) && isDownloadable) {
				// This must come before setFileIcon because it sets savedFile, which decides where
				// a tap on the file icon goes.
				setDownloadIcon(mimeType);
			}
			setFileIcon(mimeType);
		}
		String subType = currentItem.get("subtype").getAsString();
		// A microblog hides the file widgets and uses its description as the title-bar text
		// instead.
		if ("microblog".equals(subType)) {
			fileIcon.setVisibility(View.GONE);
			downloadIcon.setVisibility(View.GONE);
			fileName.setVisibility(View.GONE);
			rightButton.setVisibility(View.INVISIBLE);
			headerTitle.setText(currentItem.get("description").getAsString());
		}
		// A bookmark shows its link view with the address stored in the tag, and a tap opens that
		// address in the web activity.
		if("bookmarks".equals(subType)) {
			TextView visitResource = (TextView) headerView.findViewById(R.id.bookMarkVisitResource);
			visitResource.setVisibility(View.VISIBLE);
			visitResource.setTag(currentItem.get("address").getAsString());
			visitResource.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FileReadActivity.this, FileReadInWebActivity.class);
					intent.putExtra("contentId", fileId);
					intent.putExtra("webURL",v.getTag().toString());
					startActivity(intent);
				}
			});
		}
	}

	private void setFileIcon(String fileMimeType) {
		// The click listeners read the guid and mime type back from these tags.
		fileIcon.setTag(R.id.imageId, currentItem.get("guid").getAsString());
		fileIcon.setTag(R.id.fileMimeType, fileMimeType);
		// With no saved copy, a tap downloads the file; with one, it opens the local path with the
		// saved mime type.
		if (savedFile==null) {
			fileIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FileReadActivity.this, FileDownloadActivity.class);
					intent.putExtra("fileId", v.getTag(R.id.imageId).toString());
					intent.putExtra("fileMimeType",v.getTag(R.id.fileMimeType).toString());
					startActivity(intent);
				}
			});
		} else {
			fileIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FileReadActivity.this, FileOpenActivity.class);
					intent.putExtra("file", savedFile.path);
					intent.putExtra("fileMimeType", savedFile.mimetype);
					startActivity(intent);
				}
			});
		}
		
		displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The preview box is 60% by 40% of the screen width, so a 720 px wide screen gives 432 x
		// 288.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)(displayMetrics.widthPixels * 0.6),
				(int)(displayMetrics.widthPixels * 0.4));
		if (fileMimeType.startsWith("image")){
			fileIcon.setLayoutParams(layoutParams);
			showImage(headerView,currentItem.get("guid").getAsString());
		} else if(fileMimeType.startsWith("video")) {
			fileIcon.setImageResource(R.drawable.icon_video);
			JsonElement small_icon = currentItem.get("object_small_icon") ;
			if(small_icon!=null){
				fileIcon.setLayoutParams(layoutParams);
				ImageDownloader imageDownloader = new ImageDownloader(this , R.drawable.icon_video);
				String previewImageURL = "https://" + CVUtil.getCurrentNetworkURL(this) + currentItem.get("object_small_icon").getAsString();
				imageDownloader.download(previewImageURL, fileIcon);
			}
		} else {
			fileIcon.setImageBitmap(CVUtil.getDefaultIconByFileType(this, fileMimeType));
		}
	}

	private void setDownloadIcon(String fileMimeType) {
		downloadIcon.setVisibility(View.VISIBLE);
		SavedFileDAO savedFileDAO = new SavedFileDAO(this);
		// The guid is parsed as an int to look up a saved copy, so a guid that is not numeric
		// throws here.
		savedFile = savedFileDAO.getSavedFile(Integer.valueOf(currentItem.get("guid").getAsString()));
		if (savedFile==null) {
			downloadIcon.setTag(R.id.imageId, currentItem.get("guid").getAsString());
			downloadIcon.setTag(R.id.fileMimeType, fileMimeType);
			downloadIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setClass(FileReadActivity.this, FileDownloadActivity.class);
					intent.putExtra("fileId", v.getTag(R.id.imageId).toString());
					intent.putExtra("addToSavedFile", true);
					intent.putExtra("fileMimeType",v.getTag(R.id.fileMimeType).toString());
					startActivityForResult(intent, REQUEST_CODE_ADD_TO_SAVED_FILE_ID);
				}
			});
		} else {
			// A file that is already saved gets a grey icon that cannot be clicked.
			downloadIcon.setImageResource(R.drawable.icon_download_grey);
			downloadIcon.setClickable(false);
		}
	}

	/**
	 * set vote info
	 */
	private void setVoteInformation() {
		thumbup.setText(currentItem.get("positive_votes").getAsString());
		thumbdown.setText(currentItem.get("negative_votes").getAsString());
		String upVoteURL = null;
		String downVoteURL = null;
		String undoVoteURL = null;
		// Each REFRESH after a vote comes back here, so the buttons are first reset to the
		// clickable default before the item's state is applied.
		buttonNo.setBackgroundResource(R.drawable.button_status);
		buttonYes.setBackgroundResource(R.drawable.button_status);
		
		buttonNo.setClickable(true);
		buttonYes.setClickable(true);
		buttonUnDoPre.setVisibility(View.VISIBLE);
		String subType = currentItem.get("subtype").getAsString();
		// For forum topics, hasVoted equal to "no" means the user has not voted: the up and down
		// URLs come from the item, and an undo URL is built from the site URL and fileId. If the
		// member is missing or JSON null, the user counts as having voted.
		if("forumtopic".equals(subType)) {
			if(currentItem.get("hasVoted")!= null &&!currentItem.get("hasVoted").isJsonNull() && "no".equals(currentItem.get("hasVoted").getAsString())){
				//Not voted
				undoVoteURL = CVUtil.getCurrentSiteURL(this)+"/"+"mod/topic/ajax/topic_undo_vote.php?topic_guid="+this.fileId+"&post_id="+this.fileId+"&vote=1";
				upVoteURL = currentItem.get("up_vote_url").getAsString();
				downVoteURL = currentItem.get("down_vote_url").getAsString();
			}else{
				if (currentItem.get("undo_vote_url") != null) {
					undoVoteURL = currentItem.get("undo_vote_url").getAsString();
				} else {
					buttonUnDoPre.setVisibility(View.INVISIBLE);
				}
				// With a container, both vote URLs are built against update_votes.php: vote=1 for
				// up and vote=0 for down, each with the container guid added.
				if(currentItem.has("container_guid")){
					upVoteURL = CVUtil.getCurrentSiteURL(this)+"/"+"mod/topic/ajax/update_votes.php?topic_guid="+this.fileId+"&post_id="+this.fileId+"&vote=1"+"&container_guid="+currentItem.get("container_guid").getAsString();
					downVoteURL = CVUtil.getCurrentSiteURL(this)+"/"+"mod/topic/ajax/update_votes.php?topic_guid="+this.fileId+"&post_id="+this.fileId+"&vote=0"+"&container_guid="+currentItem.get("container_guid").getAsString();
				}else{
					if (currentItem.has("up_vote_url")&&currentItem.has("down_vote_url")) {
						upVoteURL = currentItem.get("up_vote_url").getAsString();
						downVoteURL = currentItem.get("down_vote_url").getAsString();
					}
				}
			
			}
		}else{
		    // Other types take whichever of the three URLs the item provides and are not JSON
		    // null.
		    if ((currentItem.get("up_vote_url") != null)&&!currentItem.get("up_vote_url").isJsonNull()){
			upVoteURL = currentItem.get("up_vote_url").getAsString();
		    }
		    if ((currentItem.get("down_vote_url")!= null)  &&!currentItem.get("down_vote_url").isJsonNull()) {
			downVoteURL = currentItem.get("down_vote_url").getAsString();
		    }
		    if ((currentItem.get("undo_vote_url") != null)&&!currentItem.get("undo_vote_url").isJsonNull()) {
			undoVoteURL = currentItem.get("undo_vote_url").getAsString();
		    }
		}
		// Owners cannot vote on their own item, so both buttons are greyed and disabled and undo
		// is hidden, whatever URLs were found.
		if (CVUtil.getCurrentUserId(this).equals(currentItem.get("owner_guid").getAsString())) {
			buttonNo.setBackgroundColor(Color.GRAY);
			buttonYes.setBackgroundColor(Color.GRAY);
			buttonNo.setClickable(false);
			buttonYes.setClickable(false);
			buttonUnDoPre.setVisibility(View.INVISIBLE);
		} else {
			// Only a button that has a URL gets a listener here.
			if (undoVoteURL != null) {
				buttonUnDoPre.setTag(undoVoteURL);
				setUndoButton();
			}
			if (upVoteURL != null) {
				buttonYes.setTag(upVoteURL);
				buttonYes.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						voteUrl = v.getTag().toString();
						// The tag is copied into the shared voteUrl field that the vote thread
						// reads, and an empty tag sends no request.
						if (voteUrl != null && !"".equals(voteUrl)) {
							vote();
						}
					}
				});
			}
			if (downVoteURL != null) {
				buttonNo.setTag(downVoteURL);
				buttonNo.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						voteUrl = v.getTag().toString();
						if (voteUrl != null && !"".equals(voteUrl)) {
							vote();
						}
					}
				});
			}
			// If the user has not voted, undo is hidden. If they have voted, both vote buttons are
			// greyed and disabled, and undo shows only when the item has undo_vote_url.
			if(currentItem.get("hasVoted")!= null &&!(currentItem.get("hasVoted").isJsonNull()) && "no".equals(currentItem.get("hasVoted").getAsString())){
				buttonUnDoPre.setVisibility(View.INVISIBLE);	
			}else{
				hasVoted = true;
				buttonNo.setBackgroundColor(Color.GRAY);
				buttonNo.setClickable(false);
				buttonYes.setBackgroundColor(Color.GRAY);
				buttonYes.setClickable(false);
				if(currentItem.get("undo_vote_url") != null) {
					buttonUnDoPre.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void setUndoButton() {
		// Undo goes through the same vote() path; only the URL in the tag tells it apart from a
		// vote.
		buttonUnDoPre.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				voteUrl = v.getTag().toString();
				if (voteUrl != null && !"".equals(voteUrl)) {
					vote();
				}
			}
		});
	}

	/**
	 * show basic file information in header view
	 */
	private void setFileDetails() {
		// Name, then details, then votes. setFileDetailInformation has to run before the vote
		// setup because it sets the file icons that depend on savedFile.
		setFileName();
		setFileDetailInformation();
		setVoteInformation();
	}

	/**
	 * show comments information for this file in comment list view
	 */
	private void setFileComments() {
		// The comments are copied into a new list for the adapter, and null comments give an empty
		// list. Each call replaces the adapter.
		List<JsonObject> fileComments = new ArrayList<JsonObject>();
		if (comments != null) {
			fileComments.addAll(comments);
		}
		adapter = new FileDetailsAdapter(this, fileComments, commentListView);
		commentListView.setDivider(null);
		commentListView.setAdapter(adapter);
	}

	private List<JsonObject> getFileComments() {
		// Reads the list straight from the latest load, so it can be null when the server sent no
		// comments.
		List<JsonObject> fileComments = (List<JsonObject>) fileInfoWithComments.get("fileComments");
		return fileComments;
	}

	public void comment(View view) {
		Intent intent = new Intent();
		intent.setClass(this, FileCommentActivity.class);
		intent.putExtra("fileId", getIntent().getStringExtra("fileId"));
		// The container id is chosen in this order. A community caller viewing a dvault item sends
		// its int spaceId. A caller with no spaceType but a string spaceId, for example "42",
		// sends 42. Anything else sends the item's container_guid, which must then exist.
		if(currentItem.has("container_type")){
			String containerType =  currentItem.get("container_type").getAsString();
			if("community".equals(getIntent().getStringExtra("spaceType"))&&"dvault".equals(containerType)){
				intent.putExtra("containerId", getIntent().getIntExtra("spaceId",0));
			}else{
				if((getIntent().getStringExtra("spaceType")==null||"".equalsIgnoreCase(getIntent().getStringExtra("spaceType")))&& getIntent().getStringExtra("spaceId") != null){
					intent.putExtra("containerId", Integer.valueOf(getIntent().getStringExtra("spaceId")));
				}else{
					intent.putExtra("containerId", currentItem.get("container_guid").getAsInt());
				}
			}
		}else{
			// With no container_type, the caller's spaceId is used for community or untyped
			// callers, and anything else gets 0. A community caller passes spaceId as an int.
			if("community".equals(getIntent().getStringExtra("spaceType"))||((getIntent().getStringExtra("spaceType")==null||"".equalsIgnoreCase(getIntent().getStringExtra("spaceType")))&& getIntent().getStringExtra("spaceId") != null)){
				intent.putExtra("containerId", "community".equals(getIntent().getStringExtra("spaceType")) ? getIntent().getIntExtra("spaceId",0) : Integer.valueOf(getIntent().getStringExtra("spaceId")));
			}else{
				intent.putExtra("containerId", 0);
			}
		}
		// Started for a result so that onActivityResult reloads the comments when the user
		// returns.
		startActivityForResult(intent, REQUEST_CODE_COMMENT_ID);
	}

	private void refreshComments(){
		// The full-screen loader covers the page until the handler receives the result.
		mLoadingLayout.setVisibility(View.VISIBLE);
		mMain.setVisibility(View.GONE);
		new Thread(){
			@Override
			public void run() {
				// Code 1 tells the handler to swap only the comment list. The header is not
				// rebuilt, even though the whole item was reloaded.
				Message msg = handler.obtainMessage(1,"refreshComments");
				try {
					getFileInfoWithComments();
				} catch (ConnectionException ce) {
					msg.what = Constant.CONNECTION_ERROR;
				} catch (FailException fe) {
					msg.what = Constant.FAILURE; 
				} catch (Exception e) {
					msg.what = Constant.NO_FOUND;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * refresh file info in header and comments
	 * 
	 * @throws ConnectionException 
	 * @throws FailException 
	 */
	private void refreshFileDetailWithComments() throws ConnectionException,FailException, Exception {
		// Its callers send REFRESH themselves on success, so the handler then redraws the header
		// and the comments.
		getFileInfoWithComments();
	}
	
	/**
	 * Download and show image
	 * 
	 * @param view
	 * @param fileId
	 */
	private void showImage(View view,String fileId) {
		String url = CVUtil.getCurrentNetworkURL(this);
		String token = CVUtil.getCurrentUserToken(this);
		final String method = "mobile.download_file";
		// The thumbnail URL is the client's root URL plus "/dl/file/<id>/thumbnail/small", so id
		// 77 gives <root>/dl/file/77/thumbnail/small. The jpg icon shows until it loads.
		ClearvaleClient client = new ClearvaleClient(url, method, FileReadActivity.this);
		client.addParameter(new BasicNameValuePair("document_id", fileId));
		client.setAuthToken(token);
		url = client.getRootURL().append("/dl/file/").append(fileId).append("/thumbnail/small").toString();
		ImageView image = (ImageView) view.findViewById(R.id.fileIcon);
		ImageDownloader imageDownloader = new ImageDownloader(this, R.drawable.icon_jpg);
		imageDownloader.download(url, image);
	}
	
	/**
	 *  show profile icon
	 *  @param url
	 *  @param view
	 */
	private void showProfileIcon(String url,View view) {
		ImageView profileImage = (ImageView) view.findViewById(R.id.fileOwnerProfileIcon);
		// The default person icon shows until the owner's picture loads, and stays if it cannot be
		// fetched.
		ImageDownloader imageDownloader = new ImageDownloader(this,	R.drawable.icon_default_person);
		imageDownloader.download(url, profileImage);
	}
	/**
	 * initial pull to refresh list view
	 */
	private void initRefresher() {
		// A pull reloads both the item and its comments on a worker thread and sends REFRESH or
		// NO_FOUND. The end of the refresh is posted to the UI thread separately, after either
		// message.
		commentListView.setonRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				new Thread(new Runnable() {
					@Override
					public void run() {
						Message message = handler.obtainMessage();
						try {
							refreshFileDetailWithComments();
							message.what = Constant.REFRESH;
							handler.sendMessage(message);
						} catch (Exception e) {
							message.what = Constant.NO_FOUND;
							handler.sendMessage(message);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								commentListView.onRefreshComplete();
							}
						});
					}
				}).start();
			}
		});
		// With the footer view removed, the list offers no paging, and every comment arrives in
		// one load.
		commentListView.removeFooterView(commentListView.getFootView());
		commentListView.setOnLoadMoreListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				
			}
		});
	}

	/**
	 * initial page elements and set attribute of these elements
	 * 
	 */
	private void initPageElement() {
		// This runs after setFileDetails in the handler, so hiding views here overrides the
		// visibility that setVoteInformation set.
		if (currentItem != null) {
			JsonElement commentElement = currentItem.get("comments_on");
			if(commentElement != null && !commentElement.isJsonNull()) {
				String commentOn = commentElement.getAsString();
				// A comments_on value of "Off" hides the comment input. A missing or JSON-null
				// value leaves it shown.
				if ("Off".equals(commentOn)) {
					disableComment();
				}
			}
			String subType = currentItem.get("subtype").getAsString();
			if ("forumtopic".equalsIgnoreCase(subType)) {
				((TextView) findViewById(R.id.comment)).setHint(R.string.whatDoYouThink);
			}
			// Events never take comments, whatever comments_on says.
			if ("event_calendar".equals(subType)) {
				disableComment();
			}
			// Bookmarks, events, microblogs and polls show no voting widgets at all.
			if ("bookmarks".equals(subType) || "event_calendar".equals(subType) || "microblog".equals(subType) || "poll".equals(subType)) {
				disableVoteViews();
			}
		}
	}
	
	/**
	 *  disable comment
	 */
	private void disableComment() {
		findViewById(R.id.fileCommentLayout).setVisibility(View.GONE);
	}

	/**
	 * disable vote
	 */
	private void disableVoteViews() {
		buttonYes.setVisibility(View.GONE);
		buttonNo.setVisibility(View.GONE);
		buttonUnDoPre.setVisibility(View.GONE); 
		thumbdown.setVisibility(View.GONE);
		thumbup.setVisibility(View.GONE); 
		findViewById(R.id.fileIsHelpful).setVisibility(View.GONE);
	}

	private void vote() {
		// The progress dialog is shown on the main thread before the worker starts. A successful
		// REFRESH hides it.
		showDialog(VOTING_ID);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message message = handler.obtainMessage();
				DefaultHttpClient httpClient;
				try {
					// The shared HTTPS client and cookie store send the session cookies with the
					// vote request.
					httpClient = ((DefaultHttpClient) ClearvaleClient
							.getHttpsClient());
					HttpGet httpRequest = new HttpGet(voteUrl);
					HttpContext httpContext = new BasicHttpContext();
					httpContext.setAttribute(ClientContext.COOKIE_STORE,
							ClearvaleClient.getCookieStore());
					HttpResponse res = httpClient.execute(httpRequest, httpContext);
					// Only status 200 counts as success. The item is then reloaded so that the
					// counts and button states are redrawn.
					if (res.getStatusLine().getStatusCode() ==  HttpURLConnection.HTTP_OK) {
						refreshFileDetailWithComments();
						message.what = Constant.REFRESH;
						handler.sendMessage(message);
					}else{
						message.what = VOTE_FAILED;
						handler.sendMessage(message);
					}
				} catch (ClientProtocolException e) {
					message.what = VOTE_FAILED;
					handler.sendMessage(message);
				} catch (IOException e) {
					message.what = VOTE_FAILED;
					handler.sendMessage(message);
				} catch (Exception e) {
					// Any other error, including a failed reload after a vote that succeeded,
					// shows the no-access view.
					message.what = Constant.NO_FOUND;
					handler.sendMessage(message);
				}
			}
		}).start();
	}
	
	@Override
	public void onBackPressed() {
		// When the screen was opened from outside the app for a network other than the current
		// one, back goes to the home screen for networkId with a fade.
		if(getIntent().getBooleanExtra("comFromOut", false)&&!getIntent().getBooleanExtra("isCurrent",false)){
			String networkId = getIntent().getStringExtra("networkId");
			Intent intent = new Intent(this, HomeActivity.class);
			intent.putExtra("id", networkId);
			startActivity(intent);
			overridePendingTransition(R.anim.fade, R.anim.hold);
			finish();
		}
		super.onBackPressed();
	}
	/**
	 * Created during construction on the main thread, so the messages that worker threads send are
	 * handled on the main looper.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Rebuilds the header, the vote state, a new comment adapter and the page rules from
			// the reloaded item. The loader views are left as they are.
			case Constant.REFRESH:
				if (progressDialog!=null && progressDialog.isShowing()) {
					progressDialog.hide();
				}
				setFileDetails();
				setFileComments();
				initPageElement();
				break;
			// First load: the loader is swapped for the page, the right button is shown, and
			// pull-to-refresh is installed only here.
			case Constant.LOAD_DONE:
				mLoadingLayout.setVisibility(View.GONE);
				mMain.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.VISIBLE);
				setFileDetails();
				setFileComments();
				initRefresher();
				initPageElement();
				break;
			// Refreshes the comments in place through the existing adapter. If the new list is
			// null, the old comments stay.
			case 1:
				mLoadingLayout.setVisibility(View.GONE);
				mMain.setVisibility(View.VISIBLE);
				if (getFileComments() != null) {
					adapter.getCommentList().clear();
					adapter.getCommentList().addAll(getFileComments());
				}
				adapter.notifyDataSetChanged();
				break;
			// Any failure that arrives with this code replaces the page with the no-access
			// message.
			case Constant.NO_FOUND:
				mLoadingLayout.setVisibility(View.GONE);
				mMain.setVisibility(View.GONE);
				noContentLayout = (LinearLayout)findViewById(R.id.noItemFoundView);
				noContentLayout.setGravity(Gravity.CENTER);
				noContentView = (TextView)noContentLayout.findViewById(R.id.noItemFound);
				noContentView.setGravity(Gravity.CENTER_HORIZONTAL);
				noContentView.setText(R.string.noAccessToContent);
				noContentLayout.setVisibility(View.VISIBLE);
				break;
			case Constant.FAILURE:
				Toast.makeText(FileReadActivity.this,R.string.operationFail, Toast.LENGTH_LONG).show();
				// A failed first load has no item to show, so the screen closes; after a failed
				// comment refresh the item shows again.
				if (currentItem == null) {
					finish();
				}
				mLoadingLayout.setVisibility(View.GONE);
				mMain.setVisibility(View.VISIBLE);
				break;
			case Constant.CONNECTION_ERROR:
				Toast.makeText(FileReadActivity.this,R.string.connectionError, Toast.LENGTH_LONG).show();
				// A connection error during the first load closes the screen; during a refresh the
				// page is shown again.
				if (currentItem == null) {
					finish();
				}
				mLoadingLayout.setVisibility(View.GONE);
				mMain.setVisibility(View.VISIBLE);
				break;
			// Only a toast is shown; the vote buttons keep their state.
			case VOTE_FAILED:
				Toast.makeText(FileReadActivity.this,R.string.failedToVote, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
}
