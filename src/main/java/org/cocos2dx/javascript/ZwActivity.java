/*
 * Base activity for the app's screens: it sets how the window uses the display cutout, makes the
 * navigation bar transparent and immersive, and pads the top bar and bottom views so content
 * clears the status and navigation bars. Each screen pushes itself onto a shared static stack when
 * created and removes itself when destroyed. A 250 ms timer, started in initNav and cancelled in
 * onPause, calls fixNav on the UI thread. fixNav redoes padding only when the navigation bar's
 * state changes, using the original sizes it caches in view tags. onResume cancels the shared
 * static timer, recolors the status bar and reapplies the navigation setup.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fensatec.kemusan.R;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base activity: handles display cutout, status bar and navigation bar padding.
 */
public class ZwActivity extends Cocos2dxActivity {
    /**
     * Screens that are alive, in creation order; onCreate pushes and onDestroy removes the exact
     * instance, so it may hold several screens at once.
     */
    public static Stack<Activity> activitys = new Stack<>();

    public static Timer sptimer;
    /**
     * Shared with ZwApplication, which also resets it; onPause stamps it with the time the screen
     * left the foreground.
     */
    public static long sptime = System.currentTimeMillis();
    private static int spdelay = 60;
    private static Dialog spdialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Cutout modes only exist from Android P on. The class check works on the runtime
        // subclass, so only a subclass named exactly AppActivity gets the edge-to-edge layout.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P){
            if (!this.getClass().getSimpleName().equals("AppActivity")) {
                //non-game pages keep the default cutout mode
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.layoutInDisplayCutoutMode = android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;
                getWindow().setAttributes(lp);
            }
            else //game page extends into the cutout area
            {
                android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
                // ALWAYS lets content use cutouts on every edge from Android R on; SHORT_EDGES is
                // the closest older mode.
                lp.layoutInDisplayCutoutMode=Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS : android.view.WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(lp);
            }
        }
        // Runs before super.onCreate so the flags and the polling timer are set before the content
        // view exists; fixNav looks up views by id and does nothing to views that are not there
        // yet.
        initNav();
        super.onCreate(savedInstanceState);
        activitys.push(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        activitys.remove(this);
    }

    protected void onResume() {
        super.onResume();
        // Any pending shared timer is dropped once a screen is visible again, whichever screen
        // created it.
        if(sptimer!=null){
            sptimer.cancel();
            sptimer=null;
        }


        try {
            // Clears fullscreen flags before forcing the system to draw the status bar background,
            // so the top bar color shows behind the status bar.
            clearFlag();

            //draw the status bar background with the top bar color
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.top_bar));
        }
        catch(Exception e){e.printStackTrace();}

        fixNav();
        // onPause sets navtimer to null, so this call starts a new polling timer each time the
        // screen is resumed.
        initNav();
    }

    protected void onPause() {
        super.onPause();
        sptime=System.currentTimeMillis();
        // Both timers are stopped so no fixNav work runs while the screen is hidden.
        if(sptimer!=null){
            sptimer.cancel();
            sptimer=null;
        }
        if(navtimer!=null){
            navtimer.cancel();
            navtimer=null;
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The system can bring back fullscreen flags when focus changes, so non-game screens clear
        // them again.
        clearFlag();
    }

    //non-game pages: clear fullscreen and hidden navigation flags
    private void clearFlag(){
        try {
            View decorView = getWindow().getDecorView();
            if (!this.getClass().getSimpleName().equals("AppActivity")) {
                int uiOptions = decorView.getSystemUiVisibility();
                // Removes only these three bits and keeps the other visibility flags as set, such
                // as the immersive and light bar flags from initNav.
                int newUiOptions = uiOptions & ~(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                decorView.setSystemUiVisibility(newUiOptions);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    //check navigator bar is showed
    public  boolean isNavigationBarShow(Activity activity) {
        boolean show;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            // getSize leaves out the navigation bar but getRealSize does not. For example, a real
            // height of 2400 and a usable height of 2274 means the bar is shown. A bar on the side
            // changes only the width, so that case reads as hidden.
            show = realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            // Older devices without a menu or back hardware key are assumed to show an on-screen
            // bar.
            show = !(menu || back);
        }
        return show;
    }

    //check the navigation bar is not hidden by the system UI flags
    public boolean isNavigationBarVis(Activity activity) {
        boolean isNavigationBarVis = false;
        if (activity != null) {
            View  decorView = activity.getWindow().getDecorView();
            int vis = decorView.getSystemUiVisibility();
            // True unless the hide-navigation flag is set. It reads only the flag, not whether the
            // bar is on screen.
            isNavigationBarVis = ((vis & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
        }
        return isNavigationBarVis;
    }

    private Timer navtimer=null;
    /**
     * Starts at -1 so the first fixNav call always applies padding, since navstatus is only 0 or
     * 1.
     */
    private int navprestatus=-1;
    private void initNav(){
        final View decorView =getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });
        //lay out behind the navigation bar, sticky immersive, light navigation bar
        int defaultUi = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(defaultUi);

        //transparent navigation bar
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        //poll the navigation bar state
        if(navtimer==null) {
            navtimer=new Timer();
            navtimer.schedule(new TimerTask() {
                @Override
                public void run() {

                    // Timer tasks run on a background thread, but views may only be changed on the
                    // UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            fixNav();
                        }
                    });
                }
            },250,250);
        }
    }

    private void fixNav(){
        int navstatus=1;
        // Up to API 34 the display-size check decides whether the bar is present. Later versions
        // use only the hide-navigation flag.
        if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isNavigationBarShow(this)) navstatus=0;
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isNavigationBarVis(this)) navstatus=0;
        // Padding is redone only when the bar goes from shown to hidden or back, so the 250 ms
        // poll usually does nothing.
        if(navprestatus!=navstatus) {
            navprestatus=navstatus;
            int navigationBarHeight=0;
            int resourceId=getResources().getIdentifier("navigation_bar_height","dimen","android");
            if(resourceId>0){
                navigationBarHeight=getResources().getDimensionPixelSize(resourceId);
            }
            resourceId = getResources().getIdentifier("status_bar_height","dimen","android");
            int statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            // A hidden bar gets no bottom inset, but the status bar height is still added at the
            // top.
            if(navstatus==0) navigationBarHeight=0;

            //fix the top bar
            View vv=findViewById(R.id.title);
            if(vv!=null){
                View vp=(View)vv.getParent();
                ViewGroup.MarginLayoutParams ly=(ViewGroup.MarginLayoutParams)vp.getLayoutParams();
                // The first pass stores the container's original top padding. Each later pass adds
                // to that value, so the inset is added once, not once per change. For example, 10
                // original plus a 24 status bar gives 34 every time.
                if(vp.getTag(R.id.action_bar)==null)
                    vp.setTag(R.id.action_bar,vp.getPaddingTop());
                int padding=(int)vp.getTag(R.id.action_bar);
                vp.setPadding(vp.getPaddingLeft(),padding+statusBarHeight,vp.getPaddingRight(), vp.getPaddingBottom());
                if(vp.getTag(R.id.action_bar_root)==null)
                    vp.setTag(R.id.action_bar_root,ly.height);
                padding=(int)vp.getTag(R.id.action_bar_root);
                // Only a fixed height is extended; match_parent and wrap_content are negative and
                // stay as they are.
                if(ly.height>=0){
                    ly.height=padding+statusBarHeight;
                    vp.setLayoutParams(ly);
                }
            }

            //fix the bottom navigator bar
            vv=findViewById(R.id.navpadding);
            if(vv!=null) {
                if(vv.getTag(R.id.action_bar)==null)
                    vv.setTag(R.id.action_bar,vv.getPaddingBottom());
                // Half of the cached original bottom padding is kept, plus the bar height. For
                // example, 20 original and a 48 bar give 10 + 48 = 58, or 10 when the bar is
                // hidden.
                int padding=(int)vv.getTag(R.id.action_bar)/2;
                vv.setPadding(vv.getPaddingLeft(),vv.getPaddingTop(),vv.getPaddingRight(), padding+navigationBarHeight);
                ViewGroup.MarginLayoutParams ly=(ViewGroup.MarginLayoutParams)vv.getLayoutParams();
                if(vv.getTag(R.id.action_bar_root)==null)
                    vv.setTag(R.id.action_bar_root,ly.height);
                padding=(int)vv.getTag(R.id.action_bar_root);
                if(padding>=0){
                    ly.height=padding+navigationBarHeight;
                    vv.setLayoutParams(ly);
                }
            }

            vv=findViewById(R.id.navmargin);
            if(vv!=null) {
                ViewGroup.MarginLayoutParams ly=(ViewGroup.MarginLayoutParams)vv.getLayoutParams();
                if(vv.getTag(R.id.action_bar)==null)
                    vv.setTag(R.id.action_bar,ly.bottomMargin);
                // Same rule for the margin: half the cached original bottom margin plus the bar
                // height, or only the half when the bar is hidden.
                int bottomMargin=(int)vv.getTag(R.id.action_bar)/2;
                ly.bottomMargin=bottomMargin+navigationBarHeight;
                vv.setLayoutParams(ly);
            }
        }
    }
}
