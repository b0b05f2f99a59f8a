package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.util.AsyncImageLoader;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageDownloader;
import com.quarorel.clearvale.util.ImageLoaderCallback;
import com.google.gson.JsonObject;

import java.util.List;

public class FileDetailsAdapter extends BaseAdapter {
	private List<JsonObject> comments;
	private Context mContext;
	private LayoutInflater mInflater;
	private ListView listView;
	private ImageDownloader imageDownloader;

	public FileDetailsAdapter(Context context, List<JsonObject> comments,
			ListView listView) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		this.comments = comments;
		this.listView = listView;
		imageDownloader = new ImageDownloader(context, R.drawable.icon_default_person);
	}

	@Override
	public int getCount() {
		return comments == null ? 0 : comments.size();
	}

	@Override
	public Object getItem(int position) {

		return null;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Every key read below must be present. Gson's JsonObject.get returns null for a missing
		// key, so the following getAsString call would throw NullPointerException.
		JsonObject currentItem = comments.get(position);

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.file_comment_item, null);
			holder.ownerName = (TextView) convertView
					.findViewById(R.id.fileCommentOwner);
			holder.postTime = (TextView) convertView
					.findViewById(R.id.fileCommentTime);

			holder.comment = (TextView) convertView
					.findViewById(R.id.fileCommentContent);

			holder.profileIcon = (ImageView) convertView
					.findViewById(R.id.fileCommentorProfileIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		String content = currentItem.get("desc").getAsString();
		// Text with a link keeps the raw desc and is wrapped in clickable spans. Any other text
		// first passes through CVUtil.replaceCRLF and is then rendered with Html.fromHtml.
		if (content.contains("clearvale://")) {
			holder.comment.setText(CVUtil.getClickableSpan(
					new SpannableString(currentItem.get("desc").getAsString()),
					mContext));
			holder.comment.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			content = CVUtil.replaceCRLF(currentItem.get("desc").getAsString());
			holder.comment.setText(Html.fromHtml(content));
		}

		String profileUrl = currentItem.get("owner_icon").getAsString();
		imageDownloader.download(profileUrl, holder.profileIcon);
		
		holder.ownerName.setText(Html.fromHtml(currentItem.get("owner")
				.getAsString()));
		// time_created is parsed into a long, and a non-numeric string throws
		// NumberFormatException.
		long seconds = Long.valueOf(currentItem.get("time_created")
				.getAsString());
		holder.postTime.setText(CVUtil.getFriendlyTime(seconds,
				mContext));

		return convertView;
	}

	protected void showProfileImage(final String url, View rootView) {
		ImageView profileIcon = (ImageView) rootView
				.findViewById(R.id.fileOwnerProfileIcon);
		// The URL is set as the tag before loading so that the callback can find this same view
		// with listView.findViewWithTag. The value returned by loadDrawable is shown at once, and
		// the callback sets the image again when it delivers the drawable for imageUrl.
		profileIcon.setTag(url);

		Drawable cacheImage = AsyncImageLoader.getAsyncImageLoader()
				.loadDrawable(url, new ImageLoaderCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView proIcon = (ImageView) listView
								.findViewWithTag(imageUrl);
						proIcon.setImageDrawable(imageDrawable);
					}
				});
		profileIcon.setImageDrawable(cacheImage);
	}

	/**
	 * Returns the list the adapter reads from, as a raw List.
	 */
	public List getCommentList() {
		return comments;
	}

	static class ViewHolder {
		ImageView profileIcon;
		TextView ownerName;
		TextView postTime;
		TextView comment;
	}
}
