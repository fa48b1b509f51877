/*
 * EventTracker backed by Facebook's AppEventsLogger, created lazily on the first event.
 * getInstance keeps the first context it receives for the process lifetime and ignores later ones.
 */
package app.lock.core;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

public class FacebookTracker extends EventTracker {

  private Context mContext;

  private AppEventsLogger facebookLogger;
  private static FacebookTracker instance;

  public FacebookTracker(Context context) {
    mContext = context;
  }

  public static FacebookTracker getInstance(Context context) {
    if (instance == null) {
      instance = new FacebookTracker(context);
    }
    return instance;
  }

  private AppEventsLogger getFacebookLogger() {
    // If newLogger throws, the field stays null and the next call tries again.
    if (facebookLogger == null) {
      try {
        facebookLogger = AppEventsLogger.newLogger(mContext);
      } catch (Exception e) {

      }
    }
    return facebookLogger;
  }

  @Override
  public void logEvent(String eventName, double valueToSum) {
    getFacebookLogger().logEvent(eventName, valueToSum);
  }

  @Override
  public void logActionEvent(String eventName, String action) {
    // The action travels as a single "action" parameter; the label variant adds a "label"
    // parameter too.
    Bundle bundle = new Bundle();
    bundle.putString("action", action);
    getFacebookLogger().logEvent(eventName, bundle);
  }

  @Override
  public void logActionLabelEvent(String eventName, String action, String label) {
    Bundle bundle = new Bundle();
    bundle.putString("action", action);
    bundle.putString("label", label);
    getFacebookLogger().logEvent(eventName, bundle);
  }
}
