/*
 * Callback that receives an email string once it is set.
 */
package app.lock.core;

public interface EmailListener {
    void onEmailSet(String email);
}
