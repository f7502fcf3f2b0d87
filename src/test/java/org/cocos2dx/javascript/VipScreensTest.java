package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.fensatec.kemusan.R;
import com.fensatec.kemusan.wxapi.WXPayEntryActivity;
import com.fensatec.libs.PayUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Start-up settings, VIP payment, help and account screens, each opened from AppActivity's
 * buttons against the stand-in server. The helpers are shared with the other test classes.
 */
@RunWith(RobolectricTestRunner.class)
public class VipScreensTest {

	public interface Check {
		boolean ok() throws Exception;
	}

	public static void waitFor(Check check) throws Exception {
		waitFor("a check", check);
	}

	/** Runs the main looper until the check holds (real time, 20 s at most). */
	public static void waitFor(String what, Check check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.ok()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits (real time, 20 s at most) for a message to be queued, without running the main looper. */
	public static void queued(Handler handler, int what) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; !handler.hasMessages(what); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	/** Hosts the app tried to reach while offline. */
	public static final List<String> triedOffline = new CopyOnWriteArrayList<>();
	private static final ProxySelector ONLINE = ProxySelector.getDefault();

	/** No network: every request goes to a closed port and HttpGet.post answers "". */
	public static void offline(boolean off) {
		triedOffline.clear();
		ProxySelector.setDefault(!off ? ONLINE : new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				triedOffline.add(uri.getHost());
				return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
	}

	/** The singleton's payment state survives between tests. */
	public static void resetPayUtils() throws Exception {
		PayUtils.user = new JSONObject();
		WXPayEntryActivity.listener = null;
		Field paying = PayUtils.class.getDeclaredField("paying");
		Field loading = PayUtils.class.getDeclaredField("dialog");
		paying.setAccessible(true);
		loading.setAccessible(true);
		paying.set(PayUtils.getInstance(), false);
		loading.set(PayUtils.getInstance(), null);
	}

	public static AppActivity startApp() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), AppActivity.class);
		return Robolectric.buildActivity(AppActivity.class, main).setup().get();
	}

	/** Clicks a button and starts the screen it asked for, from its own intent. */
	public static <T extends Activity> ActivityController<T> open(Activity from, int button, Class<T> screen) {
		from.findViewById(button).performClick();
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup();
	}

	/** Opens PayActivity and waits for its prices and for its login to store the account. */
	static ActivityController<PayActivity> openPay(AppActivity app) throws Exception {
		ActivityController<PayActivity> c = open(app, R.id.open_pay, PayActivity.class);
		waitFor(() -> text(c.get(), R.id.yeart).length() > 0
				&& SettingManager.instance().getString("user", "").length() > 0);
		return c;
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	public static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	public static String clip() {
		ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		return cm.getPrimaryClip().getItemAt(0).getText().toString();
	}

	static String latestAlert() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : String.valueOf(shadowOf(d).getMessage());
	}

	static boolean loadingShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	@Before
	public void reset() throws Exception {
		resetPayUtils();
	}

	@Test
	public void startupSettingsAreStoredAndTheScreensFollowThem() throws Exception {
		AppActivity app = startApp();
		SettingManager s = SettingManager.instance();
		waitFor(() -> s.getBoolean("np", false));
		// QuestionActivity's rest reminder and speech source read these.
		assertEquals(20, s.getInt("rest", 10));
		assertEquals(0, s.getInt("sou", -1));
		assertTrue(s.getBoolean("to", false));

		assertEquals("试用次数已经用完！", text(openPay(app).get(), R.id.desc));
		ReportActivity report = open(app, R.id.open_report, ReportActivity.class).get();
		assertEquals(View.GONE, report.findViewById(R.id.phone).getVisibility());
	}

	@Test
	public void vipPaymentScreen() throws Exception {
		AppActivity app = startApp();
		ActivityController<PayActivity> c = openPay(app);
		PayActivity pay = c.get();
		assertEquals("￥ 18.0", text(pay, R.id.montht));
		assertEquals("￥ 45.0", text(pay, R.id.jidut));
		assertEquals("￥ 128.0", text(pay, R.id.yeart));

		int[] plans = {R.id.month, R.id.jidu, R.id.year};
		for (int picked : new int[]{R.id.jidu, R.id.year, R.id.month}) {
			pay.findViewById(picked).performClick();
			for (int plan : plans) {
				View box = pay.findViewById(plan);
				assertEquals(plan == picked ? R.drawable.bg_pits : R.drawable.bg_pit,
						shadowOf(box.getBackground()).getCreatedFromResId());
				assertEquals(plan == picked ? View.VISIBLE : View.INVISIBLE, box.findViewById(R.id.select).getVisibility());
			}
		}

		// Back on the screen: VIP is checked after 2 s; unpaid, so it stays open.
		c.pause().resume();
		assertTrue(loadingShown());
		waitFor(() -> !loadingShown());
		assertFalse(pay.isFinishing());

		// Agreement unticked: refused with a toast, no order, and the box blinks.
		View agree = pay.findViewById(R.id.agree);
		pay.findViewById(R.id.wx).performClick();
		assertEquals("请先点击勾选同意注意事项！", ShadowToast.getTextOfLatestToast());
		assertFalse(loadingShown());
		waitFor(() -> agree.getBackground() != null
				&& shadowOf(agree.getBackground()).getCreatedFromResId() == R.drawable.bg_pits);
		waitFor(() -> shadowOf(agree.getBackground()).getCreatedFromResId() != R.drawable.bg_pits);
		ShadowToast.reset();
		pay.findViewById(R.id.zfb).performClick();
		assertEquals("请先点击勾选同意注意事项！", ShadowToast.getTextOfLatestToast());
		assertFalse(loadingShown());

		// Ticked: Alipay's unpaid answer comes back as the tip; the screen stays.
		agree.performClick();
		pay.findViewById(R.id.zfb).performClick();
		waitFor(() -> "支付未完成:6001".equals(latestAlert()));

		// WeChat gets the stand-in's order; WeChat is absent, so the request fails and is said
		// so, and the next tap orders again.
		for (int i = 0; i < 2; i++) {
			pay.findViewById(R.id.wx).performClick();
			waitFor(() -> "微信支付请求失败".equals(latestAlert()) && !loadingShown());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
		assertEquals("wx0000000000000000", WXPayEntryActivity.appid);

		pay.findViewById(R.id.report).performClick();
		assertEquals("123456789", clip());
		pay.findViewById(R.id.huiyuan).performClick();
		assertEquals(pay.getString(R.string.huiyuan_text), latestAlert());

		// Without network the prices cannot load and the screen closes.
		offline(true);
		try {
			PayActivity failed = open(app, R.id.open_pay, PayActivity.class).get();
			waitFor(() -> failed.isFinishing() && triedOffline.contains("api.appserver.example"));
		} finally {
			offline(false);
		}
	}

	@Test
	public void helpScreenCopiesContactsAndReturnsWithoutVipCheck() throws Exception {
		ActivityController<PayActivity> pay = openPay(startApp());
		PayQuesActivity help = open(pay.get(), R.id.ques, PayQuesActivity.class).get();
		pay.pause();
		help.findViewById(R.id.qq).performClick();
		assertEquals("123456789", clip());
		help.findViewById(R.id.wx).performClick();
		assertEquals("support_wx_id", clip());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
		help.findViewById(R.id.back).performClick();
		assertTrue(help.isFinishing());
		pay.resume();
		assertFalse(loadingShown());
	}

	@Test
	public void accountScreenCopiesIdShowsStatusAndDeletesTheAccount() throws Exception {
		AppActivity app = startApp();
		openPay(app);
		MeActivity me = open(app, R.id.open_me, MeActivity.class).get();
		MeActivity again = open(app, R.id.open_me, MeActivity.class).get();
		MeActivity left = open(app, R.id.open_me, MeActivity.class).get();
		assertEquals("我的权益(VIP已经过期)", text(me, R.id.logint));
		me.findViewById(R.id.uid).performClick();
		assertEquals(PayUtils.getInstance().getUUID(), clip());

		deleteAccount(me);
		waitFor(() -> "注销成功".equals(latestAlert()));
		for (int row : new int[]{R.id.login, R.id.loginl, R.id.zhuxiao, R.id.zhuxiaol}) {
			assertEquals(View.GONE, me.findViewById(row).getVisibility());
		}
		// The screen opened before still offers it; the stand-in refuses.
		deleteAccount(again);
		waitFor(() -> "账号不存在".equals(latestAlert()));

		// Left before the reply: no dialog on the closed screen.
		Field field = MeActivity.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler) field.get(left);
		deleteAccount(left);
		left.findViewById(R.id.back).performClick();
		int shown = ShadowDialog.getShownDialogs().size();
		queued(handler, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	private static void deleteAccount(MeActivity me) {
		assertEquals(View.VISIBLE, me.findViewById(R.id.zhuxiao).getVisibility());
		me.findViewById(R.id.zhuxiao).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(text(ask, R.id.tips).startsWith("注销帐号不是退出帐号"));
		ask.findViewById(R.id.exit).performClick();
		assertFalse(ask.isShowing());
	}

	@Test
	public void md5HelpersGiveLowercaseZeroPaddedHex() {
		// "abc" has the digest byte 0x01, which must read "01".
		assertEquals("900150983cd24fb0d6963f7d28e17f72", SUtil.MD5("abc".getBytes()));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptTool.getInstance().MD5("abc"));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", CryptTool.getInstance().MD5("中文"));
	}
}
