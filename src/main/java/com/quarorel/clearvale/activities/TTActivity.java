/*
 * Opens FileReadActivity for the number in the launching link's path, marked as coming from the
 * streams screen, and then closes itself.
 */
package com.quarorel.clearvale.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quarorel.clearvale.activities.files.FileReadActivity;

public class TTActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = this.getIntent().getData();
		// The path must be exactly "/" plus decimal digits; "/42" gives 42. Anything else only
		// closes this screen.
		int contentId;
		try {
			contentId = Integer.valueOf(data.getPath().substring(1));
		} catch (NumberFormatException e) {
			finish();
			return;
		}
		viewContent(contentId);
	}

	/**
	 * The id is passed as a string under "fileId", with the streams label under "comeFrom".
	 */
	private void viewContent(int contentId) {
		Intent nextActivity = new Intent();
		nextActivity.putExtra("comeFrom", getResources().getString(R.string.myStreams));
		nextActivity.putExtra("fileId", String.valueOf(contentId));
		nextActivity.setClass(this, FileReadActivity.class);
		startActivity(nextActivity);
		// Closing right away keeps this routing screen off the back stack.
		finish();
	}

}
