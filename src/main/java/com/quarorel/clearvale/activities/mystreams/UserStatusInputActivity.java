/*
 * Edits a status text prefilled from the description extra and returns the trimmed text to the
 * caller with RESULT_OK, refusing empty input with a dialog.
 */
package com.quarorel.clearvale.activities.mystreams;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.quarorel.clearvale.activities.R;

public class UserStatusInputActivity extends Activity {
	private EditText editText = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.input_user_status);
		editText = (EditText) findViewById(R.id.status);
		// A missing description extra leaves the field empty.
		editText.setText(this.getIntent().getStringExtra("description"));
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.header);
		//Header initial and Right Button initial
		setHeader();
	}

	/**
	 * Called from the header Done button; trimming makes whitespace-only input count as empty.
	 */
	public void doNext(View view) {
		
		String status = editText.getText().toString().trim();
		if(status != null && !"".equals(status)) {
			Intent intent = new Intent();
			Bundle extras = new Bundle();
			extras.putString("status", status);
			// The caller reads the Bundle stored under data, then its status key.
			intent.putExtra("data", extras);
			setResult(RESULT_OK, intent);
			finish();
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.emptyMessageError)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Finishing without setResult leaves the result at RESULT_CANCELED, so the
					// caller receives no status.
					UserStatusInputActivity.this.finish();
				}
			});
	        AlertDialog alert = builder.create();
	        alert.show();
		}
	}
	
	protected void setHeader(){
		TextView headerTitle = (TextView) findViewById(R.id.headerTitle);
		
		// Any non-empty from extra switches the title to the caption text; a missing or empty one
		// titles the screen as a status update.
		if(this.getIntent().getStringExtra("from") != null && !"".equals(this.getIntent().getStringExtra("from")))
		{
			headerTitle.setText(R.string.caption);
		}
		else {
			headerTitle.setText(R.string.updateStatus);
		}
		
		Button rightButton = (Button) findViewById(R.id.buttonHeaderRight);
		rightButton.setVisibility(Button.VISIBLE);
		rightButton.setText((R.string.buttonDone));
	}
	
}
