/*
 * Drives the lock screen by sending commands to LockScreenService, and decides when to open the
 * auto-show dialog. Show and dismiss requests are startService calls carrying a "show_lock_screen"
 * flag. They also carry either the locked package and activity or a source tag.
 */
package app.lock.core;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.activity.unlock.AutoShowDialogActivity;
import com.brivanix.applock.receiver.StartupServiceReceiver;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockScreenView;

import java.util.Random;

public class LockScreenLauncher {

    public static String lockScreenState = "S_0";
    public static final String lockScreenDirPath = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/.TFAppLockScreen";

    public static void showLockScreen(Context context, String pkgName, String locActName) {
        Intent intent = new Intent(context, LockScreenService.class);
        intent.putExtra("show_lock_screen", true)
                .putExtra("locked activity name", locActName)
                .putExtra("locked package name", pkgName);
        context.startService(intent);
    }

    public static void showLockScreenFrom(Context context, String where) {
        Intent intent = new Intent(context, LockScreenService.class);
        intent.putExtra("show_lock_screen", true)
                .putExtra("from_show_lock_screen", where);
        context.startService(intent);
    }

    /**
     * Only hides the view locally and sends nothing to the service; as a View call it belongs on
     * the UI thread.
     */
    public static void hideLockScreen(final LockScreenView view) {
        view.setVisibility(View.GONE);
        view.invalidate();
    }

    public static void dismissLockScreen(Context context) {
        Intent intent = new Intent(context, LockScreenService.class);
        intent.putExtra("show_lock_screen", false);
        context.startService(intent);
    }

    /**
     * Opens the dialog only when four conditions hold. The shown count must be at or under the
     * configured maximum, whose default is "1" and which must parse as an integer. The screen must
     * be on, and more than 60 s must have passed since both the last auto show and the first
     * install. Type 0 is used when no credentials are saved; otherwise nextInt(3) + 1 picks 1, 2
     * or 3.
     */
    public static void showAutoUnlockDialog(Context context) {
        int maxAutoShowCount = Integer.parseInt(AnalyticsHub.getInstance(context).getConfig(
                "auto_show_activity_aount", "1"));
        if (AnalyticsHub.getInstance(context).getAutoShowCount() <= maxAutoShowCount
                && !StartupServiceReceiver.screenOff
                && System.currentTimeMillis() - AppSettings.getLastAutoShowActivityTime(AppLockerApplication.getInstance()) > 60000L
                && System.currentTimeMillis() - AppSettings.getFirstInstallTime(AppLockerApplication.getInstance()) > 60000L) {

            if (!AppLockerApplication.hasSavedCredentials()) {
                AutoShowDialogActivity.startWithType(AppLockerApplication.getInstance(), 0);
            } else {
                int type = new Random().nextInt(3) + 1;
                AutoShowDialogActivity.startWithType(AppLockerApplication.getInstance(), type);
            }
        }
    }
}
