/*
 * Fetches remote settings for the app. It reads the install channel and version code from the
 * package, then posts them with several PayUtils identifiers to a config endpoint on a new thread.
 * Whichever known keys the JSON reply holds are copied into SettingManager, and the listener is
 * then called with 0 on that background thread. Both static timestamps are reset at the start of
 * each fetch.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fensatec.libs.PayUtils;
import com.fensatec.utils.utils.HttpGet;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {

	/**
	 * Set to the current time in milliseconds at the start of each getConfig call; ysppre_time
	 * below always gets the same moment.
	 */
	public static long pre_time = 0;
	
	public static long ysppre_time = 0;
	
	public interface OnListener {
		void onCallback(int ret);
	}
	/**
	 * Returns at once, because the request and the storing happen on a fresh thread, so settings
	 * are not yet stored when this returns.
	 */
	public static void getConfig(final Activity activity,final OnListener onListener) {

		pre_time = System.currentTimeMillis();
		ysppre_time = System.currentTimeMillis();
		
		// Stays "own" only if the metadata lookup throws; a missing UMENG_CHANNEL entry yields
		// whatever getString returns.
		String channel = "own";
		int ver = 0;
		try {
			ApplicationInfo appInfo = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(),
							PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		try {
			ver = activity.getPackageManager().getPackageInfo(
					activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String imei = PermissionsUtil.getImei(activity);
		CryptTool.getInstance().MD5(imei);
		
		final String uid = PayUtils.getInstance().getUUIDCache();
		// Copied into final locals so the anonymous Runnable can capture them.
		final int verr = ver;
		final String ch = channel;
		new Thread(new Runnable() {
			@Override
			public void run() {
				Map<String,String> params = new HashMap<String,String> ();
				params.put("ver", verr+"");
				params.put("channel", ch);
				params.put("uid", uid);
				params.put("uido2", PayUtils.getInstance().getUUIDO2());
				params.put("uido", PayUtils.getInstance().getUUIDO());
				params.put("uidp", PayUtils.getInstance().getUUIDP());
				String res = HttpGet
						.post("https://api.app.example/api/kemusan/config",
								params);
				try {
					JSONObject res2 = new JSONObject(res);
					// Each key is written only when present, so keys absent from a reply keep
					// their previously stored values.
					if(res2.has("num")) {
						SettingManager.instance().setInt("num",res2.getInt("num"));
					}
					if(res2.has("mfix")) {
						SettingManager.instance().setInt("mfix",res2.getInt("mfix"));
					}
					if(res2.has("sou")) {
						SettingManager.instance().setInt("sou",res2.getInt("sou"));
					}
					if(res2.has("rest")) {
						SettingManager.instance().setInt("rest",res2.getInt("rest"));
					}
					if(res2.has("restt")) {
						SettingManager.instance().setInt("restt",res2.getInt("restt"));
					}
					if(res2.has("pver")) {
						SettingManager.instance().setInt("pver",res2.getInt("pver"));
					}
					if(res2.has("pmust")) {
						SettingManager.instance().setInt("pmust",res2.getInt("pmust"));
					}
					if(res2.has("good")) {
						// Any nonzero integer becomes true, e.g. "good": 2 stores true and "good":
						// 0 stores false.
						SettingManager.instance().setBoolean("good",res2.getInt("good")==0?false:true);
					}
					if(res2.has("to")) {
						SettingManager.instance().setBoolean("to",res2.getInt("to")==0?false:true);
					}
					if(res2.has("msg")) {
						SettingManager.instance().setString("msg",res2.getString("msg"));
					}
					if(res2.has("ht")) {
						SettingManager.instance().setBoolean("ht",res2.getInt("ht")==0?false:true);
					}
					if(res2.has("np")) {
						SettingManager.instance().setBoolean("np",res2.getInt("np")==0?false:true);
					}
					// The listener gets 0 both here and after a JSONException, so the code alone
					// does not tell a parsed reply from an unreadable one.
					onListener.onCallback(0);
				} catch (JSONException e) {
					e.printStackTrace();
					onListener.onCallback(0);
				}
			}
		}).start();
	}


	/**
	 * Scans every installed package in turn and compares names without regard to case, e.g.
	 * "Com.X" matches "com.x".
	 */
	static private boolean isPkgExist(Activity activity,String pkg) {
		PackageManager pckMan = activity.getPackageManager();
		List<PackageInfo> packageInfo = pckMan.getInstalledPackages(0);
		for (int i = 0; i < packageInfo.size(); i++) {
			if (packageInfo.get(i).packageName.equalsIgnoreCase(pkg)) {
				return true;
			}
		}
		return false;
	}
}
