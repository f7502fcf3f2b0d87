/*
 * Checks that bundled asset q_13.json, run through selfCryptDecode with
 * QuestionUtils.selfCryptKey, becomes readable question JSON. It also checks that MD5 gives
 * 32-character lowercase hex.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;

import com.fensatec.utils.utils.QuestionUtils;
import com.fensatec.utils.utils.ResourceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CryptToolTest {

	@Test
	public void aBundledQuestionDecodesToItselfAndMd5IsPaddedLowerHex() throws Exception {
		String coded = ResourceUtils.geFileFromAssets(RuntimeEnvironment.getApplication(), "resource/c4/data/q_13.json");
		JSONObject q = new JSONObject(CryptTool.getInstance().selfCryptDecode(coded, QuestionUtils.selfCryptKey));
		assertEquals(13, q.getInt("id"));
		assertEquals("雨天遇到积水路段，应当怎样通过？", q.getString("title"));
		// ret holds an index into ans, so ans[ret[0]] is the correct answer's text.
		assertEquals("减速慢行，低速通过", q.getJSONArray("ans").getString(q.getJSONArray("ret").getInt(0)));

		// The digest of "a" starts with 0, so this fails if leading zeros of a byte are dropped.
		assertEquals("0cc175b9c0f1b6a831c399e269772661", CryptTool.getInstance().MD5("a"));
		assertEquals("5247cff4700758c858c38d9315d07d5d", CryptTool.getInstance().MD5("科目四"));
	}
}
