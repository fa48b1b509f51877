package app.lock.core;

/**
 * Single callback with no arguments and no result.
 */
public interface Finishable {
    void onFinished();
}
