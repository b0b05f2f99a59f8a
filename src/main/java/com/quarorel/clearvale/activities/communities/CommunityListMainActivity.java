/*
 * Hosts the communities list as a single tab and turns a row of radio buttons into a filter for
 * it. onCreate sets the header, configures the buttons by user role and site settings, then adds
 * the tab showing CommunitiesListActivity. resetFilter maps a checked button to a community type
 * constant, which is passed to reloadCommunityList on the tab's current activity. The list
 * therefore reloads in place instead of switching tabs.
 */
package com.quarorel.clearvale.activities.communities;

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
import com.quarorel.clearvale.util.Constant;

public class CommunityListMainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

    private Intent communityListIntent;

    private TabHost tabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView for the custom title to take effect.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.community_list_main);

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
        setHeader();

        communityListIntent = new Intent(this, CommunitiesListActivity.class);

        setFilterSpaceButton();
        setIntentForFilterSpaceButton();
    }

    private void setHeader() {
        TextView title = (TextView) findViewById(R.id.headerTitle);
        title.setText(R.string.communities);
    }

    private void setFilterSpaceButton() {
        // With external members allowed, the footer shows internal, guest and external buttons,
        // trimmed below by role and settings. Without it the footer is hidden and no filter can be
        // chosen.
        if (CVUtil.isExternalMembersAllowed(this)) {

            RadioButton internal = (RadioButton) findViewById(R.id.internal);
            internal.setOnCheckedChangeListener(this);
            internal.setText(R.string.buttonInternal);

            RadioButton guest = (RadioButton) findViewById(R.id.guest);
            guest.setOnCheckedChangeListener(this);
            guest.setText(R.string.buttonGuest);

            RadioButton external = (RadioButton) findViewById(R.id.external);
            external.setOnCheckedChangeListener(this);
            external.setText(R.string.buttonExternal);

            // Guest users lose the internal button, so guest becomes the leftmost button and takes
            // the left-edge background.
            if (CVUtil.isGuestUser(this)) {
                internal.setVisibility(View.GONE);
                guest.setBackgroundResource(R.drawable.footer_left_tabs_bg);
            }
            // A guest user with external communities disabled would have only the guest button
            // left, so the whole footer is hidden.
            if (CVUtil.isGuestUser(this) && !CVUtil.isExternalCommunityEnabled(this)) {
                RadioGroup footerView = (RadioGroup) findViewById(R.id.communityListFooter);
                footerView.setVisibility(View.GONE);
            }
            // Without external communities the guest button becomes the rightmost. For a guest
            // user this later call replaces the left background, though the footer is already
            // hidden in that case.
            if (!CVUtil.isExternalCommunityEnabled(this)) {
                external.setVisibility(View.GONE);
                guest.setBackgroundResource(R.drawable.footer_right_tabs_bg);
            }
        } else {
            RadioGroup footerView = (RadioGroup) findViewById(R.id.communityListFooter);
            footerView.setVisibility(View.GONE);
        }
    }

    private void setIntentForFilterSpaceButton() {

        // Only one tab exists, tagged guest, so the activity returned by getCurrentActivity in
        // onCheckedChanged is the CommunitiesListActivity it hosts.
        tabHost = getTabHost();
        tabHost.addTab(buildTabSpec("guest", R.string.buttonGuest,
                R.drawable.icon_communities, communityListIntent));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            CommunitiesListActivity communitiesListActivity = (CommunitiesListActivity) this
                    .getCurrentActivity();
            communitiesListActivity.reloadCommunityList(resetFilter(buttonView.getId()));
        }

    }

    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, Intent content) {
        return tabHost.newTabSpec(tag).setIndicator(getString(resLabel),
                getResources().getDrawable(resIcon))
                .setContent(content);
    }

    /**
     * Maps a button id to the type passed to reloadCommunityList. Any unknown id falls back to the
     * guest type, the same as the guest button.
     */
    private int resetFilter(int tabId) {
        int viewType;
        switch (tabId) {
            case R.id.internal:
                viewType = Constant.COMMUNITY_TYPE_INTERNAL;
                break;
            case R.id.guest:
                viewType = Constant.COMMUNITY_TYPE_GUEST;
                break;
            case R.id.external:
                viewType = Constant.COMMUNITY_TYPE_EXTERNAL;
                break;
            default:
                viewType = Constant.COMMUNITY_TYPE_GUEST;
                break;
        }
        return viewType;
    }

}
