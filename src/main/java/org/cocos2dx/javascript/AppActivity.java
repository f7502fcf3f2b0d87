package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fensatec.kemusan.R;

/**
 * The launcher. In the full program the engine's scene is this screen and opens the Java
 * screens; here a plain layout has one button for each of them.
 */
public class AppActivity extends ZwActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Settings first: the screens it opens and Config read them.
		SettingManager.init(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);
		findViewById(R.id.open_ques).setOnClickListener(this);
		findViewById(R.id.open_pay).setOnClickListener(this);
		findViewById(R.id.open_me).setOnClickListener(this);
		findViewById(R.id.open_report).setOnClickListener(this);
		Config.getConfig(this, new Config.OnListener() {
			@Override
			public void onCallback(int ret) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Class<?> screen = com.fensatec.ques.MainActivity.class;
		if (id == R.id.open_pay) {
			screen = PayActivity.class;
		} else if (id == R.id.open_me) {
			screen = MeActivity.class;
		} else if (id == R.id.open_report) {
			screen = ReportActivity.class;
		}
		startActivity(new Intent(this, screen));
	}

	/**
	 * Ends the app: finishes what is left on the stack, then ends the process.
	 */
	public static void Appexit() {
		while (activitys.size() > 0) {
			activitys.pop().finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
