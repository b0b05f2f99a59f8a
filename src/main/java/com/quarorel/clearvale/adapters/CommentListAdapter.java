/*
 * Binds a list of Comment objects to comment_item rows, one row per position. getView inflates a
 * new row on every call and ignores the recycled view. setCommentItem then looks up the row's four
 * child views into instance fields, and showOwnerIcon and showComment read those fields, so both
 * must run after the lookup for the same row. Icons load through an ImageDownloader that falls
 * back to the default person drawable. Tapping an icon opens that commenter's user view, passing
 * along the task title given to the constructor.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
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
import com.quarorel.clearvale.model.Comment;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {
	private Context context = null;
	private List<Comment> commentList = null;
	ListView commentListView;
	TextView ownerNameView;
	TextView commentView;
	TextView createdTimeView;
	ImageView ownerIconView;
	private LayoutInflater mInflater;
	private final ImageDownloader imageDownloader;
	private String taskTitle;

	public CommentListAdapter(Context context, List<Comment> commentList,
			ListView commentListView,String taskTitle) {
		super();
		this.context = context;
		this.commentList = commentList;
		this.commentListView = commentListView;
		this.taskTitle =taskTitle;
		mInflater = LayoutInflater.from(context);
		imageDownloader = new ImageDownloader(context, R.drawable.icon_default_person);

	}

	@Override
	public int getCount() {
		
		// A null list counts as empty, so the adapter can be built before any comments have
		// arrived.
		return commentList != null ? commentList.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return commentList != null && commentList.size() > 0
				&& index >= 0 && index < commentList.size() ? commentList.get(index)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int index, View commentItemView, ViewGroup parent) {
		
		// A new row is inflated on every call, so no text, click listener or movement method from
		// an earlier row can carry over into this one.
		commentItemView = mInflater.inflate(R.layout.comment_item, null);
		setCommentItem(commentItemView, index);
		return commentItemView;
	}

	private void setCommentItem(View commentItemView, int index) {
		ownerIconView =(ImageView)commentItemView.findViewById(R.id.ownerIconView);
		ownerNameView = (TextView) commentItemView.findViewById(R.id.ownerNameView);
		commentView = (TextView) commentItemView.findViewById(R.id.contentView);
		createdTimeView = (TextView) commentItemView.findViewById(R.id.createdTimeView);
		showOwnerIcon(index);
		showComment(index);
	}

	private void showOwnerIcon(int index) {
		// Icon URLs ending in "defaultsmall.gif" are drawn from the bundled drawable instead of
		// being downloaded; a null URL goes on to the downloader.
		if (commentList.get(index).owner_icon != null && commentList.get(index).owner_icon.endsWith("defaultsmall.gif")) {
			ownerIconView.setImageResource(R.drawable.icon_default_person);
		} else {
			imageDownloader.download(commentList.get(index).owner_icon, ownerIconView);
		}
		// owner_id must be a decimal number, because Long.parseLong throws NumberFormatException
		// otherwise and the row fails. The value is captured as final so the click listener can
		// use it later.
		final long userId = Long.parseLong(commentList.get(index).owner_id);
		ownerIconView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				CVUtil.goUserView(view.getContext(), userId, taskTitle);
			}
			
		});
	}
	
	private void showComment(int index) {
		ownerNameView.setText(Html.fromHtml(commentList.get(index).owner));
		createdTimeView.setText(CVUtil.getFriendlyTime(Long.parseLong(commentList.get(index).time_created),context));

		String content = CVUtil.decodeEntities(commentList.get(index).desc);
		if (content.contains("clearvale://")) {
			commentView.setText(CVUtil.getClickableSpan(new SpannableString(content),context));
		commentView.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			commentView.setText(content);
		}
	}

}
