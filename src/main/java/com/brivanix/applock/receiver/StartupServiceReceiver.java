/*
 * Drives LockScreenService from three system broadcasts by sending it start intents. After boot it
 * starts the service only when both auto-start and locking are on. On screen-on it starts the
 * service and may also ask it to show the swipe screen. On screen-off it sends a stop request. The
 * static screenOff flag keeps the last screen state for other code to read.
 */
package com.brivanix.applock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brivanix.applock.service.LockScreenService;
import com.crashlytics.android.Crashlytics;

import app.lock.core.AnalyticsHub;
import app.lock.core.AppSettings;
import app.lock.core.FirebaseTracker;
import app.lock.core.LockManager;
import app.lock.core.LockScreenLauncher;

public class StartupServiceReceiver extends BroadcastReceiver {
    /**
     * Public and static, so every receiver instance shares it. Screen-on sets it to false,
     * screen-off sets it to true, and boot leaves it as it is.
     */
    public static boolean screenOff = false;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Read once for each broadcast. Only exactly "1" adds the swipe-screen extras, and the
        // default "0" leaves them off.
        String isSwipeScreenOpen =  AnalyticsHub.getInstance(context).getConfig("swipe_screen", "0");

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (LockManager.getInstance(context).isAutoStart() && LockManager.getInstance(context).isLockEnabled()) {
                try {
                    context.startService(new Intent(context, LockScreenService.class));
                } catch (SecurityException ex) {
                    Crashlytics.logException(ex);
                }
            }
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            screenOff = false;
            context.startService(new Intent(context, LockScreenService.class));
            if("1".equals(isSwipeScreenOpen)){
                if(AppSettings.isLockScreenSwitch(context)){
                    Intent showLockIntent = new Intent(context, LockScreenService.class);
                    showLockIntent.putExtra("show_screen_viewpager", true);
                    showLockIntent.putExtra("ad_show", true);
                    context.startService(showLockIntent);
                    FirebaseTracker.getInstance(context).logActionEvent("屏幕锁", "SCREEN_ON");
                }
            }
            // The count grows only while shouldAutoShowActivity is false. With the default limit
            // of 1, counts 0 and 1 are both incremented, so the count can reach 2 before this
            // branch stops changing it.
            int maxAutoShowCount = Integer.parseInt(AnalyticsHub.getInstance(context).getConfig("auto_show_activity_aount", "1"));
            if(AnalyticsHub.getInstance(context).shouldAutoShowActivity()){
                LockScreenLauncher.showAutoUnlockDialog(context);
            } else  if(!AnalyticsHub.getInstance(context).shouldAutoShowActivity() && AnalyticsHub.getInstance(context).getAutoShowCount() <= maxAutoShowCount){
                AnalyticsHub.getInstance(context).increaseAutoShowCount();
            }

        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenOff = true;
            // The stop request always carries stop_service. The swipe extras are added only when
            // the swipe screen is on, and then ad_show is false, unlike on screen-on.
            Intent stopLockIntent = new Intent(context, LockScreenService.class);
            stopLockIntent.putExtra("stop_service", true);
            if("1".equals(isSwipeScreenOpen)){
                if(AppSettings.isLockScreenSwitch(context)){
                    stopLockIntent.putExtra("show_screen_viewpager", true);
                    stopLockIntent.putExtra("ad_show", false);
                }
            }

            context.startService(stopLockIntent);
        }
    }
}
