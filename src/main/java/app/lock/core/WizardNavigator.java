/*
 * Host contract that SecuritySettingsFragment calls to hand over a fragment for display.
 */
package app.lock.core;

import android.support.v4.app.Fragment;

public interface WizardNavigator {
    void showFragment(Fragment fragment);
}
