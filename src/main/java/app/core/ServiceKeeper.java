/*
 * Turns a minute count into a repeating wake-up alarm whose PendingIntent starts the given service
 * class, so the alarm manager, not the caller, restarts it.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * Starts the service again every few minutes through a repeating alarm, so a killed service comes
 * back. A later call for the same service replaces the alarm.
 */
public class ServiceKeeper {

    public static void keepAlive(Context context, Class<?> serviceCls, int minutes) {
        Intent intent = new Intent(context, serviceCls);
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // For minutes = 5 the interval is 300000 ms, and the first start comes one interval after
        // the call, not at once.
        long interval = TimeUnit.MINUTES.toMillis(minutes);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an alarm manager the call does nothing.
        if (mgr != null)
            mgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + interval, interval, pi);
    }
}
