/*
 * Schedules and cancels AlarmManager alarms that start a given service, or fire a caller's
 * PendingIntent, either after a delay or at a wall-clock time. Each service helper builds an
 * Intent from the service class and action plus an "intent_state" extra, and wraps it with request
 * code 0 and FLAG_UPDATE_CURRENT. Because PendingIntent matching ignores extras, calls for the
 * same class and action share one PendingIntent. A later schedule therefore replaces the earlier
 * alarm, and stopPollingService can cancel what schedulePollingService set.
 */
package app.lock.core;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

public class AlarmScheduler {

    /**
     * Wakes the device after delay ms of elapsed time since boot. On API 19+ the window starts at
     * now + delay and is itself delay long, so a delay of 60000 fires somewhere between 60 s and
     * 120 s from now. Older releases get a single trigger time.
     */
    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void scheduleAlarm(Context ctxt, long delay, PendingIntent pi) {
        AlarmManager mgr = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (mgr != null) {
                mgr.setWindow(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, delay, pi);
            }
        } else {
            if (mgr != null) {
                mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
            }
        }
    }

    /**
     * Uses wall-clock time with wakeup, so the alarm may fire anywhere in [when, when +
     * alarmWindow] ms.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void scheduleWindowService(Context ctxt, Class<?> serviceCls, long when, String action, int alarmWindow) {
        Intent i = new Intent(ctxt, serviceCls);
        i.setAction(action);
        i.putExtra("intent_state", "intent_state_star");
        PendingIntent pi = PendingIntent.getService(ctxt, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null)
            mgr.setWindow(AlarmManager.RTC_WAKEUP, when, alarmWindow, pi);
    }

    public static void scheduleService(Context ctxt, Class<?> serviceCls, long triggerAt, String action) {
        Intent i = new Intent(ctxt, serviceCls);
        i.setAction(action);
        i.putExtra("intent_state", "intent_state_star");
        PendingIntent pi = PendingIntent.getService(ctxt, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mgr = (AlarmManager)ctxt.getSystemService(Context.ALARM_SERVICE);
        if (mgr != null)
            mgr.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void stopPolling(Context ctxt, PendingIntent pi) {
        AlarmManager mgr =
                (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
    }


    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void schedulePollingService(Context context, long delay, Class<?> serviceCls, String action)
    {
        Intent i = new Intent(context, serviceCls);
        i.putExtra("intent_state", "intent_state_star");
        i.setAction(action);
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        scheduleAlarm(context, delay, pi);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    public static void stopPollingService(Context context, Class<?> serviceCls, String action)
    {
        Intent i = new Intent(context, serviceCls);
        i.setAction(action);
        i.putExtra("intent_state", "intent_state_stop");
        PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        stopPolling(context, pi);
    }

}
