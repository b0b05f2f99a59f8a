/*
 * Shows User entries in member_item rows and reuses rows through ViewHolder tags. Each row has an
 * icon, an optional pronunciation line and the user's name. The icon comes from a bundled drawable
 * when its URL ends in "defaultsmall.gif" and is downloaded otherwise. Guests, meaning is_guest
 * equal to 1, get a red star in front of the name. getItemId returns the user's own id instead of
 * the list position.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.List;

public class MemberListAdapter extends BaseAdapter {

	private List<User> users = null;

	private LayoutInflater mInflater = null;
	ListView listView;
	private Context mContext;

	private final ImageDownloader imageDownloader;

	public MemberListAdapter(Context context, List<User> users,
			ListView listView) {
		this.users = users;
		this.mInflater = LayoutInflater.from(context);
		this.listView = listView;
		this.mContext = context;
		imageDownloader = new ImageDownloader(context,
				R.drawable.icon_default_person);
	}

	@Override
	public int getCount() {
		return users != null ? users.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return users != null && users.size() > 0 && position >= 0
				&& position < users.size() ? users.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Unlike getItem, this has no bounds check, so an out-of-range position throws.
		return users.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		User user = users.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.member_item, null);
			holder = new ViewHolder();
			holder.userIcon = (ImageView) convertView
					.findViewById(R.id.memberIcon);
			holder.userName = (TextView) convertView
					.findViewById(R.id.memberName);
			holder.userPro = (TextView) convertView.findViewById(R.id.userPro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (user.getIcon() != null
				&& user.getIcon().endsWith("defaultsmall.gif")) {
			holder.userIcon.setImageResource(R.drawable.icon_default_person);
		} else {
			imageDownloader.download(user.getIcon(), holder.userIcon);
		}

		// Pronunciation line: last name, then first name
		StringBuffer name = new StringBuffer();
		if (user.getPron_last() != null && !"".equals(user.getPron_last())) {
			name.append(user.getPron_last());
		}
		if (user.getPron_first() != null && !"".equals(user.getPron_first())) {
			// The three spaces are added even when there is no last name. Last "X" with first "Y"
			// gives "X   Y", and first "Y" alone gives "   Y".
			name.append("   ");
			name.append(user.getPron_first());
		}
		if (name.length() > 0) {
			// The text is cleared as well, so a recycled
			// row does not keep the previous name.
			holder.userPro.setVisibility(View.VISIBLE);
			holder.userPro.setText(name.toString());
		} else {
			holder.userPro.setVisibility(View.GONE);
			holder.userPro.setText("");
		}
		// Guests get a red leading star
		if (user.getIs_guest() == 1) {
			SpannableStringBuilder nameStr = new SpannableStringBuilder("*"
					+ user.getName());
			// The span covers index 0 to 1, which is only the "*", so the name itself keeps the
			// default color.
			nameStr.setSpan(new ForegroundColorSpan(Color.RED), 0, 1,
					Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
			holder.userName.setText(nameStr);
		} else if (user.getIs_guest() == 0) {
			// Concatenating with the leading space turns the fromHtml result into a plain String,
			// so tags are stripped and no styling is kept.
			holder.userName.setText(" " + Html.fromHtml(user.getName()));
		}
		convertView.setBackgroundResource(R.drawable.list_selector);
		return convertView;
	}

	static class ViewHolder {
		ImageView userIcon;
		TextView userName;
		TextView userPro;
	}

	/**
	 * Returns the list the adapter reads from, not a copy.
	 */
	public List<User> getUserList() {
		return users;
	}
}
