/*
 * Shows the current network under a custom header, with two tabs in a TabHost: an activity feed
 * and the network's file list. Two radio buttons, not the tab indicators, switch between them.
 * setTabs builds each tab's intent, registers this activity as the listener on both buttons, and
 * adds the tabs under tags that onCheckedChanged later selects by.
 */
package com.quarorel.clearvale.activities.network;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarorel.clearvale.activities.ActivitiesListActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.util.CVUtil;

public class NetworkActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	private TextView networkName;
	// TabHost to show the activity list and files list
	private TabHost tabHost;
	private Intent activityIntent;
	private Intent filesIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.network);

		networkName = (TextView) findViewById(R.id.networkName);
		networkName.setText(CVUtil.getCurrentNetworkName(this));
		setTabs();

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.header_without_button);
		setHeader();
	}

	protected void setHeader() {
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getResources().getString(R.string.network));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking a button also calls this method; only the newly checked button changes the
		// tab.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.networkActivity:
				// These tags must match the ones passed to buildTabSpec in setTabs, or the tab
				// switch does nothing.
				tabHost.setCurrentTabByTag("networkActivity");
				break;
			case R.id.networkFiles:
				tabHost.setCurrentTabByTag("networkFiles");
				break;
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel,
			int resIcon, final Intent content) {
		return tabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private void setTabs() {
		filesIntent = new Intent(this, FileListActivity.class);
		// The file list opens with spaceType "network", spaceId 0 and folder "top", and the
		// current network name as both the space name and the parent title.
		filesIntent.putExtra("spaceId", 0);
		filesIntent.putExtra("spaceType", "network");
		filesIntent.putExtra("spaceName", CVUtil.getCurrentNetworkName(this));
		filesIntent.putExtra("parentTitle", CVUtil.getCurrentNetworkName(this));
		filesIntent.putExtra("folderId", "top");

		activityIntent = new Intent(this, ActivitiesListActivity.class);
		activityIntent.putExtra("space", "network");

		// Init two radio button
		RadioButton radBtnFiles = (RadioButton) findViewById(R.id.networkFiles);
		radBtnFiles.setOnCheckedChangeListener(this);

		RadioButton radBtnInfo = (RadioButton) findViewById(R.id.networkActivity);
		radBtnInfo.setOnCheckedChangeListener(this);

		/** TabHost will have ActivityList and files*/
		tabHost = getTabHost();

		// TabSpec used to create a new tab.
		// By using TabSpec to setContent(intent),
		// a new Activity will be started to handle events inside the tab.
		tabHost.addTab(buildTabSpec("networkActivity",
				R.string.activity, R.drawable.icon_myprofile, activityIntent));
		tabHost.addTab(buildTabSpec("networkFiles",
				R.string.buttonFiles, R.drawable.icon_myprofile, filesIntent));

		// Index 0 is the activity tab because it is added first; both tabs use the same icon.
		tabHost.setCurrentTab(0);
	}
}
