/*
 * Click handler that opens ClearvaleActivity with the stored URL as the contentUrl extra, then
 * applies a fade transition.
 */
package com.quarorel.clearvale.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.quarorel.clearvale.activities.ClearvaleActivity;
import com.quarorel.clearvale.activities.R;

public class CustomUrlListener implements View.OnClickListener{
	String contentUrl="";
	Context context;
	public CustomUrlListener(Context context, String contentUrl) {
		super();
		this.contentUrl = contentUrl;
		this.context = context;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(context, ClearvaleActivity.class);
		intent.putExtra("contentUrl", contentUrl);
		// The context must be an Activity, because the transition call after startActivity casts
		// it.
		context.startActivity(intent);
		((Activity)context).overridePendingTransition(R.anim.fade, R.anim.hold);
	}

}
