/*
 * Hosts a three-tab screen of recent members, communities and uploads, where each tab runs a
 * RecentListActivity that learns its category from the "comFrom" extra. Radio buttons in the
 * layout drive tab selection: onCheckedChanged maps the checked button's id to a tab tag. The
 * custom title header is installed after the content and tabs exist. The header's right button is
 * labelled to clear all, and doNext asks whichever tab activity is showing to clear its items.
 */
package com.quarorel.clearvale.activities.recent;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;

/**
 * recent activity member file community.
 */
public class RecentActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	/**
	 * These tags link each radio button in onCheckedChanged to its tab in setupIntent, so both
	 * places must use the same constant.
	 */
	private static final String RECENT_MENMBERS_TAG = "recent_members";
	private static final String RECENTS_COMMUNITIES_TAG = "recent_communities";
	private static final String RECENT_UPLOADS_TAG = "recent_uploads";

	/**
	 * Built in onCreate before setupIntent reads them, and each carries its category under the
	 * "comFrom" key.
	 */
	private Intent menmbersIntent;
	private Intent communitiesIntent;
	private Intent uploadsIntent;
	TabHost tabHost;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView. The header layout
		// itself is applied later in onCreate.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.recent_main);
		
		// add content
		menmbersIntent = new Intent(this, RecentListActivity.class);
		menmbersIntent.putExtra("comFrom", Constant.RECENT_MEMBER);
		
		communitiesIntent = new Intent(this, RecentListActivity.class);
		communitiesIntent.putExtra("comFrom", Constant.RECENT_COMMUNITY);
		uploadsIntent = new Intent(this, RecentListActivity.class);
		uploadsIntent.putExtra("comFrom", Constant.RECENT_UPLOADS);
		// setupIntent needs the three intents built above, so the order here matters.
		initRadios();
		setupIntent();

		// set pre data
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		// Runs after setFeatureInt so that the header views it looks up have been inflated.
		prepareNavigation();
	}

	private void initRadios() {
		RadioButton participants = (RadioButton) findViewById(R.id.recent_menmbers);
		// The first radio shows the participants label only when external members are allowed.
		// Otherwise it keeps the label from the layout.
		if (CVUtil.isExternalMembersAllowed(this)) {
			participants.setText(R.string.participants);
		}
		participants.setOnCheckedChangeListener(this);

		RadioButton communities = (RadioButton) findViewById(R.id.recent_communities);
		communities.setOnCheckedChangeListener(this);
		RadioButton uploads = (RadioButton) findViewById(R.id.recent_uploads);
		uploads.setOnCheckedChangeListener(this);
	}

	private void setupIntent() {
		this.tabHost = getTabHost();

		// tabspec
		tabHost.addTab(buildTabSpec(RECENT_MENMBERS_TAG, R.string.activity, R.drawable.icon_members,
				this.menmbersIntent));
		tabHost.addTab(buildTabSpec(RECENTS_COMMUNITIES_TAG, R.string.activity, R.drawable.icon_communities,
				this.communitiesIntent));
		tabHost.addTab(buildTabSpec(RECENT_UPLOADS_TAG, R.string.activity, R.drawable.icon_recent,
				this.uploadsIntent));
	}

	/**
	 * prepare header navigation
	 */
	protected void prepareNavigation() {
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(R.string.recentItems);
		Button rightButton = (Button) findViewById(R.id.buttonHeaderRight);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText(getResources().getString(R.string.clearAll));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button becoming checked is acted on. The unchecked callback from the previously
		// selected button is ignored, so each selection switches tabs once.
		if (isChecked)
			switch (buttonView.getId()) {
			case R.id.recent_menmbers:
				tabHost.setCurrentTabByTag(RECENT_MENMBERS_TAG);
				break;
			case R.id.recent_communities:
				tabHost.setCurrentTabByTag(RECENTS_COMMUNITIES_TAG);
				break;
			case R.id.recent_uploads:
				tabHost.setCurrentTabByTag(RECENT_UPLOADS_TAG);
				break;
			}

	}

	/**
	 * Every tab in setupIntent passes the same label resource, so tabs differ only by tag, icon
	 * and content intent.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
		return this.tabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	@Override
	public Activity getCurrentActivity() {
		return super.getCurrentActivity();
	}

	/**
	 * The cast holds because all three tab intents target RecentListActivity. Whichever tab is
	 * showing clears its own category.
	 */
	public void doNext(View myview) {
		RecentListActivity recentactivity = (RecentListActivity) this.getCurrentActivity();
		recentactivity.clearAll();
	}

}
