/*
 * Sends intents with fixed action strings over LocalBroadcastManager, so only receivers registered
 * with that manager in this process get them. Each method builds one intent and sends it at once.
 * The two album methods also attach their entity as a Serializable extra under the key "entity".
 */
package app.lock.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;

public class BroadcastHelper {
    public static void sendThemeSettingBroadcast(Context context) {
        Intent intent = new Intent();
        intent.setAction("setting_theme");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendAnswerBroadcast(Context context) {
        Intent intent = new Intent("answer");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendChangePasswordBroadcast(Context context) {
        Intent intent = new Intent("change_password");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendNoNetworkBroadcast(Context context) {
        // The three net_work_theme actions signal no network, success and failure; receivers must
        // register these exact strings.
        Intent intent = new Intent("net_work_theme_no_net_work");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendAppLockSuccessBroadcast(Context context) {
        Intent intent = new Intent("net_work_theme_success_app_lock");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendAppLockFailBroadcast(Context context) {
        Intent intent = new Intent("net_work_theme_fail_app_lock");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendCreateAlbumSuccessBroadcast(Context context, Object entity) {
        Intent intent = new Intent("ACTION_CREATE_ALBUM_SUCCESS");
        // The cast throws ClassCastException for a non-Serializable entity, while null passes
        // through as a null extra.
        intent.putExtra("entity", (Serializable) entity);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendChooseAlbumSuccessBroadcast(Context context, Object entity) {
        Intent intent = new Intent("ACTION_CHOOSE_ALBUM_SUCCESS");
        intent.putExtra("entity", (Serializable) entity);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
