package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.fensatec.kemusan.wxapi.WXPayEntryActivity;
import com.fensatec.ques.MainActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static final String WARNING = "登录或关键界面已被覆盖";

	@Before
	public void clearFlags() {
		ZSafeActivity.safe = false;
		com.fensatec.ques.ZSafeActivity.safe = false;
	}

	@Test
	public void screenCoveredBySomethingElseWarns() {
		// Both bases: stopped after a pause that nothing marked safe.
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		Robolectric.buildActivity(PayQuesActivity.class).setup().pause().stop();
		assertEquals(WARNING, ShadowToast.getTextOfLatestToast());
		// All three bases, after an earlier pause that ended without a stop (a dialog on top).
		for (Class<? extends Activity> screen : List.of(MainActivity.class, PayQuesActivity.class, LogoStub.class)) {
			ShadowToast.reset();
			Robolectric.buildActivity(screen).setup().pause().resume().pause().stop();
			assertEquals(screen.getName(), WARNING, ShadowToast.getTextOfLatestToast());
		}
	}

	/** A plain screen on the logo screens' base. */
	public static class LogoStub extends ZSafeLogoActivity {
	}

	@Test
	public void leavingOnPurposeDoesNotWarn() {
		// Back key.
		ActivityController<PayQuesActivity> help = Robolectric.buildActivity(PayQuesActivity.class).setup();
		help.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		help.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(help.get().isFinishing());
		help.pause().stop();
		// The home key, as the system reports it.
		ActivityController<PayQuesActivity> home = Robolectric.buildActivity(PayQuesActivity.class).setup();
		home.get().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		home.pause().stop();
		// Another of these screens opening on top.
		ActivityController<PayQuesActivity> below = Robolectric.buildActivity(PayQuesActivity.class).setup();
		below.pause();
		Robolectric.buildActivity(MeActivityStub.class).setup();
		below.stop();
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** A plain screen on the same base, opened on top of another. */
	public static class MeActivityStub extends ZSafeActivity {
	}

	@Test
	public void weChatPayResultReachesTheListener() {
		final List<String> got = new ArrayList<String>();
		WXPayEntryActivity.listener = new WXPayEntryActivity.OnWxPayListener() {
			@Override
			public void OnSuccess(String msg) {
				got.add("ok");
			}

			@Override
			public void OnError(int code, String msg) {
				got.add("error " + code + " " + msg);
			}
		};
		int[] codes = {0, -2};
		for (int code : codes) {
			WXPayEntryActivity screen = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
			PayResp resp = new PayResp();
			resp.errCode = code;
			resp.errStr = code == 0 ? null : "用户取消";
			screen.onResp(resp);
			assertTrue(screen.isFinishing());
		}
		assertEquals("[ok, error -2 用户取消]", got.toString());
	}
}
