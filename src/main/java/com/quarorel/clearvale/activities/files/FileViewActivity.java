/*
 * Shows the image file whose path arrives in the "file" extra, decoded whole into a drawable and
 * set on the single image view.
 */
package com.quarorel.clearvale.activities.files;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;

import com.quarorel.clearvale.activities.R;

/**
 * Displays an image file
 */
public class FileViewActivity extends Activity {
	ImageView imageView;
	Drawable drawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_image);
		imageView = (ImageView) findViewById(R.id.fileImage);
		String path = this.getIntent().getStringExtra("file");
		// createFromPath returns null for a null path or a file it cannot decode, which leaves the
		// view empty.
		Drawable drawable = Drawable.createFromPath(path);
		imageView.setImageDrawable(drawable);
	}
}
