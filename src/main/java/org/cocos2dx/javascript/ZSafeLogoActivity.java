/*
 * Base activity that shows a warning toast when it is stopped after a pause that no other screen
 * of this kind followed, unless the departure was marked safe or the keyguard is up. The static
 * pause, safe and lock flags are shared by every instance. onPause sets pause, the next screen's
 * onResume clears it, and onStop reads and resets pause and safe. A broadcast receiver sets safe
 * for home or recents and lock for screen off or lock. While resumed, a 250 ms timer re-checks the
 * navigation bar and, when its state changes, pads the title bar and bottom views by the bar
 * heights.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.fensatec.kemusan.R;

import java.util.Timer;
import java.util.TimerTask;

public class ZSafeLogoActivity extends Activity  {
	/**
	 * Static, so a safe mark set by any instance or by the receiver covers whichever screen stops
	 * next; onStop resets it.
	 */
	public static boolean safe = false;
	private static boolean pause = false;
	/**
	 * Set by the receiver on screen off or lock, and cleared in onResume.
	 */
	private static boolean lock = false;
	/**
	 * Non-null once this instance has registered its receiver; onDestroy unregisters it and clears
	 * this field.
	 */
	private IntentFilter filter = null;
	private Toast toast = null;
	private Timer navtimer = null;
	/**
	 * Last applied bar state: 0 for absent, 1 for present. Starting at -1 makes the first fixNav
	 * always apply the layout.
	 */
	private int navprestatus = -1;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Applies the bar flags and starts the polling timer before super.onCreate runs.
		initNav();
		super.onCreate(savedInstanceState);
		if(filter==null) {
			filter = new IntentFilter();
		    filter.addAction(Intent.ACTION_SCREEN_ON);  
		    filter.addAction(Intent.ACTION_SCREEN_OFF);  
		    filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		    if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		    	registerReceiver(homeAndLockReceiver, filter, RECEIVER_EXPORTED);
		    }else {
		    	registerReceiver(homeAndLockReceiver, filter);
		    }
		}
	}
	// Back and home leave the screen on purpose, so they are marked safe.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ZSafeLogoActivity.safe = true;
			flag = super.onKeyDown(keyCode, event);
		}else if(keyCode == KeyEvent.KEYCODE_HOME){
			ZSafeLogoActivity.safe = true;
			flag = super.onKeyDown(keyCode, event);
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
	@Override
	protected void onResume() {
		super.onResume();
		try{
			Window window = this.getWindow();
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			// Window failures here are logged, and the rest of onResume still runs.
			window.setStatusBarColor(Color.parseColor("#058bd0"));
		}catch(Exception e){
			e.printStackTrace();
		}
		// pause still being set means onStop has not run since the last pause. When one of these
		// screens opens another, the new one's onResume clears pause, so the screen being stopped
		// sees false and shows no warning. A pause that ended without a stop also drops any safe
		// mark, so a later overlay still warns.
		if(ZSafeLogoActivity.pause){
			safe = false;
		}
		// After a lock or screen off while away, any warning toast this instance showed is
		// cancelled on return.
		if(ZSafeLogoActivity.lock){
			try{
				if(toast != null){
					toast.cancel();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		ZSafeLogoActivity.lock = false;
		ZSafeLogoActivity.pause = false;
		// fixNav runs at once, then initNav reapplies the flags and restarts the timer that
		// onPause cancelled.
		fixNav();
        initNav();
	}
	@Override
	protected void onPause() {
		super.onPause();
		ZSafeLogoActivity.pause = true;
		// Stops the polling while the screen is not in front; onResume starts a new timer.
		if(navtimer != null) {
			navtimer.cancel();
			navtimer = null;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onStop() {
		super.onStop();
		// Example: another app's window comes up. onPause sets pause, no screen of this kind
		// resumes, and onStop finds pause still true and safe false, so the toast shows unless the
		// keyguard is up.
		if(ZSafeLogoActivity.pause && !safe && !isLockScreen()){
			toast = Toast.makeText(this, "登录或关键界面已被覆盖", Toast.LENGTH_LONG);
			toast.show();
		}
		// Both flags are reset after every stop, so one safe mark covers one departure.
		ZSafeLogoActivity.safe = false;
		ZSafeLogoActivity.pause = false;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration made in onCreate.
		unregisterReceiver(homeAndLockReceiver);
		filter = null;
	}
	
	private boolean isLockScreen(){
	     KeyguardManager mKeyguardManager;
	     mKeyguardManager = (KeyguardManager)this.getSystemService(Context.KEYGUARD_SERVICE);
	     if(mKeyguardManager.inKeyguardRestrictedInputMode()){
	         return true;
	     }else{
	         return false;
	     }
	}
	
	/**
	 * Only close-system-dialogs and screen-off actions change flags; other actions and reasons
	 * change nothing.
	 */
	private BroadcastReceiver homeAndLockReceiver = new BroadcastReceiver() {
        @Override  
        public void onReceive(Context context, Intent intent) {  
        	String action = intent.getAction();
        	if(action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
        		String reason = intent.getStringExtra("reason");  
                if (TextUtils.equals(reason, "homekey") || TextUtils.equals(reason, "recentapps")) {
                    // 表示按了home键，程序直接进入到后台
                	ZSafeLogoActivity.safe = true;
                } else if (TextUtils.equals(reason, "lock")) {
                    // 表示屏幕锁定
                	ZSafeLogoActivity.lock = true;
                }
        	}else if(action.equals(Intent.ACTION_SCREEN_OFF)){
                // 屏幕锁定
        		ZSafeLogoActivity.lock = true;
        	}
        }
	};
	
	/**
	 * On API 17 and later, a real display height that differs from the usable height counts as a
	 * bar: 2400 real against 2280 usable gives true. Before that, a permanent menu key or a
	 * hardware back key means no bar.
	 */
	public boolean isNavigationBarShow(Activity activity) {
		if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
		   Display display = activity.getWindowManager().getDefaultDisplay();
		   Point size = new Point();
		   Point realSize = new Point();
		   display.getSize(size);
		   display.getRealSize(realSize);
		   return realSize.y!= size.y;
		}else{	   
		   boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
		   boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		   if(menu || back) {
		       return false;
		   }else {
		       return true;
		   }
		}
	}
	
	/**
	 * Reports the bar as visible unless the decor view's visibility has HIDE_NAVIGATION set; a
	 * null activity counts as visible.
	 */
	public boolean isNavigationBarVis(Activity activity) {
	    boolean hidden = false;
	    if(activity != null) {
	        //获取activity 最外层view
	        View view = activity.getWindow().getDecorView();
	        int visibility = view.getSystemUiVisibility();
	        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	        hidden = (visibility & flags) != 0;
	    }
	    return !hidden;
	}
		
	/**
	 * Runs on each onCreate and onResume. It sets the flags below, clears the bar colour and
	 * starts a timer only if none is running.
	 */
	private void initNav(){
        //设置底部虚拟按键
        View decorView = getWindow().getDecorView();
        // 监听 系统View可见性改变的 事件
        decorView.setOnSystemUiVisibilityChangeListener(
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                    }
                });
        // Content lays out under the navigation bar, and fixNav makes room for it with padding.
        // The bar itself is transparent.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // The timer thread may not touch views, so each tick posts fixNav to the UI thread, first
        // after 250 ms and then every 250 ms.
        if(navtimer == null) {
        	navtimer = new Timer();
        	navtimer.schedule(new TimerTask(){
    			@Override
    			public void run() {
    				runOnUiThread(new Runnable() {
    				     @Override  
    				     public void run() {  	
    				    	 	fixNav(); 
    				     }
    				});
    			}
        	}, 250, 250);
        }
	}
	
	/**
	 * Decides whether a navigation bar is present. Only when that differs from the last applied
	 * state does it recompute the status and bar heights and reapply padding, height and margin to
	 * the title's parent and to the navpadding and navmargin views, any of which may be absent.
	 */
	private void fixNav(){	
        int navstatus = 0;        
    	// Above API 34, the hide-navigation flag decides; up to API 34, the display size
    	// comparison does.
    	if(Build.VERSION.SDK_INT>Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
	        if(!isNavigationBarVis(this)){
	        	navstatus = 0;
			}else{
				navstatus = 1;
			}
		}else{
			if(!isNavigationBarShow(this)){
				navstatus = 0;
			}else{
				navstatus = 1;
			}
		}
		// The 250 ms polling therefore changes layout only when the bar appears or disappears.
		if(navprestatus != navstatus){
			navprestatus = navstatus;
		    int navheight = 0;
		    // A missing platform dimension leaves navheight at 0.
		    int navid = getResources().getIdentifier("navigation_bar_height","dimen", "android");
		    if(navid>0){
		    	navheight = getResources().getDimensionPixelSize(navid);
		    }
		    int statusheight = 0;
		    int statusid = getResources().getIdentifier("status_bar_height","dimen", "android");
		    statusheight = getResources().getDimensionPixelSize(statusid);
		  	    //防遮挡
		    if(navstatus == 0){
		    	navheight = 0;
		    }
		    //遮挡头部
		    View vv = findViewById(R.id.title);
		    if(vv!=null) {
		    		View vp = (View)vv.getParent();
		    		ViewGroup.MarginLayoutParams ly = (ViewGroup.MarginLayoutParams)vp.getLayoutParams();
		    		// The first pass stores the original top padding in a tag, so later passes add
		    		// the status height to it instead of stacking: an original 10 plus 60 stays 70
		    		// on every pass.
		    		if(vp.getTag(R.id.action_bar) == null){
		    			vp.setTag(R.id.action_bar, vp.getPaddingTop());
		    		}
		    		vp.setPadding(vp.getPaddingLeft() ,(int)vp.getTag(R.id.action_bar) + statusheight ,vp.getPaddingRight(), vp.getPaddingBottom());
		    		if(vp.getTag(R.id.action_bar_root) == null){
		    			vp.setTag(R.id.action_bar_root, ly.height);
		    		}
		    		int orheight = (int)vp.getTag(R.id.action_bar_root);
		    		// Only a fixed height grows by the status height; MATCH_PARENT (-1) and
		    		// WRAP_CONTENT (-2) are left alone.
		    		if(ly.height >= 0) {
			            ly.height = orheight + statusheight;
			            vp.setLayoutParams(ly);
		    		}
		    }
		    //兼容VIEW
		    vv = findViewById(R.id.navpadding);
		    if(vv != null){
		    	if(vv.getTag(R.id.action_bar) == null){
		    		vv.setTag(R.id.action_bar, vv.getPaddingBottom());
		    	}
		    	// Bottom padding becomes half the stored original, with integer division, plus the
		    	// bar height: an original 41 gives 20, which becomes 146 with a 126 bar, or stays
		    	// 20 without one.
		    	vv.setPadding(vv.getPaddingLeft() ,vv.getPaddingTop(),vv.getPaddingRight(), (int)vv.getTag(R.id.action_bar)*1/2 + navheight);
		    	ViewGroup.MarginLayoutParams ly = (ViewGroup.MarginLayoutParams)vv.getLayoutParams();
		    	if(vv.getTag(R.id.action_bar_root) == null){
		    		vv.setTag(R.id.action_bar_root, ly.height);
		    	}
		    	int orheight = (int)vv.getTag(R.id.action_bar_root);
			    // Tested on the stored original height, so a fixed height gets the bar height
			    // added while match and wrap sizes are left as they are.
			    if(orheight >= 0) {
			        ly.height = orheight + navheight;
			        vv.setLayoutParams(ly);
			    }
		    }
		    //兼容MARGIN
		    vv = findViewById(R.id.navmargin);
		    if(vv != null){
		    	ViewGroup.MarginLayoutParams ly = (ViewGroup.MarginLayoutParams)vv.getLayoutParams();
	    		if(vv.getTag(R.id.action_bar) == null){
	    			vv.setTag(R.id.action_bar, ly.bottomMargin);
	    		}
		        // The stored original margin is halved the same way before the bar height is
		        // added.
		        ly.bottomMargin = (int)vv.getTag(R.id.action_bar)*1/2 + navheight;
		        vv.setLayoutParams(ly);
		    }
		}
	}

}
