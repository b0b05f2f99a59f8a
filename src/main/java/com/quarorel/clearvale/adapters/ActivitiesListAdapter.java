/*
 * Binds a list of stream Activity records to reusable rows of the activities_item layout, keeping
 * each row's child views in a ViewHolder tag. For each row, initElements fills the avatar, a title
 * built from the activity's message template, a description, a file preview with a download
 * marker, a friendly timestamp and a comment label. getLocationList finds the character range of
 * each title parameter, and getClickableSpan turns those ranges into Clickable spans that route
 * through dispatchContent to user, community, network or content screens. The title steps share
 * state through the fields params, titleStr and locationList, and showDescription reads titleStr,
 * so showTitle has to run first for the same row.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.files.FileDownloadActivity;
import com.quarorel.clearvale.activities.files.FileReadActivity;
import com.quarorel.clearvale.activities.forum.ForumViewActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.poll.PollViewActivity;
import com.quarorel.clearvale.activities.tasks.TaskViewActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Activity;
import com.quarorel.clearvale.model.SavedFile;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivitiesListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context = null;
	private List<Activity> activityList = null;
	private ImageDownloader imageDownloader;
	/**
	 * Scratch state for the row being bound. showTitle sets params and titleStr, replaceTitle
	 * rewrites titleStr, and getLocationList and getClickableSpan read them, so these fields hold
	 * only the latest row's values.
	 */
	private List<HashMap<String, String>> locationList;
	private List<HashMap<String, String>> params;
	private SpannableString spanableInfo;
	private String desc;
	private String objectType;
	private String actionType;
	private String titleStr;
	private String spaceId;
	
	/**
	 * Keeps the caller's list by reference, so getCount and getView see later changes to it. The
	 * avatar downloader shows the default person icon as its placeholder, and spaceId is compared
	 * with the current user id and passed on to FileReadActivity.
	 */
	public ActivitiesListAdapter(Context context,
			List<Activity> activityList, ListView listView, String spaceId) {
		this.context = context;
		this.activityList = activityList;
		this.mInflater = LayoutInflater.from(context);
		imageDownloader = new ImageDownloader(context, R.drawable.icon_default_person);
		this.spaceId = spaceId;
	}

	@Override
	public int getCount() {
		return activityList.size();
	}

	@Override
	public Object getItem(int position) {
		return activityList.get(position);
	}

	/**
	 * The position doubles as the id, so ids are not stable when items are inserted or removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Returns the same list the adapter renders. Changes made through it show up once the adapter
	 * is told its data changed.
	 */
	public List<Activity> getList() {
		return activityList;
	}
	
	/**
	 * Holds a row's child views so a recycled row skips findViewById. It is stored as the row
	 * view's tag.
	 */
	static class ViewHolder {
		ImageView userIcon;
		TextView title;
		TextView description;
		ImageView fileIcon;
		ImageView downLoadFileIcon;
		TextView updateDate;
		TextView comment;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		return initElements(convertView, position);
	}
	
	private View initElements(View convertView, final int pos) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activities_item, null);
			holder = new ViewHolder();
			holder.userIcon = (ImageView) convertView.findViewById(R.id.userIcon);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.description = (TextView) convertView.findViewById(R.id.desc);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.pic);
			holder.downLoadFileIcon = (ImageView) convertView.findViewById(R.id.file2SavedFiles);
			holder.updateDate = (TextView) convertView.findViewById(R.id.updateDate);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);

			convertView.setTag(holder);
		} else {
			// A recycled row still shows the previous item's content. Some branches below only
			// change visibility, for example when the description is left alone or hidden, so the
			// text and bitmap are cleared first.
			holder = (ViewHolder) convertView.getTag();
			holder.description.setText("");
			holder.fileIcon.setImageBitmap(null);
			holder.comment.setText("");// avoid the conflictions between the convertView and the new one
		}

		holder.userIcon.setTag(activityList.get(pos).getSubject_icon());
		// An icon URL ending in defaultsmall.gif uses the bundled placeholder instead of a
		// download.
		if ((activityList.get(pos).getSubject_icon()) != null && 
				activityList.get(pos).getSubject_icon().endsWith("defaultsmall.gif")) {// default user's picture
			holder.userIcon.setImageResource(R.drawable.icon_default_person);
		} else {
			imageDownloader.download(activityList.get(pos).getSubject_icon(), holder.userIcon);
		}
		holder.userIcon.setOnClickListener(new OnClickListener() {
			@SuppressWarnings("unchecked")
			public void onClick(View arg0) {
				// get the owner's clear vale id
				if (activityList.get(pos).getParams().get(0).get("guid") != null) {
					viewUser(Long.parseLong(activityList.get(pos).getParams().get(0).get("guid")));
				}
			}
		});
		
		showTitle(holder.title,pos);
		showDescription(holder.description,pos);
		
		// Only non-update activities on files get a preview. Every other row hides both image
		// views, so a recycled row cannot keep a stale preview.
		if(!"update".equals(activityList.get(pos).getAction_type())){
			if ("file".equals(activityList.get(pos).getObject_type())) {
				 holder.fileIcon.setVisibility(View.VISIBLE);
				 holder.downLoadFileIcon.setTag(R.id.tagFirst, activityList.get(pos).getObject_id());
				 holder.downLoadFileIcon.setTag(R.id.tagSecond, activityList.get(pos).getMime_type());
				 showFileIcon(holder.fileIcon, holder.downLoadFileIcon, activityList.get(pos).getMime_type(), pos);
			} else {
				holder.fileIcon.setVisibility(View.GONE);
				holder.downLoadFileIcon.setVisibility(View.GONE);
			}
		}else{
			holder.fileIcon.setVisibility(View.GONE);
			holder.downLoadFileIcon.setVisibility(View.GONE);
		}
		
		// posted is a numeric string, parsed to a long before it is formatted relative to now.
		holder.updateDate.setText(CVUtil.getFriendlyTime(Long.parseLong(activityList.get(pos).getPosted()), context));
		
		showComment(holder.comment, activityList.get(pos).getComments_count(), activityList.get(pos).getObject_type(), pos);
		
		return convertView;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void showTitle(TextView title, int pos) {
		params = activityList.get(pos).getParams();
		titleStr = activityList.get(pos).getMessage();
		// Java evaluates arguments left to right, so replaceTitle rewrites titleStr before
		// getLocationList searches it. The offsets therefore match the final, substituted and
		// decoded title.
		title.setText(CVUtil.getClickableSpan(getClickableSpan(replaceTitle(params, pos), getLocationList(params, pos), pos), context));
		title.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private String replaceTitle(List<HashMap<String, String>> params, int pos) {
		for (int i = 0; i < params.size(); i++) {
			String tmp = "%" + (i + 1) + "$s";
			if (params.get(i).containsKey("name") && !"".equals(params.get(i).get("name"))) {
				titleStr = titleStr.replace(tmp, params.get(i).get("name"));
			} else if (params.get(i).containsKey("text") && !"".equals(params.get(i).get("text"))) {
				titleStr = titleStr.replace(tmp, params.get(i).get("text").replace("\\n", "\n"));
			}
		}
		// Placeholders %1$s to %4$s that are still left, from params with neither name nor text,
		// are erased. A %5$s or higher stays in the title.
		for (int i = 1; i < 5; i++) {
			if (titleStr.contains("%" + i + "$s")) {
				titleStr = titleStr.replace("%" + i + "$s", "");
			}
		}
		titleStr = CVUtil.decodeEntities(titleStr);
		return titleStr;
	}

	@SuppressWarnings("unchecked")
	private List<HashMap<String, String>> getLocationList(
			List<HashMap<String, String>> params, int pos) {
		locationList = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < params.size(); i++) {
			HashMap<String, String> value = new HashMap();
			String tmp = "";
			if (params.get(i).containsKey("name")
					&& !"".equals(params.get(i).get("name"))) {
				if (params.get(i).containsKey("subtype")){
					value.put("subtype", params.get(i).get("subtype"));
				}
				// A named param gets a location when its guid is not the current user's, or when
				// it is the current user but the space is not the user's own, or when it is the
				// current user creating a microblog. The user's own name in their own space is
				// otherwise left unlinked.
				if (! CVUtil.getCurrentUserId(context).equals(params.get(i).get("guid"))
						|| ("user".equals(params.get(i).get("type")) && CVUtil.getCurrentUserId(context).equals(params.get(i).get("guid")) && !spaceId.equals(CVUtil.getCurrentUserId(context)))
						|| ("user".equals(params.get(i).get("type")) && CVUtil.getCurrentUserId(context).equals(params.get(i).get("guid")) && "create".equalsIgnoreCase(activityList.get(pos).getAction_type()) && "microblog".equalsIgnoreCase(activityList.get(pos).getObject_type()))) {		
					tmp = params.get(i).get("name");
					// Decoded the same way as the title, so indexOf can find names that contain
					// entities.
					tmp = CVUtil.decodeEntities(tmp);
					value.put("start", String.valueOf(titleStr.indexOf(tmp)));
					value.put("end",
							String.valueOf(titleStr.indexOf(tmp) + tmp.length()));
					
					value.put("name", params.get(i).get("name"));
					value.put("guid", params.get(i).get("guid"));
					value.put("type", params.get(i).get("type"));
					
					locationList.add(value);
				} 
				// When the name appears more than once, a second location covers the next match,
				// found by searching from the end of the first. Any third match stays plain.
				if(1 < CVUtil.countStringOccurrences(params.get(i).get("name"), titleStr)){// if there exists the same string,then handle
					HashMap<String, String> value1 = new HashMap<String, String>();
					value1.put("start",
							String.valueOf(titleStr.indexOf(tmp, titleStr.indexOf(tmp) + tmp.length())));
					value1.put("end", String.valueOf(titleStr.indexOf(tmp,
							titleStr.indexOf(tmp) + tmp.length())
							+ tmp.length()));
					
					value1.put("name", params.get(i).get("name"));
					value1.put("guid", params.get(i).get("guid"));
					value1.put("type", params.get(i).get("type"));
					if (params.get(i).containsKey("subtype")){
						value1.put("subtype", params.get(i).get("subtype"));
					}
					locationList.add(value1);
				}
			} else if (params.get(i).containsKey("text")
					&& !"".equals(params.get(i).get("text"))) {
				// A text param always yields a location. type is copied even when absent, and
				// getClickableSpan then passes null on, which dispatchContent sends to viewContent
				// just like the "object" default.
				tmp = params.get(i).get("text");
				tmp = CVUtil.decodeEntities(tmp);
				value.put("start", String.valueOf(titleStr.indexOf(tmp)));
				value.put("end", String.valueOf(titleStr.indexOf(tmp) + tmp.length()));
				if (params.get(i).containsKey("guid")) {// without a guid the text stays non-clickable
					value.put("guid", params.get(i).get("guid"));
				}
				
				value.put("type", params.get(i).get("type"));
				locationList.add(value);
			}
		}
		return locationList;
	}

	private void showDescription(TextView description, int pos) {
		// The description is entity-decoded once, before any of the visibility rules below.
		desc = activityList.get(pos).getDescription();
		desc = CVUtil.decodeEntities(desc);
		objectType = activityList.get(pos).getObject_type();
		actionType = activityList.get(pos).getAction_type();
		
		// An update on a blog, user or page leaves the view untouched. On a recycled row that
		// means empty text, because initElements cleared it. The same holds for moved forum topics
		// and group joins.
		if("update".equals(actionType)){
			if ("blog".equals(objectType) || "user".equals(objectType) || "page".equals(objectType)) {
			} else {
				dispatchDescription(description, desc);
			}
		}else{
			if ("forumtopic".equals(objectType)) {
				if ("movedtopic".equals(actionType)){
				} else {
					dispatchDescription(description, desc);
				}
			} else if ("group".equals(objectType)) {
				if ("join".equals(actionType)) {
				} else {
					dispatchDescription(description, desc);
				}
			} else if ("microblog".equals(objectType) && !"comment".equals(activityList.get(pos).getAction_type())
					&& titleStr.contains(activityList.get(pos).getDescription().replace("\\n", "\n"))) {
				description.setVisibility(View.GONE);
			} else if("roleupdate".equalsIgnoreCase(actionType)) {
				description.setVisibility(View.GONE);
			} else {
				dispatchDescription(description, desc);
			}
		}
	}
	
	private void dispatchDescription(TextView description,String desc) {
		description.setVisibility(View.VISIBLE);
		if (desc.contains("clearvale://")){
			description.setText(CVUtil.getClickableSpan(new SpannableString(desc), context));
			description.setMovementMethod(LinkMovementMethod.getInstance());
		}else{
			description.setText(desc);
		}
	}

	/**
	 * Size values are in pixels. Images get a 150x150 thumbnail, videos a 200x150 thumbnail, and
	 * any other type a 50x50 default icon chosen from the mime type.
	 */
	private void showFileIcon(ImageView fileIcon, ImageView downLoadFileIcon, String mimeType, int pos) {
		if (mimeType.startsWith("image")) {
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(150, 150);
			fileIcon.setLayoutParams(para);
			showImage(fileIcon, activityList.get(pos).getObject_id());
		} else if (mimeType.startsWith("video")) {
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(200, 150);
			fileIcon.setLayoutParams(para);
			showVideoImage(fileIcon, activityList.get(pos).getObject_id());
		} else {
			Bitmap bitmapFileIcon = CVUtil.getDefaultIconByFileType(context, mimeType);
			LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(50, 50);
			fileIcon.setLayoutParams(para);
			fileIcon.setImageBitmap(bitmapFileIcon);
		}
		
		// The id and mime type are read from tags at click time, and the tags are reset on every
		// bind. A listener on a recycled view therefore opens FileDownloadActivity for the row it
		// currently shows.
		fileIcon.setTag(R.id.fileId, activityList.get(pos).getObject_id());
		fileIcon.setTag(R.id.fileMimeType, activityList.get(pos).getMime_type());
		fileIcon.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, FileDownloadActivity.class);
				intent.putExtra("fileId", v.getTag(R.id.fileId).toString());
				intent.putExtra("fileMimeType", v.getTag(R.id.fileMimeType).toString());
				
				context.startActivity(intent);
			}
		});
		// The download icon shows only when is_downloadable is non-null and not "0". It turns grey
		// and unclickable if the saved-files store already holds an entry for the integer object
		// id, and a non-numeric id throws here.
		if (null != activityList.get(pos).getIs_downloadable() && !"0".equals(activityList.get(pos).getIs_downloadable())) {
			downLoadFileIcon.setVisibility(View.VISIBLE);
			// set the download picture 
			SavedFileDAO savedFileDAO = new SavedFileDAO(context);
			SavedFile savedFile = savedFileDAO.getSavedFile(Integer.valueOf(activityList.get(pos).getObject_id()));
			if (null != savedFile) {
				downLoadFileIcon.setImageResource(R.drawable.icon_download_grey);
				downLoadFileIcon.setClickable(false);
			} else {
				downLoadFileIcon.setImageResource(R.drawable.icon_download);
				downLoadFileIcon.setClickable(true);
			}
		} else {
			downLoadFileIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Forum topics use the reply wording and other types use the comment wording. Group and site
	 * rows get neither text nor a click listener, and the label is hidden.
	 */
	private void showComment(TextView comment, String commentsCount, String object_type, int pos){
		// Captured as final so the click listener can open this row's object.
		final String tempGuid = activityList.get(pos).getObject_id();
		String content = null;
		String contents = null;
		//if it is forum, content call 'reply'
		if ("forumtopic".equalsIgnoreCase(object_type)){
			content = context.getResources().getString(R.string.reply);
			contents = context.getResources().getString(R.string.replies);
		}else{
			content = context.getResources().getString(R.string.comment);
			contents = context.getResources().getString(R.string.comments);
		}
		
		if ("group".equals(object_type) || "site".equals(object_type)){
			comment.setVisibility(View.GONE);
		}else{
			if (null != commentsCount) {
				// && binds tighter than ||, so the label hides when comments are off on a
				// non-file, or for any user update. A file therefore keeps its count even with
				// comments off. A null count leaves the label's visibility as it was.
				if ("Off".equalsIgnoreCase(activityList.get(pos).getComments_on())
						&& ! "file".equalsIgnoreCase(object_type)
						|| ("update".equalsIgnoreCase(activityList.get(pos).getAction_type()) && "user".equalsIgnoreCase(object_type))) {
					comment.setVisibility(View.GONE);
				} else {
					// Example: a count of "0" shows just the singular word, "1" shows "1 " plus
					// the singular, and "5" shows "5 " plus the plural, using the reply wording
					// for forum topics.
					if ("0".equals(commentsCount)) {
						comment.setVisibility(View.VISIBLE);
						comment.setText(content);
					} else if ("1".equals(commentsCount)) {
						comment.setVisibility(View.VISIBLE);
						comment.setText(new StringBuilder(String.valueOf(commentsCount)).append(" ").append(content).toString());
					} else {
						comment.setVisibility(View.VISIBLE);
						comment.setText(new StringBuilder(String.valueOf(commentsCount)).append(" ").append(contents).toString());
					}
				}
			}

			// The object type is read back from the tag on click, and viewContent is called with
			// no action. The object id must parse as an int.
			comment.setTag(object_type);
			comment.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					viewContent(Integer.parseInt(tempGuid),v.getTag().toString(),null);
				}
			});
		}
	}
	
	@SuppressWarnings("unchecked")
	private SpannableString getClickableSpan(String text, List<HashMap<String, String>> locationList, int pos) {
		spanableInfo = new SpannableString(text);
		for (int i = 0; i < locationList.size(); i++) {
			String name =null;
			if (locationList.get(i).containsKey("name")) {
				name = locationList.get(i).get("name");
			}
			String tmpGuid = "-1";
			if (locationList.get(i).containsKey("guid")) {
				tmpGuid = locationList.get(i).get("guid");
			}
			String tmpType = "object";
			if (locationList.get(i).containsKey("type")) {
				tmpType = locationList.get(i).get("type");
			}
			
			String tmpSubtype = null;
			if (locationList.get(i).containsKey("subtype")){
				tmpSubtype = locationList.get(i).get("subtype");
			}
			
			final int guid = Integer.valueOf(tmpGuid);
			final String clickType = tmpType;
			final String subtype = tmpSubtype;
			final String clickName = name;
			if (-1 != Integer.valueOf(locationList.get(i).get("start")) && -1 != guid) {
				OnClickListener listener = new OnClickListener() {
					@Override
					public void onClick(View v) {
						dispatchContent(guid, clickType, subtype, clickName);
					}
				};
				spanableInfo.setSpan(new Clickable(listener),
						Integer.valueOf(locationList.get(i).get("start")),
						Integer.valueOf(locationList.get(i).get("end")),
						SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// The first location is made bold unless the first param is the current user, except when
		// that user is creating a microblog. This reads the params field set by showTitle for the
		// same row.
		if ((CVUtil.getCurrentUserId(context).equals(params.get(0).get("guid")))
				&& ! ("user".equals(params.get(0).get("type")) && CVUtil.getCurrentUserId(context).equals(params.get(0).get("guid")) && "create".equalsIgnoreCase(activityList.get(pos).getAction_type()) && "microblog".equalsIgnoreCase(activityList.get(pos).getObject_type()))) {
		} else {
			if (-1 != Integer.valueOf(locationList.get(0).get("start"))) {
				spanableInfo.setSpan(new StyleSpan(Typeface.BOLD), Integer.valueOf(locationList.get(0).get("start")), 
						Integer.valueOf(locationList.get(0).get("end")), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spanableInfo;
	}
	
	/**
	 * user and group open their own screens. site first asks the server whether a network page
	 * exists and shows a toast when it does not. Anything else opens viewContent with the subtype
	 * as its type and the action "viewCurrentStep".
	 */
	private void dispatchContent(int guid, String type,String subtype, String name) {
		if ("user".equalsIgnoreCase(type)) {
			viewUser(guid);
		} else if ("group".equalsIgnoreCase(type)) {
			viewCommunity(guid, name);
		} else if ("site".equalsIgnoreCase(type)) {
			if (isNetworkPageEnabled()) {
				viewNetwork(guid);
			} else {
				Toast.makeText(context, R.string.networkPageDisabled, Toast.LENGTH_LONG).show();
			}
		} else {
			viewContent(guid,subtype,"viewCurrentStep");
		}
	}
	
	/**
	 * Makes a GET request to mobile.get_context_info and blocks until it returns, with the
	 * token-expiry check turned off. It returns true only when the call succeeds and
	 * has_network_page is 1, or missing, which counts as 1. A failed call, JSON error or
	 * connection error gives false.
	 */
	private boolean isNetworkPageEnabled(){
		final String REQ_GET_CONTEXT_INFO = "mobile.get_context_info";
		String strResult = null;
		ClearvaleClient cvReqClient = null;
		try {
			cvReqClient = new ClearvaleClient(CVUtil.getCurrentNetworkURL(context), REQ_GET_CONTEXT_INFO, context);
			cvReqClient.setForceCheckTokenExpired(false);
			cvReqClient.setAuthToken(CVUtil.getCurrentUserToken(context));
			
			strResult = cvReqClient.doGet();
			if (CVUtil.isSuccess(strResult)) {
				JSONObject jsonObject = new JSONObject(strResult);
				JSONObject resultJsonObject = jsonObject.getJSONObject("result");
				int hasNetworkPage = 1;
				if (!resultJsonObject.isNull("has_network_page")) {
					hasNetworkPage = resultJsonObject.getInt("has_network_page");
				}
				if (1 == hasNetworkPage) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ConnectionException e) {
			e.printStackTrace();
		}  catch (FailException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	// view author
		@SuppressWarnings("unused")
		private void viewUser(long senderId) {
			Intent intent = new Intent();
			intent.putExtra("comeFrom", context.getResources().getString(R.string.myStreams));
			if (CVUtil.getCurrentUserId(context).equalsIgnoreCase(String.valueOf(senderId))) {// current user page
				intent.setClass(context, MyPageActivity.class);
			} else {// other user page
				intent.setClass(context, MemberViewActivity.class);
				intent.putExtra("userId", Integer.valueOf(String.valueOf(senderId)));
			}
			context.startActivity(intent);
		}
		
		//查看文件或者暂时找不到对应模块的类型
		private void viewContent(int objectId,String type,String action) {
			Intent intent = new Intent();
			
			if (null != type && "task".equalsIgnoreCase(type)) {
				intent.putExtra("task_id", String.valueOf(objectId));
				intent.setClass(context, TaskViewActivity.class);
				intent.putExtra("action", action);
			} else {
				intent.putExtra("comeFrom", context.getResources().getString(R.string.myStreams));
				intent.putExtra("fileId", String.valueOf(objectId));
				intent.putExtra("spaceName", "My Stream");
				intent.putExtra("spaceId", spaceId);
				intent.setClass(context, FileReadActivity.class);
				
				if ("forum".equalsIgnoreCase(type)) {
					intent.setClass(context, ForumViewActivity.class);
				}
				if ("poll".equalsIgnoreCase(type))
				{
					intent.setClass(context, PollViewActivity.class);
				}
			}
			
			context.startActivity(intent);
		}
		
		//查看Community
		private void viewCommunity(int communityId, String communityName) {
			Intent intent = new Intent();
			
			intent.putExtra("comeFrom", context.getResources().getString(R.string.myStreams));
			intent.putExtra("communityId", communityId);
			intent.putExtra("communityName", communityName);
			intent.setClass(context, CommunityActivity.class);
			
			context.startActivity(intent);
		}
		
		//查看Network
		private void viewNetwork(int networkId) {
			Intent intent = new Intent();
			
			intent.putExtra("comeFrom", context.getResources().getString(R.string.myStreams));
			intent.setClass(context, NetworkActivity.class);
			
			context.startActivity(intent);
		}
		
		/**
		 * The large thumbnail URL is built on the client's root URL plus
		 * /dl/file/{id}/thumbnail/large. A separate ImageDownloader with the image placeholder
		 * loads it into the view.
		 */
		private void showImage(ImageView fileIcon, String fileId) {
			String networkURL = CVUtil.getCurrentNetworkURL(context);
			String userToken = CVUtil.getCurrentUserToken(context);
			
			final String REQ_DOWNLOAD_FILE = "mobile.download_file";
			ClearvaleClient cvClient = new ClearvaleClient(networkURL, REQ_DOWNLOAD_FILE, context);
			cvClient.addParameter(new BasicNameValuePair("document_id", fileId));
			cvClient.setAuthToken(userToken);
			
			String file_preview_url = cvClient.getRootURL().append("/dl/file/").append(fileId).append("/thumbnail/large").toString();
			ImageDownloader imageDownloader = new ImageDownloader(context, R.drawable.icon_default_image);
			imageDownloader.download(file_preview_url, fileIcon);
		}
		
	private void showVideoImage(ImageView fileIcon, String fileId) {
		String networkURL = CVUtil.getCurrentNetworkURL(context);
		String userToken = CVUtil.getCurrentUserToken(context);

		final String REQ_DOWNLOAD_FILE = "mobile.download_file";
		ClearvaleClient cvClient = new ClearvaleClient(networkURL, REQ_DOWNLOAD_FILE, context);
		cvClient.addParameter(new BasicNameValuePair("document_id", fileId));
		cvClient.setAuthToken(userToken);
		
		// Videos use the small thumbnail under /pg/nvideo/{id} instead of the file download path.
		String file_preview_url = cvClient.getRootURL().append("/pg/nvideo/").append(fileId).append("/thumbnail/small").toString();
		ImageDownloader imageDownloader = new ImageDownloader(context,R.drawable.icon_default_image);
		imageDownloader.download(file_preview_url, fileIcon);
	}

	/**
	 * A span that forwards clicks to the given listener. ClickableSpan.onClick and
	 * OnClickListener.onClick have the same signature, so one method serves both. Links are drawn
	 * in the LinkColor resource without an underline.
	 */
	private class Clickable extends ClickableSpan implements OnClickListener {
		private final View.OnClickListener mListener;

		public Clickable(View.OnClickListener l) {
			mListener = l;
		}

		public void onClick(View v) {
			mListener.onClick(v);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setColor(context.getResources().getColor(R.color.LinkColor));
			ds.setUnderlineText(false);
		}
	}
}
