package com.quarorel.clearvale.activities.files;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Builds the intents that hand a local file to another app.
 */
public class FileIntents {

	/**
	 * A VIEW intent for the file at filePath with the given MIME type. The data is a file:// URI,
	 * which the manifest's target SDK (below 24) still allows to leave the app.
	 */
	public static Intent getIntent(String filePath, String mimeType) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType);
		return intent;
	}
}
