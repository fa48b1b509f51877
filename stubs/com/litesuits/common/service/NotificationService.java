// Stand-in for LiteCommon's NotificationService (com.litesuits.common.service), a notification listener
// service (API 18+): stopNotificationService stops it.
package com.litesuits.common.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;

@TargetApi(18)
public class NotificationService extends NotificationListenerService {

    public static void stopNotificationService(Context context) {
        context.stopService(new Intent(context, NotificationService.class));
    }
}
