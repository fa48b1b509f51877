/*
 * Keeps a foreground service running that watches which app is in front and covers locked apps
 * with a lock screen. Each start command picks how detection happens: with the accessibility
 * service enabled, polling stops and only lock commands are handled; otherwise API 22 and up poll
 * on a 200 ms thread pool, and older versions poll through alarms. Each detection passes through
 * checkForegroundApp into onForegroundChanged, which compares it with the static
 * foregroundPackage/foregroundActivity pair and acts only on a change. A local broadcast that an
 * app passed its check opens a relock grace period kept in pendingRemovals. Exit ads on returning
 * home are rationed by counters stored in AppSettings.
 */
package com.brivanix.applock.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.SwitcherActivity;
import com.brivanix.applock.receiver.StartupServiceReceiver;
import com.brivanix.applock.view.LockScreenView;
import com.litesuits.common.assist.Check;
import com.litesuits.common.service.NotificationService;

import app.lock.core.AlarmScheduler;
import app.lock.core.AnalyticsHub;
import app.lock.core.AppStateListener;
import app.lock.core.AppSettings;
import app.lock.core.AppTaskInfo;
import app.lock.core.AppUtils;
import app.lock.core.FirebaseTracker;
import app.lock.core.LockScreenLauncher;
import app.lock.core.MiuiDetector;
import app.core.ScreenSwitcherView;
import app.core.ServiceKeeper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class LockScreenService extends Service {
    /**
     * Set true on every onCreate. While false, onForegroundChanged skips both the locked-list
     * lookup and the dismiss call, so detection still records the foreground but never locks or
     * dismisses.
     */
    public static boolean lockEnabled = true;
    public static String lockedPackage;
    public static boolean forceLock = false;
    /**
     * The last foreground package and activity recorded by onForegroundChanged. They are static,
     * so they outlive one service instance. checkForegroundApp uses locals with the same names and
     * never writes these. resetRelockTimeout sets the package to null, so the next detection
     * counts as a change.
     */
    public static String foregroundPackage;
    public static String foregroundActivity;
    /**
     * While true, onForegroundChanged returns before recording or locking any other app's
     * foreground.
     */
    public static boolean skipForeground;
    private LockScreenView lockView;
    /**
     * Seven fixed package names mapped to the indexes 0 to 6, filled once by the static block.
     */
    public final static Map<String, Integer> packageIndexes = new HashMap<String, Integer>();
    static {
        packageIndexes.put("com.whatsapp", 0);
        packageIndexes.put("com.facebook.katana", 1);
        packageIndexes.put("com.facebook.orca", 2);
        packageIndexes.put("com.android.settings", 3);
        packageIndexes.put("com.android.gallery3d", 4);
        packageIndexes.put("com.sec.android.gallery3d", 5);
        packageIndexes.put("com.android.vending", 6);
    }
    private BroadcastReceiver startupReceiver;
    private Field processStateField;
    private ScheduledThreadPoolExecutor pool;
    /**
     * Packages inside their relock grace period, each mapped to the PackageRemovalTask queued on
     * mHandler that will end it. The receiver, the handler task and onForegroundChanged all reach
     * it from the main thread.
     */
    private Hashtable<String, Runnable> pendingRemovals = new Hashtable<>();
    /**
     * Both window types are chosen once by configureWindowTypes in onCreate: lockWindowType for
     * the lock view and switcherWindowType for the switcher overlay.
     */
    private int lockWindowType;
    private int switcherWindowType;
    private ScreenSwitcherView switcherView;

    /**
     * Registered on the in-process broadcast bus for two actions. The lock-state action copies the
     * "isLock" extra into lockView.isUnlocking. The other registered action, the passed-test
     * action, opens a relock grace period for the named package.
     */
    private BroadcastReceiver screenLockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.mthink.applock.app_screen_lock_state".equals(intent.getAction())) {
                if (lockView != null) {
                    lockView.isUnlocking = intent.getBooleanExtra("isLock", false);
                }
            } else {
                String packageName = intent.getStringExtra("com.mthink.applock.extra.package.name");
                // Empty names and this app's own package are ignored, so the app itself never gets
                // a grace entry.
                if (!Check.isEmpty(packageName) && !packageName.equals(getPackageName())) {
                    int relockTimeout = AppSettings.getRelockTimeout(context);
                    // A timeout of zero or less means no grace and nothing is queued;
                    // onForegroundChanged also checks the timeout before honoring any entry.
                    if (relockTimeout > 0) {
                        // A repeated pass for the same package cancels the old expiry task before
                        // queuing a new one, so the grace restarts from now. Without this, the
                        // older task would remove the fresh entry early.
                        if (pendingRemovals.containsKey(packageName)) {
                            mHandler.removeCallbacks(pendingRemovals.get(packageName));
                        }
                        PackageRemovalTask task = new PackageRemovalTask(packageName);
                        pendingRemovals.put(packageName, task);
                        // The timeout is in minutes: a setting of 5 queues the removal 300000 ms
                        // later.
                        mHandler.postDelayed(task, TimeUnit.MINUTES.toMillis(relockTimeout));
                    }
                }
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 1 is the poll tick posted by startPolling. A tick does nothing while the
            // service is disabled in settings.
            if (msg.what == 1) {
                if (AppSettings.isServiceEnabled(getApplicationContext())) {
                    checkForegroundApp();
                }
            }
        }
    };
    /**
     * Launcher packages resolved once in onCreate. A launcher installed later is not included
     * until the service is created again.
     */
    private HashSet<String> homePackages = new HashSet<>();

    /**
     * Ends one package's grace period when mHandler runs it after the relock timeout. It only
     * removes the map entry, so the next detection of that package can lock it again.
     */
    class PackageRemovalTask implements Runnable {
        private String mPackageName;

        PackageRemovalTask(String packageName) {
            super();
            mPackageName = packageName;
        }

        @Override
        public void run() {
            pendingRemovals.remove(mPackageName);
        }
    }

    public void onCreate() {
        super.onCreate();
        // StartupServiceReceiver listens for screen on, screen off and user present at the highest
        // system priority. SCREEN_ON and SCREEN_OFF reach only receivers registered at runtime, so
        // this registration is what delivers them.
        startupReceiver = new StartupServiceReceiver();
        lockEnabled = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        registerReceiver(startupReceiver, filter);
        configureWindowTypes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                // Read by reflection in checkForegroundApp's fallback. If the lookup fails, the
                // field stays null and that fallback is skipped, leaving detection to usage events
                // alone.
                processStateField = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        registerScreenLockReceiver();
        // Debuggable builds get a generic notification that sends this service a start command
        // when tapped. Release builds get an app-named one that opens SwitcherActivity. Both use
        // notification id 1.
        if (AppUtils.isDebuggable(this)) {
            startDefaultForeground();
        } else {
            startAppForeground();
        }
        loadHomePackages();

        ServiceKeeper.keepAlive(getApplicationContext(), LockScreenService.class, 10);
        // Seeds the recorded foreground with this app. The first detection of the app itself is
        // then no change and cannot raise the lock screen, while the first detection of any other
        // app is a change.
        foregroundPackage = getPackageName();
    }

    /**
     * 加载默认的桌面包名称
     */
    private void loadHomePackages() {
        // Resolves every activity that answers the home intent, so onForegroundChanged can
        // recognize a return to the launcher.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);
        //循环获取所有的包
        if (resolveInfos != null) {
            for (ResolveInfo resolveInfo: resolveInfos) {
                homePackages.add(resolveInfo.activityInfo.packageName);
            }
        }
    }

    /**
     * The lock view always uses TYPE_SYSTEM_ALERT. The switcher uses TYPE_TOAST on MIUI without
     * overlay permission, TYPE_SYSTEM_ALERT elsewhere without it, and TYPE_SYSTEM_ERROR once
     * permission is granted.
     */
    private void configureWindowTypes() {
        lockWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        if (MiuiDetector.isMiui() && !AppUtils.isOverlayPermitted(this)) {
            switcherWindowType = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            if (AppUtils.isOverlayPermitted(this) == false) {
                switcherWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            } else {
                switcherWindowType = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
        }
    }

    private void startDefaultForeground() {
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, new Intent(this, LockScreenService.class), 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle("Foreground Service")
                .setContentText("Foreground Service Started.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(null)
                .build();
        // The content intent and flags are set on the built notification directly, replacing the
        // builder's flags, so the notification stays ongoing and cannot be cleared.
        notification.contentIntent = pendingIntent;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    private void startAppForeground() {
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SwitcherActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Applock protection.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(null)
                .build();
        notification.contentIntent = pendingIntent;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;
        startForeground(1, notification);
    }

    /**
     * Unregisters both receivers, stops the poll, removes each attached overlay and then starts
     * the service again.
     */
    public void onDestroy() {
        super.onDestroy();
        if (startupReceiver != null) {
            unregisterReceiver(startupReceiver);
        }
        stopPolling();
        unregisterScreenLockReceiver();
        // The overlays go with the service; the one started next adds its own.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        for (View overlay : new View[]{lockView, switcherView}) {
            // getWindowToken is non-null only while a view is attached. A view that was never
            // added is skipped, because removeView would throw for it.
            if (overlay != null && overlay.getWindowToken() != null) {
                windowManager.removeView(overlay);
            }
        }
        // Requests a fresh instance at once. That instance runs onCreate again and adds its own
        // overlays when they are next shown.
        startService(new Intent(this, LockScreenService.class));
        if (AppUtils.isDebuggable(this)) {
            stopForeground(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            NotificationService.stopNotificationService(this);
        }
    }

    /**
     * Binding returns no interface, so clients can drive the service only through start commands.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Unregisters first, so a repeated call never leaves the receiver registered twice. The bus is
     * in-process, so only this app's broadcasts reach the receiver.
     */
    public void registerScreenLockReceiver() {
        unregisterScreenLockReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mthink.applock.applicationpassedtest");
        filter.addAction("com.mthink.applock.app_screen_lock_state");
        LocalBroadcastManager.getInstance(this).registerReceiver(screenLockReceiver, filter);
    }

    public void unregisterScreenLockReceiver() {
        if (screenLockReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(screenLockReceiver);
        }
    }

    /**
     * The accessibility state is checked again on every command, so a command can switch the
     * service between polling and not polling.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AppUtils.isAccessibilityServiceEnabled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                startPolling();
                handleIntentApi22(intent);
            } else {
                handlePollingIntent(intent);
            }
        } else {
            stopPolling();
            handleLockIntent(intent);
            AlarmScheduler.stopPollingService(this, LockScreenService.class, "polling_action");
        }
        // Switcher commands are handled after the route-specific handling, whichever route ran.
        if (intent != null && intent.hasExtra("show_screen_viewpager") &&
                intent.getBooleanExtra("show_screen_viewpager", false)) {
            // The ad shows only if the command asks for it and remote config swipe_screen_native
            // is "1". Its default "0" keeps the ad off when config is missing.
            boolean showAd = intent.getBooleanExtra("ad_show", false) && "1".equals(AnalyticsHub.getInstance(getApplicationContext()).getConfig("swipe_screen_native", "0"));
            // The switcher is created and added once; later show commands only change its page and
            // visibility. A failed add leaves it null, so the next show tries again.
            if (switcherView == null) {
                ensureSwitcherView();
                addSwitcherView();
            }
            if (switcherView != null) {
                if (switcherView.getScreenViewpager() != null) {
                    switcherView.getScreenViewpager().setCurrentItem(1);
                }
                switcherView.setVisibility(View.VISIBLE);
                AnalyticsHub.getInstance(getApplicationContext()).setNativeAdPosition(1);
                if (showAd) {
                    if (AppSettings.isFingerprintSwitch(LockScreenService.this)) {
                        FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("锁屏应用", "使用指纹锁", getPackageName());
                    } else {
                        FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("锁屏应用", "使用滑动锁", getPackageName());
                    }
                    // The pager's center view may not exist yet right after the switcher is added,
                    // so the ad is tried once more after one second. If the view is still missing
                    // then, no ad is shown.
                    if (switcherView.getScreenViewpager().getCenterView() == null ) {
                        switcherView.getScreenViewpager().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (switcherView != null && switcherView.getScreenViewpager() != null && switcherView.getScreenViewpager().getCenterView() != null) {
                                    switcherView.getScreenViewpager().getCenterView().showAd();
                                }
                            }
                        }, 1000);
                    } else {
                        switcherView.getScreenViewpager().getCenterView().showAd();
                    }
                }
            }
        } else if (intent != null && intent.hasExtra("hide_screen_viewpager") && intent.getBooleanExtra("hide_screen_viewpager", false)) {
            if (switcherView != null) {
                try {
                    switcherView.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The "finish_activity" local broadcast goes out on every hide command, even when no
            // switcher exists.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("finish_activity"));
        }
        // START_STICKY makes the system recreate the service after it is killed, with a null
        // intent. handlePollingIntent treats that as a cue to restart alarm polling;
        // handleIntentApi22 returns early, after startPolling has already run.
        return Service.START_STICKY;
    }

    /**
     * Repeated calls do nothing while a live pool exists, so ticks never stack. After stopPolling
     * the pool is null, so the inner check always builds a new one.
     */
    private void startPolling() {
        try {
            if(pool == null || pool.isShutdown()) {
                stopPolling();
                if(pool == null || pool.isShutdown()) {
                    // A single daemon thread that only posts tick messages; the foreground check
                    // itself runs on mHandler's thread.
                    pool = new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("lockscreen-schedule-pool-%d").daemon(true).build());
                }
                // The first tick comes after 200 ms, then one every 200 ms.
                pool.scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        Message message = new Message();
                        message.what = 1;
                        mHandler.sendMessage(message);
                    }
                }, 200, 200, TimeUnit.MILLISECONDS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * By default, a ScheduledThreadPoolExecutor runs no further periodic ticks after shutdown.
     * Nulling the pool lets startPolling build a new one. Ticks already posted to mHandler may
     * still arrive.
     */
    private void stopPolling() {
        try {
            if (pool != null && !pool.isShutdown()) {
                pool.shutdown();
                pool = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Alarm-driven polling below API 22: each "polling_action" alarm delivers a command here,
     * which arms the next alarm and runs one foreground check.
     */
    private void handlePollingIntent(Intent intent) {
        // A null intent comes from a sticky restart. The alarm is cancelled and then scheduled
        // again with 100, which restores polling.
        if (intent == null) {
            AlarmScheduler.stopPollingService(this, LockScreenService.class, "polling_action");
            AlarmScheduler.schedulePollingService(this, 100, LockScreenService.class, "polling_action");
        } else if ("polling_action".equals(intent.getAction())) {
            if (!Check.isEmpty(intent.getStringExtra("intent_state"))) {
                // "intent_state_star" arms the next single alarm 200 ms from now: a window alarm
                // from KitKat on, a plain one before. Any other non-empty state stops polling, and
                // an absent state leaves the schedule alone.
                if ("intent_state_star".equals(intent.getStringExtra("intent_state"))) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        AlarmScheduler.scheduleWindowService(this, LockScreenService.class,
                                System.currentTimeMillis() + 200, "polling_action", 100);
                    } else {
                        AlarmScheduler.scheduleService(this, LockScreenService.class,
                                System.currentTimeMillis() + 200, "polling_action");
                    }
                } else {
                    AlarmScheduler.stopPollingService(this, LockScreenService.class, "polling_action");
                }
            }
            // The check runs on every polling command, whatever its state.
            if (AppSettings.isServiceEnabled(this)) {
                checkForegroundApp();
            }
        } else if (intent.hasExtra("show_lock_screen")) {
            if (intent.getBooleanExtra("show_lock_screen", false)) {
                String packageName = intent.getStringExtra("locked package name");
                String activityName = intent.getStringExtra("locked activity name");
                String from = intent.getStringExtra("from_show_lock_screen");
                // createLockView returns null when the window refuses the view. The null check
                // below then skips this command, and the next one tries again.
                if (lockView == null) {
                    lockView = createLockView();
                }
                if (lockView != null && lockView.getVisibility() != View.VISIBLE) {
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("锁屏应用", "应用锁", packageName);
                    showNativeAd();
                    if (!Check.isEmpty(packageName)) {
                        // An empty package name leaves the previous lockedPackage in place.
                        lockedPackage = packageName;
                    }
                    lockView.setPackageInfo(packageName, activityName);
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setTag(R.id.show_lock_view_from, from);
                }
            } else {
                if (lockView != null && lockView.isShown()) {
                    LockScreenLauncher.hideLockScreen(lockView);
                }
            }
        } else if (intent.hasExtra("reset_relock_timeout")) {
            if (intent.getBooleanExtra("reset_relock_timeout", false)) {
                resetRelockTimeout();
            }
        } else if (intent.hasExtra("stop_service")) {
            resetRelockTimeout();
            AlarmScheduler.stopPollingService(this, LockScreenService.class, "polling_action");
        } else {
            AlarmScheduler.stopPollingService(this, LockScreenService.class, "polling_action");
            AlarmScheduler.schedulePollingService(this, 100, LockScreenService.class, "polling_action");
        }
    }

    /**
     * Handler for API 22 and up; onStartCommand has already called startPolling, so a null intent
     * needs nothing further.
     */
    private void handleIntentApi22(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("show_lock_screen")) {
            if (intent.getBooleanExtra("show_lock_screen", false)) {
                String packageName = intent.getStringExtra("locked package name");
                String activityName = intent.getStringExtra("locked activity name");
                String from = intent.getStringExtra("from_show_lock_screen");
                if (lockView == null) {
                    lockView = createLockView();
                }
                if (lockView != null && lockView.getVisibility() != View.VISIBLE) {
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("锁屏应用", "应用锁", packageName);
                    showNativeAd();
                    if (!Check.isEmpty(packageName)) {
                        lockedPackage = packageName;
                    }
                    lockView.setPackageInfo(packageName, activityName);
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setTag(R.id.show_lock_view_from, from);
                }
            } else {
                if (lockView != null && lockView.isShown()) {
                    LockScreenLauncher.hideLockScreen(lockView);
                }
            }
        } else if (intent.hasExtra("reset_relock_timeout")) {
            if (intent.getBooleanExtra("reset_relock_timeout", false)) {
                resetRelockTimeout();
            }
        } else if (intent.hasExtra("stop_service")) {
            // stop_service clears grace periods and shuts the pool down. The next command without
            // a recognized extra starts it again.
            resetRelockTimeout();
            stopPolling();
        } else {
            startPolling();
        }
    }

    /**
     * Used while the accessibility service is enabled: only lock, relock-reset and stop commands
     * do anything, and nothing polls.
     */
    private void handleLockIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("show_lock_screen")) {
            if (intent.getBooleanExtra("show_lock_screen", false)) {
                String packageName = intent.getStringExtra("locked package name");
                String activityName = intent.getStringExtra("locked activity name");
                String from = intent.getStringExtra("from_show_lock_screen");
                if (lockView == null) {
                    lockView = createLockView();
                }
                if (lockView != null && lockView.getVisibility() != View.VISIBLE) {
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("锁屏应用", "应用锁", packageName);
                    showNativeAd();
                    if (!Check.isEmpty(packageName)) {
                        lockedPackage = packageName;
                    }
                    lockView.setPackageInfo(packageName, activityName);
                    lockView.setVisibility(View.VISIBLE);
                    lockView.setTag(R.id.show_lock_view_from, from);
                }
            } else {
                if (lockView != null && lockView.isShown()) {
                    LockScreenLauncher.hideLockScreen(lockView);
                }
            }
        } else if (intent.hasExtra("reset_relock_timeout")) {
            if (intent.getBooleanExtra("reset_relock_timeout", false)) {
                resetRelockTimeout();
            }
        } else if (intent.hasExtra("stop_service")) {
            resetRelockTimeout();
        }
    }

    /**
     * Remote config app_lock_native must be "1"; its default "0" keeps the lock view's ad area
     * hidden when config is missing. The lock view uses native ad position 0, and the switcher in
     * onStartCommand uses 1.
     */
    private void showNativeAd() {
        if ("1".equals(AnalyticsHub.getInstance(getApplicationContext()).getConfig("app_lock_native", "0"))) {
            ((ScrollView) lockView.findViewById(R.id.sv_ad)).setVisibility(View.VISIBLE);//显示锁view的广告父view
            AnalyticsHub.getInstance(getApplicationContext()).setNativeAdPosition(0);//设置当前原生广告的位置
            FrameLayout adContainer = (FrameLayout) lockView.findViewById(R.id.template_container);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP;
            AnalyticsHub.getInstance(LockScreenService.this).showNativeAd(0, adContainer, params, "应用锁native");
        }
    }

    /**
     * Finds the app in front and passes it on only when both the package and the activity are
     * known. The locals shadow the static fields, so the recorded foreground changes only in
     * onForegroundChanged.
     */
    private void checkForegroundApp() {
        String foregroundPackage = null;
        String foregroundActivity = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long currentTimestamp = System.currentTimeMillis();
            if ( usageStatsManager == null) return;
            // Looks back 30 seconds. The process fallback runs only when this window holds no
            // events at all. If events exist but none is a move to the foreground, both names stay
            // null and nothing happens.
            UsageEvents usageEvents = usageStatsManager.queryEvents(currentTimestamp - 30000, currentTimestamp);
            // Keyed by timestamp, so lastKey gives the latest move. Two moves in the same
            // millisecond keep only the one read later.
            SortedMap<Long, UsageEvents.Event> foregroundMoves = new TreeMap<>();
            if(usageEvents == null || !usageEvents.hasNextEvent()) {
                try {
                    // The fallback picks the first process that is IMPORTANCE_FOREGROUND and whose
                    // processState is 2. It reports the process name as the package and an empty
                    // activity.
                    if (processStateField != null) {
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        if (am != null) {
                            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
                            if (appList != null) {
                                // first foreground process whose process state is 2
                                for (ActivityManager.RunningAppProcessInfo app : appList) {
                                    if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                                            && processStateField.getInt(app) == 2) {
                                        foregroundPackage = app.processName;
                                        foregroundActivity = "";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                UsageEvents.Event usageEvent;
                while(usageEvents.hasNextEvent()){
                    // A fresh Event is used for each read, because the map keeps a reference to
                    // every event it stores.
                    usageEvent = new UsageEvents.Event();
                    usageEvents.getNextEvent(usageEvent);
                    if (UsageEvents.Event.MOVE_TO_FOREGROUND == usageEvent.getEventType()) {
                        foregroundMoves.put(usageEvent.getTimeStamp(), usageEvent);
                    }
                }
                if (!foregroundMoves.isEmpty()) {
                    usageEvent = foregroundMoves.get(foregroundMoves.lastKey());
                    if(usageEvent != null) {
                        foregroundPackage = usageEvent.getPackageName();
                        foregroundActivity = usageEvent.getClassName();
                    }
                }
            }
        } else {
            // Below Lollipop, the top activity of the most recent task gives both names directly.
            ActivityManager am = (ActivityManager) getBaseContext().getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = (am != null) ? am.getRunningTasks(1) : null;
            if (tasks != null && tasks.size() > 0) {
                foregroundPackage = tasks.get(0).topActivity.getPackageName();
                foregroundActivity = tasks.get(0).topActivity.getClassName();
            }
        }
        // An empty activity from the process fallback still passes here; only a missing value
        // stops.
        if (foregroundActivity == null || foregroundPackage == null) {
            return;
        }
        onForegroundChanged(foregroundPackage, foregroundActivity);
    }

    /**
     * Compares the detected app with the recorded foreground and chooses among the lock screen, a
     * grace hint, an exit ad or a dismissal, all under the service's monitor.
     */
    private void onForegroundChanged(String packageName, String activityName) {
        synchronized (this) {
            String[] apps = AppSettings.getApplicationArray(this);
            // This app is in front. If it was not already recorded and lockRequired is set, the
            // lock screen is shown over it unless the activity is an unlock, password-change or ad
            // activity. An empty activity never triggers it.
            if (packageName.equals(getPackageName())) {
                if (!TextUtils.equals(packageName, foregroundPackage)) {
                    if(((AppLockerApplication) getApplication()).lockRequired && !Check.isEmpty(activityName) &&
                            !activityName.contains("com.brivanix.applock.activity.unlock") && !activityName.contains("com.google.android.gms.ads") &&
                            !activityName.contains("com.bestgo.adsplugin.ads") && !activityName.contains("com.facebook.ads.AudienceNetworkActivity") &&
                            !activityName.contains("com.brivanix.applock.activity.ChangePasswordActivity") && !activityName.contains("com.facebook.ads.InterstitialAdActivity")) {
                        LockScreenLauncher.showLockScreenFrom(this, packageName);
                    }
                }
                // A switch to OnePixActivity is never recorded, so it neither replaces the
                // previous foreground nor counts as a change later.
                if (!activityName.contains("com.brivanix.lisasa.applock.newapplock.activity.unlock.OnePixActivity")) {
                    foregroundActivity = activityName;
                    foregroundPackage = packageName;
                }
            } else {
                // Logs once per switch into this one package, because the recorded foreground
                // still holds the previous app at this point.
                if ("com.instagram.android".equals(packageName) && !"com.instagram.android".equals(foregroundPackage)) {
                    FirebaseTracker.getInstance(this).logActionEvent("instagram", "切换到instagram");
                }
                // While the recorded foreground is this app's OverlayActivity, other apps are
                // ignored, so it stays recorded until this app is detected again.
                if (getPackageName().equals(foregroundPackage) && "com.brivanix.lisasa.applock.newapplock.activity.unlock.OverlayActivity".equals(foregroundActivity)) {
                    return;
                }
                // The same package as the one recorded is no change, so nothing is locked again
                // while the user stays in it.
                if (TextUtils.equals(packageName, foregroundPackage) || skipForeground) {
                    return;
                }
                //判断是否直接进入了桌面
                if (!TextUtils.equals(foregroundPackage, getPackageName()) && homePackages.contains(packageName) && lockView != null && lockView.isUnlocking) {
                    lockView.isUnlocking = false;
                    // Remote config quick_full_ad defaults to "1", so exit ads run unless config
                    // turns them off.
                    if ("1".equals(AnalyticsHub.getInstance(LockScreenService.this).getConfig("quick_full_ad", "1"))) {
                        //从本地获得当前广告的显示次数
                        int quickFullCount = AppSettings.getQuickFullAdCount(LockScreenService.this);
                        //获取当前的重播广告次数
                        int quickReFullcount = AppSettings.getQuickReFullAdCount(LockScreenService.this);
                        long quickFullAdTime = AppSettings.getQuickFullAdTime(LockScreenService.this);
                        long quickReFullADTime = AppSettings.getQuickReFullAdTime(LockScreenService.this);
                        // quick_full_count caps each ad kind, and quick_full_time is the minimum
                        // gap in milliseconds since that kind was last shown. A missing or
                        // unparsable value becomes -1.
                        int quickFullCountFromServer;
                        int quickFullTimeFromServer;
                        try {
                            quickFullCountFromServer = Integer.parseInt(AnalyticsHub.getInstance(LockScreenService.this).getConfig("quick_full_count", "-1"));
                        } catch (NumberFormatException e) {
                            quickFullCountFromServer = -1;
                            e.printStackTrace();
                        }
                        try {
                            quickFullTimeFromServer = Integer.parseInt(AnalyticsHub.getInstance(LockScreenService.this).getConfig("quick_full_time", "-1"));
                        } catch (NumberFormatException e) {
                            quickFullTimeFromServer = -1;
                            e.printStackTrace();
                        }
                        // A count of -1, or a positive count with no time, shows a full ad with
                        // count 0 and no cap. A count of 0 shows nothing.
                        if (quickFullCountFromServer < 0 || (quickFullCountFromServer > 0 && quickFullTimeFromServer < 0)) {//表示服务器没下发相关参数
                            showExitAd(0);
                        } else {
                            if (quickFullCountFromServer > 0) {
                                boolean quickFullAdShow = false;
                                boolean quickReFullAdShow = false;
                                boolean resetReFullAdCount = false;
                                // Example: count 3, time 60000, two full ads so far, the last one
                                // 2 minutes ago. 120000 > 60000 and 2 < 3, so a full ad is shown
                                // with count 3, and a replay ad is its fallback if that is
                                // eligible too.
                                if (System.currentTimeMillis() - quickFullAdTime > quickFullTimeFromServer && quickFullCount < quickFullCountFromServer) {
                                    quickFullAdShow = true;
                                }
                                if (System.currentTimeMillis() - quickReFullADTime > quickFullTimeFromServer && quickReFullcount < quickFullCountFromServer) {
                                    quickReFullAdShow = true;
                                }
                                // A day (86400000 ms) after the last replay ad, a full ad that is
                                // not ready may fall back to a replay ad with its count restarted
                                // at 0.
                                if (System.currentTimeMillis() - quickReFullADTime > 24 * 60 * 60 * 1000) {
                                    resetReFullAdCount = true;
                                }
                                if (quickFullAdShow) {
                                    showExitAdWithRetry(quickFullCount + 1, quickReFullcount, quickReFullAdShow, resetReFullAdCount);
                                } else {
                                    if (quickReFullAdShow) {
                                        showExitAdFallback(quickReFullcount + 1);
                                    } else {
                                        // Neither ad is eligible here. If a day has passed since
                                        // the last full ad, a full ad is tried with its count
                                        // restarted at 0. Otherwise, if a day has passed since the
                                        // last replay ad, a replay is tried from 0. If neither
                                        // holds, nothing is shown.
                                        if (System.currentTimeMillis() - quickFullAdTime > 24 * 60 * 60 * 1000) {
                                            showExitAdWithRetry(0, quickReFullcount, quickReFullAdShow, resetReFullAdCount);

                                        } else if (System.currentTimeMillis() - quickReFullADTime > 24 * 60 * 60 * 1000) {
                                            showExitAdFallback(0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Records the new foreground before the lock decision, so the same app is not
                // handled again on the next tick.
                skipForeground = false;
                foregroundPackage = packageName;
                foregroundActivity = activityName;
                // With uninstall lock on, the system uninstaller is locked whatever the app list
                // holds.
                if (AppSettings.isUninstallLock(this) && activityName.equals("com.android.packageinstaller.UninstallerActivity")) {
                    showUnlockActivity(packageName, activityName);
                } else {
                    if ("com.instagram.android".equals(packageName)) {
                        FirebaseTracker.getInstance(this).logActionEvent("instagram", "需要弹");
                    }
                    // A package inside its grace period is not locked. With hints on, a timeout of
                    // 1000 shows the no_lock text, and other positive values format new_lock_time
                    // with the minutes. The toasts are posted to the main looper.
                    if (AppSettings.getRelockTimeout(this) > 0 && pendingRemovals.containsKey(packageName)) {
                        if (AppSettings.isDisplayHint(this)) {
                            final int timeout = AppSettings.getRelockTimeout(this);
                            if (timeout == 1000) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.no_lock), Toast.LENGTH_SHORT).show();
                                    }
                                });

                            } else if (timeout > 0) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), String.format(getApplicationContext().getString(R.string.new_lock_time), timeout), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        return;
                    } else {
                        // The first match in the locked list shows the lock screen. An app that is
                        // not in the list dismisses any lock screen left over from the previous
                        // app.
                        if (lockEnabled) {
                            for (String pname : apps) {
                                if (pname.equals(packageName)) {
                                    showUnlockActivity(packageName, activityName);
                                    return;
                                }
                            }
                            LockScreenLauncher.dismissLockScreen(this);
                        }
                    }
                }
            }
        }
    }

    /**
     * After 500 ms, shows a full ad whose count is stored once it is shown. If the ad is not
     * ready, a load starts and showFullAd is still called straight away.
     */
    private void showExitAd(final int adCount) {
        //显示广告
        lockView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "show", "退出全屏");
                adCallback.setCount(adCount);
                lockView.removeCallbacks(hideAdRunnable);
                AnalyticsHub.getInstance(getApplicationContext()).setAdListener(adCallback);
                if (AnalyticsHub.getInstance(getApplicationContext()).isFullAdReady()) {
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "广告准备好", "退出全屏");
                } else {
                    AnalyticsHub.getInstance(getApplicationContext()).loadFullAd(0);
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "广告没准备好", "退出全屏");
                }
                AnalyticsHub.getInstance(LockScreenService.this).showFullAd("退出全屏");
            }
        }, 500);
    }

    /**
     * Like showExitAd, but it shows only a ready ad. Otherwise it starts a load and falls back to
     * a replay ad with fallbackCount when fallbackEnabled is set, or with count 0 when
     * retryWithZero is set.
     */
    private void showExitAdWithRetry(final int adCount, final int fallbackCount, final boolean fallbackEnabled, final boolean retryWithZero) {
        //显示广告
        lockView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "show", "退出全屏");
                adCallback.setCount(adCount);
                lockView.removeCallbacks(hideAdRunnable);
                AnalyticsHub.getInstance(getApplicationContext()).setAdListener(adCallback);
                if (AnalyticsHub.getInstance(getApplicationContext()).isFullAdReady()) {
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "广告准备好", "退出全屏");
                    AnalyticsHub.getInstance(LockScreenService.this).showFullAd("退出全屏");
                } else {
                    AnalyticsHub.getInstance(getApplicationContext()).loadFullAd(0);
                    FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "广告没准备好", "退出全屏");
                    if (fallbackEnabled) {
                        showExitAdFallback(fallbackCount);
                    } else if(retryWithZero) {
                        showExitAdFallback(0);
                    }
                }
            }
        }, 500);
    }

    /**
     * Runs at once, with no delay. It shows a replay ad only if one is ready; otherwise it only
     * installs the listener.
     */
    private void showExitAdFallback(final int adCount) {
        FirebaseTracker.getInstance(getApplicationContext()).logActionLabelEvent("广告", "show", "退出全屏");
        adCallback.setCount(adCount);
        lockView.removeCallbacks(hideAdRunnable);
        AnalyticsHub.getInstance(getApplicationContext()).setAdListener(adCallback);
        if (AnalyticsHub.getInstance(getApplicationContext()).isReplayAdReady()) {
            AnalyticsHub.getInstance(LockScreenService.this).showReplayAd();
        }
    }

    /**
     * Stores an ad's count and time only when the ad is actually shown: types 4, 7 and 9 update
     * the full-ad pair, and type 13 updates the replay pair. There is one shared instance, so the
     * last setCount before a show wins.
     */
    class AdCallback extends AppStateListener {
        private int adCount = 0;

        public void setCount(int count) {
            adCount = count;
        }

        @Override
        public void onAdShown(AppTaskInfo appTaskInfo, int reason) {
            super.onAdShown(appTaskInfo, reason);
            if (appTaskInfo.getType() == 4
                    || appTaskInfo.getType() == 7
                    || appTaskInfo.getType() == 7
                    || appTaskInfo.getType() == 9) {
                AppSettings.setQuickFullAdCount(LockScreenService.this, adCount);
                AppSettings.setQuickFullAdTime(LockScreenService.this, System.currentTimeMillis());
                lockView.removeCallbacks(hideAdRunnable);
            } else if (appTaskInfo.getType() == 13) {
                AppSettings.setQuickReFullAdCount(LockScreenService.this, adCount);
                AppSettings.setQuickReFullAdTime(LockScreenService.this, System.currentTimeMillis());
                lockView.removeCallbacks(hideAdRunnable);

            }
        }

        @Override
        public void onAdClosed(AppTaskInfo appTaskInfo, int reason) {
            super.onAdClosed(appTaskInfo, reason);
        }
    }

    /**
     * The single listener shared by all exit-ad paths, installed on AnalyticsHub before each show.
     */
    private AdCallback adCallback =  new AdCallback();

    /**
     * Detaches the ad listener when run. Each exit-ad path removes it from lockView's queue before
     * installing adCallback.
     */
    private Runnable hideAdRunnable = new Runnable() {
        @Override
        public void run() {
            AnalyticsHub.getInstance(getApplicationContext()).setAdListener(null);
        }
    };

    /**
     * The lock screen is raised through LockScreenLauncher, not through the overlay view.
     */
    private void showUnlockActivity(String packageName, String activityName) {
        LockScreenLauncher.showLockScreen(this, packageName, activityName);
    }

    private void resetRelockTimeout() {
        // Clears every grace entry with its queued expiry task, so a stale task cannot end the
        // grace of a later pass, and nulls the foreground so the next detection counts as a
        // change and re-evaluates locking.
        for (Runnable task : pendingRemovals.values()) {
            mHandler.removeCallbacks(task);
        }
        pendingRemovals.clear();
        foregroundPackage = null;
    }

    /**
     * Builds the full-screen portrait lock overlay with lockWindowType. FLAG_WATCH_OUTSIDE_TOUCH
     * reports touches outside it as ACTION_OUTSIDE.
     */
    private LockScreenView createLockView() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                lockWindowType,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSPARENT);
        lp.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        lp.gravity = Gravity.CENTER;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LockScreenView view = new LockScreenView(this);
        // Added to the window hidden, so showing it later is only a visibility change. A view the
        // window refused is not kept: null lets the next show create and add it again.
        view.setVisibility(View.GONE);
        view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        try {
            windowManager.addView(view, lp);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return view;
    }

    /**
     * Creates the switcher only once, with immersive fullscreen flags that hide the status and
     * navigation bars. addSwitcherView attaches it to the window.
     */
    private void ensureSwitcherView () {
        if (switcherView == null) {
            switcherView = new ScreenSwitcherView(this);
            switcherView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * Adds the switcher with switcherWindowType. FLAG_DISMISS_KEYGUARD lets it appear over a
     * non-secure keyguard, and FLAG_DIM_BEHIND darkens what lies behind it.
     */
    private void addSwitcherView() {
        //添加切换view
        if (switcherView != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    switcherWindowType,
                    WindowManager.LayoutParams.FLAG_DIM_BEHIND
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSPARENT
            );
            params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            params.gravity = Gravity.CENTER;
            WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                windowManager.addView(switcherView, params);
            } catch (Exception e) {
                e.printStackTrace();
                // Not kept, so the next show creates and adds it again.
                switcherView = null;
            }
        }
    }

    /**
     * Unbinding also starts the service, so it keeps running as a started service after the last
     * client leaves.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        startService(new Intent(this, LockScreenService.class));
        return super.onUnbind(intent);
    }
}
