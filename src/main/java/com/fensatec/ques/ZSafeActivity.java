package com.fensatec.ques;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

/**
 * A ZwActivity that warns when it is stopped by something other than back, home, recents, the
 * lock screen or another of these screens, the same way ZSafeLogoActivity does.
 */
public class ZSafeActivity extends ZwActivity {
	public static boolean safe = false;
	private static boolean pause = false;
	private static boolean lock = false;
	private Toast toast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			registerReceiver(homeAndLockReceiver, filter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(homeAndLockReceiver, filter);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			safe = true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Another of these screens opening on top clears pause before the covered one stops. A
		// pause that ended without a stop drops any safe mark, so a later overlay still warns.
		if (pause) {
			safe = false;
		}
		if (lock && toast != null) {
			toast.cancel();
		}
		lock = false;
		pause = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		pause = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (pause && !safe && !isLockScreen()) {
			toast = Toast.makeText(this, "登录或关键界面已被覆盖", Toast.LENGTH_LONG);
			toast.show();
		}
		safe = false;
		pause = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(homeAndLockReceiver);
	}

	private boolean isLockScreen() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return km.inKeyguardRestrictedInputMode();
	}

	private BroadcastReceiver homeAndLockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
				String reason = intent.getStringExtra("reason");
				if (TextUtils.equals(reason, "homekey") || TextUtils.equals(reason, "recentapps")) {
					safe = true;
				} else if (TextUtils.equals(reason, "lock")) {
					lock = true;
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				lock = true;
			}
		}
	};
}
