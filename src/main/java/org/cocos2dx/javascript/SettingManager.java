/*
 * A process-wide singleton around the SharedPreferences file "setting". init creates it and
 * rebinds it on every call. The getters and setters read and write typed values, each with a
 * default for a missing key.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's persistent settings, kept in SharedPreferences. init may be called by every screen;
 * the getters and setters may be used from worker threads.
 */
public class SettingManager {

	private static SettingManager instance = null;
	private Context ctx = null;
	private SharedPreferences sp = null;

	/**
	 * Keeps the same instance on later calls and only rebinds ctx and sp. Using the application
	 * context means no screen is held by the singleton.
	 */
	public static synchronized void init(Context context) {
		if (instance == null) {
			instance = new SettingManager();
		}
		instance.ctx = context.getApplicationContext();
		instance.sp = instance.ctx.getSharedPreferences("setting", Context.MODE_PRIVATE);
	}

	/**
	 * Null until init has run once; every getter and setter depends on that.
	 */
	public static SettingManager instance() {
		return instance;
	}

	public Context getCtx() {
		return ctx;
	}

	public String getString(String key, String def) {
		return sp.getString(key, def);
	}

	public void setString(String key, String value) {
		// apply updates memory at once, so a following getString sees the value, and the disk
		// write happens in the background.
		sp.edit().putString(key, value).apply();
	}

	public int getInt(String key, int def) {
		return sp.getInt(key, def);
	}

	public void setInt(String key, int value) {
		sp.edit().putInt(key, value).apply();
	}

	public boolean getBoolean(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void setBoolean(String key, boolean value) {
		sp.edit().putBoolean(key, value).apply();
	}
}
