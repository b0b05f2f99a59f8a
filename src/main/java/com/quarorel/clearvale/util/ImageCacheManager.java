package com.quarorel.clearvale.util;

import java.io.File;

/**
 * Housekeeping for the image cache that ImageDownloader keeps on disk.
 */
public class ImageCacheManager {

	/**
	 * Deletes ImageDownloader's cache folder with every file in it. A missing folder is ignored.
	 */
	public static void deleteImageCacheFolder() {
		File dir = new File(ImageDownloader.CACHE_DIR);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
		dir.delete();
	}
}
