/*
 * Runs a question-practice screen over two question banks, picked by type 1 or 2, in five modes
 * picked by sub_type: sequential, random, favorites, a timed mock exam and wrong-answer review.
 * onCreate does one of two things: it restores a session saved under the "mfixex" setting, or it
 * reads type, sub_type and qid from the intent. It then builds the settings drawer and one
 * ViewPagerFragment per question id in list. Timers, worker threads and outside code mostly reach
 * the views through the static handler by message code, and answers arrive as code 200 to drive
 * scoring, records and auto-advance. Question text is read aloud through one shared MediaPlayer,
 * from cached audio files or after downloading them.
 */
package com.fensatec.ques;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.kemusan.R;
import org.cocos2dx.javascript.CryptTool;
import com.fensatec.soutil.soutil;
import com.fensatec.utils.utils.CacheUtils;
import org.cocos2dx.javascript.FileLoaderUtils;
import com.fensatec.utils.utils.FileUtils;
import com.fensatec.utils.utils.HttpGet;
import com.fensatec.utils.utils.QuestionUtils;

import java.io.BufferedOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.SettingManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionActivity extends ZSafeActivity implements View.OnClickListener{
	/**
	 * Bank selector: 1 or 2 picks the titles, the scoring factor and the c1 or c4 QuestionUtils
	 * calls. It stays at 2 when the intent carries no extras and no session is restored.
	 */
	private int type = 2;//科目1  科目4
	/**
	 * The titles in initView also use 4 for the timed mock exam and 5 for wrong-answer review.
	 */
	private int sub_type = 1;//1 顺序  2 随机  3 收藏
	/**
	 * Starting pager position: the intent's qid extra, or the saved position when a session is
	 * restored. 0 leaves the pager on its first page.
	 */
	private int qid = 0;
	/**
	 * Question count for this session. Page num - 1 counts as the last page for the arrows, the
	 * answer flow and the finish dialog.
	 */
	private int num = 0;
	/**
	 * Answers keyed by pager position as a string, with true for a correct answer. The exam blocks
	 * "next" until the current key exists, and scoring counts missing keys as wrong.
	 */
	private JSONObject has_ans = new JSONObject();
	/**
	 * 45 minutes in seconds, which is 2700. SECOND - second is the elapsed time stored with an
	 * exam record.
	 */
	static final int SECOND = 45 * 60 ;
	private int second = SECOND;

	private Timer timer = null;
	private Timer btimer = null;
	
	private int net = 0;
	private int bidx = 0;
	private long enter_time = 0;
	private long qys_time = 0;
	private long good_time = 0;
	private HashMap<String,String> cpackname = new  HashMap<String,String>();
	private boolean video = false;
	
	/**
	 * Live tallies shown during the exam only. The final score in showFinishDialog is recounted
	 * from has_ans instead.
	 */
	private int right = 0;
	private int wrong = 0;

	/**
	 * On API 23 and later the playback speed is applied locally through setPlaybackParams. Audio
	 * is then requested and cached at speed 5 only.
	 */
	private boolean canSpeed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ;
	/**
	 * Indexed by the speek_speed setting, which the drawer keeps on odd values 3 to 9: 3 gives
	 * 0.75, 5 gives 1, 7 gives 1.3 and 9 gives 1.6.
	 */
	private float[] speedFloat = {1,1,1,0.75f,1,1,1,1.3f,1,1.6f} ;
	private boolean rnext = true;//答对跳转
	private boolean wnext = false;//答错跳转
    private String channel = "";
    /**
     * Delays auto speech after a page change. It is replaced on each change, so only the latest
     * page's speech stays scheduled.
     */
    private Timer stimer = null;
    private String speekid = "";
    private String speekbufid = "";
    private AudioManager mAudioManager;
    private int ysNum = 1;//该提示了
    private int ysnumauto = 0;//刷题浏览好久了

	
	static final int RESULT_SELECT_NUMBER = 1;

	private ViewPager vp;
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private List<Fragment> fragmentList;
	private List<Integer> list;

	private Dialog good_dialog;
	private BufferedOutputStream speekbuf = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Cancels the static timer held by ZwActivity before this screen builds, and clears that
		// reference.
		if(org.cocos2dx.javascript.ZwActivity.sptimer != null){
			org.cocos2dx.javascript.ZwActivity.sptimer.cancel();
			org.cocos2dx.javascript.ZwActivity.sptimer = null;
		}
		// Message codes: 100 sets the favorite icon for the question id in arg1, 101 the auto-play
		// icon, 102 is a countdown tick and 104 refreshes the arrows. 200 is an answer, with the
		// result in arg1, the question id in arg2 and the selection array in obj. 1000 and 1001
		// show or hide the stop button. The handler is built on the main thread, so every case
		// runs there and may touch views.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 100){//收藏
					updateFavoriteState(msg.arg1);
				}else if(msg.what == 101){//自动播放
					updateAutoPlaySoundState();
				}else if(msg.what == 102){//倒计时
					updateTimer();
				}else if(msg.what == 104){
					frameEnter(msg.arg1);
				}else if(msg.what == 200){//作答
					answer(msg.arg1, msg.arg2, (JSONArray)msg.obj);
				}else if(msg.what == 1000){//开始播放
					findViewById(R.id.stop).setVisibility(View.VISIBLE);
					((ImageView) findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound_select);
				}else if(msg.what == 1001){//停止播放
					findViewById(R.id.stop).setVisibility(View.GONE);
					((ImageView) findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound);
				}
				super.handleMessage(msg);
			}
		};
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_question);
		SettingManager.init(this);
		CacheUtils.init(this);
		FileLoaderUtils.init(this,5,30000);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		//是否有中断，先读取中断信息
		String proc = SettingManager.instance().getString("mfixex", "");
		// A non-empty "mfixex" value is a session written by saveStudyProcess. When one exists the
		// intent extras are ignored and initStudyProcess fills in the state below.
		if(proc.equals("")){
			Bundle bundle = this.getIntent().getExtras();
			if(bundle != null){
				type = bundle.getInt("type");
				sub_type = bundle.getInt("sub_type");
				if(bundle.containsKey("qid")){
					qid = bundle.getInt("qid");
				}else{
					qid = 0;
				}
			}
		}
		
		// These resets run before initStudyProcess, so a restored second replaces the 45-minute
		// default. right and wrong are not part of the saved state and start again at 0.
		right = 0;
		wrong = 0;
		second = SECOND;
		timer = null;
		btimer = null;
		bidx = 0;
		enter_time = System.currentTimeMillis();
		qys_time = System.currentTimeMillis();
		// Auto speech is switched off on every entry, and the toolbar button turns it back on.
		SettingManager.instance().setBoolean("auto_sound", false);
		// An even stored speed is bumped up and clamped to 3..9, e.g. 4 becomes 5, 10 becomes 11
		// then 9, and 0 becomes 1 then 3. An odd value passes unchanged.
		int s = SettingManager.instance().getInt("speek_speed",5);
		if(s%2 != 1){
			s++;
			if(s < 3){
				 s = 3;
			}
			 if(s > 9){
				 s = 9;
			 }
		}
		SettingManager.instance().setInt("speek_speed", s);
		// Must run before initView(false), which expects list already filled from the saved
		// session.
		if(!proc.equals("")){
			initStudyProcess();
		}
		initDrawerLayout();
		initView(proc.equals(""));
		
		if(!SettingManager.instance().getBoolean("has_show_ques_tips", false)){
			SettingManager.instance().setBoolean("has_show_ques_tips", true);
		}
		cpackname.clear();
		cpackname.put("baidu","com.baidu.appsearch");
        cpackname.put("qihoo","com.qihoo.appstore");
        cpackname.put("tencent","com.tencent.android.qqdownloader");
        cpackname.put("xiaomi","com.xiaomi.market");
        cpackname.put("huawei","com.huawei.appmarket");
        cpackname.put("meizu","com.meizu.mstore");
        cpackname.put("oppo","com.oppo.market");
        cpackname.put("vivo","com.bbk.appstore");
        cpackname.put("lenovo","com.lenovo.leos.appstore");
        cpackname.put("anzhi","com.hiapk.marketpho");
        cpackname.put("samsung","com.sec.android.app.samsungapps");
        cpackname.put("sougou","com.sogou.androidtool");
        cpackname.put("ppzhushou", "com.pp.assistant");
        cpackname.put("wandoujia", "com.wandoujia.phoenix2");
        // Reads the channel name from this package's manifest meta-data into the channel field. A
        // missing package is only logged.
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	
	 /**
	  * Builds the right-hand settings drawer: voice, speed, volume, font size and the two
	  * auto-advance switches. Each control writes SettingManager at once, so speek, speekSound and
	  * the fragments read the new value on their next use.
	  */
	 private void initDrawerLayout(){
		 // An empty click listener makes the drawer panel consume its own taps, so they do not
		 // fall through to the pager beneath it.
		 findViewById(R.id.menu_right).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//nothing
			}
		});
		 mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		 mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.top_setting_white, R.string.app_name, R.string.app_name) {
			 public void onDrawerClosed(View view) {
				 super.onDrawerClosed(view);
				 invalidateOptionsMenu();
			 }
			 public void onDrawerOpened(View drawerView) {
				 super.onDrawerOpened(drawerView);
				 invalidateOptionsMenu();
			 }
		 };
		 mDrawerToggle.syncState();
		 mDrawerLayout.setDrawerListener(mDrawerToggle);

		final ImageView sex = (ImageView)findViewById(R.id.sex);
		 // speek_type 0 shows the girl icon and 1 the boy icon. The same number goes into audio
		 // requests and cache file names as the voice.
		 if(SettingManager.instance().getInt("speek_type", 0) == 0){
			 sex.setImageResource(R.drawable.girl);
		 }else{
			 sex.setImageResource(R.drawable.boy);
		 }

		 sex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int type = SettingManager.instance().getInt("speek_type", 0);
				if(type == 0){
					sex.setImageResource(R.drawable.boy);
					SettingManager.instance().setInt("speek_type", 1);
				}else{
					sex.setImageResource(R.drawable.girl);
					SettingManager.instance().setInt("speek_type", 0);
				}
			}
		});
		final TextView speedTv = (TextView)findViewById(R.id.speed_text);
		speedTv.setText("" + SettingManager.instance().getInt("speek_speed", 5));
		// Speed moves in steps of 2 within 3..9, which keeps it on the odd indices that speedFloat
		// fills.
		findViewById(R.id.speed_dec).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int s = SettingManager.instance().getInt("speek_speed",5);
				if(s > 3){
					s = s - 2;
					speedTv.setText("" + s);
					SettingManager.instance().setInt("speek_speed", s);
				}
			}
		});
		 findViewById(R.id.speed_add).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int s = SettingManager.instance().getInt("speek_speed",5);
				 if(s < 9){
					 s = s + 2;
					 speedTv.setText("" + s);
					 SettingManager.instance().setInt("speek_speed", s);
				 }
			 }
		 });
		 final TextView voTv = (TextView)findViewById(R.id.vo_text);
		 voTv.setText("" + SettingManager.instance().getInt("speek_sound", 5));
		 // Volume moves in steps of 1 within 0..9.
		 findViewById(R.id.vo_dec).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int s = SettingManager.instance().getInt("speek_sound",5);
				 if(s > 0){
					 s--;
					 voTv.setText("" + s);
					 SettingManager.instance().setInt("speek_sound", s);
				 }
			 }
		 });
		 findViewById(R.id.vo_add).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int s = SettingManager.instance().getInt("speek_sound",5);
				 if(s < 9){
					 s++;
					 voTv.setText("" + s);
					 SettingManager.instance().setInt("speek_sound", s);
				 }
			 }
		 });
		 final TextView fontTv = (TextView)findViewById(R.id.font_text);
		 fontTv.setText("" + SettingManager.instance().getInt("font_size", 18));
		 SettingManager.instance().setInt("mfont_size", 18);
		 // Font size moves in steps of 1 within 9..18. After each change the current page and both
		 // neighbours are refreshed, because the pager keeps adjacent pages alive and they would
		 // otherwise keep the old size when swiped in.
		 findViewById(R.id.font_dec).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int s = SettingManager.instance().getInt("font_size",18);
				 if(s > 9){
					 s--;
					 fontTv.setText("" + s);
					 SettingManager.instance().setInt("font_size", s);
					 ((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).updateFontSize();
					 if(vp.getCurrentItem()>0){
						 ((ViewPagerFragment)fragmentList.get(vp.getCurrentItem()-1)).updateFontSize();
					 }
					 if(vp.getCurrentItem() < fragmentList.size()-1){
						 ((ViewPagerFragment)fragmentList.get(vp.getCurrentItem()+1)).updateFontSize();
					 }
				 }else{
					 Toast.makeText(QuestionActivity.this,"不能再小了",Toast.LENGTH_SHORT).show();
				 }
			 }
		 });
		 findViewById(R.id.font_add).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 int s = SettingManager.instance().getInt("font_size",18);
				 if(s < 18){
					 s++;
					 fontTv.setText("" + s);
					 SettingManager.instance().setInt("font_size", s);
					 ((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).updateFontSize();
					 if(vp.getCurrentItem()>0){
						 ((ViewPagerFragment)fragmentList.get(vp.getCurrentItem()-1)).updateFontSize();
					 }
					 if(vp.getCurrentItem() < fragmentList.size()-1){
						 ((ViewPagerFragment)fragmentList.get(vp.getCurrentItem()+1)).updateFontSize();
					 }
				 }else{
					 Toast.makeText(QuestionActivity.this,"不能再大了",Toast.LENGTH_SHORT).show();
				 }
			 }
		 });
		 findViewById(R.id.settingclose).setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 if (mDrawerLayout != null) {
					 mDrawerLayout.closeDrawer(Gravity.RIGHT);
				 }
			 }
		 });
		 // The drawer opens by itself only once; after that "showsetting" is true.
		 if(!SettingManager.instance().getBoolean("showsetting", false)){
			 SettingManager.instance().setBoolean("showsetting", true);
			 mDrawerLayout.openDrawer(Gravity.RIGHT);
		 }
		 // rnext and wnext decide whether answer() moves on after a correct or a wrong answer.
		 // Each switch saves its new value immediately.
		 rnext = SettingManager.instance().getBoolean("rnext",rnext);
		 ((Switch)findViewById(R.id.rnext)).setChecked(rnext);
		 ((Switch)findViewById(R.id.rnext)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			 @Override
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 rnext = isChecked;
				 SettingManager.instance().setBoolean("rnext",rnext);
			 }
		 });
		 wnext = SettingManager.instance().getBoolean("wnext",wnext);
		 ((Switch)findViewById(R.id.wnext)).setChecked(wnext);
		 ((Switch)findViewById(R.id.wnext)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			 @Override
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 wnext = isChecked;
				 SettingManager.instance().setBoolean("wnext",wnext);
			 }
		 });
	}
	/**
	 * Sets the title and count and builds list, the ordered question ids of this session, with one
	 * fragment per id. It then hooks up paging, the toolbar and, for the exam, the countdown.
	 * notProc false means list was already restored by initStudyProcess, so none of the list
	 * building runs.
	 */
	private void initView(boolean notProc){

		// This default title stays for any sub_type not matched below.
		String title = "模拟考";
		if(type == 1){//科目1
			// In favorites mode the count starts as the stored array's length, and it is recounted
			// after filtering below.
			if(sub_type == 3){
				num = QuestionUtils.c1GetFavorite().length();
			}else{
				num = QuestionUtils.c1TotalNum(this);
			}

			if (sub_type == 1) {
				title = "科目一顺序题";
			} else if (sub_type == 2) {
				title = "科目一随机题";
			} else if (sub_type == 3) {
				title = "科目一收藏题";
			}else if (sub_type == 4) {
				title = "科目一模拟考试";
			}else if (sub_type == 5) {
				title = "科目一错题复习";
			}
			((TextView) findViewById(R.id.timed)).setText("时间45分钟，每题1分90分及格");
		}else if(type == 2){//科目4
			if(sub_type == 3){
				num = QuestionUtils.c4GetFavorite().length();
			}else{
				num = QuestionUtils.c4TotalNum(this);
			}

			if (sub_type == 1) {
				title = "科目四顺序题";
			} else if (sub_type == 2) {
				title = "科目四随机题";
			} else if (sub_type == 3) {
				title = "科目四收藏题";
			} else if (sub_type == 4) {
				title = "科目四模拟考";
			}else if (sub_type == 5) {
				title = "科目四错题复习";
			}
			((TextView) findViewById(R.id.timed)).setText("时间45分钟，每题2分90分及格");
		}

		vp = (ViewPager) findViewById(R.id.view_pager);
		fragmentList = new ArrayList<Fragment>();
		if(notProc){
			list = new ArrayList<Integer>();
			if (sub_type != 5) {
				if (sub_type == 3) {
					JSONArray arr = new JSONArray();
					if (type == 1) {
						arr = QuestionUtils.c1GetFavorite();
					} else {
						arr = QuestionUtils.c4GetFavorite();
					}
					// Only positive ids are kept, and an entry that fails getInt is skipped. num
					// therefore ends as the filtered count.
					for (int i = 0; i < arr.length(); i++) {
						try {
							if (arr.getInt(i) > 0) {
								list.add(arr.getInt(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					num = list.size();
				} else {
					// Sequential, random and exam modes start from ids 1..num in order, e.g. num 3
					// gives [1, 2, 3].
					for (int i = 1; i <= num; i++) {
						list.add(i - 1, i);
					}
					if (sub_type == 2) {
						Collections.shuffle(list);
					} else if (sub_type == 4 && type == 1) {
						// Subject 1 mock exam: 100 questions drawn from the whole bank, 1 point each.
						num = 100;
						// The bank needs at least 100 ids, or subList throws. Copying into a new
						// ArrayList separates the exam list from the full shuffled one.
						Collections.shuffle(list);
						list = new ArrayList<Integer>(list.subList(0, num));
					} else if (sub_type == 4) {
						// Subject 4 mock exam: 10 questions of type id 1, 30 of type 2 and 10 of type 3, 50
						// in total, each group shuffled first. subList needs at least that many
						// ids of each type.
						num = 50;
						List<Integer> pd = QuestionUtils.c4getTypeIds(this, 1);
						List<Integer> danx = QuestionUtils.c4getTypeIds(this, 2);
						List<Integer> duox = QuestionUtils.c4getTypeIds(this, 3);
						Collections.shuffle(pd);
						Collections.shuffle(danx);
						Collections.shuffle(duox);
						pd = pd.subList(0, 10);
						danx = danx.subList(0, 30);
						duox = duox.subList(0, 10);

						// The exam list is rebuilt in group order, so all type 1 questions come
						// first and the type 3 questions last; only each group is shuffled.
						list.clear();
						for (int i = 0; i < pd.size(); i++) {
							list.add(pd.get(i));
						}
						for (int i = 0; i < danx.size(); i++) {
							list.add(danx.get(i));
						}
						for (int i = 0; i < duox.size(); i++) {
							list.add(duox.get(i));
						}
					}
				}
			} else {
				if (type == 1) {
					// Wrong-answer review takes its ids and their order straight from
					// QuestionUtils.
					list = QuestionUtils.c1GetWrong(this);
				} else {
                    list = QuestionUtils.c4GetWrong(this);
				}
				num = list.size();
			}
		}else{
			// A resumed session keeps its saved questions; the count above is for a new one.
			num = list.size();
		}
		// Saved selections apply only in sequential mode. They are keyed by question id as a
		// string, and a fragment with a non-empty entry gets its earlier choice back.
		JSONObject se = new JSONObject();
		if(sub_type == 1){
			se = QuestionUtils.getUserSelect(type);
		}

		for(int i = 0;i < list.size();i++){
			// Each fragment gets the bank, the mode, its question id and its pager position.
			ViewPagerFragment fragment = new ViewPagerFragment(this,type,sub_type,list.get(i),i);
			try{
				if(sub_type == 1
						&& se.has(""+list.get(i))
						&& se.getJSONArray(""+list.get(i)).length() > 0){
					fragment.setUserSelect(se.getJSONArray(""+list.get(i)));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			fragmentList.add(fragment);
		}

			title = title + "（共" + num + "题）";
			((TextView) findViewById(R.id.act_title)).setText(title);

		vp.setAdapter(new AdapterPagerQuestion(getSupportFragmentManager(), fragmentList));
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				// Auto speech expires once "sotime" minutes (default 10, where 0 means never) have
				// passed since the "presound" timestamp, kept in seconds, and only when "send" is
				// set. Example: sotime 10 and presound 1000 switch it off once now exceeds 1600.
				int sotime = SettingManager.instance().getInt("sotime",10);
				int sound = SettingManager.instance().getInt("presound",0);
				int now = Math.round(System.currentTimeMillis()/1000);
				if(now - sound > sotime * 60 && sotime != 0){//超过sotime分钟关闭自动播放
					if(SettingManager.instance().getBoolean("send",false)){
						SettingManager.instance().setBoolean("auto_sound", false);
					}
				}

				if(SettingManager.instance().getBoolean("auto_sound", false)){
					if(mAudioManager == null || mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0){
						// Speech starts 3 s after landing on a page, and only while the music
						// stream is not at zero volume. Any speech still pending from an earlier
						// page is cancelled first.
						if(stimer != null){
							stimer.cancel();
							stimer = null;
						}
						stimer = new Timer();
						stimer.schedule(new TimerTask() {
							@Override
							public void run() {
								speek();
							}
						},3000);
					}
				}

				// The favorite icon follows the question id at the new position; message 101
				// refreshes the auto-play icon.
				Message msg = new Message();//收藏
				msg.what = 100;
				msg.arg1 = list.get(position);
				handler.sendMessage(msg);

				Message msg2 = new Message();//自动播放
				msg2.what = 101;
				handler.sendMessage(msg2);

				((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();

			}
		});
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.setting).setOnClickListener(this);
		findViewById(R.id.menu_pre).setOnClickListener(this);
		findViewById(R.id.menu_favorite).setOnClickListener(this);
		findViewById(R.id.menu_delete).setOnClickListener(this);
		findViewById(R.id.menu_auto_sound).setOnClickListener(this);
		findViewById(R.id.menu_sound).setOnClickListener(this);
		findViewById(R.id.menu_next).setOnClickListener(this);
		findViewById(R.id.stop).setOnClickListener(this);
		// The delete-from-wrong-list button is visible only in review mode 5.
		if(sub_type == 1 || sub_type == 2){
			findViewById(R.id.menu_delete).setVisibility(View.GONE);
		}else if (sub_type == 5){
			findViewById(R.id.menu_delete).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.menu_delete).setVisibility(View.GONE);
		}

		if(SettingManager.instance().getBoolean("auto_sound", false)){
			speek();
		}

		// In a restored session qid holds the saved pager position, not a question id.
		if(qid != 0){
			vp.setCurrentItem(qid);
		}

		// This local qid is the question id on the current page, and it shadows the field.
		int qid = list.get(vp.getCurrentItem());
		updateFavoriteState(qid);
		updateAutoPlaySoundState();
		// Only the exam shows and runs the countdown, with the first tick 1 s after start.
		if(sub_type == 4){
			findViewById(R.id.time_ly).setVisibility(View.VISIBLE);
			timer = new Timer();
			// Counts down once per second on the timer thread. At 0 the task cancels itself, but
			// the tick is still posted, so updateTimer shows 00:00 and opens the result dialog.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					second --;
					if(second <= 0){
						// Only the task is cancelled here; the field is left to the main thread,
						// which checks it before cancelling the timer.
						cancel();
					}

					Message msg = new Message();
					msg.what = 102;
					handler.sendMessage(msg);
				}
			}, 1000,1000);
		}else{
			findViewById(R.id.time_ly).setVisibility(View.GONE);
		}

		updatePreNextState();

	}

	/**
	 * Formats second as two-digit mm:ss, e.g. 2700 gives "45:00" and 125 gives "02:05". At zero or
	 * below it opens the result dialog. It runs on the main thread through message 102.
	 */
	private void updateTimer(){
		String min = (int)Math.floor(second/60) +"";
		if(min.length() <2){
			min = "0" + min;
		}
		String sed = (second%60) +"";
		if(sed.length() < 2){
			sed = "0" + sed;
		}
		((TextView)findViewById(R.id.time)).setText(min + ":" + sed);

		if(second <=0){
			showFinishDialog();
		}
	}
	/**
	 * The arrows depend only on the current page, so the qid argument plays no part.
	 */
	private void frameEnter(int qid){
		updatePreNextState();
	}
	/**
	 * Handles one answer, where ret 1 means correct. It stores the result by position, ends the
	 * session on the last page and moves on when rnext or wnext asks for it. It also writes the
	 * QuestionUtils records for the mode, refreshes the arrows and exam tallies, and may show the
	 * rest reminder.
	 */
	private void answer(int ret,int qid,JSONArray se){

		try{
			has_ans.put(""+vp.getCurrentItem(), ret==1);
		}catch(JSONException e){
			e.printStackTrace();
		}
		// Answering the last page opens the result dialog and, in the exam, stops the countdown so
		// second keeps the time used.
		if(vp.getCurrentItem() == num - 1){
			showFinishDialog();
			if(sub_type == 4 && timer != null){
				timer.cancel();
				timer = null;
			}
		}

		// The move happens 1 s later. The page change is posted to the UI thread because Timer
		// runs its task on a thread of its own.
		if((ret == 1 && rnext) || (ret != 1 && wnext)){
			// The next arrow is set for the page about to be shown, so it dims when that page will
			// be the last.
			if(vp.getCurrentItem() + 1 == num - 1){
				((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
			}else{
				((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);	
			}
			if(vp.getCurrentItem() != num - 1){
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								stopAudio();
								vp.setCurrentItem(vp.getCurrentItem() + 1, true);
								((ViewPagerFragment) fragmentList.get(vp.getCurrentItem())).showNow();
							}
						});
					}
				},1000);
			}
			// Both branches record the answer the same way; only the move above differs.
			QuestionUtils.answerRecord(type, qid, ret == 1);
		}else{
			QuestionUtils.answerRecord(type, qid, ret == 1);
		}
		
		// Random mode counts through randQuesAnswer. Sequential mode also stores the current id
		// and the selection, which initView restores on the next sequential session.
		if (sub_type == 2) {//随机
			QuestionUtils.randQuesAnswer(type, ret == 0);
		}

		if(sub_type == 1){
			QuestionUtils.setCurrentQid(type, qid);
			
			QuestionUtils.setUserSelect(type, qid, se);
			
			QuestionUtils.orderQuesAnswer(type, ret == 0);
		}
		
		if(vp.getCurrentItem() == num - 1){
			((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
		}else{
			((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);	
		}
		if(vp.getCurrentItem() == 0){
			((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
		}else{
			((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
		}
		// Exam tallies for the counters on screen; the final score is recounted from has_ans.
		if(sub_type == 4){
			if(ret == 1){
				right ++;
			}else{
				wrong ++;
			}
			((TextView)findViewById(R.id.rnum)).setText(right + "");
			((TextView)findViewById(R.id.wnum)).setText(wrong + "");
		}
		// The rest reminder is checked only after a correct answer or a move with the arrows.
		if(ret == 1){
			showYs();
		}
    }
	/**
	 * Public and static, so code outside this activity can post to it. Each onCreate replaces it.
	 */
	public static Handler handler = null;
	public static JSONObject lock = new JSONObject();
	
    /**
     * Returns the question id on the current page. It returns 0 before the pager exists or when
     * list is shorter than the position.
     */
    public int getQid(){
    	if(vp != null && list.size() > vp.getCurrentItem()){
    		return list.get(vp.getCurrentItem());
    	}else{
    		return 0;
    	}
    }
    
	@Override
	public void onClick(View v) {
		int id = v.getId();

		// The arrow images are set for the target page before the move. Audio stops, and showNow
		// runs on the fragment now current.
		if(id == R.id.menu_pre){//前一题
			if (vp.getCurrentItem() == 0) {
				Toast.makeText(this, "已经是第一题了", Toast.LENGTH_SHORT).show();
			} else {
				stopAudio();
				if(vp.getCurrentItem() - 1 == 0){
					((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
				}else{
					((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);	
				}
				if(vp.getCurrentItem() - 1 == num - 1){
					((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
				}else{
					((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);	
				}
				vp.setCurrentItem(vp.getCurrentItem() - 1, true);
				((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
				showYs();
			}
		}else if(id == R.id.menu_next){//后一题
			// In the exam a page must be answered before moving on; has_ans keys are positions.
			if(sub_type == 4 && !has_ans.has(""+vp.getCurrentItem())){
				Toast.makeText(this, "请先作答", Toast.LENGTH_SHORT).show();
			}else if(vp.getCurrentItem() == num - 1){
				Toast.makeText(this, "已经是最后一题了", Toast.LENGTH_SHORT).show();
			} else {
				stopAudio();
				if(vp.getCurrentItem() + 1 == num - 1){
					((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
				}else{
					((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);	
				}
				if(vp.getCurrentItem() + 1 == 0){
					((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
				}else{
					((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);	
				}
				vp.setCurrentItem(vp.getCurrentItem() + 1, true);
				((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
				showYs();
			}
		}else if (id == R.id.menu_favorite) {
			// Toggles the current question's favorite state in the bank's store. Adding one shows
			// an explanation dialog until the user picks "don't remind", which sets favnotip;
			// after that a toast is shown. Message 100 then refreshes the icon.
			int qid = list.get(vp.getCurrentItem());
			if(type == 1){
				if (QuestionUtils.c1HasFavorite(qid)) {
					QuestionUtils.c1Favorite(qid, false);
					Toast.makeText(this, "删除收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					QuestionUtils.c1Favorite(qid, true);
					if(SettingManager.instance().getBoolean("favnotip",false)){
						Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					}else{
						showFavSucc();
					}
				}
			}else if(type == 2){
				if (QuestionUtils.c4HasFavorite(qid)) {
					QuestionUtils.c4Favorite(qid, false);
					Toast.makeText(this, "删除收藏成功", Toast.LENGTH_SHORT).show();
				} else {
					QuestionUtils.c4Favorite(qid, true);
					if(SettingManager.instance().getBoolean("favnotip",false)){
						Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
					}else{
						showFavSucc();
					}
				}
			}
			Message msg = new Message();
			msg.what = 100;
			msg.arg1 = qid;
			handler.sendMessage(msg);
		}else if(id == R.id.menu_auto_sound){
			// Flips auto_sound and, through message 101, its icon, and turning it off also stops
			// audio in updateAutoPlaySoundState. Turning it on speaks right away when the music
			// stream is not at zero.
			SettingManager.instance().setBoolean("auto_sound", !SettingManager.instance().getBoolean("auto_sound", false));
			Message msg = new Message();
			msg.what = 101;
			handler.sendMessage(msg);
			if(SettingManager.instance().getBoolean("auto_sound", false)){
				if(mAudioManager == null || mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0){
					speek();
				}
			}
		}else if(id == R.id.menu_sound){
			speek();
		}else if(id == R.id.menu_delete){
			AlertDialog.Builder builder; 
			try{
				// The themed Builder constructor is tried first, and NoSuchMethodError falls back
				// to the plain one.
				builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
			}catch(NoSuchMethodError e){
				builder = new AlertDialog.Builder(this);
			}
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final View view = inflater.inflate(R.layout.dialog_ques_tips, null);
			builder.setView(view);
			final Dialog dd = builder.create();
			dd.setCancelable(false);
			dd.show();
			((TextView)view.findViewById(R.id.tips)).setText("您真的要从错题库中删除本题吗？");
			((TextView)view.findViewById(R.id.close)).setText("取消");
			((TextView)view.findViewById(R.id.exit)).setText("删除");
			view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dd != null){
						dd.dismiss();
					}
				}
			});
			view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(dd != null){
						dd.dismiss();
					}
					int qid = list.get(vp.getCurrentItem());
					QuestionUtils.deleteWrongAnswer(type,qid);
					Toast.makeText(QuestionActivity.this,"删除成功，重新进去错题复习生效！",Toast.LENGTH_SHORT).show();
				}
			});
			View dv = dd.getWindow().getDecorView();
			int w = getWindowManager().getDefaultDisplay().getWidth();
			int target_w = 0;
			if(dv.getPaddingLeft() == 0){
				target_w = (int)(w*0.87f);
			}else{
				target_w = (w - dv.getPaddingLeft() - dv.getPaddingRight()-dv.getPaddingStart());
			}
            try {
                ApplicationInfo appInfo = this.getPackageManager()
                        .getApplicationInfo(getPackageName(),
                                PackageManager.GET_META_DATA);
                String channel = appInfo.metaData.getString("UMENG_CHANNEL");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
		}else if(id == R.id.back){
			showExit();
		}else if(id == R.id.setting){
			mDrawerLayout.openDrawer(Gravity.RIGHT);
		}else if(id == R.id.stop){
			// Hides the stop button at once and resets the player.
			findViewById(R.id.stop).setVisibility(View.GONE);
			((ImageView) findViewById(R.id.menu_sound_img)).setImageResource(R.drawable.ques_sound);
			stopAudio();
		}
	}
	/**
	 * Shown after adding a favorite. Its "don't remind" button sets favnotip, so later additions
	 * get only a toast.
	 */
	private void showFavSucc(){
		AlertDialog.Builder builder; 
		try{
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_HOLO_LIGHT);
		}catch(NoSuchMethodError e){
			builder = new AlertDialog.Builder(this);
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_ques_tips, null);
		builder.setView(view);
		final Dialog dd = builder.create();
		dd.setCancelable(false);
		dd.show();
		((TextView)view.findViewById(R.id.tips)).setText("题目收藏成功，可以在“收藏练习”菜单中进行对收藏题目练习！");
		((TextView)view.findViewById(R.id.close)).setText("不再提示");
		((TextView)view.findViewById(R.id.exit)).setText("知道了");
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dd != null){
					dd.dismiss();
				}
				SettingManager.instance().setBoolean("favnotip", true);
			}
		});
		view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dd != null){
					dd.dismiss();
				}		
			}
		});
		View dv = dd.getWindow().getDecorView();
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int target_w = 0;
		if(dv.getPaddingLeft() == 0){
			target_w = (int)(w*0.87f);
		}else{
			target_w = (w - dv.getPaddingLeft() - dv.getPaddingRight()-dv.getPaddingStart());
		}
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            String channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
	}
	/**
	 * Reads the current question aloud. It creates the shared player once, with completion and
	 * error listeners that post 1001 to hide the stop button. The text's MD5 names the cache file
	 * voice + speed + hash + ".mp3", e.g. voice 0 and speed 5 give "05" followed by the hash. A
	 * cached file plays at once; otherwise getSound downloads it first.
	 */
	private void speek(){
		if(mPlayer == null){
			mPlayer = new MediaPlayer();
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mediaPlayer) {
					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);
				}
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);
					return false;
				}
			});
		}
		int qid = list.get(vp.getCurrentItem());
		String text = "";
		if(this.type == 1){
			text = QuestionUtils.c1GetSpeekText(this,qid);
		}else if(this.type == 2){
			text = QuestionUtils.c4GetSpeekText(this,qid);
		}
		speekid = CryptTool.getInstance().MD5(text);
		int speed = SettingManager.instance().getInt("speek_speed", 5);
        int type = SettingManager.instance().getInt("speek_type", 0);
		// With local speed control the file is always fetched at speed 5, so one cached file
		// serves every speed setting.
		if(canSpeed){
			speed = 5;
		}
		String filePath = CacheUtils.image_loader_cache_path+ "/"+ type + speed + speekid + ".mp3";
        // A .pcm file for the same text is deleted before the mp3 is checked.
        if(FileUtils.isFileExist(CacheUtils.image_loader_cache_path+ "/"+ speekid + ".pcm")){
            FileUtils.deleteFile(CacheUtils.image_loader_cache_path+ "/"+ speekid + ".pcm");
        }
        if (FileUtils.isFileExist(filePath)) {
            speekSound(filePath);
        } else {
            getSound(filePath,text);
        }
	}
	/**
	 * Fetches audio on a new thread into path, then plays it. A "sou" setting of 0 posts the text,
	 * bank, voice, speed and key to the voice service. Any other value downloads a prebuilt file
	 * addressed by bank, voice, speed and speekid.
	 */
	private void getSound(final String path,final String s){
		new Thread(new Runnable(){
			@Override
			public void run() {
				int speed = SettingManager.instance().getInt("speek_speed", 5);
				if(canSpeed){
					speed = 5;
				}
				int type = SettingManager.instance().getInt("speek_type", 0);
				try{
                    if(SettingManager.instance().getInt("sou",0) == 0){
                        String info = soutil.info(QuestionActivity.this);
                        // The decoded info is split on "|", and its first field is sent as the key
                        // parameter.
                        String[] parts = FileLoaderUtils.decodeClass(info.toCharArray()).split("[|]");
                        Map<String,String> params = new HashMap<String,String>();
                        params.put("text",s);
                        params.put("km",QuestionActivity.this.type==1?"c1":"c4");
                        params.put("key",parts[0]);
                        params.put("pk","com.fensatec.kemusan");
                        params.put("speed",speed+"");
                        params.put("type",type+"");
                        HttpGet.postToDown("https://api.voice-service.example/api/app/speekvo",params,path);
                        //err.msg
                        String res = FileUtils.readFile(path, "utf-8").toString();
                        // The response is written straight to the target file. It is played only
                        // if it is non-empty, does not start with "{" and does not end with "}". A
                        // JSON-looking body is treated as an error reply, and is removed so the
                        // next request fetches again.
                        if(res.length()!=0 && !res.substring(0,1).equals("{") && !res.substring(res.length()-1,res.length()).equals("}")){
                            speekSound(path);
                        }else{
                            FileUtils.deleteFile(path);
                        }
                    }else{
                        String c = "c1";
                        if(QuestionActivity.this.type != 1){
                            c = "c4";
                        }
                        // The file plays only when getToDown reports success.
                        boolean b = HttpGet.getToDown("https://question-audio.example/question/"+c+"/"+type+"/"+speed+"/"+ speekid +".mp3",path);
                        if(b){
                            speekSound(path);
                        }
                    }
				}catch(Exception e){
					// Any failure, including a network error, is only logged. Nothing plays and
					// the stop button stays hidden.
					e.printStackTrace();
				}
			}
		}).start();	
	}
    private MediaPlayer mPlayer;
    private AudioTrack audioTrack;
	/**
	 * Starts with stopAudio, which resets the player to the idle state that setDataSource
	 * requires. Message 1000 shows the stop button. prepare blocks, so it runs on a new thread,
	 * and a failure posts 1001 to hide the button again. Where supported, the speed comes from
	 * speedFloat[speek_speed].
	 */
	private void speekSound(final String filePath){
		stopAudio();
		Message msg = new Message();
		msg.what = 1000;
		handler.sendMessage(msg);
		
		new Thread(){
			public void run(){
				try{
					mPlayer.setDataSource(filePath);
					mPlayer.prepare();
					if(canSpeed){
						int speed = SettingManager.instance().getInt("speek_speed",5);
						mPlayer.setPlaybackParams(mPlayer.getPlaybackParams().setSpeed(speedFloat[speed]));
					}
					mPlayer.start();
				}catch(Exception e){
					e.printStackTrace();
					Message msg = new Message();
					msg.what = 1001;
					handler.sendMessage(msg);
					stopAudio();
				}
			}
		}.start();	
	}
    /**
     * Pauses if playing, then resets so the player can take a new source, and posts 1001 to hide
     * the stop button. Errors are only logged.
     */
    private void stopAudio() {
        try{
            if (mPlayer != null) {
                if(mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
                mPlayer.reset();
                Message msg = new Message();
                msg.what = 1001;
                handler.sendMessage(msg);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
	/**
	 * Sets the favorite icon for qid in the current bank and refreshes both arrows from the
	 * current page.
	 */
	private void updateFavoriteState(int qid) {
		boolean b = false;
		if(type == 1){
			b = QuestionUtils.c1HasFavorite(qid);
		}else if(type == 2){
			b = QuestionUtils.c4HasFavorite(qid);
		}
		if (b) {
			((ImageView) findViewById(R.id.menu_favorite_img)).setImageResource(R.drawable.ques_favourite_select);
		} else {
			((ImageView) findViewById(R.id.menu_favorite_img)).setImageResource(R.drawable.ques_favourite);
		}
		if(vp.getCurrentItem() == num - 1){
			((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
		}else{
			((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);	
		}
		if(vp.getCurrentItem() == 0){
			((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
		}else{
			((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);
		}
	}
	
	/**
	 * Turning auto speech off also stops any audio that is playing.
	 */
	private void updateAutoPlaySoundState() {
		if (SettingManager.instance().getBoolean("auto_sound", false)) {
			((ImageView) findViewById(R.id.menu_auto_sound_img)).setImageResource(R.drawable.ques_auto_sound_select);
		} else {
			((ImageView) findViewById(R.id.menu_auto_sound_img)).setImageResource(R.drawable.ques_auto_sound);
            stopAudio();
		}
	}
	
	/**
	 * Dims the previous arrow on page 0 and the next arrow on page num - 1.
	 */
	private void updatePreNextState(){
		if(vp.getCurrentItem() == 0){
			((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre);
		}else{
			((ImageView) findViewById(R.id.menu_pre_img)).setImageResource(R.drawable.ques_pre_select);	
		}
		
		if(vp.getCurrentItem() == num-1){
			((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next);
		}else{
			((ImageView) findViewById(R.id.menu_next_img)).setImageResource(R.drawable.ques_next_select);	
		}
	}
	

	/**
	 * Releases the player and clears the field, then cancels all three timers.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (mPlayer != null) {
            if(mPlayer.isPlaying()) {
                mPlayer.pause();
            }
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }
		if (timer != null) {
			timer.cancel();
		}
		if (btimer != null) {
			btimer.cancel();
		}
		if (stimer != null) {
			stimer.cancel();
		}
		
	}
	/**
	 * A back press that is not a key repeat opens the exit confirmation and consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * On RESULT_OK the "number" extra is a question id. It is looked up in list and the pager
	 * jumps to its position, while an id not in list changes nothing. Only the result code is
	 * checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
			case RESULT_OK:
				int number = data.getExtras().getInt("number");
				for(int i = 0;i < list.size();i++){
					if(list.get(i) == number){
						vp.setCurrentItem(i);
						((ViewPagerFragment)fragmentList.get(vp.getCurrentItem())).showNow();
						break;
					}
				}
				break;
			default:
				break;
		}
	}


	/**
	 * Confirming sets "ques_exit_click", cancels the timers, sets the base class's safe flag and
	 * finishes; the close button only dismisses. The text differs for the exam.
	 */
	private void showExit(){
		AlertDialog.Builder builder; 
		try{
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}catch(NoSuchMethodError e){
			builder = new AlertDialog.Builder(this);
		}
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_ques_exit, null);
		if(sub_type == 4){
			((TextView)view.findViewById(R.id.tips)).setText("你真的要终止本次模拟测试？");
		}else{
			((TextView)view.findViewById(R.id.tips)).setText("你真的终止本次练习？");
		}
		builder.setView(view);
		final Dialog dd = builder.create();
		dd.setCancelable(false);
		dd.show();
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dd.dismiss();
			}
		});
		view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingManager.instance().setBoolean("ques_exit_click", true);
				if(timer != null){
					timer.cancel();
				}
				if(btimer != null){
					btimer.cancel();
				}
				dd.dismiss();
				safe = true;
				QuestionActivity.this.finish();
			}
		});
	}
	/**
	 * Builds the result dialog. In the exam, each position 0..num-1 without a true entry in
	 * has_ans counts as wrong.
	 */
	private void showFinishDialog(){
		AlertDialog.Builder builder; 
		try{
			builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		}catch(NoSuchMethodError e){
			builder = new AlertDialog.Builder(this);
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_test_result, null);
		TextView ctx = (TextView) view.findViewById(R.id.tips);
		builder.setView(view);
		final Dialog dd = builder.create();
		dd.setCancelable(false);
		// The dialog is not shown while the activity is finishing, but the scoring and records
		// below still run.
		if(!this.isFinishing()){
			dd.show();
		}
		View dv = dd.getWindow().getDecorView();
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int target_w = 0;
		if(dv.getPaddingLeft() == 0){
			target_w = (int)(w*0.87f);
		}else{
			target_w = (w - dv.getPaddingLeft() - dv.getPaddingRight()-dv.getPaddingStart());
		}
        try {
            ApplicationInfo appInfo = this.getPackageManager()
                    .getApplicationInfo(getPackageName(),
                            PackageManager.GET_META_DATA);
            String channel = appInfo.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
		if(sub_type == 4){
			int right = 0;
			int wrong = 0;
			// Unanswered positions fall into wrong, so right + wrong equals num.
			for(int i = 0 ;i<num;i++){
				try{
					if(has_ans.has("" + i) && has_ans.getBoolean("" + i)){
						right ++;
					}else{
						wrong++;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}

			// Elapsed seconds are 2700 minus what is left, e.g. 600 remaining gives 2100.
			QuestionUtils.addTestRecord(type,right,SECOND - second);
			
			String str = "";
			// A score of 90 passes. Bank 2 gives 2 points each, so 45 of 50 right makes 90 and
			// passes while 44 makes 88 and fails. Bank 1 needs 90 of its 100.
			if(right*(type==1?1:2) >= 90){
				str = "恭喜你测试及格！";
				QuestionUtils.testPass(type, true);
			}else{
				str = "很遗憾测试不及格，请再努力练习，加油！";
				QuestionUtils.testPass(type, false);
			}
			
			ctx.setText("您本次模拟测试答对" + right + "题，答错" + wrong
					+ "题，获得" + right*(type==1?1:2) + "分，" + str);
		}else{
			ctx.setText("\n你真棒，完成了本次练习！\n");
		}
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dd.dismiss();
				if(timer != null){
					timer.cancel();
				}
				if(btimer != null){
					btimer.cancel();
				}
				safe = true;
				QuestionActivity.this.finish();
			}
		});
	}
	@Override
	protected void onResume() {
		// Coming back with the video flag set clears it and stores the current time in
		// ZSafeActivity.sptime before the base onResume runs.
		if(video){
			video =false;
			ZSafeActivity.sptime = System.currentTimeMillis();
		}
		super.onResume();
		// A pending good_dialog on resume counts as a return from the store page. "has_comm",
		// today's date as "market_ts" and "presound" in seconds are saved, then the dialog is
		// closed and cleared.
		if(good_dialog != null){
			SettingManager.instance().setBoolean("has_comm", true);
			Date currentTime = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			String ts = formatter.format(currentTime);
			SettingManager.instance().setString("market_ts", ts);
			SettingManager.instance().setInt("presound", Math.round(System.currentTimeMillis()/1000));
			good_dialog.dismiss();
			good_dialog = null;
		}
	}
	@Override
	protected void onPause() {
		// Notes when the app was left while good_dialog was open.
		super.onPause();
		if(good_dialog != null){
			good_time = System.currentTimeMillis();
		}
	}
	/**
	 * Opens the store details page for this app's own package, restricted to the store app named
	 * by packageName. If no such app can handle it, the error is only logged.
	 */
	public void goToMarket(String packageName)
	{
		String pn = getPackageName();
		Uri uri = Uri.parse("market://details?id=" + pn + "&th_name=need_comment");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try
		{
			intent.setPackage(packageName);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * Returns false for a null or empty name and when the package manager cannot find the package.
	 */
	public boolean isPkgInstalled(String packageName) {
		boolean isInstalled = false;
		if(null == packageName || "".equals(packageName)) return isInstalled;
		try {
			ApplicationInfo info = this.getPackageManager().getApplicationInfo(packageName, 0);
			if(null != info){
				isInstalled = true;
			}else{
				isInstalled = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			isInstalled = false;
		}
		return isInstalled;
	}
	/**
	 * Shows a rest reminder once "rest" minutes (default 10) have passed since enter_time, and
	 * never during the exam. enter_time is reset when it shows, so the next reminder waits a full
	 * interval. The text reports ysNum × "restt" minutes, e.g. the third reminder with restt 10
	 * says 30. Exit finishes every activity on the activitys stack, then calls
	 * AppActivity.Appexit.
	 */
	private void showYs() {
		try{
			int min = SettingManager.instance().getInt("rest",10);
			if((System.currentTimeMillis() - enter_time) >= min*60*1000 && sub_type != 4){//超过min分钟了
				int minn = SettingManager.instance().getInt("restt",10);
				enter_time = System.currentTimeMillis();
				AlertDialog.Builder builder;
				try{
					builder = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				}catch(NoSuchMethodError e){
					builder = new AlertDialog.Builder(this);
				}
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.dialog_rest, null);
				((TextView)view.findViewById(R.id.tips)).setText("您已经练习超过" + ysNum*minn + "分钟了，长时间看手机对眼睛不好，休息一下吧！");
				builder.setView(view);
				final Dialog dd = builder.create();
				dd.setCancelable(false);
				dd.show();
				View dv = dd.getWindow().getDecorView();
				int w = getWindowManager().getDefaultDisplay().getWidth();
				int target_w = 0;
				if(dv.getPaddingLeft() == 0){
					target_w = (int)(w*0.87f);
				}else{
					target_w = (w - dv.getPaddingLeft() - dv.getPaddingRight()-dv.getPaddingStart());
				}
				view.findViewById(R.id.exit).setVisibility(View.VISIBLE);
				view.findViewById(R.id.btnline).setVisibility(View.VISIBLE);
				view.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						while(activitys.size() > 0){
							activitys.pop().finish();
						}
						AppActivity.Appexit();
					}
				});
				view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(dd != null){
							dd.dismiss();
						}
					}
				});
				
				ysNum++;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Only counts its calls in ysnumauto.
	 */
	private void showYsAuto() {
		ysnumauto++;
	}
	//process
	public void saveStudyProcess(){
		// Saves the session as JSON under "mfixex": bank, mode, answers, remaining seconds, count,
		// the current pager position stored as "qid", and the id list in order. onCreate checks
		// this key on the next start.
		try{
			JSONObject json = new JSONObject();
			json.put("type", type);
			json.put("sub_type", sub_type);
			json.put("has_ans", has_ans);
			json.put("second", second);
			json.put("num", num);
			json.put("qid", vp.getCurrentItem());
			
			JSONArray ids = new JSONArray();
			for(int i = 0;i <list.size();i++){
				ids.put(list.get(i));
			}
			json.put("list", ids);

			SettingManager.instance().setString("mfixex", json.toString());
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Reads the fields that saveStudyProcess wrote. "mfixex" is cleared only after every field has
	 * been read, so a saved session resumes just once.
	 */
	private void initStudyProcess(){
		try{
			JSONObject json = new JSONObject(SettingManager.instance().getString("mfixex", ""));

			type = json.getInt("type");
			sub_type = json.getInt("sub_type");
			has_ans = json.getJSONObject("has_ans");
			second = json.getInt("second");
			num  = json.getInt("num");

			qid = json.getInt("qid");
			num = json.getInt("num");
			
			// list is normally null here, because onCreate calls this before initView creates it.
			if(list != null){
				list.clear();
			}else{
				list = new ArrayList<Integer>();
			}
			JSONArray ids = json.getJSONArray("list");

			for(int i = 0;i < ids.length();i++){
				list.add(ids.getInt(i));
			}
			SettingManager.instance().setString("mfixex","");
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
}
