/*
 * Hosts one tab holding SavedFileListActivity and drives it from this screen's controls. Two radio
 * buttons switch the child between a folder view and an all-files view. The header's right button
 * toggles edit mode on the child, and updateFiles forwards to the child's update routine. Each
 * handler casts getCurrentActivity() to SavedFileListActivity, the only tab added in setupIntent.
 */
package com.quarorel.clearvale.activities.savedfiles;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;

public class SavedFilesActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {
    private Intent addedFilesIntent;
    private TabHost tabHost;
    private Button rightButton;
    private LinearLayout updateSavedFilesView;
    
	/**
	 * Whether the header button reads Done; it flips on every press even when the child has no
	 * files.
	 */
	private boolean editMode = false;
	/**
	 * Id of the last checked radio button; it starts on the folder view.
	 */
	private int currentTabId = R.id.savedFilesFolder;	

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.saved_files_main);
        
        setupIntent();
        
        // A missing NETWORK_ONLINE preference counts as offline; INVISIBLE hides the update button
        // but keeps its space in the layout.
        boolean isOnline = this.getSharedPreferences("ClearvaleAppInfo", Context.MODE_PRIVATE).getBoolean("NETWORK_ONLINE", false);
		if (!isOnline) {
			Button btn = (Button) this.findViewById(R.id.savedFilesUpdate);
			btn.setVisibility(View.INVISIBLE);
		}        
        
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
        setHeader();
    }
	
	/**
	 * Fires both for the button being checked and for the one being unchecked; only the checked
	 * one reloads the child, with folders or with all files.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {	
		SavedFileListActivity currentActivity = (SavedFileListActivity)getCurrentActivity();
		if (isChecked) {
			switch(buttonView.getId()) {
				case R.id.savedFilesFolder : 
					currentTabId = R.id.savedFilesFolder;	
					currentActivity.getSavedFileFolders("folder");
					break;
				case R.id.savedFilesAll : 
					currentTabId = R.id.savedFilesAll;
					currentActivity.getSavedFiles("file");
					break;
			}
		}
	}	
    
	/**
	 * The child is switched only when its fileList is non-null and non-empty, but the label and
	 * editMode change every time.
	 */
	public void doNext(View v) {
		SavedFileListActivity currentActivity = (SavedFileListActivity)getCurrentActivity();
		if (editMode) {
			rightButton.setText(R.string.buttonEdit);	
			editMode = false;
			
			if (currentActivity.fileList != null && currentActivity.fileList.size() > 0) {
				currentActivity.viewFiles();		
			}
		} else {
    		rightButton.setText(R.string.buttonDone);
			
			if (currentActivity.fileList != null && currentActivity.fileList.size() > 0) {
	    		currentActivity.editFiles();
			}
			
    		editMode = true;
		}	
	}
    
    public void updateFiles(View view) {
		SavedFileListActivity currentActivity = (SavedFileListActivity)getCurrentActivity();
		currentActivity.updateSavedFiles();
    }    
    
    /**
     * Builds a tab whose label and icon come from resources and whose content is the given
     * activity intent.
     */
    private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon, final Intent content) {
    	return tabHost.newTabSpec(tag).setIndicator(getString(resLabel), getResources().getDrawable(resIcon)).setContent(content);
    }	
    
    private void setHeader() {
        TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
        headerTitle.setText(getResources().getString(R.string.savedFiles));
        
        rightButton = (Button)findViewById(R.id.buttonHeaderRight);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText(this.getResources().getString(R.string.buttonEdit));
    }
    
    /**
     * Registers this activity as the listener on both radio buttons, then adds the single tab.
     */
    private void setupIntent() {
        RadioButton tabTitle = (RadioButton)findViewById(R.id.savedFilesFolder);
        tabTitle.setOnCheckedChangeListener(this);        
        tabTitle = (RadioButton)findViewById(R.id.savedFilesAll);
        tabTitle.setOnCheckedChangeListener(this);
        
        this.tabHost = this.getTabHost();
    
        
        String tabId = "savedFiles_File";
        addedFilesIntent = new Intent(this, SavedFileListActivity.class);
        tabHost.addTab(buildTabSpec(tabId, R.string.activity, R.drawable.icon_mystreams, addedFilesIntent));
    }
    
    /**
     * Looks up the update view by id on each call and also keeps it in the field.
     */
    public LinearLayout getUpdateView() {
        updateSavedFilesView = (LinearLayout) findViewById(R.id.updateSavedFilesView);

    	return updateSavedFilesView;
    }    
}
