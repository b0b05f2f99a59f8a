/*
 * Member directory screen with three tabs, all, members and guests, each hosting
 * MemberListActivity with a "type" extra of "all", "member" or "guest". The footer radio buttons
 * switch tabs by tag through onCheckedChanged. For the external member type that footer is hidden,
 * and the header reads participants or members depending on whether external members are allowed.
 */
package com.quarorel.clearvale.activities.members;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.util.CVUtil;

public class MembersActivity extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {

	private TabHost tabHost;
	private Intent allMembersIntent, normalMembersIntent, guestMembersIntent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, and setFeatureInt comes after it,
		// for the custom title layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.members_main);
		// The radio group is hidden here, so for this user type its buttons cannot change tabs.
		if(CVUtil.externalMemberType(this))
			((RadioGroup)findViewById(R.id.membersMainViewFooter)).setVisibility(View.GONE);

		allMembersIntent = new Intent(this, MemberListActivity.class);
		allMembersIntent.putExtra("type", "all");
		normalMembersIntent = new Intent(this, MemberListActivity.class);
		normalMembersIntent.putExtra("type", "member");
		guestMembersIntent = new Intent(this, MemberListActivity.class);
		guestMembersIntent.putExtra("type", "guest");
		
		setRadioButtons();
		setupIntent();
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
		setHeader();
	}
	
	private void setHeader() {
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		if(CVUtil.isExternalMembersAllowed(this))
			headerTitle.setText(R.string.participants);
		else
			headerTitle.setText(R.string.members);
	}

	/**
	 * The tag strings must match those used in onCheckedChanged; "all_tab" is added first and is
	 * the tab shown by default.
	 */
	private void setupIntent() {

		tabHost = this.getTabHost();
		tabHost.addTab(buildTabSpec("all_tab", R.string.buttonAll, R.drawable.icon_members, allMembersIntent));
		tabHost.addTab(buildTabSpec("members_tab", R.string.buttonMembers, R.drawable.icon_members, normalMembersIntent));
		tabHost.addTab(buildTabSpec("guests_tab", R.string.buttonGuests, R.drawable.icon_members, guestMembersIntent));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecked events are ignored, so a group change switches tabs only once, for the newly
		// checked button.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radioButtonAllMember:
				tabHost.setCurrentTabByTag("all_tab");
				break;
			case R.id.radioButtonNormalMember:
				tabHost.setCurrentTabByTag("members_tab");
				break;
			case R.id.radioButtonGuestMember:
				tabHost.setCurrentTabByTag("guests_tab");
				break;
			default:
				break;
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return tabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private void setRadioButtons() {

		RadioButton allMembersButton = (RadioButton) findViewById(R.id.radioButtonAllMember);
		allMembersButton.setOnCheckedChangeListener(this);

		RadioButton normalMembersButton = (RadioButton) findViewById(R.id.radioButtonNormalMember);
		normalMembersButton.setOnCheckedChangeListener(this);

		RadioButton guestMembersButton = (RadioButton) findViewById(R.id.radioButtonGuestMember);
		guestMembersButton.setOnCheckedChangeListener(this);
	}

}
