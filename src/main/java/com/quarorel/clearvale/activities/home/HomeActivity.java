/*
 * Shows the home grid for the network whose stored row id arrives in the "id" extra. It picks a
 * portrait or landscape layout and fills the grid with an icon, label and hidden id per entry, and
 * a tap is routed to a feature activity by that hidden id. Entries for saved files, tasks, members
 * and the network page are dropped when CVUtil reports them disabled. When external members are
 * allowed, the members label becomes the participants string. The header shows the network name
 * and a logout button that sets the network's status to "0" and returns to NetworkListActivity,
 * and Back also goes there.
 */
package com.quarorel.clearvale.activities.home;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.communities.CommunityListMainActivity;
import com.quarorel.clearvale.activities.members.MemberListActivity;
import com.quarorel.clearvale.activities.members.MembersActivity;
import com.quarorel.clearvale.activities.mypage.MyPageActivity;
import com.quarorel.clearvale.activities.mystreams.MyStreamsActivity;
import com.quarorel.clearvale.activities.network.NetworkActivity;
import com.quarorel.clearvale.activities.network.NetworkListActivity;
import com.quarorel.clearvale.activities.recent.RecentActivity;
import com.quarorel.clearvale.activities.savedfiles.PSavedFilesActivity;
import com.quarorel.clearvale.activities.savedfiles.SavedFilesActivity;
import com.quarorel.clearvale.activities.tasks.TaskActivity;
import com.quarorel.clearvale.model.Network;
import com.quarorel.clearvale.service.NetworkManager;
import com.quarorel.clearvale.service.SavedFileDAO;
import com.quarorel.clearvale.util.CVUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeActivity extends Activity {

	/**
	 * Kept in the same order as the homePageTexts and homePageIds resource arrays, because
	 * prepareHomePageData pairs the three filtered arrays by index.
	 */
	private static Integer[] images = new Integer[] { R.drawable.icon_mystreams, R.drawable.icon_tasks,
			R.drawable.icon_myprofile, R.drawable.icon_members, R.drawable.icon_communities, R.drawable.icon_recent,
			R.drawable.icon_files_offline, R.drawable.icon_network };

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		// select layout source according orientation
		if (Configuration.ORIENTATION_PORTRAIT == this.getResources().getConfiguration().orientation) {
			setContentView(R.layout.home_vertical);
		}
		else {
			setContentView(R.layout.home_horizontal);
		}

		GridView homeView = (GridView) findViewById(R.id.gridview);
		homeView.setAdapter(prepareHomeAdapter());

		setNavigationActions(homeView);

		// Must follow setContentView and come before setHeader, whose lookups need the views of
		// R.layout.header.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);

		setHeader();

		// clear the locally saved files when saved files are disabled for the current network
		if (!CVUtil.isCurrentNetworkSavedFileEnabled(HomeActivity.this)) {

			SavedFileDAO savedFileDAO = new SavedFileDAO(this);
			savedFileDAO.clearSavedFiles(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
		}
	}

	private void setHeader() {
		Intent intent = getIntent();

		// The "id" extra must be a decimal string; a missing extra makes parseInt throw
		// NumberFormatException.
		final int _id = Integer.parseInt(intent.getStringExtra("id"));

		NetworkManager networkManager = new NetworkManager(this);
		Network network = networkManager.getNetwork(_id);

		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(network.getName());

		// the logout button need to show
		Button rightButton = (Button) findViewById(R.id.buttonHeaderRight);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(R.string.buttonLogout);

		networkManager.close();

	}

	/**
	 * Action of the header's right button, which setHeader labels as logout.
	 */
	public void doNext(View view) {
		logout(view);
	}

	private void logout(View view) {

		// Reuses the launching intent, so NetworkListActivity receives the original "id" extra
		// plus username and network.
		Intent intent = this.getIntent();
		final int _id = Integer.parseInt(intent.getStringExtra("id"));

		NetworkManager networkManager = new NetworkManager(view.getContext());
		Network network = networkManager.getNetwork(_id);

		// Status "0" is written to storage before the screen is left.
		network.setStatus("0");
		networkManager.updateNetwork(network);

		networkManager.close();

		intent.putExtra("username", network.getUserId());
		intent.putExtra("network", network.getUrl());

		intent.setClass(view.getContext(), NetworkListActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);

		// Finished so that home is not left on the back stack after logout.
		HomeActivity.this.finish();
	}

	private void setNavigationActions(GridView gridView) {

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Routing reads the hidden id from the tapped view rather than using position, so
				// filtered-out entries do not shift targets.
				TextView idView = (TextView) v.findViewById(R.id.homeHiddenId);

				String selectedIconId = idView.getText().toString();

				Intent intent = new Intent();

				if ("myStreams".equalsIgnoreCase(selectedIconId)) {

					intent.setClass(HomeActivity.this, MyStreamsActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				else if ("tasks".equalsIgnoreCase(selectedIconId)) {
					intent.setClass(HomeActivity.this, TaskActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				else if ("myPage".equalsIgnoreCase(selectedIconId)) {
					intent.setClass(HomeActivity.this, MyPageActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				else if ("members".equalsIgnoreCase(selectedIconId)) {
					// Members opens MembersActivity when external members are allowed, and
					// MemberListActivity otherwise.
					if (CVUtil.isExternalMembersAllowed(HomeActivity.this)) {
						intent.setClass(HomeActivity.this, MembersActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
					else {
						intent.setClass(HomeActivity.this, MemberListActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.fade, R.anim.hold);
					}
				}
				else if ("communities".equalsIgnoreCase(selectedIconId)) {

					intent.setClass(HomeActivity.this, CommunityListMainActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				else if ("recent".equalsIgnoreCase(selectedIconId)) {

					intent.setClass(HomeActivity.this, RecentActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				else if ("savedFiles".equalsIgnoreCase(selectedIconId)) {

					// The check is called up to twice. A result of 0 opens SavedFilesActivity and
					// -1 opens PSavedFilesActivity; any other value starts nothing, though the
					// transition below still runs.
					if (0 == CVUtil.isSavedFileAPIEnable(HomeActivity.this)) {

						// not p api
						intent.setClass(HomeActivity.this, SavedFilesActivity.class);
						startActivity(intent);

					}
					else if (-1 == CVUtil.isSavedFileAPIEnable(HomeActivity.this)) {
						// p api
						intent.setClass(HomeActivity.this, PSavedFilesActivity.class);
						startActivity(intent);
					}

					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
				else if ("network".equalsIgnoreCase(selectedIconId)) {
					intent.setClass(HomeActivity.this, NetworkActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.fade, R.anim.hold);
				}
			}
		});
	}

	private SimpleAdapter prepareHomeAdapter() {

		// texts and ids are parallel arrays; the loop runs over texts.length, so ids must be at
		// least as long.
		String[] texts = getResources().getStringArray(R.array.homePageTexts);
		String[] ids = getResources().getStringArray(R.array.homePageIds);

		HashMap<String, String> textMap = new HashMap<String, String>();
		for (int i = 0; i < texts.length; i++) {
			// The replaced members label is stored in both texts and textMap, so filterIconsText
			// later matches against the label that is actually shown.
			if ("members".equalsIgnoreCase(ids[i])) {
				boolean isExternalMembersAllowed = CVUtil.isExternalMembersAllowed(HomeActivity.this);
				if (isExternalMembersAllowed) {
					texts[i] = getResources().getString(R.string.participants);
					textMap.put(ids[i], texts[i]);
				}
				else {
					textMap.put(ids[i], texts[i]);
				}
			}
			else {
				textMap.put(ids[i], texts[i]);
			}
		}

		// Each of the three filters applies the same four flags independently: icons by drawable
		// id, texts by label and ids by id string. Their lists must stay in step, or icons, labels
		// and targets get mismatched.
		Integer[] filteredIcons = filterIcons();
		String[] filteredTexts = filterIconsText(texts, textMap);
		String[] filteredTextIds = filterIconsTextIds(ids);

		SimpleAdapter homeAdapter = new SimpleAdapter(this, prepareHomePageData(filteredIcons, filteredTexts,
				filteredTextIds), R.layout.grid_item, new String[] { "imageView", "imageTitle", "homeHiddenId" },
				new int[] { R.id.imageView, R.id.imageTitle, R.id.homeHiddenId });

		return homeAdapter;
	}

	private String[] filterIconsText(String[] texts, HashMap<String, String> textMap) {
		boolean savedFileEnabled = CVUtil.isCurrentNetworkSavedFileEnabled(this);
		boolean isNetworkEnabled = CVUtil.isNetworkPageEnabled(this);
		boolean isMembersEnabled = CVUtil.isMembersPageEnabled(this);
		boolean isTaskEnabled = CVUtil.isTaskEnabled(this);
		ArrayList<String> result = new ArrayList<String>();

		for (int i = 0; i < texts.length; i++) {
			// Texts are matched through their label, so all four ids must appear in homePageIds;
			// otherwise textMap.get returns null and this throws. Two entries sharing a disabled
			// label would both be dropped.
			if ((textMap.get("savedFiles").equalsIgnoreCase(texts[i]) && !savedFileEnabled)
					|| (textMap.get("network").equalsIgnoreCase(texts[i]) && !isNetworkEnabled)
					|| (textMap.get("members").equalsIgnoreCase(texts[i]) && !isMembersEnabled)
					|| (textMap.get("tasks").equalsIgnoreCase(texts[i]) && !isTaskEnabled)
					) {}
			else {
				result.add(texts[i]);
			}
		}

		String[] resultArray = new String[result.size()];
		return result.toArray(resultArray);
	}

	private String[] filterIconsTextIds(String[] ids) {
		boolean savedFileEnabled = CVUtil.isCurrentNetworkSavedFileEnabled(this);
		boolean isNetworkEnabled = CVUtil.isNetworkPageEnabled(this);
		boolean isMembersEnabled = CVUtil.isMembersPageEnabled(this);
		boolean isTaskEnabled = CVUtil.isTaskEnabled(this);
		ArrayList<String> result = new ArrayList<String>();

		for (int i = 0; i < ids.length; i++) {
			if (("savedFiles".equalsIgnoreCase(ids[i]) && !savedFileEnabled)
					|| ("network".equalsIgnoreCase(ids[i]) && !isNetworkEnabled)
					|| ("members".equalsIgnoreCase(ids[i]) && !isMembersEnabled)
					|| ("tasks".equalsIgnoreCase(ids[i]) && !isTaskEnabled)
					) {}
			else {
				result.add(ids[i]);
			}
		}

		String[] resultArray = new String[result.size()];
		return result.toArray(resultArray);
	}

	private Integer[] filterIcons() {

		boolean savedFileEnabled = CVUtil.isCurrentNetworkSavedFileEnabled(this);
		boolean isTaskEnabled = CVUtil.isTaskEnabled(this);
		boolean isMembersEnabled = CVUtil.isMembersPageEnabled(this);
		boolean isNetworkEnabled = CVUtil.isNetworkPageEnabled(this);

		ArrayList<Integer> result = new ArrayList<Integer>();

		for (int i = 0; i < images.length; i++) {
			// Example: with 8 icons and tasks and network disabled, the loop skips icon_tasks and
			// icon_network and returns 6, matching the 6 texts and ids.
			if (!savedFileEnabled && R.drawable.icon_files_offline == images[i]) {
				continue;
			}
			if (!isTaskEnabled && R.drawable.icon_tasks == images[i]) {
				continue;
			}
			if (!isNetworkEnabled && R.drawable.icon_network == images[i]) {
				continue;
			}
			if (!isMembersEnabled && R.drawable.icon_members == images[i]) {
				continue;
			}
			result.add(images[i]);
		}

		Integer[] resultArray = new Integer[result.size()];
		return result.toArray(resultArray);
	}

	private List<Map<String, Object>> prepareHomePageData(Integer[] images, String[] texts, String[] ids) {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map;
		// The bound is the texts length, so images and ids must each hold at least that many
		// entries or this throws ArrayIndexOutOfBoundsException.
		for (int i = 0, j = texts.length; i < j; i++) {
			map = new HashMap<String, Object>();
			map.put("imageView", images[i]);
			map.put("imageTitle", texts[i]);
			map.put("homeHiddenId", ids[i]);
			list.add(map);
		}

		return list;
	}

	@Override
	public void onBackPressed() {

		// Back leads to the network list instead of the previous screen; FLAG_ACTIVITY_CLEAR_TOP
		// reuses an existing NetworkListActivity in the task and removes the activities above it.
		Intent intent = new Intent(this, NetworkListActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.fade, R.anim.hold);
		finish();
		super.onBackPressed();
	}
}
