package com.fensatec.utils.utils;

import android.content.Context;

import com.fensatec.libs.StreamTool;

import java.io.InputStream;

public class ResourceUtils {

	/**
	 * The text of an asset, or "" when it is missing.
	 */
	public static String geFileFromAssets(Context context, String fileName) {
		try {
			InputStream is = context.getAssets().open(fileName);
			byte[] data = StreamTool.getInstance().InputStream2Bytes(is);
			is.close();
			return new String(data, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
