package app.lock.core;

/**
 * Receives the security question string once it has been set.
 */
public interface QuestionListener {
    void onQuestionSet(String question);
}
