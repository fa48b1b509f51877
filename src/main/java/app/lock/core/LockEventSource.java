/*
 * Wizard navigator that also accepts a single Tagged event listener.
 */
package app.lock.core;

public interface LockEventSource extends WizardNavigator {
    			    void setEventListener( Tagged listener );
    			}
