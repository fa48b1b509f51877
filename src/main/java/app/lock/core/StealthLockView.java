package app.lock.core;

/**
 * Lock input view that adds a stealth mode switch and a touch-feedback switch.
 */
public interface StealthLockView extends LockInputView { 
							    void setInStealthMode( boolean stealthEnabled );
							    void setTactileFeedbackEnabled( boolean tactile );
							}
