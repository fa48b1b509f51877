package app.lock.core;

/**
 * Receives what was entered on a lock view (the PIN or pattern) to be checked.
 */
public interface QuestionListener {
    void onValidatePassword(String password);
}
