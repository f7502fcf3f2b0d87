package com.fensatec.utils.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's cache folders, created on init. A question bank downloaded under question_sd_path
 * wins over the bundled assets; speech files are kept in image_loader_cache_path.
 */
public class CacheUtils {
	public static String cache_root;
	public static String question_sd_path;
	public static String image_loader_cache_path;

	public static void init(Context context) {
		cache_root = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/cache";
		question_sd_path = cache_root + "/question";
		image_loader_cache_path = cache_root + "/image_loader";
		new File(question_sd_path).mkdirs();
		new File(image_loader_cache_path).mkdirs();
	}
}
