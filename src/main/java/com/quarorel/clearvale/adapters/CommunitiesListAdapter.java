/*
 * Shows communities in community_item rows and reuses recycled rows through ViewHolder tags. Each
 * row's look depends on CVUtil.isExternalMembersAllowed. When it is true, the second line shows
 * the community type if one is set and the creator otherwise, and names are rendered as HTML with
 * a star for non-zero space types. When it is false, the row shows the plain name and the creator.
 * Icons are downloaded with the communities icon as fallback. Name search goes through the single
 * lazily built CommunityFilter, whose publishResults swaps the list that every other method reads.
 */
package com.quarorel.clearvale.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Filtering replaces communityList with the matching subset of the list held when the first filter
 * ran, so getCount, getItem and getView all follow the latest filter result.
 */
public class CommunitiesListAdapter extends BaseAdapter implements Filterable {

	private Context context = null;
	private List<Community> communityList = null;

	ListView listView;

	private LayoutInflater mInflater;

	private CommunityFilter mFilter;

	/** The unfiltered list, kept when the first filter runs; every filter searches it. */
	private List<Community> mOriginalValues;

	private final ImageDownloader imageDownloader;

	public CommunitiesListAdapter(Context context,
			List<Community> communityList, ListView listView) {
		super();
		this.context = context;
		this.communityList = communityList;
		this.listView = listView;
		mInflater = LayoutInflater.from(context);
		imageDownloader = new ImageDownloader(context, R.drawable.icon_communities);
	}

	@Override
	public int getCount() {
		return communityList != null ? communityList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return communityList != null && communityList.size() > 0
				&& position >= 0 && position < communityList.size() ? communityList.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the current list. After any filter has run, this is the filter's result list rather
	 * than the list passed to the constructor.
	 */
	public List<Community> getList() {
		return communityList;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.community_item, null);
			holder = new ViewHolder();
			holder.communityName = (TextView) convertView.findViewById(R.id.communityName);
			holder.communityOwnerName = (TextView) convertView.findViewById(R.id.communityOwnerName);
			holder.updatedTime = (TextView) convertView.findViewById(R.id.updateTime);
			holder.communityIcon = (ImageView) convertView.findViewById(R.id.communityIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String url = communityList.get(position).getIcon();
		// The icon view's tag is set to this row's URL on every bind, because a recycled view may
		// still carry the URL of the row it showed before.
		holder.communityIcon.setTag(url);
		imageDownloader.download(url, holder.communityIcon);
		
		// time_updated must parse as a long; otherwise Long.parseLong throws NumberFormatException
		// while the row is being bound.
		holder.updatedTime.setText(context.getResources().getString(R.string.updated) + " "
						+ CVUtil.getFriendlyTime(Long.parseLong(communityList.get(position).getTime_updated()), context));

		if (CVUtil.isExternalMembersAllowed(context)) {
			
			// A null or empty space type name falls back to the "created by" line with the owner's
			// name.
			if(communityList.get(position).getSpace_type_name() != null && !"".equalsIgnoreCase(communityList.get(position).getSpace_type_name())) {
				holder.communityOwnerName.setText(Html.fromHtml(context.getResources().getString(R.string.communityType) + communityList.get(position).getSpace_type_name()));
			} else {
				holder.communityOwnerName.setText(Html.fromHtml(context.getResources().getString(R.string.createdBy) + " " + communityList.get(position).getOwner_name()));
			}
			
			// Communities with a non-zero space type are marked with a red star
			if (communityList.get(position).getSpace_type() != null && !"0".equalsIgnoreCase(communityList.get(position).getSpace_type())) {
				holder.communityName.setText(Html.fromHtml(Constant.RED_STAR + communityList.get(position).getName()));
			} else {
				// A null or "0" space type shows the name without the star.
				holder.communityName.setText(Html.fromHtml(communityList.get(position).getName()));
			}
		} else {

			// In this branch the name is set as raw text, so any HTML markup in it appears
			// literally instead of being rendered.
			holder.communityName.setText(communityList.get(position).getName());
			holder.communityOwnerName.setText(Html.fromHtml(context.getResources().getString(R.string.createdBy) + " "
							+ communityList.get(position).getOwner_name()));
		}
		convertView.setBackgroundResource(R.drawable.list_selector);
		return convertView;
	}

	static class ViewHolder {
		TextView communityName;
		TextView communityOwnerName;
		TextView updatedTime;
		ImageView communityIcon;
	}

	@Override
	public Filter getFilter() {
		// A single filter instance is created on first use and reused for every later search.
		if (mFilter == null) {
			mFilter = new CommunityFilter();
		}
		return mFilter;
	}

	private class CommunityFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			List<Community> newValues = new ArrayList<Community>();
			if (mOriginalValues == null) {
				// The snapshot is copied only on the first filter call. Items added to the
				// original list after that point are never searched.
				mOriginalValues = new ArrayList<Community>(communityList);
			}
			// A null or empty query restores the whole snapshot, as a new list.
			if (prefix == null || prefix.length() == 0) {
				newValues.addAll(mOriginalValues);
				results.values = newValues;
				results.count = newValues.size();
			} else {
				// Matching is a case-insensitive substring test, not a prefix test: the query
				// "dev" matches "Web Development".
				String prefixString = prefix.toString().toLowerCase();
				String valueText;

				List<Community> values = mOriginalValues;
				final int count = values.size();
				for (int i = 0; i < count; i++) {
					Community value = values.get(i);
					// Every community name must be non-null, since toLowerCase is called on it.
					valueText = value.getName();

					if (valueText.toLowerCase().contains(prefixString)) {
						newValues.add(value);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}
			return results;

		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The list is replaced even when it is empty, so a search with no matches leaves the
			// adapter with zero rows.
			communityList = (List<Community>) results.values;
			// When there are matches, the list is refreshed. With zero matches, a centered toast
			// is shown and the data set is invalidated.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				CVUtil.toastInCenter(listView.getContext(), R.string.noMatchingCommunity);
				notifyDataSetInvalidated();
			}
		}

	}
}
