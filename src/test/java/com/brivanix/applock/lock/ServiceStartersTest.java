/*
 * Robolectric tests of the paths that start the lock service or link back to the app: the
 * foreground notification's tap target, the boot receiver, the push-message service, the keeper
 * alarm and the auto-show dialog on screen-on. Each test reads Robolectric's queues of started
 * services and activities. Reading an entry removes it, so clearStartedServices comes before any
 * step whose starts are checked. Preferences and remote config are set through LockRig's putPref
 * and putConfig.
 */
package com.brivanix.applock.lock;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.brivanix.applock.activity.SwitcherActivity;
import com.brivanix.applock.activity.unlock.AutoShowDialogActivity;
import com.brivanix.applock.service.LockScreenService;
import com.brivanix.applock.service.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Collections;
import java.util.List;

import app.lock.core.AnalyticsHub;
import app.lock.core.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartersTest extends LockRig {

    /**
     * Takes the next queued service start and returns its class name, or null when the queue is
     * empty. Each call uses up one start.
     */
    private String startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void foregroundNotificationOpensTheHomeScreenAndTheDebugOneTheService() {
        startService();
        // The notification's content PendingIntent is read through its shadow to see what a tap
        // would open.
        ShadowPendingIntent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent);
        assertTrue(tap.isActivityIntent());
        assertEquals(SwitcherActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        // Stopped so the next start posts a new foreground notification with the debuggable flag
        // set.
        stopService();

        // Only the debuggable flag changes between the two starts, and the tap target changes from
        // SwitcherActivity to the service itself.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        startService();
        tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent);
        // The flag is cleared right after the notification is read, so the rest of the test runs
        // with the app's usual flags.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(tap.isServiceIntent());
        assertEquals(LockScreenService.class.getName(), tap.getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void bootStartsTheServiceOnlyWithAutoStartAndAPassword() {
        // Starts queued earlier are dropped, so the boot broadcast's start is the one read.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(LockScreenService.class.getName(), startedService());

        // With service_enable off, boot starts nothing.
        putPref("service_enable", false);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(startedService());

        putPref("service_enable", true);
        // With service_enable back on but the PIN set to an empty string, boot still starts
        // nothing.
        AppSettings.setNumberPassword(app, "");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertNull(startedService());
    }

    @Test
    public void pushMessageRestartsAStoppedServiceAndShowsItsText() throws Exception {
        Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // Confirms that the manifest routes the messaging action to this service.
        assertEquals(MyFirebaseMessagingService.class.getName(), app.getPackageManager().resolveService(push, 0).serviceInfo.name);
        RemoteMessage message = new RemoteMessage();
        RemoteMessage.Notification notification = new RemoteMessage.Notification();
        set(RemoteMessage.Notification.class, notification, "body", "New themes");
        set(RemoteMessage.class, message, "notification", notification);
        // The service is created directly and onMessageReceived is called by hand. The
        // notification payload is placed by reflection.
        MyFirebaseMessagingService messaging = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        shadowOf(app).clearStartedServices();

        // No running service is reported yet, so the message restarts LockScreenService. It also
        // posts its body text as notification 0, whose tap opens SwitcherActivity.
        messaging.onMessageReceived(message);
        assertEquals(LockScreenService.class.getName(), startedService());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("New themes", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(SwitcherActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A data-only message while the service runs starts nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LockScreenService.class);
        // The activity manager shadow now reports LockScreenService as running.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        set(RemoteMessage.class, message, "notification", null);
        // With the notification payload removed, the message carries only data.
        message.getData().put("body", "ping");
        messaging.onMessageReceived(message);
        assertNull(startedService());
    }

    @Test
    public void serviceKeeperAlarmStartsTheServiceEveryTenMinutes() {
        startService();
        shadowOf(app).clearStartedServices();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm exists once the service has started. Its repeat interval is 10*60*1000
        // = 600000 ms.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals(10 * 60 * 1000L, scheduled.get(0).getIntervalMs());
        // Firing it by hand starts LockScreenService once more.
        alarms.fireAlarm(scheduled.get(0));
        assertEquals(LockScreenService.class.getName(), startedService());
    }

    @Test
    public void screenOnOpensTheAutoShowDialogWhileTheCounterAllows() {
        // The install time is set 120000 ms, two minutes, in the past before any screen-on is
        // sent.
        AppSettings.setFirstInstallTime(app, System.currentTimeMillis() - 120000);
        startService();
        // Without auto_show_activity each screen on only counts, up to one past the limit of 1.
        for (int i = 0; i < 3; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle();
        }
        // Three screen-ons leave the count at 2 and start no activity.
        assertEquals(2, AnalyticsHub.getInstance(app).getAutoShowCount());
        assertNull(shadowOf(app).getNextStartedActivity());

        putConfig("auto_show_activity", "1");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Turning auto_show_activity on is not enough: the count already stands past the limit of
        // 1, so no dialog opens.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Raising auto_show_activity_aount to 2 lets the next screen-on open
        // AutoShowDialogActivity.
        putConfig("auto_show_activity_aount", "2");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoShowDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // A password is saved, so the dialog points at one of the three features.
        assertTrue(dialog.getIntExtra("type", 0) >= 1);
    }
}
