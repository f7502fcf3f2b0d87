/*
 * Starts the app from its manifest launcher entry and clicks each of the four home buttons. For
 * each click it checks that the started intent names the matching screen and that this screen
 * builds from that intent. Finally it checks that AppActivity.Appexit finishes the launcher and
 * empties ZwActivity.activitys.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.fensatec.kemusan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	@Test
	public void launcherFromManifestOpensEachScreenAndExits() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first match for MAIN/LAUNCHER in this package must be AppActivity.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		assertEquals(AppActivity.class.getName(), found.get(0).activityInfo.name);

		AppActivity app = Robolectric.buildActivity(AppActivity.class, main).setup().get();
		// The buttons and screens arrays are paired by index, so their orders must match.
		int[] buttons = {R.id.open_ques, R.id.open_pay, R.id.open_me, R.id.open_report};
		Class<?>[] screens = {com.fensatec.ques.MainActivity.class, PayActivity.class, MeActivity.class, ReportActivity.class};
		for (int i = 0; i < buttons.length; i++) {
			app.findViewById(buttons[i]).performClick();
			// getNextStartedActivity takes the intent off the queue, so each pass sees only its
			// own click.
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity((Class<Activity>) screens[i], next).setup().get();
			// Idling the main looper runs the work each screen posts during setup.
			shadowOf(Looper.getMainLooper()).idle();
			assertNotNull(screen.getWindow().getDecorView());
		}

		// Appexit is static and must finish the launcher and clear the tracked activity list.
		AppActivity.Appexit();
		assertTrue(app.isFinishing());
		assertEquals(0, ZwActivity.activitys.size());
	}
}
