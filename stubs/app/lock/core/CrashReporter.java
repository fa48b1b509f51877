// Stand-in for the crash reporting setup of the Fabric SDK (Fabric.with(context, new Crashlytics())): nothing to start.
package app.lock.core;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class CrashReporter {

    public static void init(Context context, Crashlytics crashlytics) {
    }
}
