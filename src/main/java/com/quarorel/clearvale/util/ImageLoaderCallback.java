/*
 * Both overloads are empty by default; subclasses override whichever one they need.
 */
package com.quarorel.clearvale.util;

import android.graphics.drawable.Drawable;

public abstract class ImageLoaderCallback {

	public void imageLoaded(Drawable imageDrawable, String imageUrl) {

	}
	
	public void imageLoaded(Drawable imageDrawable, String imageUrl, int pos) {

	}
}
