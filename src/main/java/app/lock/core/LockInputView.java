/*
 * Input view contract: a validation listener, plus reset and clear of the input.
 */
package app.lock.core;

public interface LockInputView {
    			    void setOnValidatePasswordListener( QuestionListener listener );
    			    void resetInput();
    			    void clear();
    			}
