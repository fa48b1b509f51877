/*
 * Resets the process-wide statics that would otherwise still point at an earlier test's
 * application, and moves the main looper forward in simulated time. Each test calls resetStatics
 * before it builds an activity or touches settings.
 */
package com.brivanix.applock.home;

import android.os.Looper;

import com.brivanix.applock.AppLockerApplication;

import java.lang.reflect.Field;
import java.time.Duration;

import app.lock.core.AppSettings;
import app.lock.core.LockManager;
import app.lock.core.PrefsHelper;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the home, app list and settings tests share: the statics that outlive one test's application.
 */
class HomeTestSupport {

    /**
     * This also sets AppLockerApplication.trackActivities back to true, so every test starts with
     * the same flag.
     */
    static void resetStatics() throws Exception {
        // PrefsHelper and LockManager keep the first application they saw; AppSettings its split list.
        setStatic(PrefsHelper.class, "instance", null);
        setStatic(PrefsHelper.class, "sharedPreferences", null);
        setStatic(LockManager.class, "instance", null);
        setStatic(AppSettings.class, "cachedApplications", null);
        AppLockerApplication.trackActivities = true;
    }

    /**
     * Passing null as the target to Field.set makes it write the static field. setAccessible lets
     * it reach private fields.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main-looper tasks that fall due within the given simulated milliseconds, so posted
     * and delayed runnables fire without real waiting.
     */
    static void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
