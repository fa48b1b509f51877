/*
 * EventTracker over Firebase Analytics that also records action events through AnalyticsHub's
 * event recorder. Names and keys pass through sanitizeEventName and values through truncateParam
 * before reaching Firebase, while the recorder gets the raw values. logLongEvent and logValueEvent
 * go only to Firebase.
 */
package app.lock.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseTracker extends EventTracker {

  private Context context;

  private FirebaseAnalytics firebaseAnalytics;
  private static FirebaseTracker instance;

  public FirebaseTracker(Context context) {
    this.context = context;
  }

  public static FirebaseTracker getInstance(Context context) {
    if (instance == null) {
      instance = new FirebaseTracker(context);
    }
    return instance;
  }

  private FirebaseAnalytics getFirebaseAnalytics() {
    if (firebaseAnalytics == null) {
      try {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
      } catch (Exception e) {

      }
    }
    return firebaseAnalytics;
  }

  @Override
  public void logActionEvent(String eventName, String action) {
    FirebaseAnalytics analytics = getFirebaseAnalytics();
    Bundle bundle = new Bundle();
    bundle.putString("action", truncateParam(action));

    analytics.logEvent(sanitizeEventName(eventName), bundle);
    logCategoryEvent(eventName, "action", action);
  }

  @Override
  public void logActionLabelEvent(String eventName, String action, String label) {
    FirebaseAnalytics analytics = getFirebaseAnalytics();
    Bundle bundle = new Bundle();
    // The action becomes the parameter key and the label its value, so each action is stored as a
    // separate parameter.
    bundle.putString(sanitizeEventName(action), truncateParam(label));

    analytics.logEvent(sanitizeEventName(eventName), bundle);
    logCategoryEvent(eventName, action, label);
  }

  private void logCategoryEvent(String eventName, String key, String value) {
    if (TextUtils.isEmpty(eventName)) {
      // The "category_empty" substitute applies only to the recorder; Firebase still receives the
      // unmodified empty name.
      eventName = "category_empty";
    }
    AnalyticsHub.getInstance(context).getEventRecorder().record(eventName, key, value);
  }

  @Override
  public void logLongEvent(String eventName, String key, long value) {
    FirebaseAnalytics analytics = getFirebaseAnalytics();
    Bundle bundle = new Bundle();
    bundle.putLong(sanitizeEventName(key), value);

    analytics.logEvent(sanitizeEventName(eventName), bundle);
  }

  @Override
  public void logValueEvent(String eventName, long value) {
    FirebaseAnalytics analytics = getFirebaseAnalytics();
    Bundle bundle = new Bundle();
    bundle.putLong(FirebaseAnalytics.Param.VALUE, value);

    analytics.logEvent(sanitizeEventName(eventName), bundle);
  }

  private String truncateParam(String param) {
    if (!TextUtils.isEmpty(param)) {
      // Values longer than 100 characters keep their first 100; null and empty values pass through
      // unchanged.
      if (param.length() > 100) {
        return param.substring(0, 100);
      }
    }
    return param;
  }

  /**
   * Example: "2nd-open" gains a leading K, giving "K2nd-open", then becomes "K2nd_open". The
   * prefix is added before cutting to 40, so the result never exceeds 40 characters.
   */
  private String sanitizeEventName(String eventName) {
    if (!TextUtils.isEmpty(eventName)) {
      if (!Character.isLetter(eventName.charAt(0))) {
        eventName = "K" + eventName;
      }

      if (eventName.length() > 40) {
        eventName = eventName.substring(0, 40);
      }

      for (int index = 0; index < eventName.length(); ++index) {
        if (!Character.isLetterOrDigit(eventName.charAt(index))
            && eventName.charAt(index) != '_') {
          // replace swaps every occurrence of that character at once, so later positions already
          // hold '_'.
          eventName = eventName.replace(eventName.charAt(index), '_');
        }
      }
    }

    return eventName;
  }
}
