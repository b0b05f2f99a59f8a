/*
 * Opens a downloaded file: images are decoded from the file path and shown here, and any other
 * type is handed to another app through an intent from FileIntents, after which this activity
 * closes.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.quarorel.clearvale.activities.R;

public class FileOpenActivity extends Activity {

	Bitmap bmp ;
	ImageView imageView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String mimeType = getIntent().getStringExtra("fileMimeType");
		String file = getIntent().getStringExtra("file");
		if (mimeType.startsWith("image")){
			setContentView(R.layout.file_image);
			imageView = (ImageView) findViewById(R.id.fileImage);
			BitmapFactory.Options options=new BitmapFactory.Options();
			options.inPurgeable = true;
			options.inInputShareable = true;
			// Decodes at a quarter of each side, which keeps a sixteenth of the pixels: a
			// 4000x3000 photo becomes 1000x750.
			options.inSampleSize = 4;
			bmp=BitmapFactory.decodeFile(file, options);						
			imageView.setImageBitmap(bmp);
			
		}else{		
			Intent intent = FileIntents.getIntent(file, mimeType);			
			try{
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				Toast.makeText(this, R.string.noSuitableSoftware, Toast.LENGTH_LONG).show();
			}
			// Finishes whether or not an app was found, so no blank screen is left behind.
			finish();
		}
	}
	@Override
	protected void onDestroy() {
		// Only the image path sets bmp; recycling it frees its pixel memory right away.
		if(bmp != null){
			bmp.recycle();
			bmp = null;
		}
		System.gc();   
		Runtime.getRuntime().gc();
		super.onDestroy();
	}	
}
