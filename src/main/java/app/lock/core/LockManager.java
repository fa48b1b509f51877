/*
 * Reads and writes lock settings through AppSettings from one shared instance. That instance keeps
 * only the application context, so an activity passed in is never retained. Whether setup is done,
 * the lock is on and the service may start are all the same check on AppLockerApplication.
 */
package app.lock.core;

import android.app.Activity;
import android.content.Context;

import com.brivanix.applock.AppLockerApplication;

/**
 * The lock state over AppSettings. The lock counts as enabled once a password is saved, and the
 * service starts by itself while the service_enable switch is on.
 */
public class LockManager {
    private static LockManager instance;

    private Context context;

    private LockManager(Context context) {
        // The application context lives as long as the static instance, whereas an activity's
        // context would not.
        this.context = context.getApplicationContext();
    }

    public static LockManager getInstance(Context context) {
        if (instance == null) {
            instance = new LockManager(context);
        }
        return instance;
    }

    public static LockManager forActivity(Activity activity) {
        return getInstance(activity);
    }

    /**
     * The pattern becomes the keypad the lock screen shows, as a saved PIN does for its own.
     */
    public void savePattern(String pattern) {
        AppSettings.setGesturePassword(context, pattern);
        // Keypad type 1 marks the pattern and type 0 the PIN, so the last one saved becomes the
        // default.
        AppSettings.setDefaultKeypadType(context, 1);
    }

    public void savePin(String pin) {
        AppSettings.setNumberPassword(context, pin);
        AppSettings.setDefaultKeypadType(context, 0);
    }

    public boolean isSetupCompleted() {
        return AppLockerApplication.hasSavedCredentials();
    }

    /**
     * Same answer as isSetupCompleted; there is no separate on/off switch.
     */
    public boolean isLockEnabled() {
        return isSetupCompleted();
    }

    public boolean canStartService() {
        return isSetupCompleted();
    }

    public String[] getLockedPackages() {
        return AppSettings.getApplicationArray(context);
    }

    public boolean isAutoStart() {
        // Reads the service_enable switch, which is independent of whether a password exists.
        return AppSettings.isServiceEnabled(context);
    }

    public void setAutoStart(boolean autoStart) {
        AppSettings.setServiceEnabled(context, autoStart);
    }
}
