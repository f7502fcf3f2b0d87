/*
 * Base activity that keeps a static stack of live activities and lays content out under
 * transparent system bars. onCreate and onResume call initNav, which sets immersive layout flags
 * and starts a 250 ms timer. The timer runs fixNav on the UI thread, and fixNav adjusts the
 * padding, heights and margins of known views only when the navigation bar state changes. onPause
 * records sptime and cancels both timers, so onResume restarts polling through initNav.
 */
package com.fensatec.ques;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;

import com.fensatec.kemusan.R;

import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;

public class ZwActivity extends FragmentActivity {
    /**
     * Each activity pushes itself in onCreate and removes itself in onDestroy, so the stack holds
     * the activities that are created and not yet destroyed.
     */
    public static Stack<Activity> activitys = new Stack<Activity>();

    /**
     * Refreshed on every onPause.
     */
    public static long sptime = System.currentTimeMillis(); // 上次切到后台的时间
    /**
     * Cancelled and cleared on every resume and every pause.
     */
    public static Timer sptimer;
    private static int spdelay = 60;
    private static Dialog spdialog = null;

    /**
     * Polls fixNav; it is null while paused, which lets initNav start a new one.
     */
    private Timer navtimer = null;
    /**
     * Last applied bar state, 1 for shown and 0 for hidden; the starting value of -1 makes the
     * first fixNav call apply the insets.
     */
    private int navprestatus = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Also starts the poll timer, so polling begins as soon as the activity is created.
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
        try {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sptimer != null) {
            sptimer.cancel();
            sptimer = null;
        }

        // fixNav applies the insets at once; initNav then restarts the timer cancelled in onPause,
        // since navtimer is null again.
        fixNav();
        initNav();
    }

    protected void onPause() {
        super.onPause();
        sptime = System.currentTimeMillis();
        if (sptimer != null) {
            sptimer.cancel();
            sptimer = null;
        }
        if (navtimer != null) {
            navtimer.cancel();
            navtimer = null;
        }
    }

    /**
     * From API 17 the bar counts as shown when the full display height differs from the usable
     * height; on earlier versions, a hardware menu or back key means there is no on-screen bar.
     */
    public boolean isNavigationBarShow(Activity activity) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            Point realSize = new Point();
            display.getSize(size);
            display.getRealSize(realSize);
            result = realSize.y != size.y;
        } else {
            boolean menu = ViewConfiguration.get(activity).hasPermanentMenuKey();
            boolean back = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (menu || back) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * Checks only the hide-navigation flag on the decor view; a null activity gives false.
     */
    public boolean isNavigationBarVis(Activity activity) {
        boolean result = false;
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            int uiOptions = decorView.getSystemUiVisibility();
            boolean hideNavigation = (uiOptions & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
            result = !hideNavigation;
        }
        return result;
    }

    private void initNav() {
        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });
        // Lays content out behind the navigation bar and requests sticky immersive mode and light
        // bar icons; fixNav then pads views so the content clears the bars.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        decorView.setSystemUiVisibility(uiOptions);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // The null check keeps repeated calls from stacking timers; polling starts after 250 ms
        // and repeats every 250 ms.
        if (navtimer == null) {
            navtimer = new Timer();
            navtimer.schedule(new TimerTask() {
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

    private void fixNav() {
        int navstatus = 1;
        // The size comparison decides on Android 14 and below, the UI flag above it; either way, 0
        // means there is no bar to pad for.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isNavigationBarShow(this)) {
            navstatus = 0;
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !isNavigationBarVis(this)) {
            navstatus = 0;
        }
        // Layout work runs only when the state flips, so the 250 ms poll does little between
        // changes.
        if (navprestatus != navstatus) {
            navprestatus = navstatus;

            int navheight = 0;
            int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navheight = getResources().getDimensionPixelSize(resourceId);
            }

            resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            int statusHeight = getResources().getDimensionPixelSize(resourceId);

            if (navstatus == 0) navheight = 0;
            View vv = findViewById(R.id.title);
            View v;
            if (vv != null) {
                v = (View) vv.getParent();
                MarginLayoutParams ly = (MarginLayoutParams) v.getLayoutParams();

                // The first padding and height seen are cached in view tags, so each change sets
                // the base plus the status height instead of adding again; a base padding of 10
                // with a status height of 63 stays 73 on every pass.
                if (v.getTag(R.id.action_bar) == null) v.setTag(R.id.action_bar, v.getPaddingTop());
                int padding = (int) v.getTag(R.id.action_bar);
                v.setPadding(v.getPaddingLeft(), padding + statusHeight, v.getPaddingRight(), v.getPaddingBottom());

                if (v.getTag(R.id.action_bar_root) == null) v.setTag(R.id.action_bar_root, ly.height);
                padding = (int) v.getTag(R.id.action_bar_root);
                // Only fixed heights are extended; MATCH_PARENT and WRAP_CONTENT are negative and
                // are left alone.
                if (ly.height >= 0) {
                    ly.height = padding + statusHeight;
                    v.setLayoutParams(ly);
                }
            }
            // The close view is padded the same way, but only in an activity whose class is
            // QuestionActivity.
            if (this.getClass().getSimpleName().equals("QuestionActivity")) {
                vv = findViewById(R.id.settingclose);
                if (vv != null) {
                    v = vv;
                    MarginLayoutParams ly = (MarginLayoutParams) v.getLayoutParams();

                    if (v.getTag(R.id.action_bar) == null) v.setTag(R.id.action_bar, v.getPaddingTop());
                    int padding = (int) v.getTag(R.id.action_bar);
                    v.setPadding(v.getPaddingLeft(), padding + statusHeight, v.getPaddingRight(), v.getPaddingBottom());

                    if (v.getTag(R.id.action_bar_root) == null) v.setTag(R.id.action_bar_root, ly.height);
                    padding = (int) v.getTag(R.id.action_bar_root);
                    if (ly.height >= 0) {
                        ly.height = padding + statusHeight;
                        v.setLayoutParams(ly);
                    }
                }
            }

            v = findViewById(R.id.navpadding);
            if (v != null) {
                if (v.getTag(R.id.action_bar) == null)
                    v.setTag(R.id.action_bar, v.getPaddingBottom());
                // Bottom padding becomes half the cached original plus the bar height: an original
                // of 20 with a 126 px bar gives 136, or 10 when the bar is hidden.
                int padding = (int) v.getTag(R.id.action_bar) / 2;
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), padding + navheight);

                MarginLayoutParams ly = (MarginLayoutParams) v.getLayoutParams();
                if (v.getTag(R.id.action_bar_root) == null) v.setTag(R.id.action_bar_root, ly.height);
                padding = (int) v.getTag(R.id.action_bar_root);
                if (padding >= 0) {
                    ly.height = padding + navheight;
                    v.setLayoutParams(ly);
                }
            }

            v = findViewById(R.id.navmargin);
            if (v != null) {
                MarginLayoutParams ly = (MarginLayoutParams) v.getLayoutParams();

                if (v.getTag(R.id.action_bar) == null) v.setTag(R.id.action_bar, ly.bottomMargin);
                // The bottom margin follows the same rule, half the original plus the bar height.
                int margin = (int) v.getTag(R.id.action_bar) / 2;
                ly.bottomMargin = margin + navheight;
                v.setLayoutParams(ly);
            }
        }
    }

}
