// Stand-in for the Crashlytics (Fabric) SDK: a logged exception goes to the device log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
