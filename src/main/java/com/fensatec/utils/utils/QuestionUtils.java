/*
 * Reads exam questions for two question banks, c1 and c4, and keeps the learner's progress for
 * them. Each question is read from a downloaded copy under CacheUtils.question_sd_path when that
 * file exists, and otherwise from the app assets. The question text is decrypted before it is
 * parsed as JSON. Progress lives in SettingManager as JSON strings and integer counters:
 * favourites, per-question correct and wrong counts, the current question, chosen options,
 * practice and mock-test tallies, and test history. Answer records use type 1 for c1 and type 2
 * for c4. Changes to favourites, answers, the current question and selections then call incVer,
 * which bumps the shared "ques_ver" counter that getVer reads.
 */
package com.fensatec.utils.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.cocos2dx.javascript.CryptTool;
import com.fensatec.libs.StreamTool;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.cocos2dx.javascript.SettingManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionUtils {
	/**
	 * The same key is passed to CryptTool.selfCryptDecode for both banks, whether the question
	 * file came from the download location or from the assets.
	 */
	public static final String selfCryptKey = "CRYPT_KEY_PLACEHOLDER";
	
	/**
	 * The count comes only from the asset num.txt and never from the downloaded copy. An empty
	 * file gives 0; otherwise the text is parsed as a decimal integer, so "1300" gives 1300.
	 */
	public static int c1TotalNum(Context c)
	{
		String s = ResourceUtils.geFileFromAssets(c, "resource/c1/num.txt");
		
		if(s.length() == 0)
			return 0;
		
		
		return Integer.parseInt(s);
	}
	
	public static JSONObject c1GetQues(Context c, int qid)
	{
		String s = "";
		// The downloaded file takes priority over the bundled one. For qid 12 the path checked is
		// question_sd_path + "/resource/c1/data/q_12.json", and the asset
		// "resource/c1/data/q_12.json" is used only if that file is absent.
		if(FileUtils.isFileExist(CacheUtils.question_sd_path+"/resource/c1/data/q_"+qid+".json"))
		{
			s = FileUtils.readFile(CacheUtils.question_sd_path+"/resource/c1/data/q_"+qid+".json", "utf-8").toString();
		}else{
			s = ResourceUtils.geFileFromAssets(c, "resource/c1/data/q_"+qid+".json");
		}

		// 解密
		JSONObject job;
		try {
			// Decoding comes before parsing. If the decoded text is not valid JSON, the method
			// returns an empty JSONObject rather than null, so callers see missing keys.
			s = CryptTool.getInstance().selfCryptDecode(s, selfCryptKey);
			
			job = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
			job = new JSONObject();
		}
		return job;
	}
	
	/**
	 * Builds text for speech: the title, then "选项：", then each answer with a letter prefix and a
	 * closing "。". For title "X" and answers ["a","b"] the result is "X选项：A、a。B、b。". A missing
	 * title or ans key gives "", which includes the empty object that c1GetQues returns on
	 * failure.
	 */
	public static String c1GetSpeekText(Context c, int qid)
	{
		JSONObject job = c1GetQues(c, qid);
		
		String s = "";
		
		try {
			s = job.getString("title") + "选项：";
			
			JSONArray jar = job.getJSONArray("ans");
			
			String[] p = {"A、","B、","C、","D、"};
			for(int i = 0; i < jar.length(); i++)
			{
				// Letters are matched to answers by position: index 0 gets A, index 1 gets B, and
				// so on through D.
				s += p[i] + jar.getString(i) + "。";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		
		return s;
	}
	
	// 收藏
	
	public static void c1Favorite(int qid, boolean t)
	{
		// c1 favourites are stored as a JSON array of qids under "ques_c1_favorite". When t is
		// true the qid is added; when false it is removed.
		String s = SettingManager.instance().getString("ques_c1_favorite", "[]");
		try {
			JSONArray jar = new JSONArray(s);
			if(t)
			{
				// 添加
				for(int i = 0; i < jar.length(); i++)
				{
					// If the qid is already present, the method returns here without writing or
					// calling incVer, so adding through this method never creates duplicates.
					if(qid == jar.getInt(i))
					{
						return;
					}
				}
				jar.put(qid);
				
				SettingManager.instance().setString("ques_c1_favorite", jar.toString());
			}else
			{
				// 删除
				JSONArray jar1 = new JSONArray();
				// Removal rebuilds the array without any occurrence of qid. Removing a qid that is
				// absent still rewrites the same contents and bumps the version.
				for(int i = 0; i < jar.length(); i++)
				{
					if(qid != jar.getInt(i))
					{
						jar1.put(jar.get(i));
					}
				}
				SettingManager.instance().setString("ques_c1_favorite", jar1.toString());
			}
			// The version bump comes after the write in either branch. If the stored array holds a
			// non-integer, getInt throws inside the loop, before any write and before the bump.
			incVer();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call parses the stored string again, so edits to the returned array are not saved
	 * unless they go back through c1Favorite.
	 */
	public static JSONArray c1GetFavorite()
	{
		String s = SettingManager.instance().getString("ques_c1_favorite", "[]");
		JSONArray jar;
		try {
			jar = new JSONArray(s);
		} catch (JSONException e) {
			e.printStackTrace();
			jar = new JSONArray();
		}
		return jar;
	}
	
	/**
	 * Returns, in ascending order, the qids from 1 to c1TotalNum whose type-1 record has a wrong
	 * count above zero. Given {"3":{"c":1,"w":2},"5":{"c":2,"w":0}} and a total of 10, the result
	 * is [3]. Records for qids above the total are ignored.
	 */
	public static List<Integer> c1GetWrong(Context c)
	{
		JSONObject job = getAnswerRecord(1);
		List<Integer> l = new ArrayList<Integer>();
		int tot = c1TotalNum(c);
		for(int i = 1; i <= tot; i++)
		{
			try {
				if(job.has(""+i))
				{
					int w = job.getJSONObject(""+i).getInt("w");
					if(w > 0)
					{
						l.add(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// A malformed record stops the scan at that qid, and the ids collected so far are
				// returned.
				break;
			}
		}
		
		return l;
	}
	
	/**
	 * Does a linear search of the stored array. A store that cannot be parsed counts as "not a
	 * favourite".
	 */
	public static boolean c1HasFavorite(int qid)
	{
		String s = SettingManager.instance().getString("ques_c1_favorite", "[]");
		try {
			JSONArray jar = new JSONArray(s);
			for(int i = 0; i < jar.length(); i++)
			{
				if(qid == jar.getInt(i))
				{
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Looks for s appended after a slash to question_sd_path first, and falls back to the assets
	 * otherwise. The result is null when the file cannot be opened, because image starts as null
	 * and whatever decodeStream returns is passed through.
	 */
	public static Bitmap getImage(Context c, String s) {
		Bitmap image = null;
		if (FileUtils.isFileExist(CacheUtils.question_sd_path + "/" + s)) {
			File f = new File(CacheUtils.question_sd_path + "/" + s);
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
				image = BitmapFactory.decodeStream(fis);


				fis.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}else{
			// Asset names are relative, so "/img/a.png" becomes "img/a.png" before
			// AssetManager.open is called.
			if(s.substring(0, 1).equals("/"))
				s = s.substring(1);
			
			AssetManager am = c.getResources().getAssets();

			InputStream is;
			try {
				is = am.open(s);
				image = BitmapFactory.decodeStream(is);

				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


		

		return image;
	}

	/**
	 * Uses the same lookup order as getImage but returns raw bytes. If opening or reading fails,
	 * it returns an empty array instead of null.
	 */
	public static byte[] getData(Context c, String s) {
		byte[] picBytes = null;
		if (FileUtils.isFileExist(CacheUtils.question_sd_path + "/" + s)) {
			File f = new File(CacheUtils.question_sd_path + "/" + s);
			FileInputStream fis;
			// The buffer is sized from the file length before the stream is opened, and a single
			// read call fills it.
			picBytes = new byte[(int) f.length()];
			try {
				fis = new FileInputStream(f);
				fis.read(picBytes);


				fis.close();
			} catch (Exception e1) {
				e1.printStackTrace();
				picBytes = new byte[0];
			}
		}else{
			if(s.substring(0, 1).equals("/"))
				s = s.substring(1);
			
			AssetManager am = c.getResources().getAssets();

			InputStream is;
			try {
				is = am.open(s);
				picBytes = StreamTool.getInstance().InputStream2Bytes(is);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
				picBytes = new byte[0];
			}
		}

		

		return picBytes;
	}

	
	/**
	 * Same rule as c1TotalNum, applied to the c4 asset resource/c4/num.txt.
	 */
	public static int c4TotalNum(Context c)
	{
		String s = ResourceUtils.geFileFromAssets(c, "resource/c4/num.txt");
		
		if(s.length() == 0)
			return 0;
		
		
		return Integer.parseInt(s);
	}
	
	/**
	 * Same lookup, decryption and empty-object fallback as c1GetQues, but under resource/c4/data.
	 */
	public static JSONObject c4GetQues(Context c, int qid)
	{
		String s = "";
		if(FileUtils.isFileExist(CacheUtils.question_sd_path+"/resource/c4/data/q_"+qid+".json"))
		{
			s = FileUtils.readFile(CacheUtils.question_sd_path+"/resource/c4/data/q_"+qid+".json", "utf-8").toString();
		}else{
			s = ResourceUtils.geFileFromAssets(c, "resource/c4/data/q_"+qid+".json");
		}

		// 解密
		JSONObject job;
		try {
			s = CryptTool.getInstance().selfCryptDecode(s, selfCryptKey);
			
			job = new JSONObject(s);
		} catch (JSONException e) {
			e.printStackTrace();
			job = new JSONObject();
		}
		return job;
	}
	
	/**
	 * type.json maps a type number, written as a string key, to an array of qids. With {"2":[4,9]}
	 * and type 2 the result is [4, 9]. An unknown type or an unparsable file gives an empty list;
	 * a bad element stops parsing and keeps the ids added before it.
	 */
	public static List<Integer> c4getTypeIds(Context c, int type)
	{
		String s = "";
		if(FileUtils.isFileExist(CacheUtils.question_sd_path+"/resource/c4/type.json"))
		{
			s = FileUtils.readFile(CacheUtils.question_sd_path+"/resource/c4/type.json", "utf-8").toString();
		}else{
			s = ResourceUtils.geFileFromAssets(c, "resource/c4/type.json");
		}

		List<Integer> qids = new ArrayList<Integer>();
		
		try {
			JSONObject job = new JSONObject(s);
			if(job.has(""+type))
			{
				JSONArray jar = job.getJSONArray(""+type);
				for(int i = 0; i < jar.length(); i++)
				{
					qids.add(jar.getInt(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return qids;
	}
	
	/**
	 * Produces the same spoken format as c1GetSpeekText, built from c4GetQues.
	 */
	public static String c4GetSpeekText(Context c, int qid)
	{
		JSONObject job = c4GetQues(c, qid);
		
		String s = "";
		
		try {
			s = job.getString("title") + "选项：";
			
			JSONArray jar = job.getJSONArray("ans");
			
			String[] p = {"A、","B、","C、","D、"};
			for(int i = 0; i < jar.length(); i++)
			{
				s += p[i] + jar.getString(i) + "。";
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			s = "";
		}
		
		return s;
	}
	
	// 收藏
	
	public static void c4Favorite(int qid, boolean t)
	{
		// c4 favourites live under "ques_c4_favorite" and follow the same add, duplicate and
		// remove rules as c1Favorite.
		String s = SettingManager.instance().getString("ques_c4_favorite", "[]");
		try {
			JSONArray jar = new JSONArray(s);
			if(t)
			{
				// 添加
				for(int i = 0; i < jar.length(); i++)
				{
					if(qid == jar.getInt(i))
					{
						return;
					}
				}
				jar.put(qid);
				
				SettingManager.instance().setString("ques_c4_favorite", jar.toString());
			}else
			{
				// 删除
				JSONArray jar1 = new JSONArray();
				for(int i = 0; i < jar.length(); i++)
				{
					if(qid != jar.getInt(i))
					{
						jar1.put(jar.get(i));
					}
				}
				SettingManager.instance().setString("ques_c4_favorite", jar1.toString());
			}
			incVer();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public static JSONArray c4GetFavorite()
	{
		String s = SettingManager.instance().getString("ques_c4_favorite", "[]");
		JSONArray jar;
		try {
			jar = new JSONArray(s);
		} catch (JSONException e) {
			e.printStackTrace();
			jar = new JSONArray();
		}
		return jar;
	}
	
	/**
	 * Uses answer type 2, with c4TotalNum as the upper bound on qids.
	 */
	public static List<Integer> c4GetWrong(Context c)
	{
		JSONObject job = getAnswerRecord(2);
		List<Integer> l = new ArrayList<Integer>();
		int tot = c4TotalNum(c);
		for(int i = 1; i <= tot; i++)
		{
			try {
				if(job.has(""+i))
				{
					int w = job.getJSONObject(""+i).getInt("w");
					if(w > 0)
					{
						l.add(i);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
		
		return l;
	}
	
	/**
	 * Does a linear search of the c4 favourites. A store that cannot be parsed returns false.
	 */
	public static boolean c4HasFavorite(int qid)
	{
		String s = SettingManager.instance().getString("ques_c4_favorite", "[]");
		try {
			JSONArray jar = new JSONArray(s);
			for(int i = 0; i < jar.length(); i++)
			{
				if(qid == jar.getInt(i))
				{
					return true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Sets the wrong count of qid to zero and leaves its correct count alone, so c1GetWrong and
	 * c4GetWrong stop listing it. A qid with no record stays absent, but the type object is still
	 * written back (created empty if missing) and the version bumped.
	 */
	public static void deleteWrongAnswer(int type, int qid) {
		String s = SettingManager.instance().getString("ques_answer", "{}");

		try {
			JSONObject job = new JSONObject(s);
			JSONObject o;
			if(!job.has(""+type))
			{
				o = new JSONObject();
			}else{
				o = job.getJSONObject(""+type);
			}
			
			
			// The record is replaced under the same qid key, so any keys other than "w" in it are
			// kept.
			if(o.has(""+qid))
			{
				JSONObject oo = o.getJSONObject(""+qid);
				oo.put("w", 0);
				o.put(""+qid, oo);
			}
			
			
			
			
			
			
			// 设置回去 
			job.put(""+type, o);
			
			SettingManager.instance().setString("ques_answer", job.toString());
			incVer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Answers are stored under "ques_answer" as {type:{qid:{"c":correct,"w":wrong}}}. A first
	 * answer creates the record with both counts at 0 and then increments one. A first wrong
	 * answer on qid 7 of type 1 gives {"1":{"7":{"c":0,"w":1}}}, and a later correct answer makes
	 * that record {"c":1,"w":1}.
	 */
	public static void answerRecord(int type, int qid, boolean correct) {
		String s = SettingManager.instance().getString("ques_answer", "{}");

		try {
			JSONObject job = new JSONObject(s);
			JSONObject o;
			if(!job.has(""+type))
			{
				o = new JSONObject();
			}else{
				o = job.getJSONObject(""+type);
			}
			
			
			if(o.has(""+qid))
			{
				JSONObject oo = o.getJSONObject(""+qid);
				if(correct)
				{
					// getInt throws when an existing record lacks the key, and the outer catch
					// then discards the whole update, version bump included.
					oo.put("c", oo.getInt("c") + 1);
				}else{
					oo.put("w", oo.getInt("w") + 1);
				}
				o.put(""+qid, oo);
			}else{
				JSONObject oo = new JSONObject();
				oo.put("c", 0);
				oo.put("w", 0);
				
				if(correct)
				{
					oo.put("c", oo.getInt("c") + 1);
				}else{
					oo.put("w", oo.getInt("w") + 1);
				}
				o.put(""+qid, oo);
			}
			
			
			
			
			// 设置回去 
			job.put(""+type, o);
			
			// The type object is put back into job before saving because a newly created o is not
			// yet attached to job.
			SettingManager.instance().setString("ques_answer", job.toString());
			incVer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns only the qid map for one type. A missing type or an unparsable store gives an empty
	 * object.
	 */
	public static JSONObject getAnswerRecord(int type)
	{
		String s = SettingManager.instance().getString("ques_answer", "{}");
		JSONObject o;
		try {
			JSONObject job = new JSONObject(s);
			
			if(!job.has(""+type))
			{
				o = new JSONObject();
			}else{
				o = job.getJSONObject(""+type);
			}
		} catch (Exception e) {
			e.printStackTrace();
			o = new JSONObject();
		}
		
		return o;
	}
	
	
	
	/**
	 * Each type keeps its own "current_qid_"+type entry, so c1 and c4 positions do not overwrite
	 * each other.
	 */
	public static void setCurrentQid(int type, int qid)
	{
		SettingManager.instance().setInt("current_qid_"+type, qid);
		incVer();
	}
	
	/**
	 * Returns 0 when no position has been saved for the type.
	 */
	public static int getCurrentQid(int type)
	{
		return SettingManager.instance().getInt("current_qid_"+type, 0);
	}
	
	
	
	// 用户做题情况
	public static void setUserSelect(int type, int qid, JSONArray se)
	{
		// The default store gives both types 1 and 2 an empty selection for qid 1.
		String s = SettingManager.instance().getString("user_select", "{\"1\":{\"1\":[]},\"2\":{\"1\":[]}}");
		try {
			JSONObject job = new JSONObject(s);
			JSONObject o;
			
			if(!job.has(""+type))
			{
				o = new JSONObject();
			}else{
				o = job.getJSONObject(""+type);
			}
			
			
			// The given array replaces any earlier selection for this qid as a whole; it is not
			// merged.
			o.put(""+qid, se);
			
			job.put(""+type, o);
			
			SettingManager.instance().setString("user_select", job.toString());
			incVer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the same default as setUserSelect, so before anything is saved, types 1 and 2 both read
	 * as {"1":[]}.
	 */
	public static JSONObject getUserSelect(int type)
	{
		String s = SettingManager.instance().getString("user_select", "{\"1\":{\"1\":[]},\"2\":{\"1\":[]}}");
		
		try {
			JSONObject job = new JSONObject(s);
			JSONObject o;
			
			if(!job.has(""+type))
			{
				o = new JSONObject();
			}else{
				o = job.getJSONObject(""+type);
			}
			
			return o;
		} catch (Exception e) {
			e.printStackTrace();
			return new JSONObject();
		}
	}
	
	/**
	 * The default here is "{}" rather than the seeded default. Resetting before anything is saved
	 * therefore stores only {"type":{}}, and getUserSelect afterwards returns an empty object for
	 * the other type too.
	 */
	public static void resetUserSelect(int type)
	{
		String s = SettingManager.instance().getString("user_select", "{}");
		
		try {
			JSONObject job = new JSONObject(s);
			
			
			job.put(""+type, new JSONObject());
			
			
			
			
			
			
			
			SettingManager.instance().setString("user_select", job.toString());
			incVer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	



	/**
	 * Returns 0 until the first change has been recorded.
	 */
	public static int getVer() {
		return SettingManager.instance().getInt("ques_ver", 0);
	}
	
	/**
	 * Reads the stored value and writes it back plus one, so the first change moves it from 0 to
	 * 1.
	 */
	public static void incVer() {
		SettingManager.instance().setInt("ques_ver", SettingManager.instance().getInt("ques_ver", 0) + 1);
	}


	/**
	 * Reads the question-data version from ver.txt, preferring the downloaded copy. An empty file
	 * gives 0.
	 */
	public static int getQuesDataVer(Context ctx) {
		String s = "";
		if(FileUtils.isFileExist(CacheUtils.question_sd_path + "/resource/ver.txt"))
		{
			s = FileUtils.readFile(CacheUtils.question_sd_path + "/resource/ver.txt", "utf-8").toString();
		}else{
			s = ResourceUtils.geFileFromAssets(ctx, "resource/ver.txt");
		}
		if(s.length() == 0)
			return 0;
		return Integer.parseInt(s);
	}
	
	public static void setHasDownload(boolean b)
	{
		SettingManager.instance().setBoolean("has_download_ques", b);
	}
	
	/**
	 * The stored flag can be false while ver.txt exists in the download location. In that case the
	 * file check returns true, and the stored flag is left unchanged.
	 */
	public static boolean getHasDownload()
	{
		boolean b = SettingManager.instance().getBoolean("has_download_ques", false);
		if(!b)
		{
			// 测试文件是否存在
			if(FileUtils.isFileExist(CacheUtils.question_sd_path + "/resource/ver.txt"))
			{
				return true;
			}
		}
		return b;
	}

	
	public static boolean canPlay() {
		return SettingManager.instance().getBoolean("can_play", false);
	}
	
	public static void setCanPlay(boolean b) {
		SettingManager.instance().setBoolean("can_play", b);
	}
	
	/**
	 * The count is kept in the hidden file ".freenum" under cache_root, not in SettingManager. A
	 * missing file is treated as "0".
	 */
	public static int getCarFreeNum(Context ctx)
	{
		String s = "0";
		if(FileUtils.isFileExist(CacheUtils.cache_root + "/.freenum"))
		{
			s = FileUtils.readFile(CacheUtils.cache_root + "/.freenum", "utf-8").toString();
		}
		
		
		if(s.length() == 0)
			return 0;
		return Integer.parseInt(s);
	}
	
	/**
	 * Reads the count, adds one and writes it back as decimal text, so "4" becomes "5". The first
	 * call, with no file, writes "1".
	 */
	public static void incCarFreeNum(Context ctx)
	{
		String s = "0";
		if(FileUtils.isFileExist(CacheUtils.cache_root + "/.freenum"))
		{
			s = FileUtils.readFile(CacheUtils.cache_root + "/.freenum", "utf-8").toString();
		}
		
		int n = Integer.parseInt(s);
		n++;
		
		
		FileUtils.writeFile(CacheUtils.cache_root + "/.freenum", n+ "");
	}

	
	// 模拟考试
	public static void testPass(int type, boolean pass)
	{
		// Pass and fail tallies are kept under separate keys for each type, and each call raises
		// exactly one of them by one.
		if(pass)
		{
			SettingManager.instance().setInt("test_pass_"+type, SettingManager.instance().getInt("test_pass_"+type, 0) + 1);
		}else{
			SettingManager.instance().setInt("test_fail_"+type, SettingManager.instance().getInt("test_fail_"+type, 0) + 1);
		}
	}
	
	public static int getTestPass(int type, boolean pass)
	{
		if(pass)
		{
			return SettingManager.instance().getInt("test_pass_"+type, 0);
		}else{
			return SettingManager.instance().getInt("test_fail_"+type, 0);
		}
	}
	
	// 获取错误次数
		public static int getAnswerWrongTimes(Context context, int type) {
			// Adds up the wrong counts for qids 1 to n, where n is c1TotalNum for type 1 and
			// c4TotalNum for any other type. Wrong counts of 2 and 1 on two qids give 3. A
			// malformed record ends the sum early.
			JSONObject job = getAnswerRecord(type);
			int tot = 0;
			
			int n;
			if(type == 1)
			{
				n = c1TotalNum(context);
			}else{
				n = c4TotalNum(context);
			}
			for(int i = 1; i <= n; i++)
			{
				try {
					if(job.has(""+i))
					{
						int w = job.getJSONObject(""+i).getInt("w");
						tot += w;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			
			return tot;
		}
		
	// 获取正确次数
		public static int getAnswerCorrectTimes(Context context, int type) {
			// Adds up the correct counts in the same way, over the same range and with the same
			// early stop on a malformed record.
			JSONObject job = getAnswerRecord(type);
			int tot = 0;
			
			int n;
			if(type == 1)
			{
				n = c1TotalNum(context);
			}else{
				n = c4TotalNum(context);
			}
			
			for(int i = 1; i <= n; i++)
			{
				try {
					if(job.has(""+i))
					{
						int w = job.getJSONObject(""+i).getInt("c");
						tot += w;
					}
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			
			return tot;
		}
	
	// 随机练习
		public static void randQuesAnswer(int type, boolean wrong) {
			// Random-practice tallies: wrong true raises the "rand_ques_ans_wrong_" counter and
			// false raises the "rand_ques_ans_right_" counter for the type.
			if(wrong)
			{
				SettingManager.instance().setInt("rand_ques_ans_wrong_"+type, SettingManager.instance().getInt("rand_ques_ans_wrong_"+type, 0) + 1);
			}else{
				SettingManager.instance().setInt("rand_ques_ans_right_"+type, SettingManager.instance().getInt("rand_ques_ans_right_"+type, 0) + 1);
			}
		}
		
		public static int getRandQuesAnswer(int type, boolean wrong)
		{
			if(wrong)
			{
				return SettingManager.instance().getInt("rand_ques_ans_wrong_"+type, 0);
			}else{
				return SettingManager.instance().getInt("rand_ques_ans_right_"+type, 0);
			}
		}
		
	// 顺序练习
	public static void orderQuesAnswer(int type, boolean wrong) {
		// Ordered-practice tallies use their own key pair, kept apart from the random-practice
		// counters.
		if(wrong)
		{
			SettingManager.instance().setInt("order_ques_ans_wrong_"+type, SettingManager.instance().getInt("order_ques_ans_wrong_"+type, 0) + 1);
		}else{
			SettingManager.instance().setInt("order_ques_ans_right_"+type, SettingManager.instance().getInt("order_ques_ans_right_"+type, 0) + 1);
		}
	}
	
	public static int getOrderQuesAnswer(int type, boolean wrong)
	{
		if(wrong)
		{
			return SettingManager.instance().getInt("order_ques_ans_wrong_"+type, 0);
		}else{
			return SettingManager.instance().getInt("order_ques_ans_right_"+type, 0);
		}
	}
	
	/**
	 * Clears only the ordered-practice pair for the type. Random-practice and test tallies are
	 * left unchanged.
	 */
	public static void resetOrderQuesAnswer(int type) {
		SettingManager.instance().setInt("order_ques_ans_wrong_"+type, 0);
		SettingManager.instance().setInt("order_ques_ans_right_"+type, 0);
	}
	
	
	// 添加考试记录
	public static void addTestRecord(int type, int score, int time) {
		// The timestamp is formatted in the device's default time zone as "yyyy-MM-dd HH:mm:ss".
		SimpleDateFormat   sDateFormat   =   new   SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String   date   =   sDateFormat.format(new Date()); 
		
		String s = SettingManager.instance().getString("test_record_"+type, "[]");
		try {
			JSONArray jar = new JSONArray(s);
			
			JSONObject job = new JSONObject();
			job.put("ts", date);
			job.put("score", score);
			job.put("time", time);
			
			// Records are appended in the order they are added, and nothing here trims the array.
			jar.put(job);
			
			s = jar.toString();
			
			SettingManager.instance().setString("test_record_"+type, s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the records oldest first. A store that cannot be parsed gives an empty array.
	 */
	public static JSONArray getTestRecord(int type)
	{
		String s = SettingManager.instance().getString("test_record_"+type, "[]");
		JSONArray jar;
		try {
			jar = new JSONArray(s);
		} catch (JSONException e) {
			e.printStackTrace();
			jar = new JSONArray();
		}
		return jar;
	}
}
