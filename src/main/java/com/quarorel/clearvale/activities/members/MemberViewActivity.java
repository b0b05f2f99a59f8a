/*
 * Shows one member's profile: a worker thread fetches it from the server for the "userId" intent
 * extra, then the UI thread either replaces the screen with a no-access notice or builds three
 * tabs (activity, files, info), fills in the name, pronunciation, guest notice and icon, and
 * records the visit in the recent list. The fields user and resultCode are written on the worker
 * thread and read only inside the Runnable it posts with runOnUiThread. The radio buttons switch
 * tabs by tag through onCheckedChanged, which needs tabHost, and tabHost is set only in setTabs.
 */
package com.quarorel.clearvale.activities.members;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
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
import com.quarorel.clearvale.model.RecentItem;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.parsers.UserParser;
import com.quarorel.clearvale.service.RecentDAO;
import com.quarorel.clearvale.service.UserDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.Constant;
import com.quarorel.clearvale.util.ImageDownloader;

import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;

public class MemberViewActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Stays null until getUserProfile gets a successful reply and parses it; setTabs,
	 * setMemberInformation and addToRecent dereference it, so they are called only in the branch
	 * where it is non-null.
	 */
	private User user;

	private TabHost tabHost;

	private Intent infoIntent;
	private Intent activityIntent;
	private Intent filesIntent;

	private TextView noContentView;
	private LinearLayout noContentLayout;
	private LinearLayout memberMainView;
	private int resultCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.member_main);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
		setHeader();
		
		// The profile is fetched on a worker thread and shown on the UI thread.
		new Thread() {
			@Override
			public void run() {
				// Zero means no failure; any other value is a string resource id handed straight
				// to Toast.
				int error = 0;
				try {
					resultCode = getUserProfile();
				} catch (ConnectionException e) {
					error = R.string.connectionError;
				} catch (FailException e) {
					error = R.string.operationFail;
				}
				// Copied into a final local so the anonymous Runnable can capture it.
				final int failure = error;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After a failure, resultCode and user keep their earlier values, which
						// are 0 and null on first load, and the layout is left as inflated.
						if (failure != 0) {
							Toast.makeText(MemberViewActivity.this, failure, Toast.LENGTH_LONG).show();
							return;
						}
						// A result code of -1 means no access, which replaces the whole profile
						// view with a centred notice; so does any other code, which gives no user.
						if(resultCode == -1 || user == null) {
							showNoPerssionInfo();
						}else {
							setTabs();
							setMemberInformation();
							addToRecent();
						}
					}
				});
			}
		}.start();
	}
	
	/**
	 * Hides the whole profile view and shows the noItemFoundView layout centred, with the
	 * noAccessToContent text.
	 */
	protected void showNoPerssionInfo() {
		memberMainView = (LinearLayout)findViewById(R.id.memberMainView);
		memberMainView.setVisibility(View.GONE);
		
		noContentLayout = (LinearLayout)findViewById(R.id.noItemFoundView);
		noContentLayout.setGravity(Gravity.CENTER);
		
		noContentView = (TextView)noContentLayout.findViewById(R.id.noItemFound);
		noContentView.setGravity(Gravity.CENTER_HORIZONTAL);
		noContentView.setText(R.string.noAccessToContent);
		noContentLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Does network I/O, so it is called from the worker thread; it sets user only when
	 * CVUtil.isSuccess accepts the reply, but returns the reply's result code either way.
	 */
	public int getUserProfile() throws ConnectionException, FailException {
		
		String method = "mobile.get_profile_for_user";
		ClearvaleClient client = new ClearvaleClient(CVUtil.getCurrentNetworkURL(this),method, this);
		// If the intent has no "userId" extra, the request is sent with user_id "0".
		client.addParameter(new BasicNameValuePair("user_id", String.valueOf(getIntent().getIntExtra("userId", 0))));
		// Sends the device locale's language code, for example "en" for an English locale.
		client.addParameter(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
		client.setAuthToken(CVUtil.getCurrentUserToken(this));	
		
			
		String result = client.doGet();
		
		if(CVUtil.isSuccess(result)){
			UserParser userParser = new UserParser();
	        user = userParser.parse(result);
		}
		return CVUtil.getResultCode(result);
	}

	/**
	 * Shows the caller-supplied "userName" at once, before the fetch; if that extra is null,
	 * setMemberInformation later puts the fetched name here.
	 */
	protected void setHeader() {
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		headerTitle.setText(getIntent().getStringExtra("userName"));
	}

	public void search(View v) {

	}

	/**
	 * Acts only when a button becomes checked, so the uncheck event of the previously selected
	 * button does not switch tabs; the tags must match those given in setTabs.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.buttonMemberInfo:
				tabHost.setCurrentTabByTag("memberInfo");
				break;
			case R.id.buttonMemberActivity:
				tabHost.setCurrentTabByTag("memberActivity");
				break;
			case R.id.buttonMemberFiles:
				tabHost.setCurrentTabByTag("memberFiles");
				break;
			default:
				break;
			}
		}

	}

	/**
	 * The tab's indicator is the label string plus icon, and its content is the activity the
	 * intent starts.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return tabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private void getUserInfo() {

		UserDAO userDAO = new UserDAO(this);
		int userId = getIntent().getIntExtra("userId", 0);

		try {
			user = userDAO.getUserById(userId);
		} catch (ConnectionException e) {
			Toast.makeText(this, R.string.connectionError, Toast.LENGTH_LONG).show();
		} catch (FailException e) {
			Toast.makeText(this, R.string.operationFail, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds one intent per tab: files opens the "top" folder of the member's "myPage" space,
	 * while the activity and files tabs both receive the guest flag and guest text. Tabs are added
	 * as activity, files, info, so they get indices 0, 1 and 2.
	 */
	private void setTabs() {

		filesIntent = new Intent(this, FileListActivity.class);
		filesIntent.putExtra("spaceId", getIntent().getIntExtra("userId", 0));
		filesIntent.putExtra("spaceType", "myPage");
		filesIntent.putExtra("folderId", "top");
		
		filesIntent.putExtra("spaceIconURL", user.getSmall_icon());
		filesIntent.putExtra("spaceName", user.getName());
		filesIntent.putExtra("parentTitle", user.getName());
		
		filesIntent.putExtra("is_guest", user.getIs_guest());
		filesIntent.putExtra("is_guest_string", user.getIs_guest_string());

		activityIntent = new Intent(this, ActivitiesListActivity.class);

		activityIntent.putExtra("space", "member");
		activityIntent.putExtra("userId",
				getIntent().getIntExtra("userId", 0));
		
		activityIntent.putExtra("is_guest", user.getIs_guest());
		activityIntent.putExtra("is_guest_string", user.getIs_guest_string());

		infoIntent = new Intent(this, MemberInfoActivity.class);
		infoIntent.putExtra("userId", getIntent().getIntExtra("userId", 0));
		infoIntent.putExtra("spaceIconURL", user.getSmall_icon());
		infoIntent.putExtra("spaceName", user.getName());

		RadioButton activityButton = (RadioButton) findViewById(R.id.buttonMemberActivity);
		activityButton.setOnCheckedChangeListener(this);
		RadioButton infoButton = (RadioButton) findViewById(R.id.buttonMemberInfo);
		infoButton.setOnCheckedChangeListener(this);
		RadioButton filesbButton = (RadioButton) findViewById(R.id.buttonMemberFiles);
		filesbButton.setOnCheckedChangeListener(this);

		tabHost = getTabHost();
		tabHost.addTab(buildTabSpec("memberActivity", R.string.activity,
				R.drawable.icon_myprofile, activityIntent));
		tabHost.addTab(buildTabSpec("memberFiles", R.string.buttonFiles,
				R.drawable.icon_myprofile, filesIntent));
		tabHost.addTab(buildTabSpec("memberInfo", R.string.buttonInfo,
				R.drawable.icon_myprofile, infoIntent));
		// Index 0 is the activity tab, because it is added first.
		tabHost.setCurrentTab(0);
	}
	
	private void setMemberInformation(){
		TextView profileName = (TextView) findViewById(R.id.memberProfileName);
		TextView username = (TextView) findViewById(R.id.memberUserName);
		TextView memberGuestInfo = (TextView) findViewById(R.id.memberGuestInfo);
		// set the contact's profile name
		StringBuffer userName = new StringBuffer();
		// Builds the pronunciation line as last name, two spaces, first name; for example last
		// "Yamada" and first "Taro" give "Yamada  Taro", and a first name alone gives "  Taro". If
		// both are null or empty, the view is hidden.
		if (user.getPron_last() != null && !"".equals(user.getPron_last()))
			userName.append(user.getPron_last());
		if (user.getPron_first() != null && !"".equals(user.getPron_first())) {
			userName.append("  ");
			userName.append(user.getPron_first());
		}
		if (userName.length() > 0) {
			profileName.setVisibility(View.VISIBLE);
			profileName.setText(userName.toString());
		} else {
			profileName.setVisibility(View.GONE);
			profileName.setText("");
		}
		// set user name
		username.setText(user.getName());
		// Overwrites the header only when the caller passed no "userName".
		if (getIntent().getStringExtra("userName") == null) {
			((TextView) findViewById(R.id.headerTitle)).setText(user.getName());
		}
		
		// The notice is shown only when is_guest is 1; it prefers the server's guest text over the
		// messageGuest resource and wraps it in the RED_FONT_GUEST markers for Html.fromHtml. For
		// non-guests the view keeps its layout visibility.
		if(user.getIs_guest() == 1){
			memberGuestInfo.setVisibility(View.VISIBLE);
			if(user.getIs_guest_string() != null){
				
				memberGuestInfo.setText(Html.fromHtml(Constant.RED_FONT_GUEST_LEFT + user.getIs_guest_string()+ Constant.RED_FONT_GUEST_RIGHT));
			}else{
				
				memberGuestInfo.setText(Html.fromHtml(Constant.RED_FONT_GUEST_LEFT + getResources().getString(R.string.messageGuest) + Constant.RED_FONT_GUEST_RIGHT));
				
			}
		}

		ImageView profileImage = (ImageView) findViewById(R.id.memberProfileImage);

		String url = user.getSmall_icon();

		// Given the default person drawable, then asked to load the member's small icon into the
		// profile image.
		ImageDownloader imageDownloader = new ImageDownloader(this,
				R.drawable.icon_default_person);

		imageDownloader.download(url, profileImage);
	}
	
	/**
	 * Saves the visit under the current network and signed-in user, creating a member entry or
	 * updating the existing one for this member id, so each member has one entry.
	 */
	private void addToRecent(){
		// add this profile to recent
		 RecentDAO recentDAO = new  RecentDAO(this);
		 RecentItem recent = new RecentItem();
		 // Integer.valueOf and Integer.parseInt throw NumberFormatException if the stored network
		 // or user id is not numeric.
		 recent.setSiteId(Integer.valueOf(CVUtil.getCurrentNetworkId(this)));
		 recent.setUserId(Integer.parseInt(CVUtil.getCurrentUserId(this)));
		 recent.setMemberId(user.getId());
		 // Stores the view time as whole seconds since the epoch, cast to int.
		 recent.setViewDate((int) (System.currentTimeMillis() / 1000L));
		 recent.setIcon(user.getSmall_icon());
		 recent.setName(user.getName());
		 recent.setIsGuest(user.getIs_guest());
		 // 1010 is the members filter of the recent list
		 if(!recentDAO.isExists(Constant.RECENT_MEMBER, String.valueOf(user.getId()))){
			 // create recently entry
			 recentDAO.createRecent(recent, Constant.RECENT_MEMBER);
		 }else{
			// update recently entry
			 recentDAO.updateRecent(recent, user.getId(), Constant.RECENT_MEMBER);
		 }
	}

}
