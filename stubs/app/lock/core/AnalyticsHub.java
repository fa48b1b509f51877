// Stand-in for the ad / remote-config SDK hub: remote config is read from the local SharedPreferences file
// "analytics_hub_config" (a run can put e.g. swipe_screen=1 there), the auto-show counter is kept in the same
// file, no ad is ever ready or shown, and recorded events are dropped.
package app.lock.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.FrameLayout;

public class AnalyticsHub {
    public static final String PREFS_NAME = "analytics_hub_config";
    private static final String KEY_AUTO_SHOW_COUNT = "auto_show_count";

    public static EventTracker facebookTracker;
    public static EventTracker firebaseTracker;

    private static AnalyticsHub instance;
    private final EventRecorder eventRecorder = new EventRecorder();
    private Context context;

    public static synchronized AnalyticsHub getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsHub();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static AnalyticsHub get(Context context) {
        return getInstance(context);
    }

    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setToken(String token) {
    }

    /**
     * The value stored under key in the local config file, as a string, or defaultValue when none is stored.
     */
    public String getConfig(String key, String defaultValue) {
        Object value = getPrefs().getAll().get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * True only when the local config file holds auto_show_activity=1.
     */
    public boolean shouldAutoShowActivity() {
        return "1".equals(getConfig("auto_show_activity", "0"));
    }

    public int getAutoShowCount() {
        return getPrefs().getInt(KEY_AUTO_SHOW_COUNT, 0);
    }

    public synchronized void increaseAutoShowCount() {
        getPrefs().edit().putInt(KEY_AUTO_SHOW_COUNT, getAutoShowCount() + 1).apply();
    }

    public EventRecorder getEventRecorder() {
        return eventRecorder;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void setAdListener(AppStateListener adListener) {
    }

    public void setListener(AppStateListener listener) {
    }

    public void setAppStateListener(AppStateListener appStateListener) {
    }

    public void setNativeAdPosition(int position) {
    }

    public void showNativeAd(int position, FrameLayout container, FrameLayout.LayoutParams params, String tag) {
    }

    public boolean isFullAdReady() {
        return false;
    }

    public void loadFullAd(int index) {
    }

    public void showFullAd(String tag) {
    }

    public boolean isReplayAdReady() {
        return false;
    }

    public void showReplayAd() {
    }

    public void show(int position) {
    }

    public static class EventRecorder {

        public void record(String eventName, String key, String value) {
        }
    }
}
