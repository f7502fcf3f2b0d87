// Stand-in for the class over the app's native key library, which cannot be had here: it
// returns an opaque value computed from the context (a digest of the package name).
package com.fensatec.soutil;

import android.content.Context;

import java.security.MessageDigest;

public class soutil {

	public static String info(Context context) {
		StringBuilder sb = new StringBuilder();
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(context.getPackageName().getBytes("UTF-8"));
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
}
