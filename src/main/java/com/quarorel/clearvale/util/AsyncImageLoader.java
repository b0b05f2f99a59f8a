package com.quarorel.clearvale.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads remote images as Drawables for callers that place the result themselves. It shares
 * ImageDownloader's caches and transfer.
 */
public class AsyncImageLoader {

	private static AsyncImageLoader asyncImageLoader = null;

	private final Map<String, SoftReference<Drawable>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	public static synchronized AsyncImageLoader getAsyncImageLoader() {
		if (asyncImageLoader == null) {
			asyncImageLoader = new AsyncImageLoader();
		}
		return asyncImageLoader;
	}

	/**
	 * Returns the cached drawable, or null while it is loaded in the background; the callback then
	 * gets the drawable and the URL on the UI thread. Nothing is called back when loading fails.
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageLoaderCallback callback) {
		SoftReference<Drawable> reference = imageCache.get(imageUrl);
		if (reference != null && reference.get() != null) {
			return reference.get();
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bitmap = imageUrl == null ? null : ImageDownloader.getBitmap(imageUrl);
				if (bitmap == null) {
					return;
				}
				final Drawable drawable = new BitmapDrawable(bitmap);
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, imageUrl);
					}
				});
			}
		}.start();
		return null;
	}
}
