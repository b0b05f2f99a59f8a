/*
 * Shows one category of recent items (members, communities or uploads) chosen by the "comFrom"
 * extra, which defaults to members. Items load from RecentDAO on a background thread and are
 * stored in recentItemList. A message to the handler then switches, on the UI thread, from the
 * loading view to either the list or the empty view. The results of clearAll, which deletes the
 * category's items through the DAO, also reach the screen only through the handler. Tapping a
 * member or community row opens its page, while upload rows have no click action.
 */
package com.quarorel.clearvale.activities.recent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityActivity;
import com.quarorel.clearvale.activities.members.MemberViewActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.adapters.RecentListAdapter;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

import java.util.List;

/**
 * recent list activity for members communitites uploadfile
 */
public class RecentListActivity extends Activity {
	/**
	 * Message codes read by the handler's switch. Their values only need to differ from one
	 * another.
	 */
	private static final int GROUP_NO_RECENT_ITEM = 1005;
	private static final int GROUP_RECENT_LOAD_DONE = 1006;
	private static final int GROUP_DELETED_SUCCESS = 1008;
	private static final int GROUP_DELETED_FAIL = 1009;

	private ListView recentListView;
	RecentListAdapter recentListAdapter;
	private List<RecentItem> recentItemList;
	private RecentDAO recentDAO;
	int comFrom;
	private LinearLayout recentMainView;
	private LinearLayout noRecentLayout;
	private LinearLayout loadingLayout;

	/**
	 * The handler is created with the activity on the main thread, so handleMessage runs there. It
	 * looks up the three layouts again on every message.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			recentMainView = (LinearLayout) findViewById(R.id.recentMainView);
			noRecentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
			loadingLayout = (LinearLayout)findViewById(R.id.fullscreenLoading);
			switch (msg.what) {
			case GROUP_RECENT_LOAD_DONE:
				loadingLayout.setVisibility(View.GONE);
				// A null list and an empty list both show the "no item found" view instead of the
				// list.
				if (recentItemList == null || recentItemList.size() == 0) {
					noRecentLayout.setVisibility(View.VISIBLE);
				} else {
					recentMainView.setVisibility(View.VISIBLE);
					// The adapter is only built here, so recentListAdapter stays null until a load
					// returns at least one item.
					setRecentData(comFrom);
				}
				break;
			case GROUP_NO_RECENT_ITEM:
				// Sent by clearAll when there is nothing to delete.
				Toast.makeText(RecentListActivity.this,
						R.string.noMoreRecentItems,
						Toast.LENGTH_LONG).show();
				break;
			case GROUP_DELETED_SUCCESS:
				// After a successful delete, the list is hidden, the empty view is shown, and the
				// adapter's list is emptied so the rows disappear.
				recentMainView.setVisibility(View.GONE);
				noRecentLayout.setVisibility(View.VISIBLE);
				recentListAdapter.getList().clear();
				recentListAdapter.notifyDataSetChanged();
				break;
			case GROUP_DELETED_FAIL:
				new AlertDialog.Builder(RecentListActivity.this)
				.setMessage(R.string.operationError).setCancelable(false)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {}
				}).create().show();
				break;
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recent_list);
		recentListView = (ListView) findViewById(R.id.recentList);
		// If the extra is missing, the member category is used.
		comFrom = getIntent().getIntExtra("comFrom", Constant.RECENT_MEMBER);

		recentDAO = new RecentDAO(this);
		// The DAO query runs off the main thread. The handler receives the list through the field,
		// and the "loadDone" object attached to the message is never read.
		new Thread() {
			@Override
			public void run() {
				recentItemList = getRecentItems(comFrom);
				Message msg = handler.obtainMessage(GROUP_RECENT_LOAD_DONE,
						"loadDone");
				handler.sendMessage(msg);
			}
		}.start();
	}

	private List<RecentItem> getRecentItems(int comFrom) {
		return recentDAO.getRecentItems(comFrom);
	}

	private void setRecentData(int comFrom) {
		switch (comFrom) {
		case Constant.RECENT_MEMBER:
			recentListAdapter = new RecentListAdapter(this, recentItemList,
					recentListView, Constant.RECENT_MEMBER);
			// Rows are looked up through the adapter's list by position, so the tapped row and its
			// data stay aligned.
			recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					viewUser(recentListAdapter.getList().get(position)
							.getMemberId());
				}
			});
			break;
		case Constant.RECENT_COMMUNITY:
			recentListAdapter = new RecentListAdapter(this, recentItemList,
					recentListView, Constant.RECENT_COMMUNITY);
			recentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					viewCommunity(recentListAdapter.getList().get(position)
							.getCommunityId(), recentListAdapter.getList()
							.get(position).getName(), recentListAdapter
							.getList().get(position).getIcon());
				}
			});
			break;
		// Upload rows get no click listener, so tapping them does nothing.
		case Constant.RECENT_UPLOADS:
			recentListAdapter = new RecentListAdapter(this, recentItemList,
					recentListView, Constant.RECENT_UPLOADS);
			break;
		}
		this.recentListView.setAdapter(recentListAdapter);
	}

	/**
	 * view user detail activity
	 * 
	 * @param memberId
	 *            long
	 */
	private void viewUser(long memberId) {
		Intent mIntent = new Intent();
		mIntent.putExtra("comeFrom", getResources().getString(R.string.recentItems));
		// Compares the current user id text with the member id, ignoring case. A match opens the
		// user's own page and passes no userId extra.
		if (CVUtil.getCurrentUserId(this).equalsIgnoreCase(String.valueOf(memberId))) {
			mIntent.setClass(this, MyPageActivity.class);
		} else {
			mIntent.setClass(this, MemberViewActivity.class);
			// The long is converted to an Integer through its string form, for example 42L gives
			// "42" and then 42. An id above Integer.MAX_VALUE would throw NumberFormatException.
			mIntent.putExtra("userId", Integer.valueOf(String.valueOf(memberId)));
		}
		startActivity(mIntent);
	}

	/**
	 * view community activity
	 * 
	 * @param communityId
	 *            int
	 * @param communityName
	 *            String
	 * @param communityIcon
	 *            String
	 */
	private void viewCommunity(int communityId, String communityName,
			String communityIcon) {
		Intent nextActivity = new Intent();
		nextActivity.putExtra("comeFrom", getResources().getString(R.string.recentItems));
		nextActivity.putExtra("communityId", communityId);
		nextActivity.putExtra("communityName", communityName);
		nextActivity.putExtra("communityIcon", communityIcon);
		nextActivity.setClass(this, CommunityActivity.class);
		startActivity(nextActivity);
	}

	/**
	 * clear all recent item
	 */
	public void clearAll() {
		// The DAO delete runs synchronously on the calling thread, and only the display update
		// goes through the handler. Exactly one message is sent: success, failure, or no items.
		Message message = new Message();
		// If the background load has not finished, the list is still null and this reports "no
		// more items" instead of deleting.
		if (recentItemList != null && recentItemList.size() != 0) {
			if (recentDAO.deleteRecentItems(comFrom)) {
				message.what = GROUP_DELETED_SUCCESS;
			}else{
				message.what = GROUP_DELETED_FAIL;
			}
		} else {
			message.what = GROUP_NO_RECENT_ITEM;
		}
		handler.sendMessage(message);
	}

}
