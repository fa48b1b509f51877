/*
 * Sets up the app process: crash reporting, the database, analytics, an HTTP client, a background
 * vault refresh and the lock-screen service. A lifecycle callback counts started activities and
 * shares the lockRequired flag with setLockRequired. The flag is true after creation and whenever
 * the count falls to zero. The first start of an activity that is not excluded, while the flag is
 * true, shows the lock screen and clears it. Memory callbacks are passed on to the image loader.
 */
package com.brivanix.applock;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.brivanix.applock.activity.unlock.EmptyActivity;
import com.brivanix.applock.activity.unlock.FindIntrudersActivity;
import com.brivanix.applock.activity.unlock.PackageAddDialogActivity;
import com.brivanix.applock.activity.unlock.ResetPasswordActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;
import com.brivanix.applock.activity.unlock.StartUpWizardActivity;
import com.brivanix.applock.entity.theme.SimpleThemeEntity;
import com.brivanix.applock.service.LockScreenService;
import com.bestgo.adsplugin.ads.activity.RecommendAdActivity;
import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.litesuits.common.assist.Check;

import app.lock.core.AnalyticsHub;
import app.lock.core.AppSettings;
import app.lock.core.AppUtils;
import app.lock.core.CrashReporter;
import app.lock.core.DatabaseFactory;
import app.lock.core.FacebookTracker;
import app.lock.core.FirebaseTracker;
import app.lock.core.ImageLoader;
import app.lock.core.LockManager;
import app.lock.core.LockScreenLauncher;
import app.lock.core.VaultMediaFiles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class AppLockerApplication extends MultiDexApplication {
    /**
     * A static list shared across the process; CopyOnWriteArrayList lets readers iterate while
     * other threads add or remove themes.
     */
    public static CopyOnWriteArrayList<SimpleThemeEntity> simpleThemes = new CopyOnWriteArrayList<>();
    /**
     * True means the next start of a non-excluded activity shows the lock screen. It is written by
     * onCreate, the lifecycle callback and setLockRequired.
     */
    public boolean lockRequired;
    /**
     * onCreate overwrites this with the runtime package name, so the initial value only holds
     * before then.
     */
    public static String PACKAGE_NAME = "com.mthink.applock";
    /**
     * Gates both adding started activities to activeActivities and clearing that list when the app
     * goes to the background.
     */
    public static boolean trackActivities = true;
    /**
     * Assigned in onCreate, so getInstance returns null and hasSavedCredentials has no context
     * until then.
     */
    private static AppLockerApplication instance;
    private List<Activity> activeActivities = new ArrayList<>();
    private OkHttpClient okHttpClient;

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the other setup steps, so it is already active while they run.
        CrashReporter.init(this, new Crashlytics());
        FacebookSdk.sdkInitialize(getApplicationContext());
        DatabaseFactory.INSTANCE.init(this);
        DatabaseFactory.INSTANCE.setDebug(false);
        AppEventsLogger.activateApp(this);
        PACKAGE_NAME = getPackageName();
        instance = this;
        lockRequired = true;
        // A stored value of 0 means no install time has been recorded yet, so later launches keep
        // the first one.
        if (AppSettings.getFirstInstallTime(this) == 0) {
            AppSettings.setFirstInstallTime(this, System.currentTimeMillis());
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            // Started minus stopped activities. Example: A starts (1), B starts (2), A stops (1),
            // B stops (0); only the last step re-arms the lock.
            int activityCount = 0;

            @Override
            public void onActivityStarted(Activity activity) {
                // EmptyActivity instances are never added to the list.
                if(!(activity instanceof EmptyActivity) && trackActivities) {
                    activeActivities.add(activity);
                }
                activityCount++;
                // Show the lock screen when the app comes to the foreground, except for unlock and ad screens
                if (AppLockerApplication.this.lockRequired && LockManager.forActivity(activity).isLockEnabled() &&
                        !(activity instanceof SplashActivity) &&
                        !(activity instanceof PackageAddDialogActivity) &&
                        !(activity instanceof ResetPasswordActivity) &&
                        !(activity instanceof FindIntrudersActivity) &&
                        !(activity instanceof StartUpWizardActivity) &&
                        !(activity instanceof RecommendAdActivity) &&
                        !(activity instanceof com.bestgo.adsplugin.ads.activity.AdActivity) &&
                        !(activity instanceof com.google.android.gms.ads.AdActivity) &&
                        !(activity instanceof com.facebook.ads.AudienceNetworkActivity) &&
                        !activity.getClass().getName().contains("com.bestgo.adsplugin.ads") &&
                        !activity.getClass().getName().contains("com.brivanix.applock.activity.unlock")
                        ) {
                    AppLockerApplication.this.logEvent("AppLocker", "activiey " + activity.getClass().getSimpleName());
                    // The lock screen receives this package and the started class name. The flag
                    // is then cleared so other activity starts do not relock until the app has
                    // been in the background.
                    LockScreenLauncher.showLockScreen(activity, AppLockerApplication.this.getPackageName(), activity.getClass().getName());
                    AppLockerApplication.this.lockRequired = false;
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // A stopped activity is no longer held, so a finished one can be freed.
                activeActivities.remove(activity);
                activityCount--;
                if (activityCount == 0) {
                    // App went to the background: require the lock again on next start
                    AppLockerApplication.this.lockRequired = true;
                    // The list is cleared only when the last stopped activity is not an
                    // EmptyActivity and tracking is on; each stopped activity has left it above
                    // in any case.
                    if(!(activity instanceof EmptyActivity) && trackActivities) {
                        activeActivities.clear();
                    }
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

        });
        // 1024 * 1024 = 1,048,576 bytes of response cache stored in the app's cache directory.
        int cacheSize = 1024*1024; // 1 Mb
        Cache cache = new Cache(this.getCacheDir(), cacheSize);
        // Connect, read and write are each limited to 15 seconds.
        okHttpClient = new OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
        // Runs the vault refresh off the main thread so onCreate does not wait for it. It runs
        // alongside the remaining setup.
        new Thread() {
            @Override
            public void run() {
                super.run();
                VaultMediaFiles.refreshVaultEntries(AppLockerApplication.this.getApplicationContext());
            }
        }.start();
        // Started on every process start, right after the lifecycle callbacks are registered.
        startService(new Intent(this, LockScreenService.class));

        AnalyticsHub.facebookTracker = FacebookTracker.getInstance(getApplicationContext());
        AnalyticsHub.get(getApplicationContext()).setToken("YOUR_API_TOKEN");
        // Application.onCreate runs in each process of the app. The pid is matched against the
        // running processes to learn which process this is.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Find the name of the current process
        String processName = "";
        if (!Check.isEmpty(manager.getRunningAppProcesses())) {
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    break;
                }
            }
        }
        // Only the main process has a name equal to the package name. If no entry matched,
        // processName is left empty, the comparison fails and the Firebase setup below is skipped.
        boolean isMainProcess = processName.equals(getPackageName());
        if (isMainProcess) {
            AnalyticsHub.firebaseTracker = FirebaseTracker.getInstance(this);
            // Exceptions are caught and printed so a Firebase failure does not abort onCreate; the
            // version code below is still saved.
            try {
                FirebaseApp.initializeApp(this);
                FirebaseMessaging.getInstance().subscribeToTopic("mthinkapplock");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Saved on every process start, so the stored value always reflects the installed build.
        AppSettings.setVersionCode(this, AppUtils.getAppVersionCode(this));
    }

    public void logEvent(String event, String method) {
    }

    /**
     * Returns the object stored in onCreate, or null if it has not run.
     */
    public static synchronized AppLockerApplication getInstance() {
        return instance;
    }

    /**
     * Passing false stops the next foreground start from locking, and passing true forces it to
     * lock.
     */
    public void setLockRequired(boolean required) {
        this.lockRequired = required;
    }

    @Override
    public void onTrimMemory(int level) {
        // The trim level goes to the image loader before the framework's own handling.
        ImageLoader.get(this).trimMemory(level);
        super.onTrimMemory(level);
    }
    @Override
    public void onLowMemory() {
        ImageLoader.get(this).clearMemory();
        super.onLowMemory();
    }

    /**
     * Returns true if either a number password or a gesture password is stored, checking the
     * number one first. It depends on instance being set by onCreate.
     */
    public static boolean hasSavedCredentials() {
        if(!TextUtils.isEmpty(AppSettings.getNumberPassword(instance))) {
            return true;
        }
        if(!TextUtils.isEmpty(AppSettings.getGesturePassword(instance))) {
            return true;
        }
        return false;
    }

}
