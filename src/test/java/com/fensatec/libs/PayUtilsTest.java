/*
 * Robolectric tests of PayUtils. They cover the cached device id and its twelve-hour lifetime,
 * login falling back to the stored user, and payments. The payment test shows that one payment
 * runs at a time and that the result check reports failure. Before each test SettingManager is
 * bound to the test application and PayUtils is reset through VipScreensTest, and listeners log
 * into calls.
 */
package com.fensatec.libs;

import static org.cocos2dx.javascript.VipScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.fensatec.kemusan.wxapi.WXPayEntryActivity;

import org.cocos2dx.javascript.SettingManager;
import org.cocos2dx.javascript.VipScreensTest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PayUtilsTest {

	/**
	 * A concurrent list, so entries added on any thread are seen by the waits below.
	 */
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private PayUtils pay;
	private SettingManager s;

	@Before
	public void reset() throws Exception {
		SettingManager.init(RuntimeEnvironment.getApplication());
		VipScreensTest.resetPayUtils();
		pay = PayUtils.getInstance();
		s = SettingManager.instance();
	}

	/**
	 * Each listener logs "<name> paid" on success or "<name>:<msg>" on error, so the list shows
	 * which requests got an answer and in what order.
	 */
	private PayUtils.OnPayListener record(String name) {
		return new PayUtils.OnPayListener() {
			@Override
			public void OnError(int code, String msg) {
				calls.add(name + ":" + msg);
			}

			@Override
			public void OnSuccess(String msg) {
				calls.add(name + " paid");
			}
		};
	}

	@Test
	public void idIsKeptForTwelveHoursThenMadeAgain() {
		String device = pay.getUUID();
		// The id is 32 lowercase hex characters.
		assertTrue(device.matches("[0-9a-f]{32}"));
		int now = (int) (System.currentTimeMillis() / 1000);
		s.setString("uids", "earlier");
		// A stored time 60 seconds inside the twelve-hour window means the stored id "earlier" is
		// returned as is.
		s.setInt("uidst", now - 12 * 3600 + 60);
		assertEquals("earlier", pay.getUUID());
		// One second past the window makes getUUID build the id again; it equals the first one,
		// and the stored time is moved up to now.
		s.setInt("uidst", now - 12 * 3600 - 1);
		assertEquals(device, pay.getUUID());
		assertTrue(s.getInt("uidst", 0) >= now);
	}

	@Test
	public void loginFallsBackToTheStoredUserWhenTheRequestFails() throws Exception {
		s.setString("user", "{\"ret\":0,\"uid\":\"u1\",\"vip\":0,\"num\":2}");
		CompletableFuture<String> result = new CompletableFuture<>();
		VipScreensTest.offline(true);
		try {
			pay.login(null, "u1", "k", new PayUtils.OnLoginListener() {
				@Override
				public void OnError(int code, String msg) {
					result.complete(msg);
				}

				@Override
				public void OnSuccess(org.json.JSONObject json) {
					result.complete("logged in");
				}
			});
			// With requests failing, login still reports the request-error message to OnError.
			assertEquals("服务器请求错误", result.get(20, TimeUnit.SECONDS));
		} finally {
			VipScreensTest.offline(false);
		}
		// The stored user record is loaded anyway: its uid and num are applied, and with vip 0 and
		// num 2 hasVip is true while isVip is false.
		assertEquals("u1", PayUtils.user.getString("uid"));
		assertEquals(2, s.getInt("num", 0));
		assertTrue(pay.hasVip());
		assertFalse(pay.isVip());
	}

	@Test
	public void onePaymentAtATimeAndTheResultCheckStopsAtItsCap() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String uid = pay.getUUID();
		// The first AliPay starts a payment. The WxPay and AliPay calls made while it runs never
		// reach their listeners, so after the wait only "first" is logged.
		pay.AliPay(activity, uid, 18, "一个月使用", "k", record("first"));
		pay.WxPay(activity, uid, 18, "一个月使用", "k", record("wx while paying"));
		pay.AliPay(activity, uid, 18, "一个月使用", "k", record("ali while paying"));
		waitFor(() -> calls.size() == 1);
		// The unpaid answer ends that payment, so the next one runs.
		pay.AliPay(activity, uid, 18, "一个月使用", "k", record("next"));
		waitFor(() -> calls.size() == 2);
		// Both recorded payments end with the same unpaid error, and neither dropped request
		// appears.
		assertEquals(List.of("first:支付未完成:6001", "next:支付未完成:6001"), calls);
		// The dropped WxPay call left no listener on the entry screen.
		assertNull(WXPayEntryActivity.listener);

		// No wait is needed: check has already reported the failure when it returns.
		pay.check(activity, uid, "KS0", "k", 30000, record("check"));
		assertEquals("check:支付结果通知失败！", calls.get(2));
	}
}
