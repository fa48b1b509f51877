package app.lock.core;

/**
 * Told when the user starts entering a PIN or drawing a pattern.
 */
public interface Finishable {
    void onInputStarted();
}
