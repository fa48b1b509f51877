/*
 * Thin wrapper over android.util.Log: d logs under the caller's tag, while error always uses the
 * class's fixed TAG.
 */
package app.lock.core;

import android.util.Log;

/**
 * Debug lines are written only when DatabaseFactory's debug flag is on; errors always.
 */
public class Logger {
    private static final String TAG = "AppLock";

    public static void d(String tag, String msg) {
        if (DatabaseFactory.INSTANCE.isDebug()) {
            Log.d(tag, msg);
        }
    }

    public static void error(String msg, Throwable ex) {
        Log.e(TAG, msg, ex);
    }
}
