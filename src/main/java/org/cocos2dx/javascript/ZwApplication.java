/*
 * Tracks whether the app is in the background by counting started activities through lifecycle
 * callbacks. The count goes up on start and down on stop, and the app counts as in the background
 * when it reaches zero. When an activity resumes while the app was not in the background, it
 * resets the shared time stamp and cancels the shared timer on both ZwActivity classes. It also
 * sets the static safe flags on both ZSafeActivity classes when an activity stops while others are
 * still started.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ZwApplication extends Application {
    public static boolean isBackGround=false;

    public int activityCount = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        public void onActivityCreated(Activity activity, Bundle bundle) {
        }

        public void onActivityStarted(Activity activity) {
            activityCount++;
        }

        public void onActivityResumed(Activity activity) {
            // Only moves between screens reset the time stamp and timers. A resume coming back
            // from the background leaves them alone, and then the flag is cleared below.
            if(!isBackGround){
                //更新于resume里面
                ZwActivity.sptime=System.currentTimeMillis();
                com.fensatec.ques.ZwActivity.sptime=System.currentTimeMillis();
                if(ZwActivity.sptimer!=null){
                    ZwActivity.sptimer.cancel();
                    ZwActivity.sptimer=null;
                }
                if(com.fensatec.ques.ZwActivity.sptimer!=null){
                    com.fensatec.ques.ZwActivity.sptimer.cancel();
                    com.fensatec.ques.ZwActivity.sptimer=null;
                }
            }
            isBackGround=false;
        }

        public void onActivityPaused(Activity activity) {
        }

        public void onActivityStopped(Activity activity) {
            activityCount--;
            // Starts and stops overlap during screen changes, so zero is reached only when no
            // activity is started. That makes it the sign that the app went to the background.
            if (activityCount == 0) {
                isBackGround=true;
            }else {
                ZSafeActivity.safe=true;
                com.fensatec.ques.ZSafeActivity.safe=true;
            }
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        public void onActivityDestroyed(Activity activity) {
        }
    };
}
