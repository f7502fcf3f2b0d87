/*
 * Home screen of a question-practice app: it shows progress and rate statistics for five practice
 * modes and opens QuestionActivity in the mode whose button is tapped. onCreate builds a static
 * Handler, sets up the settings, cache and loader helpers, and lays out the buttons. Each onResume
 * starts a one-shot timer that posts message 1001, so the handler recomputes every statistic from
 * QuestionUtils on the handler's thread. Back and the exit button both go through showExit, which
 * marks the activity and finishes it.
 */
package com.fensatec.ques;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatec.kemusan.R;
import com.fensatec.utils.utils.CacheUtils;
import org.cocos2dx.javascript.FileLoaderUtils;
import com.fensatec.utils.utils.QuestionUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.javascript.Privacy;
import org.cocos2dx.javascript.SettingManager;
import org.json.JSONObject;

public class MainActivity extends ZSafeActivity implements View.OnClickListener {

	/**
	 * Replaced on every onCreate; onResume's timer thread posts message 1001 through it, so it
	 * must be set before any resume.
	 */
	public static Handler handler;
	/**
	 * Maps short keys to package names of app-store clients; such a package name is the kind of
	 * value goToMarket takes to pick a store.
	 */
	private HashMap<String,String> cpackname=new HashMap<String,String>();
	public static final String ACTION_FRAGMENT_SELECTED = "com.fensatec.jzmnk.ACTION_FRAGMENT_SELECTED";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Cancels and clears the static timer held by ZwActivity so it stops firing once this
	    // screen is created.
	    if(org.cocos2dx.javascript.ZwActivity.sptimer!=null){
	      org.cocos2dx.javascript.ZwActivity.sptimer.cancel();
	      org.cocos2dx.javascript.ZwActivity.sptimer = null;
	    }
	    handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
              // Codes 1 and 100 to 103 are accepted without action, 1000 enables play only when
              // arg1 is 1, and 1001 refreshes the statistics.
              if( msg.what==1
				  || msg.what==100
				  || msg.what==101
				  || msg.what==102
				  || msg.what==103 )
              {
              }else if(msg.what==1000){
                if( msg.arg1==1 )
                  QuestionUtils.setCanPlay(true);
              }else if(msg.what==1001){
			    initQuesData();
			  }
		      super.handleMessage(msg);
            }
          };
      // The settings, cache and loader helpers are initialised before super.onCreate, so they are
      // ready for any setup done there.
      SettingManager.init(this);
      Bundle bundle=getIntent().getExtras();
      if(bundle!=null){
          bundle.containsKey("logo");
      }
      CacheUtils.init(this);
	  FileLoaderUtils.init(this, 5, 30 * 1000);
      super.onCreate(savedInstanceState);

	  showMain();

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
	  cpackname.put("ppzhushou","com.pp.assistant");
	  cpackname.put("wandoujia","com.wandoujia.phoenix2");
      cpackname.put("honor","com.hihonor.appmarket");
	  //第三方应用宝、360、百度应用助手等
	}
	
   /**
    * Inflates the layout and routes the seven buttons to this activity's onClick.
    */
   private void showMain() {
	   setContentView(R.layout.activity_quesmain);

	   findViewById(R.id.exit).setOnClickListener(this);
	   findViewById(R.id.kemusi_order).setOnClickListener(this);
	   findViewById(R.id.kemusi_rand).setOnClickListener(this);
	   findViewById(R.id.kemusi_favourite).setOnClickListener(this);
	   findViewById(R.id.kemusi_wrong).setOnClickListener(this);
	   findViewById(R.id.kemusi_test).setOnClickListener(this);
	   findViewById(R.id.privacy).setOnClickListener(this);
   }

	/**
	 * Every branch starts QuestionActivity with type 2, and sub_type picks the mode: 1 order, 2
	 * random, 3 favourites, 4 test, 5 wrong answers.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.kemusi_order) { //顺序
			// A stored position above zero means an order run was left unfinished, so the user is
			// asked whether to resume instead of starting directly.
			final int qid = QuestionUtils.getCurrentQid(2);
			if(qid>0){
				AlertDialog.Builder builder;
				try{
					// The themed two-argument constructor may not exist on old platforms, in which
					// case the plain builder is used.
					builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				} catch (NoSuchMethodError e) {
					builder = new AlertDialog.Builder(this);
				}
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View  contentView = inflater.inflate(R.layout.dialog_again,null);
				builder.setView(contentView);
				final Dialog dd = builder.create();
				// Not cancelable, so the dialog only closes through one of its two buttons.
				dd.setCancelable(false);
				dd.show();
				((TextView)contentView.findViewById(R.id.tips)).setText("您上次练习到第"+qid+"题，是否接着练习？");
				contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Starting over clears the saved selections, the position and the order
						// answer counts before opening at question 0.
						dd.dismiss();
						QuestionUtils.resetUserSelect(2);
						QuestionUtils.setCurrentQid(2, 0);
						QuestionUtils.resetOrderQuesAnswer(2);
						Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
						intent.putExtra("type",2);
						intent.putExtra("sub_type",1);
						intent.putExtra("qid", 0);
						startActivity(intent);
					}
				});
				contentView.findViewById(R.id.exit).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dd.dismiss();
						// Resuming passes the stored qid unchanged and keeps the earlier answers.
						Intent intent = new Intent(MainActivity.this,QuestionActivity.class);
						intent.putExtra("type",2);
						intent.putExtra("sub_type",1);
						intent.putExtra("qid", qid);
						startActivity(intent);
					}
				});
			}else {
				Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("sub_type", 1);
				startActivity(intent);
			}
		} else if (id == R.id.kemusi_rand) { // 随机
			Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 2);
			startActivity(intent);
		} else if (id == R.id.kemusi_favourite) { // 收藏
			// An empty favourites list shows a toast rather than opening an empty session; the
			// wrong-answer branch below does the same when the list size is 0.
			if(QuestionUtils.c4GetFavorite().length()==0) {
				Toast.makeText(this,"你还没有收藏题目",Toast.LENGTH_SHORT).show();
			}else {
				Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("sub_type", 3);
				startActivity(intent);
			}
		} else if (id == R.id.kemusi_test) { // 考试
			Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
			intent.putExtra("type", 2);
			intent.putExtra("sub_type", 4);
			startActivity(intent);

		} else if (id == R.id.kemusi_wrong) { // 错题
			int size = QuestionUtils.c4GetWrong(this).size();
			if(size==0) {
				Toast.makeText(this,"你还没答错题目",Toast.LENGTH_SHORT).show();
			}else {
				Intent intent = new Intent(MainActivity.this, QuestionActivity.class);
				intent.putExtra("type", 2);
				intent.putExtra("sub_type", 5);
				startActivity(intent);
			}
		} else if (id == R.id.privacy) { // 隐私协议
			showPrivacy();
		} else if (id == R.id.exit) { // 退出
			showExit();
		}
	}


  private JSONObject ad=new JSONObject();
  /**
   * Sets safe and records the exit time in ZwActivity.sptime before finishing, so that timestamp
   * is written on every exit path.
   */
  private void showExit() {
     safe=true;
    org.cocos2dx.javascript.ZwActivity.sptime = System.currentTimeMillis();
    finish();
  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Only the first back event is handled; repeats from a held key go to the default
        // handling, so one press finishes the screen just once.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            showExit();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }
	@Override
	protected void onResume() {
		super.onResume();
        // Fires once after 500 ms on a Timer thread, so it posts 1001 through the handler and
        // initQuesData then runs on the thread that created the handler. The timer then ends its
        // own thread.
        final Timer t=new Timer();
        t.schedule(new TimerTask(){
            @Override
            public void run() {
                Message msg=new Message();
                msg.what=1001;
                handler.sendMessage(msg);
                t.cancel();
            }
        },500);
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	/**
	 * Entry point for message 1001; it delegates to the variant that reads the question-bank
	 * statistics.
	 */
	private void initQuesData() {
        initQuesDataC4();
    }

    private void initQuesDataC4() {
	    //顺序练习
	    int currentQid = QuestionUtils.getCurrentQid(2);
	    int totalNum = QuestionUtils.c4TotalNum(this);
        int totalErrorNum = QuestionUtils.c4GetWrong(this).size();

	    int orderRightNum = QuestionUtils.getOrderQuesAnswer(2,false);
	    // Right answers over the current position, e.g. 7 of 9 gives 0.7778, times 10000 rounds to
	    // 7778, divided by 100 shows 77.78 percent.
	    double orderRightRate = (double)orderRightNum/(double)currentQid;
	    orderRightRate = (double)Math.round(orderRightRate * 10000)/100;//保留两位小数

	    // With no position stored the division above is by zero, so the rate is forced to 0
	    // instead of showing that result.
	    if(currentQid==0 ) orderRightRate = 0.00;

	    ((TextView)findViewById(R.id.order_process_text_si)).setText("进度" + "   " + currentQid + "/" + totalNum);
	    ((TextView)findViewById(R.id.order_right_rate_text_si)).setText("正确率" + " " + orderRightRate + "%");

        //随机练习
        int randWrongNum = QuestionUtils.getRandQuesAnswer(2,true);
        int randRightNum = QuestionUtils.getRandQuesAnswer(2,false);

        // Each rate below starts at 0 and is computed only when its denominator is positive, which
        // keeps a fresh install from dividing by zero.
        double randWrongRate = 0;
        if((randWrongNum + randRightNum)>0) {
	          randWrongRate = (double)randWrongNum / (double)(randWrongNum + randRightNum);
             //保留两位小数
             randWrongRate = (double)Math.round(randWrongRate * 10000)/100;
        }
        ((TextView)findViewById(R.id.rand_wrong_rate_text_si)).setText("错题率" + " " + randWrongRate + "%");
        //收藏
       int totalFavourite = QuestionUtils.c4GetFavorite().length();
       ((TextView)findViewById(R.id.favourite_num_text_si)).setText("收藏题数" + " " + totalFavourite + "/" + totalNum);

        //错题
        int answerWrongTimes = QuestionUtils.getAnswerWrongTimes(this,2);
        int answerCorrectTimes = QuestionUtils.getAnswerCorrectTimes(this,2);

        double wrongRate = 0.00d;

        if((answerWrongTimes + answerCorrectTimes)>0) {
            // Share of wrong answers across every answer given, e.g. 1 wrong and 3 right gives
            // 0.25, shown as 25.0 percent.
            wrongRate = (double)answerWrongTimes / (double)(answerWrongTimes + answerCorrectTimes);
            //保留两位小数
            wrongRate = (double)Math.round(wrongRate * 10000)/100;
        }
        ((TextView)findViewById(R.id.wrong_num_text_si)).setText("错题数" + " " + totalErrorNum + "/" + totalNum);
        ((TextView)findViewById(R.id.wrong_rate_text_si)).setText("答错率" + " " + wrongRate + "%");

        // 考试
        int testPassNum = QuestionUtils.getTestPass(2, true);
        int testFailNum = QuestionUtils.getTestPass(2, false);

        double passRate = 0.00;

        if((testPassNum + testFailNum)>0) {
            // Passed tests over all tests taken; 3 passes and 1 fail round to 75.0 percent, and
            // the count shown is their sum, 4.
            passRate = (double)testPassNum / (double)(testPassNum + testFailNum);
            passRate = (double)Math.round(passRate * 10000)/100;
        }
        ((TextView)findViewById(R.id.test_num_text_si)).setText("考试次数" + " " + (testPassNum + testFailNum));
        ((TextView)findViewById(R.id.test_pass_rate_text_si)).setText("通过率" + "   " + passRate + "%");
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();
	  // Cancels and clears the sptimer reference so the timer does not keep running after the
	  // activity is destroyed.
	  if(sptimer!=null){
	      sptimer.cancel();
		  sptimer = null;
		}
    }
 
  private void showPrivacy() {
        // Opens the privacy agreement; the callback is empty, so nothing follows when it reports
        // back.
        Privacy.show(this, true, new Privacy.OnPrivacyListener() {
	        @Override
	        public void onCallback() {
	        }
        });
  }
	public void goToMarket(String name ) {
		String  packageName =getPackageName();
		// Points at this app's own package listing, adding a th_name query parameter to the store
		// link.
		Uri uri = Uri.parse("market://details?id=" +packageName +"&th_name=need_comment" );
		Intent intent = new Intent(Intent.ACTION_VIEW, uri );
		try {
			// setPackage limits the view intent to the given store client; if that client is
			// missing or start fails, the exception is printed and nothing opens.
			intent.setPackage(name);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public boolean isPkgInstalled(String  packageName ) {
      try {
			// Null or empty names return false before querying; an unknown package raises
			// NameNotFoundException, which also yields false.
			return  (packageName  != null && !"" .equals(packageName )) && getPackageManager().getApplicationInfo(packageName , 0) != null ;
		} catch (PackageManager.NameNotFoundException e) {
			return false ;
		}
	}
}
