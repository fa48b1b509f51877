/*
 * Callback that receives a security answer string once it is set.
 */
package app.lock.core;

public interface AnswerListener {
    void onAnswerSet(String answer);
}
