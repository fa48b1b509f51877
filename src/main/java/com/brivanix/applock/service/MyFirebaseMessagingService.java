/*
 * Handles incoming Firebase Cloud Messaging messages. A message with a data payload or a
 * notification payload logs an analytics event and starts LockScreenService if it is not running.
 * A notification payload is also shown as a system notification that opens SwitcherActivity. At
 * the end of handling, the current instance ID token is logged as a user_id event for every
 * message, whatever payloads it has. The lifecycle overrides only call the superclass.
 */
package com.brivanix.applock.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.SwitcherActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.lock.core.AppUtils;
import app.lock.core.FirebaseTracker;

public class MyFirebaseMessagingService  extends FirebaseMessagingService {
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        // The data and notification payloads are checked separately, so a message that carries
        // both runs both branches and logs two receive events.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getData().get("body"));
            FirebaseTracker.getInstance(this).logActionEvent("FCM通知", "接收到data");

            // The service is started only when AppUtils reports that it is not running, and the
            // wake event is logged only in that case.
            if(!AppUtils.isServiceRunning(MyFirebaseMessagingService.this, LockScreenService.class.getName())) {
                FirebaseTracker.getInstance(MyFirebaseMessagingService.this).logActionEvent("FCM唤醒", "FCMdata唤醒");
                startService(new Intent(MyFirebaseMessagingService.this, LockScreenService.class));
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            FirebaseTracker.getInstance(this).logActionEvent("FCM通知", "接收到消息");

            if(!AppUtils.isServiceRunning(MyFirebaseMessagingService.this, LockScreenService.class.getName())) {
                FirebaseTracker.getInstance(MyFirebaseMessagingService.this).logActionEvent("FCM唤醒", "FCM唤醒");
                startService(new Intent(MyFirebaseMessagingService.this, LockScreenService.class));
            }
            // Only the notification body is shown. The notification's title is not used, and every
            // notification shows the fixed title "AppLock".
            showNotification(remoteMessage.getNotification().getBody());
        }
        // This runs for every message, even one with neither payload, so a token event is logged
        // each time.
        String user_id = FirebaseInstanceId.getInstance().getToken();
        FirebaseTracker.getInstance(this).logActionEvent("user_id", user_id);
    }

    private void showNotification(String message){
        Intent intent = new Intent(this, SwitcherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With FLAG_ONE_SHOT the pending intent can be sent only once. Tapping opens
        // SwitcherActivity with CLEAR_TOP, so an instance already on the back stack is brought to
        // the top and the activities above it are finished.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_about)
                .setContentTitle("AppLock")
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification ID is always 0, so each new message replaces the notification already
        // shown and does not add a second one.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }
}
