/*
 * Robolectric tests that pin down the QuestionUtils rules the practice screens rely on. The rules
 * covered are how a downloaded question bank replaces the bundled one, how answer records build
 * the wrong list and its counts, and how favourites, selections, counters and test records stay
 * separate per kind. Before each test, setUp initialises SettingManager and CacheUtils with the
 * application context, and each test then works only through QuestionUtils' static calls.
 */
package com.fensatec.utils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.cocos2dx.javascript.SettingManager;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** The rules of QuestionUtils that the practice screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class QuestionRulesTest {
	private Context ctx;

	@Before
	public void setUp() {
		// CacheUtils.init must run before the first test reads CacheUtils.question_sd_path to
		// build the download folder.
		ctx = RuntimeEnvironment.getApplication();
		SettingManager.init(ctx);
		CacheUtils.init(ctx);
	}

	@Test
	public void aDownloadedBankWinsOverTheBundledOne() {
		// Before anything is written to the download folder, answers come from the bundled assets:
		// question 1's speech text, 12 ids for type 1 and no download flag.
		assertEquals("雨天行车，应降低车速并加大与前车的距离。选项：A、正确。B、错误。", QuestionUtils.c4GetSpeekText(ctx, 1));
		assertEquals(12, QuestionUtils.c4getTypeIds(ctx, 1).size());
		assertFalse(QuestionUtils.getHasDownload());

		// Under question_sd_path/resource/ the test writes a q_1.json holding the bundled
		// q_2.json, a type.json with only key "1", and ver.txt set to 9.
		String root = CacheUtils.question_sd_path + "/resource/";
		FileUtils.writeFile(root + "c4/data/q_1.json", ResourceUtils.geFileFromAssets(ctx, "resource/c4/data/q_2.json"));
		FileUtils.writeFile(root + "c4/type.json", "{\"1\":[7,8]}");
		FileUtils.writeFile(root + "ver.txt", "9");
		// Id 2 for question 1 shows the downloaded q_1.json was read instead of the bundled asset.
		assertEquals(2, QuestionUtils.c4GetQues(ctx, 1).optInt("id"));
		assertEquals(Arrays.asList(7, 8), QuestionUtils.c4getTypeIds(ctx, 1));
		// Type 2 is absent from the downloaded type.json and gives an empty list rather than the
		// bundled one, so the downloaded file replaces the bundled one as a whole.
		assertEquals(Collections.emptyList(), QuestionUtils.c4getTypeIds(ctx, 2));
		assertEquals(9, QuestionUtils.getQuesDataVer(ctx));
		assertTrue(QuestionUtils.getHasDownload());
	}

	@Test
	public void answerRecordsMakeTheWrongListAndItsCounts() throws Exception {
		// Kind 2, question 5 is answered wrong, wrong, then right, giving {"c":1,"w":2}; question
		// 9 is right and question 3 wrong; question 4 is recorded under kind 1.
		QuestionUtils.answerRecord(2, 5, false);
		QuestionUtils.answerRecord(2, 5, false);
		QuestionUtils.answerRecord(2, 5, true);
		QuestionUtils.answerRecord(2, 9, true);
		QuestionUtils.answerRecord(2, 3, false);
		QuestionUtils.answerRecord(1, 4, false);
		assertEquals("{\"c\":1,\"w\":2}", QuestionUtils.getAnswerRecord(2).getJSONObject("5").toString());
		// The wrong list holds 3 and 5 in that order even though 5 was recorded first, and leaves
		// out kind 1's question 4.
		assertEquals(Arrays.asList(3, 5), QuestionUtils.c4GetWrong(ctx));
		// Kind 2 has 3 wrong answers (2 on question 5 plus 1 on question 3) and 2 right ones
		// (questions 5 and 9).
		assertEquals(3, QuestionUtils.getAnswerWrongTimes(ctx, 2));
		assertEquals(2, QuestionUtils.getAnswerCorrectTimes(ctx, 2));

		// Deleting a wrong answer sets w to 0 but keeps c, and deleting unrecorded question 40
		// must not create an entry.
		QuestionUtils.deleteWrongAnswer(2, 5);
		QuestionUtils.deleteWrongAnswer(2, 40);
		assertEquals(Arrays.asList(3), QuestionUtils.c4GetWrong(ctx));
		assertEquals("{\"c\":1,\"w\":0}", QuestionUtils.getAnswerRecord(2).getJSONObject("5").toString());
		assertFalse(QuestionUtils.getAnswerRecord(2).has("40"));
		assertEquals(2, QuestionUtils.getAnswerCorrectTimes(ctx, 2));
	}

	@Test
	public void favouritesSelectionsAndCountersKeepToTheirOwnKind() throws Exception {
		// Favouriting 3 a second time adds nothing, so the list stays in first-added order [3,8].
		QuestionUtils.c4Favorite(3, true);
		QuestionUtils.c4Favorite(8, true);
		QuestionUtils.c4Favorite(3, true);
		assertEquals("[3,8]", QuestionUtils.c4GetFavorite().toString());
		QuestionUtils.c4Favorite(3, false);
		assertFalse(QuestionUtils.c4HasFavorite(3));
		assertTrue(QuestionUtils.c4HasFavorite(8));

		// Selections are stored per kind and per question, so resetting kind 2 leaves kind 1's [0]
		// in place.
		QuestionUtils.setUserSelect(2, 4, new JSONArray("[1,2]"));
		QuestionUtils.setUserSelect(1, 4, new JSONArray("[0]"));
		assertEquals("[1,2]", QuestionUtils.getUserSelect(2).getJSONArray("4").toString());
		QuestionUtils.resetUserSelect(2);
		assertEquals(0, QuestionUtils.getUserSelect(2).length());
		assertEquals("[0]", QuestionUtils.getUserSelect(1).getJSONArray("4").toString());

		// resetOrderQuesAnswer zeroes both order counters but leaves the random counter, which
		// keeps 1 for true and 0 for false.
		QuestionUtils.orderQuesAnswer(2, true);
		QuestionUtils.orderQuesAnswer(2, false);
		QuestionUtils.randQuesAnswer(2, true);
		QuestionUtils.resetOrderQuesAnswer(2);
		assertEquals(0, QuestionUtils.getOrderQuesAnswer(2, true) + QuestionUtils.getOrderQuesAnswer(2, false));
		assertEquals(1, QuestionUtils.getRandQuesAnswer(2, true));
		assertEquals(0, QuestionUtils.getRandQuesAnswer(2, false));

		// The third argument is kept under "time"; kind 1 gets no record from kind 2's entry.
		QuestionUtils.addTestRecord(2, 46, 1800);
		assertEquals(1800, QuestionUtils.getTestRecord(2).getJSONObject(0).getInt("time"));
		assertEquals(0, QuestionUtils.getTestRecord(1).length());
	}
}
