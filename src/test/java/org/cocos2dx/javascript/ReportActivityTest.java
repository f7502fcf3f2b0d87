/*
 * Drives the feedback screen opened from AppActivity's report button, using helpers from
 * VipScreensTest. The test checks that a stored crash log is offered once and posted, that contact
 * rows copy their values, and that bad input is refused with toasts. It also covers the
 * double-submit guard, making a 32-character id when none exists, and dropping a reply that
 * arrives after the screen is left. Posting is confirmed by reading REPORTS, where each report
 * appears after a tab and ends its line.
 */
package org.cocos2dx.javascript;

import static org.cocos2dx.javascript.VipScreensTest.clip;
import static org.cocos2dx.javascript.VipScreensTest.open;
import static org.cocos2dx.javascript.VipScreensTest.queued;
import static org.cocos2dx.javascript.VipScreensTest.text;
import static org.cocos2dx.javascript.VipScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.fensatec.kemusan.R;
import com.fensatec.libs.PayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Feedback (ReportActivity) from AppActivity's button, against the report stand-in, which keeps
 * what it is sent in target/stubs/reports.txt.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

	private static final Path REPORTS = Path.of("target/stubs/reports.txt");

	/**
	 * Matches a whole "0:id:text" entry; returns false while nothing has been written.
	 */
	private static boolean reported(String report) throws Exception {
		return Files.exists(REPORTS) && Files.readString(REPORTS).contains("\t" + report + "\n");
	}

	/** A showing dialog_tips dialog with this text. */
	private static Dialog tip(String tips) {
		// Returns the first showing dialog whose tips view holds this text, or null.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing() && d.findViewById(R.id.tips) != null && text(d, R.id.tips).equals(tips)) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void feedbackIsCheckedPostedAndThanked() throws Exception {
		VipScreensTest.resetPayUtils();
		SettingManager.init(RuntimeEnvironment.getApplication());
		// nanoTime makes the crash text unique, so a match in the file cannot come from an earlier
		// run.
		String crash = "java.lang.IllegalStateException " + System.nanoTime();
		SettingManager.instance().setString("crashlog", crash);
		// Started without network, so no remote setting hides the phone row.
		VipScreensTest.offline(true);
		AppActivity app;
		try {
			// The finally block restores the network even if the start or wait fails.
			app = VipScreensTest.startApp();
			waitFor(() -> VipScreensTest.triedOffline.contains("api.app.example"));
		} finally {
			VipScreensTest.offline(false);
		}

		// The stored crash log is offered and posted on 提交.
		ReportActivity first = open(app, R.id.open_report, ReportActivity.class).get();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("检测到你上次应用闪退，是否发送提交崩溃日志？", text(ask, R.id.tips));
		// The exit button is the one that sends the crash log.
		ask.findViewById(R.id.exit).performClick();
		String thanks = "若问题需要回复，请联系QQ客服！";
		waitFor(() -> reported("0:" + PayUtils.getInstance().getUUIDCacheOnly() + ":" + crash) && tip(thanks) != null);
		// Closing the thanks tip finishes the report screen.
		tip(thanks).findViewById(R.id.close).performClick();
		assertTrue(first.isFinishing());

		// Offered once: the next visit asks nothing.
		int dialogs = ShadowDialog.getShownDialogs().size();
		ReportActivity report = open(app, R.id.open_report, ReportActivity.class).get();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		// The copied values and the rows are paired by index; each row must be visible and put its
		// value on the clipboard.
		String[] copied = {"10000001", "13800000000", "feedback@report-service.example"};
		int[] rows = {R.id.qq, R.id.phone, R.id.email};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(View.VISIBLE, report.findViewById(rows[i]).getVisibility());
			report.findViewById(rows[i]).performClick();
			assertEquals(copied[i], clip());
		}

		EditText input = report.findViewById(R.id.input);
		View submit = report.findViewById(R.id.submit);
		// The cases are empty text, text that is too short, and text containing a link, each with
		// its expected toast.
		String[][] refused = {{"", "请输描述问题！"}, {"不能用", "描述问题太短啦！"}, {"看这里 http://x.example", "服务器繁忙"}};
		for (String[] c : refused) {
			input.setText(c[0]);
			submit.performClick();
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}

		// Typed feedback before any id was made gets one.
		SettingManager.instance().setString("uids", "");
		String words = "支付后还是不能用 " + System.nanoTime();
		input.setText(words);
		submit.performClick();
		// The second click comes while the first post is pending and gets the repeat warning.
		submit.performClick();
		assertEquals("请勿重复提交", ShadowToast.getTextOfLatestToast());
		// A successful post shows both the thanks tip and the payment advice tip, then clears the
		// input.
		waitFor(() -> reported("0:" + PayUtils.getInstance().getUUIDCacheOnly() + ":" + words)
				&& tip(thanks) != null && tip("支付后若还不能使用，请完全退出应用再打开应用即可！") != null);
		assertEquals(32, PayUtils.getInstance().getUUIDCacheOnly().length());
		assertEquals("", input.getText().toString());

		// Left before the reply: it is dropped, with no dialog on the closed screen.
		int shown = ShadowDialog.getShownDialogs().size();
		input.setText("离开前提交的反馈 " + System.nanoTime());
		submit.performClick();
		// Leaving right after submitting, then running the screen's queued handler work, must add
		// no dialog.
		report.findViewById(R.id.back).performClick();
		queued(report.handler, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}
}
