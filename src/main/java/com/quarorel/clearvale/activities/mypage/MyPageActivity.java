/*
 * Shows the signed-in user's page as a tab host with a files tab and an info tab, switched by two
 * radio buttons instead of the tab widget's own indicators. onCreate wires the buttons, builds
 * both tab intents from the stored current user id and opens on the info tab. The user record is
 * loaded only by setUser, a blocking DAO call that adds the user's icon and name to the files
 * intent and sets the header title through runOnUiThread. setUserProfile and setHeader read that
 * same user field and do nothing while it is null.
 */
package com.quarorel.clearvale.activities.mypage;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;
import com.quarorel.clearvale.activities.files.FileListActivity;
import com.quarorel.clearvale.activities.members.MemberInfoActivity;
import com.quarorel.clearvale.http.exception.ConnectionException;
import com.quarorel.clearvale.http.exception.FailException;
import com.quarorel.clearvale.model.User;
import com.quarorel.clearvale.service.UserDAO;
import com.quarorel.clearvale.util.CVUtil;
import com.quarorel.clearvale.util.ImageDownloader;

/**
 * The My Page page
 * There are two tabs on this page
 * @see MemberInfoActivity
 * @see FileListActivity
 */
public class MyPageActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
	
	private Intent infoIntent;
	private Intent filesIntent;
	private TabHost tabHost;
	private User user;
	public UserDAO userDAO;
	
	/**The onCreate Override interface    
	 * Sets up the custom title bar, the tab buttons and the tab pages.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The custom title feature must be requested before setContentView or the window rejects
        // it; the title layout itself is supplied later by setFeatureInt.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_page_main); 
        
        userDAO = new UserDAO(this);
        setTabs();
        setTabIntents();
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header_without_button);
        // Nothing in onCreate sets user, so here this leaves the title as laid out until setUser
        // fills it.
        setHeader();
    }
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A button turning off is ignored, so each tab switch is driven only by the button turning
		// on; the tags must match those given to the tabs in setTabIntents.
		if ( isChecked ) {
			switch ( buttonView.getId() ) {
			case R.id.myPageFiles:
				tabHost.setCurrentTabByTag( "myPageFiles" );
				break;
			case R.id.info:
				tabHost.setCurrentTabByTag( "myPageInfo" );
				break;
			default:
				break;
			}
		}
	}
	
	public void setUserProfile() {
		if ( null != user ) {
			showProfileImage( user.getSmall_icon() );
			TextView profileName = (TextView) findViewById(R.id.profileName);
			TextView username = (TextView) findViewById(R.id.userName);
			StringBuffer userName = new StringBuffer();
			// Builds the reading name as last, two spaces, first, skipping null or empty parts;
			// e.g. an empty last and a first of "Ken" gives "  Ken", which still has length above
			// zero and is shown.
			if(user.getPron_last() != null && !"".equals(user.getPron_last())) {
				userName.append(user.getPron_last());
			}
			if(user.getPron_first() != null && !"".equals(user.getPron_first())) {
				userName.append("  ");
				userName.append(user.getPron_first());
			}
			if ( userName.length() > 0  ){
				profileName.setVisibility( View.VISIBLE );
				profileName.setText( userName.toString() );
			}else{
				profileName.setVisibility( View.GONE );
				profileName.setText( "" );
			}
			username.setText(user.getName());
		}		
	}
	
	/**
	 * The DAO lookup runs on the calling thread and passes its connection or failure exceptions
	 * up, while the header update is posted with runOnUiThread so the caller may be a worker
	 * thread. Integer.valueOf throws NumberFormatException if the stored id is null or not
	 * numeric.
	 */
	public void setUser() throws ConnectionException, FailException {
		String userId = CVUtil.getCurrentUserId(this);
		user = userDAO.getUserById( Integer.valueOf( userId) ) ;
		if ( null != user ) {
			filesIntent.putExtra("spaceIconURL", user.getSmall_icon());
			filesIntent.putExtra("spaceName", user.getName());
			filesIntent.putExtra("parentTitle", user.getName());
			runOnUiThread(new Runnable() {
	    		public void run() {
	    			TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
	    			headerTitle.setText(user.getName());
	    		}
	    	});
		}
	}
	
	/**Show the profile image item   
	 *    Use Imagedownloader to show profile image
	 * @param imageUrl 
	 */
	private void showProfileImage(String imageUrl ) {
		ImageView profileImage = (ImageView)findViewById(R.id.profileImage);
		ImageDownloader imageDownloader = new ImageDownloader(this , R.drawable.icon_default_person );
		imageDownloader.download( imageUrl , profileImage );
	}
	
	public User getCurrentUser(){
		return user;
	}

    private void setHeader() {
    	TextView headerTitle = (TextView)findViewById(R.id.headerTitle);
    	if ( null != user ) {
    		headerTitle.setText(user.getName());
    	}
    }
    
    private void setTabs() {
    	RadioButton myPageFiles = (RadioButton) findViewById(R.id.myPageFiles);
    	myPageFiles.setOnCheckedChangeListener(this);
    	RadioButton info = (RadioButton) findViewById(R.id.info);
    	info.setOnCheckedChangeListener(this);
    }
    
    /**
     *  Create the intents that will activate the two tab pages 
     * @see FileListActivity
     * @see MemberInfoActivity
     */
    
    private void setTabIntents() {
    	filesIntent = new Intent( this, FileListActivity.class );
		infoIntent = new Intent(this, MemberInfoActivity.class);
		
		// spaceId and userId both come from the stored current user id, so a non-numeric id fails
		// here during onCreate.
		String userId = CVUtil.getCurrentUserId(this);
		filesIntent.putExtra("spaceId", Integer.valueOf(userId));
		filesIntent.putExtra("spaceType", "myPage");   
		// When called from onCreate user is still null, so these two extras are skipped and only
		// setUser adds them.
		if ( null != user ) {
			filesIntent.putExtra("spaceIconURL", user.getSmall_icon());
			filesIntent.putExtra("spaceName", user.getName());
		}
		filesIntent.putExtra("folderId", "top");
		
		infoIntent.putExtra("userId", Integer.valueOf(userId));
		infoIntent.putExtra("comeFrom", "myPage");
    
		tabHost = getTabHost();
		tabHost.addTab(buildTabSpec("myPageFiles", R.string.buttonFiles,
				R.drawable.icon_myprofile, filesIntent));
		tabHost.addTab(buildTabSpec("myPageInfo", R.string.buttonInfo,
				R.drawable.icon_myprofile, infoIntent));
	
		// Index 1 is the second tab added, myPageInfo, so the page opens on the info tab.
		tabHost.setCurrentTab(1);
    }
    
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
    		final Intent content) {
    	return tabHost.newTabSpec(tag)
    	.setIndicator(getString(resLabel), getResources().getDrawable(resIcon))
    	.setContent(content);
    }
}
