/*
 * Reads the device id through TelephonyManager. A null id, or any exception such as a missing
 * permission, becomes an empty string.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

public class PermissionsUtil {

	/**
	 * The device id where the platform gives it, else "".
	 */
	public static String getImei(Activity activity) {
		try {
			TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
			String id = tm.getDeviceId();
			return id == null ? "" : id;
		} catch (Exception e) {
			return "";
		}
	}
}
