/*
 * Shared base for the lock tests: before each test it clears the static PrefsHelper and
 * LockManager singletons and the receiver's and service's static flags, saves the PIN 1234 and
 * locks one package; after each test it destroys the service if one was started. Tests call
 * startService first; screen, bringToFront and deliverStarts then feed broadcasts, usage events
 * and the service's own start requests back to that one running service, which deliverStarts calls
 * directly. window, locked, keypad, type, unlock and drawPattern find the lock view the service
 * added to the window manager and work it as a user would.
 */
package com.brivanix.applock.lock;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.receiver.StartupServiceReceiver;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockScreenView;
import com.brivanix.applock.view.MaterialLockView;
import com.brivanix.applock.view.MaterialLockViewTest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.lock.core.AnalyticsHub;
import app.lock.core.AppSettings;
import app.lock.core.LockManager;
import app.lock.core.PrefsHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the lock tests share: statics reset, a PIN saved and com.whatsapp locked; the lock service
 * run as Android runs it (its start requests handed back to it, usage events for the app in front).
 */
abstract class LockRig {
    Application app;
    /**
     * Set by startService; deliverStarts calls it directly, so the service must be started before
     * any start request is delivered.
     */
    LockScreenService service;
    /**
     * Kept so stopService can destroy the service; stays null in tests that never start it.
     */
    private ServiceController<LockScreenService> controller;

    @Before
    public void resetAndSavePin() throws Exception {
        app = RuntimeEnvironment.getApplication();
        set(PrefsHelper.class, null, "instance", null);
        set(PrefsHelper.class, null, "sharedPreferences", null);
        set(LockManager.class, null, "instance", null);
        // Static fields keep what an earlier test set in the same run, so both flags are reset to
        // false.
        StartupServiceReceiver.screenOff = false;
        LockScreenService.skipForeground = false;
        // This is the PIN that unlock types.
        LockManager.getInstance(app).savePin("1234");
        // Exactly one package is locked; any other package brought to the front is let through
        // unless a setting says otherwise.
        AppSettings.setApplicationList(app, new String[]{"com.whatsapp"});
    }

    @After
    public void stopService() {
        if (controller != null) {
            // Skipped when the test never started the service.
            controller.destroy();
        }
    }

    /**
     * Reflection helper for private fields; target is null for a static field.
     */
    static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        // Advances the paused main looper's clock by millis and runs everything due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the clock frame by frame and draws the view each frame as the screen would (Robolectric
     * draws no window), so layout animations play and end.
     */
    static void frames(View view, long millis) throws Exception {
        // Draw target sized to the view; the view must already be laid out, since createBitmap
        // rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        // Steps of 16 ms, so 1000 ms is at most 63 frames; it stops early once the view is
        // detached and mAttachInfo is null.
        for (long t = 0; t < millis && attachInfo.get(view) != null; t += 16) {
            idleFor(16);
            Object info = attachInfo.get(view);
            // mDrawingTime is the time a view's animations read while drawing; setting it to the
            // current uptime keeps them in step with the advanced clock.
            Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
            drawingTime.setAccessible(true);
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            view.draw(new Canvas(bitmap));
        }
    }

    void putPref(String key, Object value) {
        // Only Boolean and String values are handled; any other type fails the String cast.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, so the value is stored before the next step runs.
        editor.commit();
    }

    void putConfig(String key, String value) {
        // Writes into the preference file named by AnalyticsHub.PREFS_NAME, not the default one
        // that putPref uses.
        app.getSharedPreferences(AnalyticsHub.PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    void startService() {
        // Starts with flags 0 and startId 1, then idles so work the service posts at start runs.
        controller = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1);
        service = controller.get();
        idle();
    }

    /** The screen turns on or off, and the service gets what that starts. */
    void screen(String action) {
        // Sent as a real broadcast so any receiver the app registered for the action reacts; the
        // idle delivers it.
        app.sendBroadcast(new Intent(action));
        idle();
        deliverStarts();
    }

    /** Hands the service every start request made since, as Android would; returns them. */
    List<Intent> deliverStarts() {
        List<Intent> starts = new ArrayList<>();
        Intent intent;
        // getNextStartedService pops each recorded start in order, so each intent is delivered
        // once; starts for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (LockScreenService.class.getName().equals(intent.getComponent().getClassName())) {
                starts.add(intent);
                // Robolectric records startService calls without running them, so each is passed
                // to onStartCommand here, with an idle so its posted work runs before the next
                // one.
                service.onStartCommand(intent, 0, 1);
                idle();
            }
        }
        return starts;
    }

    /** Reports the activity as just moved to the front and lets the service's 200 ms poll see it. */
    List<Intent> bringToFront(String pkg, String activity) throws InterruptedException {
        // The short sleep puts this event's timestamp after any event added before, so the newest
        // event names the front app.
        Thread.sleep(2);
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(usage).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg).setClass(activity)
                .setTimeStamp(System.currentTimeMillis() - 1).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Up to 300 rounds of 10 ms, about 3 s of real time, for the service's poll to publish the
        // package in foregroundPackage; if it already holds the package the loop ends at once.
        for (int i = 0; i < 300 && !pkg.equals(LockScreenService.foregroundPackage); i++) {
            Thread.sleep(10);
            idle();
        }
        // Returns the start requests the service made while reacting, such as one asking to hide
        // the lock.
        return deliverStarts();
    }

    <T extends View> T window(Class<T> type) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Returns the first added window view of the type, or null when none is.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    boolean locked() {
        LockScreenView lock = window(LockScreenView.class);
        // Locked only when the lock view is in the window and shown; a removed or hidden view does
        // not count.
        return lock != null && lock.isShown();
    }

    /** Types the saved PIN on the lock screen and lets its unlock animation end. */
    void unlock() throws Exception {
        type(keypad(), "1234");
        // A second of frames lets the unlock animation play; frames stops early once the view
        // leaves the window.
        frames(window(LockScreenView.class), 1000);
    }

    View keypad() {
        // The first child of the lock view's container is the input view, a PIN pad with the saved
        // PIN.
        return ((ViewGroup) window(LockScreenView.class).findViewById(R.id.container)).getChildAt(0);
    }

    /**
     * Depth-first search that returns the first view of the type, root included, or null.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses the keys of the PIN pad under root labelled with the digits, wherever a shuffle put them. */
    static void type(View root, String digits) {
        // Keys are matched by label, not position, so a shuffled pad still gets the right digits;
        // a digit with no key is skipped without error.
        ViewGroup keys = (ViewGroup) find(root, LockNumberView.class).findViewById(R.id.touch_keypad);
        for (char c : digits.toCharArray()) {
            for (int i = 0; i < keys.getChildCount(); i++) {
                View key = keys.getChildAt(i);
                // Only LinearLayout children count as keys; a key's label is the text of its first
                // child.
                if (key instanceof LinearLayout && label(key).equals(String.valueOf(c))) {
                    key.performClick();
                }
            }
        }
        idle();
    }

    static String label(View key) {
        return ((TextView) ((LinearLayout) key).getChildAt(0)).getText().toString();
    }

    /** Drags through the cells (1..9, row by row) of the pattern view under root. */
    static void drawPattern(View root, int... cells) {
        // Uses the drag from MaterialLockViewTest, so pattern tests share one gesture routine.
        MaterialLockViewTest.drag(find(root, MaterialLockView.class), cells);
        idle();
    }
}
