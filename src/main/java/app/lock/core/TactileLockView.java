package app.lock.core;

/**
 * Lock input view that adds a touch-feedback switch and an automatic-validation switch.
 */
public interface TactileLockView extends LockInputView {
    			    void setTactileFeedbackEnabled( boolean enabled );
    			    void setAutoValidate( boolean autoSubmit );
    			}
