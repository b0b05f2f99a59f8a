package com.quarorel.clearvale.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.quarorel.clearvale.http.client.ClearvaleClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Shows remote images in ImageViews. The placeholder is shown at once; the image is loaded off the
 * UI thread, from the memory cache, the disk cache or the server, and set on the UI thread.
 * Both caches are shared by every instance; the disk one lives in CACHE_DIR.
 */
public class ImageDownloader {

	public static final String CACHE_DIR = Constant.APP_DIR + File.separator + "imagecache";

	/**
	 * Holds up to 4 MB of decoded images, dropping the least recently used first.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * The latest URL asked for each view. The view tag is not used, because callers set it
	 * themselves. A recycled row therefore shows only the image of its last download call.
	 */
	private static final Map<ImageView, String> viewUrls = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private static final ExecutorService executor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thread = new Thread(r, "ImageDownloader");
					thread.setDaemon(true);
					return thread;
				}
			});

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int placeholderRes;

	public ImageDownloader(Context context, int placeholderRes) {
		this.placeholderRes = placeholderRes;
	}

	/**
	 * A null or unreadable URL leaves the placeholder in place.
	 */
	public void download(final String url, final ImageView imageView) {
		imageView.setImageResource(placeholderRes);
		viewUrls.put(imageView, url);
		if (url == null || "".equals(url)) {
			return;
		}
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap bitmap = getBitmap(url);
				if (bitmap == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						// The view may have been given another URL meanwhile.
						if (url.equals(viewUrls.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/**
	 * Loads the image from the caches or the server; null when it cannot be had. Runs the network
	 * call on the calling thread. /dl/file and /pg/nvideo URLs carry no token, so the request
	 * goes out with the login session's cookies.
	 */
	static Bitmap getBitmap(String url) {
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			return bitmap;
		}
		File cacheFile = new File(CACHE_DIR, cacheName(url));
		if (cacheFile.exists()) {
			bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
		}
		if (bitmap == null) {
			byte[] data = fetch(url);
			if (data == null) {
				return null;
			}
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			if (bitmap == null) {
				return null;
			}
			storeOnDisk(cacheFile, data);
		}
		memoryCache.put(url, bitmap);
		return bitmap;
	}

	private static byte[] fetch(String url) {
		try {
			HttpContext httpContext = null;
			if (ClearvaleClient.getCookieStore() != null) {
				httpContext = new BasicHttpContext();
				httpContext.setAttribute(ClientContext.COOKIE_STORE, ClearvaleClient.getCookieStore());
			}
			HttpResponse response = ClearvaleClient.getHttpClient().execute(new HttpGet(url), httpContext);
			byte[] data = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return data;
			}
		} catch (Exception e) {
			// A malformed URL or a failed transfer keeps the placeholder.
			e.printStackTrace();
		}
		return null;
	}

	private static void storeOnDisk(File cacheFile, byte[] data) {
		File dir = cacheFile.getParentFile();
		if (!dir.exists() && !dir.mkdirs()) {
			return;
		}
		try {
			FileOutputStream out = new FileOutputStream(cacheFile);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String cacheName(String url) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
			StringBuffer name = new StringBuffer();
			for (byte b : digest) {
				name.append(String.format("%02x", b & 0xff));
			}
			return name.toString();
		} catch (Exception e) {
			return String.valueOf(url.hashCode());
		}
	}
}
