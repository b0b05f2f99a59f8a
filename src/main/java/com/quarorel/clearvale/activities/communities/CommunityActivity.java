/*
 * Shows one community in a tab host whose content depends on a profile fetched off the main
 * thread. onCreate wires the three radio buttons, then starts a worker that calls
 * getCommunityProfile. That call fills community, communityType, communityIconUrl and isConduit
 * and returns the server result code, after which the worker posts a message to handler on the UI
 * thread. On LOAD_DONE with a parsed community, handler shows the type label and icon, builds the
 * three tab intents and tabs, and records the visit in the recent list. Only then does it set
 * tabsReady, which onCheckedChanged needs before it switches tabs, and the info tab reads the
 * public community field.
 */
package com.quarorel.clearvale.activities.communities;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.ActivitiesListActivity;
import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.http.client.ClearvaleClient;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.Community;
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.parsers.CommunityParser;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class CommunityActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
    
    /**
     * Assigned only in setIntents, so it stays null until the profile has loaded; buildTabSpec and
     * onCheckedChanged both depend on that.
     */
    private TabHost tabHost;

    private String communityType;

    // intents of each tab
    private Intent commActivitiesIntent;

    private Intent commFilesIntent;

    private Intent commInfoIntent;

    public Community community;

    private String communityName;

    private String communityIconUrl;

    /**
     * Written by getCommunityProfile on the worker thread; handler reads it only for LOAD_DONE
     * with a null community.
     */
    private int resultCode;

    /**
     * Starts as "0" and is overwritten from the profile's is_conduit, or space_type when that is
     * null. It is stored with the recent item, while displayCommunityTypeIcon reads the intent
     * extra of the same name instead.
     */
    private String isConduit = "0";

    private LinearLayout communityMainView;

    private LinearLayout noContentLayout;

    private TextView noContentView;

    private ImageView communityIcon;

    /**
     * Set on the UI thread only after the tabs exist, and until then radio button checks are
     * ignored. It stays false when the load throws, because no LOAD_DONE arrives.
     */
    private boolean tabsReady = false;

    /**
     * Created while the activity is constructed, so it binds to that thread's looper and
     * handleMessage runs on the UI thread, where views may be touched.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Connection and failure messages only toast; no tabs are built and the inflated
                // layout stays as it is.
                case Constant.CONNECTION_ERROR:
                    Toast.makeText(CommunityActivity.this, R.string.connectionError,
                            Toast.LENGTH_LONG).show();
                    break;
                case Constant.FAILURE:
                    Toast.makeText(CommunityActivity.this, R.string.operationFail,
                            Toast.LENGTH_LONG).show();
                    break;
                case Constant.LOAD_DONE:
                    // The worker sends LOAD_DONE after getCommunityProfile returns, so the fields
                    // it filled are set by now. The steps below put the tabs in place before
                    // tabsReady lets button checks through.
                    if (community != null) {
                        displayCommunityTypeIcon();
                        setIntents();
                        addToRecent();
                        tabsReady = true;
                    } else {
                        // A null community means the call returned a code other than success; -1
                        // gets the no-access message, any other code the failure message.
                        if (-1 == resultCode) {
                            communityMainView = (LinearLayout) findViewById(R.id.communityMainView);
                            communityMainView.setVisibility(View.GONE);

                            noContentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);
                            noContentLayout.setGravity(Gravity.CENTER);

                            noContentView = (TextView) noContentLayout
                                .findViewById(R.id.noItemFound);
                            noContentView.setGravity(Gravity.CENTER_HORIZONTAL);
                            noContentView.setText(R.string.noAccessToContent);
                            noContentLayout.setVisibility(View.VISIBLE);
                        } else {
                            communityMainView = (LinearLayout) findViewById(R.id.communityMainView);
                            communityMainView.setVisibility(View.GONE);

                            noContentLayout = (LinearLayout) findViewById(R.id.noItemFoundView);

                            noContentView = (TextView) noContentLayout
                                .findViewById(R.id.noItemFound);
                            noContentView.setText(R.string.operationFail);
                            noContentLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since a window feature cannot be requested once content
        // is set; setFeatureInt further down then installs the header layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.community_main);

        communityIcon = (ImageView) findViewById(R.id.communityImage);

        // Used for the header, the recent item and the files tab extras.
        communityName = getIntent().getStringExtra("communityName");

        Thread getProfileThread = new Thread() {

            @Override
            public void run() {
                // Starts as LOAD_DONE, and a caught exception only rewrites what, so one message
                // is sent for either outcome of the call.
                Message msg = handler.obtainMessage(Constant.LOAD_DONE, "loadDone");
                try {
                    resultCode = getCommunityProfile();
                } catch (ConnectionException e) {
                    msg.what = Constant.CONNECTION_ERROR;
                } catch (FailException e1) {
                    msg.what = Constant.FAILURE;
                }
                handler.sendMessage(msg);
            }
        };
        getProfileThread.start();

        // Runs while the worker may still be loading; the listeners it attaches do nothing until
        // tabsReady is true.
        setTabs();

        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
        setHeader();
    }
     
    /**
     * Runs on the worker thread. It sends mobile.get_profile_for_community with the community id
     * (1 when the extra is absent), the device language and the user token. Only a response that
     * CVUtil counts as success is parsed; otherwise community keeps its value and only the result
     * code comes back, for example -1, which handler turns into the no-access view.
     */
    public int getCommunityProfile() throws ConnectionException, FailException{
        ClearvaleClient clearvaleClient =  new ClearvaleClient(CVUtil.getCurrentNetworkURL(this), "mobile.get_profile_for_community", this);
        clearvaleClient.addParameter(new BasicNameValuePair("community_id", String.valueOf(getIntent().getIntExtra("communityId", 1))));
        clearvaleClient.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
        clearvaleClient.setAuthToken(CVUtil.getCurrentUserToken(this));
        String jsonResult = clearvaleClient.doGet();
        if (CVUtil.isSuccess(jsonResult)){
            CommunityParser communityParser  = new CommunityParser();
            community = communityParser.parseCommunity(jsonResult);
            communityIconUrl = community.getIcon();
            communityType = community.getSpace_type_name();
            // The conduit flag prefers is_conduit and falls back to space_type when the profile
            // lacks it.
            if (community.getIs_conduit() != null) {
                isConduit = community.getIs_conduit();
            } else {
                isConduit = community.getSpace_type();
            }
        }
        return CVUtil.getResultCode(jsonResult);
    }

    private void setTabs() {

        RadioButton communityActivites = (RadioButton) findViewById(R.id.communityActivities);
        communityActivites.setOnCheckedChangeListener(this);

        RadioButton communityFiles = (RadioButton) findViewById(R.id.communityFiles);
        communityFiles.setOnCheckedChangeListener(this);

        RadioButton communityInfo = (RadioButton) findViewById(R.id.communityInfo);
        communityInfo.setOnCheckedChangeListener(this);
    }

    /**
     * initIntent must run first because the tab specs carry its intents, and tabHost must be set
     * before buildTabSpec uses it. The tags match the ones onCheckedChanged switches by, and tab 0
     * is the activities list.
     */
    private void setIntents() {
        initIntent();
        tabHost = getTabHost();
        tabHost.addTab(buildTabSpec("communityActivities", R.string.activity,
                R.drawable.icon_myprofile, commActivitiesIntent));
        tabHost.addTab(buildTabSpec("communityFiles", R.string.buttonFiles,
                R.drawable.icon_myprofile, commFilesIntent));
        tabHost.addTab(buildTabSpec("communityInfo", R.string.buttonInfo,
                R.drawable.icon_communities, commInfoIntent));
        tabHost.setCurrentTab(0);
    }

    /**
     * Records the visit under the site, user and community ids. An existing entry for the
     * community is updated, otherwise a new one is created. Integer.valueOf and parseInt throw
     * NumberFormatException if the stored network or user id is not numeric.
     */
    private void addToRecent() {
        RecentDAO recentDAO = new RecentDAO(this);
        RecentItem recent = new RecentItem();
        recent.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
        recent.setUserId(Integer.parseInt(CVUtil.getCurrentUserId(this)));
        recent.setCommunityId(getIntent().getIntExtra("communityId", 1));
        // Dividing milliseconds by 1000 gives whole seconds, so 12,345 ms becomes 12, and the
        // result is then narrowed to int.
        recent.setViewDate((int) (System.currentTimeMillis() / 1000));
        recent.setIcon(communityIconUrl);
        recent.setName(communityName);
        recent.setIsConduit(isConduit);
        
        if (!recentDAO.isExists(Constant.RECENT_COMMUNITY, String.valueOf(
                getIntent().getIntExtra("communityId", 1)))) {
            recentDAO.createRecent(recent, Constant.RECENT_COMMUNITY);
        } else {
            recentDAO.updateRecent(recent, getIntent().getIntExtra("communityId",
                    1),
                    Constant.RECENT_COMMUNITY);
        }
    }

    protected void setHeader() {
        TextView title = (TextView) findViewById(R.id.headerTitle);
        // Html.fromHtml renders any markup or entities in the name instead of showing them
        // literally.
        title.setText(Html.fromHtml(communityName));
        TextView pageTitle = (TextView) findViewById(R.id.communityName);
        pageTitle.setText(Html.fromHtml(communityName));
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (tabsReady) {
                switch (buttonView.getId()) {
                    case R.id.communityActivities:
                        tabHost.setCurrentTabByTag("communityActivities");
                        break;
                    case R.id.communityFiles:
                        tabHost.setCurrentTabByTag("communityFiles");
                        break;
                    case R.id.communityInfo:
                        tabHost.setCurrentTabByTag("communityInfo");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Reads the tabHost field, so that field must be assigned before this is called.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, Intent content) {
        return tabHost.newTabSpec(tag).setIndicator(getString(resLabel),
                getResources().getDrawable(resIcon))
                .setContent(content);
    }

    /**
     * Every tab gets the community id from the launching intent, 1 if it is missing. The files tab
     * opens at the top folder and gets the type name only when external members are allowed and
     * the profile supplied one.
     */
    private void initIntent() {
        commActivitiesIntent = new Intent(this, ActivitiesListActivity.class);
        commActivitiesIntent.putExtra("communityId", getIntent().getIntExtra("communityId",
                1));
        commActivitiesIntent.putExtra("space", "community");

        commFilesIntent = new Intent(this, FileListActivity.class);
        commFilesIntent.putExtra("spaceId", getIntent().getIntExtra("communityId",
                1));
        commFilesIntent.putExtra("spaceType", "community");
        commFilesIntent.putExtra("folderId", "top");
        if (CVUtil.isExternalMembersAllowed(this) && communityType != null) {
            commFilesIntent.putExtra("communityType", communityType);
        }

        commInfoIntent = new Intent(this, CommunityInfoListActivity.class);
        commInfoIntent.putExtra("communityId", getIntent().getIntExtra("communityId",
                1));

        // These extras are added after the info intent is built but still before setIntents adds
        // the tabs, so the files tab receives them.
        commFilesIntent.putExtra("spaceIconURL", communityIconUrl);
        commFilesIntent.putExtra("spaceName", communityName);
        commFilesIntent.putExtra("parentTitle", communityName);

    }

    /**
     * The profile's type name takes precedence. The red conduit label shows only when there is no
     * type name and the launching intent's isConduit extra equals "1", ignoring case. The icon is
     * then fetched from the URL the profile supplied.
     */
    protected void displayCommunityTypeIcon() {
        String isConduit = getIntent().getStringExtra("isConduit");
        
        if (communityType != null && !"".equals(communityType)) {
            TextView communityTypeView = (TextView) findViewById(R.id.communityType);
            communityTypeView.setVisibility(View.VISIBLE);
            communityTypeView.setText(communityType);
        } else {
            if (isConduit != null && !"".equalsIgnoreCase(isConduit) && "1".equalsIgnoreCase(isConduit)) {
                TextView communityTypeView = (TextView) findViewById(R.id.communityType);
                communityTypeView.setVisibility(View.VISIBLE);
                communityTypeView.setText(Html.fromHtml(Constant.RED_FONT_GUEST_LEFT
                        + getResources().getString(R.string.messageConduit)
                        + Constant.RED_FONT_GUEST_RIGHT));
            }
        }
        ImageDownloader imageDownloader = new ImageDownloader(this,R.drawable.icon_communities);
        imageDownloader.download(communityIconUrl, communityIcon);
    }

}
