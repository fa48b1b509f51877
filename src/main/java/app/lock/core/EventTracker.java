/*
 * Gives the app one event-logging entry point. getInstance builds a single AllTrackers on its
 * first call and returns that same object on every later call. AllTrackers reads its tracker list
 * from AnalyticsHub again on each event, so a tracker set on AnalyticsHub after the first call
 * still gets later events. Only logActionEvent and logActionLabelEvent are forwarded; the other
 * log methods on the shared instance fall through to the empty base bodies.
 */
package app.lock.core;

import android.content.Context;

/**
 * Base of FirebaseTracker and FacebookTracker, whose methods do nothing until a tracker overrides
 * them. getInstance gives the shared tracker that hands action events to each tracker set on
 * AnalyticsHub; a tracker not set yet is skipped.
 */
public class EventTracker {

  private static EventTracker instance;

  /**
   * The context is never read, and nothing shown resets the static field, so the first call fixes
   * the instance.
   */
  public static EventTracker getInstance(Context context) {
    if (instance == null) {
      instance = new AllTrackers();
    }
    return instance;
  }

  public void logEvent(String eventName, double valueToSum) {
  }

  public void logActionEvent(String eventName, String action) {
  }

  public void logActionLabelEvent(String eventName, String action, String label) {
  }

  public void logLongEvent(String eventName, String key, long value) {
  }

  public void logValueEvent(String eventName, long value) {
  }

  private static class AllTrackers extends EventTracker {

    /**
     * The array is built anew on each call, so it always holds the current AnalyticsHub fields,
     * and either entry may be null.
     */
    private EventTracker[] trackers() {
      return new EventTracker[]{AnalyticsHub.firebaseTracker, AnalyticsHub.facebookTracker};
    }

    @Override
    public void logActionEvent(String eventName, String action) {
      for (EventTracker tracker : trackers()) {
        if (tracker != null) {
          tracker.logActionEvent(eventName, action);
        }
      }
    }

    @Override
    public void logActionLabelEvent(String eventName, String action, String label) {
      for (EventTracker tracker : trackers()) {
        if (tracker != null) {
          tracker.logActionLabelEvent(eventName, action, label);
        }
      }
    }
  }
}
