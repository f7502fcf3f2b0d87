/*
 * Robolectric tests that drive the question bank as a user would. A test opens the launcher, waits
 * for remote settings, clicks through to MainActivity and then QuestionActivity, and checks the
 * shown texts, stored statistics, dialogs, toasts and started screens. Every activity is started
 * through a controller kept in opened, so tearDown can end it. The main looper is idled after
 * clicks so posted work runs. setUp resets shared static state: FileProvider's root cache,
 * SettingManager, ZSafeActivity.safe and the auto-next switch. The speech test swaps in a media
 * player shadow that keeps playback speed.
 */
package com.fensatec.ques;

import static org.cocos2dx.javascript.VipScreensTest.text;
import static org.cocos2dx.javascript.VipScreensTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.fensatec.kemusan.R;
import com.fensatec.utils.utils.CacheUtils;
import com.fensatec.utils.utils.QuestionUtils;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.CryptTool;
import org.cocos2dx.javascript.SettingManager;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * The question bank's screens, run from the launcher's question-bank button. Native graphics: pages
 * show question 3's PNG through ImageView.setImageURI, which needs them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionBankTest {
	/**
	 * Maps an answer index from the bank to its option view, so an answer of 2 clicks select_3.
	 */
	private static final int[] OPTIONS = {R.id.select_1, R.id.select_2, R.id.select_3, R.id.select_4};
	/**
	 * Every controller started by start, so tearDown can stop any screen still alive.
	 */
	private final List<ActivityController<?>> opened = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// FileProvider keeps its roots in a static cache, but each test has its own files folder
		Field roots = FileProvider.class.getDeclaredField("sCache");
		// The cache is a private static field, so reflection has to open it before it can be
		// cleared.
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		SettingManager.init(RuntimeEnvironment.getApplication());
		// The flag is static and outlives a test. Left true, it would stop ZSafeActivity's cover
		// warning in the next test.
		ZSafeActivity.safe = false;
		// pages move on by 下一题 unless a test turns the auto-next switch back on
		SettingManager.instance().setBoolean("rnext", false);
	}

	@After
	public void tearDown() {
		for (ActivityController<?> c : opened) {
			// Runs pause, stop and destroy in lifecycle order, skipping screens already destroyed,
			// for example ones finished and torn down during the test.
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
		// Lets work posted during teardown run before the next test starts.
		idle();
	}

	// ---- helpers ----

	static void idle() {
		// Runs every task already due on the main looper; delayed tasks stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup takes the screen through create, start and resume before it is returned.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		opened.add(c);
		idle();
		return c.get();
	}

	/** The home screen as AppActivity's question-bank button opens it, once remote settings are in. */
	private MainActivity home() throws Exception {
		// Starts the launcher the way the system does, with a main intent.
		AppActivity app = start(AppActivity.class, new Intent(Intent.ACTION_MAIN));
		// restt stays at the default of -1 until the settings request has stored it.
		waitFor("remote settings", () -> SettingManager.instance().getInt("restt", -1) != -1);
		app.findViewById(R.id.open_ques).performClick();
		// The home screen is built from the exact intent the button click recorded.
		return start(MainActivity.class, shadowOf(app).getNextStartedActivity());
	}

	/** Clicks a home button (or a dialog button) and opens the practice screen it starts. */
	private QuestionActivity open(Activity from, View button) {
		button.performClick();
		idle();
		// The button's click only records an intent; this builds the practice screen from it.
		return start(QuestionActivity.class, shadowOf(from).getNextStartedActivity());
	}

	private static void refreshed(MainActivity home) throws Exception {
		// The statistics are filled in asynchronously, so an empty field means the refresh has not
		// finished yet.
		waitFor("statistics", () -> text(home, R.id.order_process_text_si).length() > 0);
	}

	private static ViewPager pager(QuestionActivity q) {
		return (ViewPager) q.findViewById(R.id.view_pager);
	}

	private static View page(QuestionActivity q) {
		ViewPager vp = pager(q);
		// getItem returns the stored fragment. Its view exists because the pager has created the
		// current page.
		return ((FragmentPagerAdapter) vp.getAdapter()).getItem(vp.getCurrentItem()).getView();
	}

	/** Answers the current page through its option views: right or wrong by the bank's own answer. */
	private static void answer(QuestionActivity q, boolean right) throws Exception {
		JSONObject ques = QuestionUtils.c4GetQues(q, q.getQid());
		JSONArray ret = ques.getJSONArray("ret");
		View p = page(q);
		// For a multi-choice question, a right answer clicks every option in ret before
		// submitting, and a wrong one clicks only the first, which leaves the choice incomplete.
		if (ques.getInt("type") == 2) {
			for (int i = 0; i < (right ? ret.length() : 1); i++) p.findViewById(OPTIONS[ret.getInt(i)]).performClick();
			p.findViewById(R.id.submit).performClick();
		} else {
			// A wrong single answer picks 1 - min(ret[0], 1): an answer of 0 picks option 1, and
			// any other answer picks option 0, so it never matches.
			p.findViewById(OPTIONS[right ? ret.getInt(0) : 1 - Math.min(ret.getInt(0), 1)]).performClick();
		}
		idle();
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** The drawable resource an ImageView shows, 0 for none. */
	private static int image(View v) {
		Drawable d = ((ImageView) v).getDrawable();
		// Zero also covers a drawable that was not loaded from a resource.
		return d == null ? 0 : shadowOf(d).getCreatedFromResId();
	}

	private static void click(Activity a, int id, int times) {
		for (int i = 0; i < times; i++) a.findViewById(id).performClick();
	}

	private static void next(QuestionActivity q) {
		q.findViewById(R.id.menu_next).performClick();
		idle();
	}

	/** Ends a practice screen the way a user does: back, then the dialog's exit. */
	private static void back(QuestionActivity q) {
		// The key goes straight to the screen, which shows its exit dialog; that dialog's exit
		// button then ends the screen.
		q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog().findViewById(R.id.exit).performClick();
		idle();
	}

	/** The question ids of every page, in page order. */
	private static List<Integer> qids(QuestionActivity q) {
		ViewPager vp = pager(q);
		int at = vp.getCurrentItem();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < vp.getAdapter().getCount(); i++) {
			// Jumps without animation so getQid reads each page in turn; the starting page is
			// restored afterwards.
			vp.setCurrentItem(i, false);
			ids.add(q.getQid());
		}
		vp.setCurrentItem(at, false);
		idle();
		return ids;
	}

	/** DrawerLayout animates in computeScroll(), which Robolectric never draws: pump it. */
	private static void settle(DrawerLayout drawer) {
		// Sixty 16 ms frames, about one second of animation, each followed by a manual scroll
		// step.
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			drawer.computeScroll();
		}
	}

	// ---- screens ----

	@Test
	public void homeShowsTheStoredFiguresOpensPrivacyAndExits() throws Exception {
		// Seeds stored figures, worked below: three wrong and one right ordered answer give 75.0%,
		// and one right and four wrong random answers give a 20.0% wrong rate.
		QuestionUtils.setCurrentQid(2, 4);
		for (int i = 0; i < 3; i++) QuestionUtils.orderQuesAnswer(2, false);
		QuestionUtils.orderQuesAnswer(2, true);
		QuestionUtils.randQuesAnswer(2, true);
		for (int i = 0; i < 4; i++) QuestionUtils.randQuesAnswer(2, false);
		QuestionUtils.c4Favorite(5, true);
		QuestionUtils.c4Favorite(6, true);
		// Question 7 answered wrong once, then questions 7 to 9 answered right, gives one wrong
		// question and 1 wrong out of 4, which is 25.0%.
		QuestionUtils.answerRecord(2, 7, false);
		for (int id = 7; id <= 9; id++) QuestionUtils.answerRecord(2, id, true);
		// One passed and one failed exam give 2 exams and a 50.0% pass rate.
		QuestionUtils.testPass(2, true);
		QuestionUtils.testPass(2, false);
		MainActivity home = home();
		refreshed(home);
		int[] ids = {R.id.order_process_text_si, R.id.order_right_rate_text_si, R.id.rand_wrong_rate_text_si,
				R.id.favourite_num_text_si, R.id.wrong_num_text_si, R.id.wrong_rate_text_si, R.id.test_num_text_si,
				R.id.test_pass_rate_text_si};
		// The progress comes from the stored current id, 4, over the bank's 56 questions.
		String[] shown = {"进度   4/56", "正确率 75.0%", "错题率 20.0%", "收藏题数 2/56", "错题数 1/56", "答错率 25.0%",
				"考试次数 2", "通过率   50.0%"};
		for (int i = 0; i < ids.length; i++) assertEquals(shown[i], text(home, ids[i]));

		home.findViewById(R.id.privacy).performClick();
		ShadowAlertDialog privacy = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("隐私政策", privacy.getTitle().toString());
		assertEquals(home.getString(R.string.privacy_text), privacy.getMessage().toString());

		// The home exit button finishes the screen.
		home.findViewById(R.id.exit).performClick();
		assertTrue(home.isFinishing());
		MainActivity again = home();
		// Back is consumed by the new home screen and finishes it too.
		assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(again.isFinishing());
	}

	@Test
	public void orderedPracticeGoesInIdOrderAndOffersToContinue() throws Exception {
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		// The title carries the bank size, 56.
		assertEquals("科目四顺序题（共56题）", text(q, R.id.act_title));
		for (int id = 1; id <= 3; id++) {
			assertEquals(id, q.getQid());
			// Each question's text starts with its id and the "、" separator.
			assertTrue(text(page(q), R.id.question).startsWith(id + "、"));
			answer(q, true);
			next(q);
		}
		back(q);
		assertTrue(q.isFinishing());

		home = home();
		refreshed(home);
		// Three right ordered answers give progress 3/56 and 100.0% right.
		assertEquals("进度   3/56", text(home, R.id.order_process_text_si));
		assertEquals("正确率 100.0%", text(home, R.id.order_right_rate_text_si));
		home.findViewById(R.id.kemusi_order).performClick();
		// With a stored position the button asks first instead of opening straight away.
		assertEquals("您上次练习到第3题，是否接着练习？", text(dialog(), R.id.tips));
		// The dialog's exit button continues: the screen opens at question 4.
		q = open(home, dialog().findViewById(R.id.exit));
		assertEquals(4, q.getQid());
		pager(q).setCurrentItem(0, false);
		idle();
		// Earlier pages keep their answered state, so the answer row is visible on page 0.
		assertEquals(View.VISIBLE, ((View) page(q).findViewById(R.id.right_ans).getParent()).getVisibility());

		home.findViewById(R.id.kemusi_order).performClick();
		// The close button starts over at question 1, with the answer hidden and the stored
		// position and ordered counts cleared to zero.
		q = open(home, dialog().findViewById(R.id.close));
		assertEquals(1, q.getQid());
		assertEquals(View.GONE, ((View) page(q).findViewById(R.id.right_ans).getParent()).getVisibility());
		assertEquals(0, QuestionUtils.getCurrentQid(2));
		assertEquals(0, QuestionUtils.getOrderQuesAnswer(2, false));
	}

	@Test
	public void randomPracticeShufflesAllQuestionsAndCountsWrongAnswers() throws Exception {
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_rand));
		assertEquals("科目四随机题（共56题）", text(q, R.id.act_title));
		List<Integer> ids = qids(q);
		List<Integer> sorted = new ArrayList<>(ids);
		Collections.sort(sorted);
		// The random pages hold each of the 56 ids exactly once.
		for (int i = 0; i < 56; i++) assertEquals(i + 1, sorted.get(i).intValue());
		// They are not in id order, so the bank was shuffled.
		assertNotEquals(sorted, ids);
		answer(q, false);
		next(q);
		answer(q, true);
		next(q);
		answer(q, true);
		back(q);
		home = home();
		refreshed(home);
		// One wrong answer out of three gives a 33.33% wrong rate, shown to two decimals.
		assertEquals("错题率 33.33%", text(home, R.id.rand_wrong_rate_text_si));
	}

	@Test
	public void favouritesAreAddedAndRemovedOnAPageAndPractisedAlone() throws Exception {
		MainActivity home = home();
		home.findViewById(R.id.kemusi_favourite).performClick();
		// With no favourites the button only shows a toast and starts no screen.
		assertEquals("你还没有收藏题目", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		q.findViewById(R.id.menu_favorite).performClick();
		idle();
		// The first favourite explains itself in a dialog; later ones only get a toast.
		assertEquals("题目收藏成功，可以在“收藏练习”菜单中进行对收藏题目练习！", text(dialog(), R.id.tips));
		dialog().findViewById(R.id.close).performClick();
		assertEquals(R.drawable.ques_favourite_select, image(q.findViewById(R.id.menu_favorite_img)));
		next(q);
		q.findViewById(R.id.menu_favorite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		next(q);
		q.findViewById(R.id.menu_favorite).performClick();
		// Question 3 is added and then removed on the second click, which restores the plain icon.
		q.findViewById(R.id.menu_favorite).performClick();
		idle();
		assertEquals("删除收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ques_favourite, image(q.findViewById(R.id.menu_favorite_img)));
		back(q);

		q = open(home, home.findViewById(R.id.kemusi_favourite));
		assertEquals("科目四收藏题（共2题）", text(q, R.id.act_title));
		// Only questions 1 and 2 remain, in id order.
		assertEquals(Arrays.asList(1, 2), qids(q));
	}

	@Test
	public void mockExamHasFiftyQuestionsATimerAndAScore() throws Exception {
		MainActivity home = home();
		// A rest interval of 0 would show the rest reminder after an answer in practice; the exam
		// screen must still not show it.
		SettingManager.instance().setInt("rest", 0);
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_test));
		assertEquals("科目四模拟考（共50题）", text(q, R.id.act_title));
		q.findViewById(R.id.menu_next).performClick();
		// The exam refuses to move on before the current question is answered.
		assertEquals("请先作答", ShadowToast.getTextOfLatestToast());
		// The timer reads 44:5x a few seconds into the countdown.
		waitFor("countdown", () -> text(q, R.id.time).startsWith("44:5"));

		List<Integer> types = new ArrayList<>();
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < 50; i++) {
			ids.add(q.getQid());
			types.add(QuestionUtils.c4GetQues(q, q.getQid()).getInt("type"));
			// The first 45 answers are right and the last 5 wrong. There is no next after the 50th
			// question, whose answer ends the exam.
			answer(q, i < 45);
			if (i < 49) next(q);
		}
		// Fifty different questions.
		assertEquals(50, ids.size());
		// Ten questions of type 0 come first, then 30 of type 1, then 10 of type 2.
		for (int i = 0; i < 50; i++) assertEquals(i < 10 ? 0 : i < 40 ? 1 : 2, types.get(i).intValue());
		// 45 right and 5 wrong show as 90 points, two per right answer, and a pass.
		assertEquals("您本次模拟测试答对45题，答错5题，获得90分，恭喜你测试及格！", text(dialog(), R.id.tips));
		assertEquals("no rest reminder in an exam, though rest is 0", 1, ShadowDialog.getShownDialogs().size());
		// The stored record keeps 45, the right-answer count, not the 90 shown.
		assertEquals(45, QuestionUtils.getTestRecord(2).getJSONObject(0).getInt("score"));
		assertEquals(1, QuestionUtils.getTestPass(2, true));

		q.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back during an exam asks for confirmation before ending it.
		assertEquals("你真的要终止本次模拟测试？", text(dialog(), R.id.tips));
	}

	@Test
	public void wrongAnswerReviewOpensTheWrongOnesAndDeletesOne() throws Exception {
		MainActivity home = home();
		home.findViewById(R.id.kemusi_wrong).performClick();
		assertEquals("你还没答错题目", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());

		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		for (int i = 0; i < 3; i++) {
			// Questions 1 and 3 are answered wrong and question 2 right, so the wrong list is 1
			// and 3.
			answer(q, i == 1);
			next(q);
		}
		back(q);
		q = open(home, home.findViewById(R.id.kemusi_wrong));
		assertEquals("科目四错题复习（共2题）", text(q, R.id.act_title));
		assertEquals(Arrays.asList(1, 3), qids(q));
		// Moves to question 3, the one deleted below.
		next(q);
		q.findViewById(R.id.menu_delete).performClick();
		assertEquals("您真的要从错题库中删除本题吗？", text(dialog(), R.id.tips));
		dialog().findViewById(R.id.exit).performClick();
		assertEquals("删除成功，重新进去错题复习生效！", ShadowToast.getTextOfLatestToast());
		// The deletion is stored at once, leaving only question 1.
		assertEquals(Arrays.asList(1), QuestionUtils.c4GetWrong(q));
	}

	@Test
	public void answeringMarksTheOptionsRecordsAndMovesOn() throws Exception {
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		View p = page(q);
		// The first question is a true/false one.
		assertEquals("判\n断", text(p, R.id.ques_type));
		// A wrong pick marks the right option with the right icon, the pick with the wrong icon,
		// and shows the answer and explanation.
		p.findViewById(R.id.select_2).performClick();
		idle();
		assertEquals(R.drawable.right, image(p.findViewById(R.id.select_1).findViewById(R.id.tab)));
		assertEquals(R.drawable.wrong, image(p.findViewById(R.id.select_2).findViewById(R.id.tab)));
		assertEquals("正确答案：A", text(p, R.id.right_ans));
		assertEquals(QuestionUtils.c4GetQues(q, 1).getString("ani"), text(p, R.id.ani));
		assertEquals(View.VISIBLE, ((View) p.findViewById(R.id.ani).getParent()).getVisibility());
		// A second click on an answered page records nothing: the record still holds one wrong
		// answer and no right one.
		p.findViewById(R.id.select_1).performClick();
		idle();
		assertEquals("{\"c\":0,\"w\":1}", QuestionUtils.getAnswerRecord(2).getJSONObject("1").toString());
		// With auto-next off, the page has not moved 1.3 seconds after a wrong answer.
		Thread.sleep(1300);
		idle();
		assertEquals(0, pager(q).getCurrentItem());

		// Turns on moving after wrong answers, then answers page 1 wrong so the pager moves to
		// page 2.
		q.findViewById(R.id.wnext).performClick();
		next(q);
		page(q).findViewById(R.id.select_1).performClick();
		waitFor("move after a wrong answer", () -> pager(q).getCurrentItem() == 2);

		// Turns on moving after right answers. Page 12 is single choice and C is right, so the
		// pager moves to 13.
		q.findViewById(R.id.rnext).performClick();
		pager(q).setCurrentItem(12, false);
		idle();
		assertEquals("单\n选", text(page(q), R.id.ques_type));
		page(q).findViewById(R.id.select_3).performClick();
		idle();
		assertEquals("正确答案：C", text(page(q), R.id.right_ans));
		waitFor("move after a right answer", () -> pager(q).getCurrentItem() == 13);

		pager(q).setCurrentItem(44, false);
		idle();
		p = page(q);
		assertEquals("多\n选", text(p, R.id.ques_type));
		// A pick left unsubmitted while paging away is dropped, and the page stays open to answering.
		p.findViewById(R.id.select_4).performClick();
		pager(q).setCurrentItem(47, false);
		pager(q).setCurrentItem(44, false);
		idle();
		// Paging three away drops the fragment's view, so page 44 comes back as a new view.
		assertNotEquals(p, page(q));
		p = page(q);
		assertEquals(View.VISIBLE, ((View) p.findViewById(R.id.submit).getParent()).getVisibility());
		p.findViewById(R.id.submit).performClick();
		// Submitting with nothing picked only shows a toast.
		assertEquals("请选择答案", ShadowToast.getTextOfLatestToast());
		// select_4 is clicked twice, which clears it, so A, B and C are submitted: the right
		// answer.
		for (int id : new int[] {R.id.select_1, R.id.select_4, R.id.select_4, R.id.select_2, R.id.select_3}) {
			p.findViewById(id).performClick();
		}
		p.findViewById(R.id.submit).performClick();
		idle();
		assertEquals("正确答案：A、B、C", text(p, R.id.right_ans));
		// The cleared option shows no mark after grading.
		assertEquals(0, image(p.findViewById(R.id.select_4).findViewById(R.id.tab)));
		// Page 44 holds question 45, recorded as one right answer.
		assertEquals("{\"c\":1,\"w\":0}", QuestionUtils.getAnswerRecord(2).getJSONObject("45").toString());
		waitFor("move after a right multiple choice", () -> pager(q).getCurrentItem() == 45);
	}

	@Test
	public void settingsDrawerKeepsVoiceSpeedVolumeFontAndSwitches() throws Exception {
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		DrawerLayout drawer = (DrawerLayout) q.findViewById(R.id.drawer_layout);
		// On the first visit the settings drawer opens by itself.
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
		q.findViewById(R.id.settingclose).performClick();
		settle(drawer);
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		q.findViewById(R.id.setting).performClick();
		settle(drawer);
		assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));

		// Switches the voice, stored as speek_type 1 below.
		q.findViewById(R.id.sex).performClick();
		click(q, R.id.speed_dec, 2);
		assertEquals("3", text(q, R.id.speed_text));
		click(q, R.id.speed_add, 4);
		assertEquals("9", text(q, R.id.speed_text));
		click(q, R.id.vo_add, 5);
		assertEquals("9", text(q, R.id.vo_text));
		click(q, R.id.vo_dec, 10);
		click(q, R.id.font_add, 1);
		// Font size is already at its largest, so a single increase is refused.
		assertEquals("不能再大了", ShadowToast.getTextOfLatestToast());
		click(q, R.id.font_dec, 10);
		assertEquals("不能再小了", ShadowToast.getTextOfLatestToast());
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, q.getResources().getDisplayMetrics());
		// The minimum font size, 9 dip, applies to the current page and to the page next to it.
		assertEquals(px, ((TextView) page(q).findViewById(R.id.question)).getTextSize(), 0.01);
		View neighbour = ((FragmentPagerAdapter) pager(q).getAdapter()).getItem(1).getView();
		assertEquals(px, ((TextView) neighbour.findViewById(R.id.question)).getTextSize(), 0.01);
		q.findViewById(R.id.rnext).performClick();
		q.findViewById(R.id.wnext).performClick();
		back(q);

		q = open(home, home.findViewById(R.id.kemusi_order));
		drawer = (DrawerLayout) q.findViewById(R.id.drawer_layout);
		settle(drawer);
		// On later visits the drawer stays closed, and every setting comes back from storage.
		assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
		assertEquals(R.drawable.boy, image(q.findViewById(R.id.sex)));
		assertEquals("9", text(q, R.id.speed_text));
		assertEquals("0", text(q, R.id.vo_text));
		assertEquals("9", text(q, R.id.font_text));
		assertTrue(((Switch) q.findViewById(R.id.rnext)).isChecked());
		assertTrue(((Switch) q.findViewById(R.id.wnext)).isChecked());
		assertEquals(1, SettingManager.instance().getInt("speek_type", 0));
		assertEquals(9, SettingManager.instance().getInt("speek_speed", 0));
		assertEquals(0, SettingManager.instance().getInt("speek_sound", 5));
	}

	/** Robolectric's player answers getPlaybackParams (native there) with null: keep what the app sets. */
	@Implements(MediaPlayer.class)
	public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
		/**
		 * Starts with default parameters so getPlaybackParams is never null before the app sets
		 * speed.
		 */
		PlaybackParams params = new PlaybackParams();

		@Implementation
		protected PlaybackParams getPlaybackParams() {
			return params;
		}

		@Implementation
		protected void setPlaybackParams(PlaybackParams p) {
			params = p;
		}
	}

	@Test
	@Config(shadows = ShadowSpeedPlayer.class)
	public void speechComesFromTheVoiceServiceOrPrebuiltAudioIsCachedAndPlayed() throws Exception {
		// Speed 7 is stored before the screen opens; it shows below as a playback speed of 1.3.
		SettingManager.instance().setInt("speek_speed", 7);
		List<MediaPlayer> players = new ArrayList<>();
		// Collects every player the app creates, so the first one can be inspected.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		File voiced = playable(q, "0");
		q.findViewById(R.id.menu_sound).performClick();
		waitFor("speech from the voice service", () -> playing(players, voiced));
		// The voice service's reply was cached at the expected file, starting with a RIFF header.
		assertEquals("RIFF", new String(Files.readAllBytes(voiced.toPath()), 0, 4, StandardCharsets.US_ASCII));
		assertEquals(View.VISIBLE, q.findViewById(R.id.stop).getVisibility());
		assertEquals(R.drawable.ques_sound_select, image(q.findViewById(R.id.menu_sound_img)));
		assertEquals(1.3f, ((ShadowSpeedPlayer) Shadow.extract(players.get(0))).params.getSpeed(), 0.001);
		// Stop halts playback and hides the stop button.
		q.findViewById(R.id.stop).performClick();
		assertFalse(players.get(0).isPlaying());
		assertEquals(View.GONE, q.findViewById(R.id.stop).getVisibility());

		SettingManager.instance().setInt("sou", 1);
		SettingManager.instance().setInt("speek_type", 1);
		next(q);
		File cached = playable(q, "1");
		// The prebuilt file takes the cache name without its first two characters, so
		// "15<md5>.mp3" becomes "<md5>.mp3".
		File prebuilt = new File("target/stubs/audio/c4/1/5/" + cached.getName().substring(2));
		prebuilt.getParentFile().mkdirs();
		Files.write(prebuilt.toPath(), "ID3 prebuilt".getBytes(StandardCharsets.US_ASCII));
		// auto-play stays quiet while the media volume is 0, where Robolectric's starts
		((AudioManager) q.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Turning on auto-play plays the current question at once.
		q.findViewById(R.id.menu_auto_sound).performClick();
		idle();
		assertEquals(R.drawable.ques_auto_sound_select, image(q.findViewById(R.id.menu_auto_sound_img)));
		waitFor("prebuilt speech", () -> playing(players, cached));
		// The prebuilt audio was copied into the cache unchanged.
		assertEquals("ID3 prebuilt", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.US_ASCII));
		// Turning auto-play off also stops playback.
		q.findViewById(R.id.menu_auto_sound).performClick();
		idle();
		assertEquals(R.drawable.ques_auto_sound, image(q.findViewById(R.id.menu_auto_sound_img)));
		assertFalse(players.get(0).isPlaying());

		// An error reply from the voice service (here for a downloaded question that does not
		// decode, so there is no text) is not kept as that text's speech.
		SettingManager.instance().setInt("sou", 0);
		next(q);
		File broken = new File(CacheUtils.question_sd_path + "/resource/c4/data/q_" + q.getQid() + ".json");
		broken.getParentFile().mkdirs();
		// The downloaded file takes precedence over the bundled assets for this question.
		Files.write(broken.toPath(), ("0000" + "A".repeat(56)).getBytes(StandardCharsets.US_ASCII));
		File reply = playable(q, "1");
		// Waits up to 20 seconds per poll for the reply file to be deleted from the cache folder.
		try (WatchService watch = FileSystems.getDefault().newWatchService()) {
			reply.getParentFile().toPath().register(watch, StandardWatchEventKinds.ENTRY_DELETE);
			q.findViewById(R.id.menu_sound).performClick();
			boolean dropped = false;
			for (WatchKey key; !dropped && (key = watch.poll(20, TimeUnit.SECONDS)) != null; key.reset()) {
				for (WatchEvent<?> e : key.pollEvents()) dropped |= reply.getName().equals(e.context().toString());
			}
			assertTrue(dropped);
		}
		assertFalse(reply.exists());
	}

	/** The cache file of the current page's speech (voice, speed 5, md5), registered with Robolectric's player. */
	private static File playable(QuestionActivity q, String voice) {
		// The cache name is the voice, a fixed speed of 5 and the MD5 of the question's speech
		// text, and the file is registered as one minute long so the player can prepare it.
		String md5 = CryptTool.getInstance().MD5(QuestionUtils.c4GetSpeekText(q, q.getQid()));
		File f = new File(CacheUtils.image_loader_cache_path + "/" + voice + "5" + md5 + ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		return f;
	}

	private static boolean playing(List<MediaPlayer> players, File source) {
		if (players.isEmpty()) return false;
		ShadowMediaPlayer p = shadowOf(players.get(0));
		// Only the first player created counts, and it must be playing this exact file.
		return p.isReallyPlaying() && DataSource.toDataSource(source.getPath()).equals(p.getDataSource());
	}

	@Test
	public void questionImagesShowAPngInTheImageViewAndAGifInTheWebView() throws Exception {
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		// Page 2 holds question 3, whose PNG goes to the ImageView while the WebView stays hidden.
		pager(q).setCurrentItem(2, false);
		ImageView png = (ImageView) page(q).findViewById(R.id.q_image);
		waitFor("the PNG", () -> png.getDrawable() != null);
		assertEquals(64, png.getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, page(q).findViewById(R.id.q_wv).getVisibility());

		// Page 3's GIF goes through the WebView: gif.html loads first, and once its page finishes
		// the screen calls setImage with the GIF's file path.
		pager(q).setCurrentItem(3, false);
		WebView wv = (WebView) page(q).findViewById(R.id.q_wv);
		assertEquals(View.VISIBLE, wv.getVisibility());
		waitFor("gif.html", () -> "file:///android_asset/gif.html".equals(shadowOf(wv).getLastLoadedUrl()));
		// Robolectric's WebView never finishes a page by itself, so the finish callback is driven
		// by hand.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "file:///android_asset/gif.html");
		String js = shadowOf(wv).getLastLoadedUrl();
		assertTrue(js, js.startsWith("javascript:setImage(\"file://") && js.endsWith(".gif\")"));
		// Strips the prefix and the closing quote and bracket to get the local path.
		File gif = new File(js.substring("javascript:setImage(\"file://".length(), js.length() - 2));
		// The local GIF matches the stub server's file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/images/q_light.gif").toPath()), Files.readAllBytes(gif.toPath()));
	}

	@Test
	public void restReminderTellsHowLongAndItsExitEndsTheApp() throws Exception {
		MainActivity home = home();
		// Rest interval 0 makes the first practice answer show the reminder.
		SettingManager.instance().setInt("rest", 0);
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_order));
		answer(q, true);
		assertEquals("您已经练习超过20分钟了，长时间看手机对眼睛不好，休息一下吧！", text(dialog(), R.id.tips));
		dialog().findViewById(R.id.exit).performClick();
		// Its exit finishes every open screen, empties the screen stack and ends the process.
		assertTrue(q.isFinishing());
		assertTrue(home.isFinishing());
		assertTrue(org.cocos2dx.javascript.ZwActivity.activitys.isEmpty());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void aSavedSessionResumesOnceAtItsPageWithItsQuestionsAndAnswers() throws Exception {
		MainActivity home = home();
		QuestionActivity q = open(home, home.findViewById(R.id.kemusi_test));
		answer(q, true);
		next(q);
		List<Integer> ids = qids(q);
		// Saves the exam at page 1 before the screen is left.
		q.saveStudyProcess();
		back(q);

		q = open(home, home.findViewById(R.id.kemusi_order));
		// The ordered-practice button reopens the saved exam instead, at its page and with the
		// same question order.
		assertEquals("科目四模拟考（共50题）", text(q, R.id.act_title));
		assertEquals(1, pager(q).getCurrentItem());
		assertEquals(ids, qids(q));
		q.findViewById(R.id.menu_pre).performClick();
		// Back then forward returns to the same page.
		next(q);
		assertEquals(1, pager(q).getCurrentItem());
		back(q);

		q = open(home, home.findViewById(R.id.kemusi_order));
		// The saved session is used only once: the next open is plain ordered practice.
		assertEquals("科目四顺序题（共56题）", text(q, R.id.act_title));
	}
}
