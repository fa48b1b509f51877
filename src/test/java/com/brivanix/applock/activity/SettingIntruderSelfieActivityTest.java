/*
 * Checks that the intruder-selfie switch starts checked in a fresh environment, and that one click
 * stores the setting as off.
 */
package com.brivanix.applock.activity;

import android.support.v7.widget.SwitchCompat;

import com.brivanix.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.lock.core.AppSettings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingIntruderSelfieActivityTest {

    @Test
    public void switchTurnsIntruderCameraOff() {
        SettingIntruderSelfieActivity activity = Robolectric.buildActivity(SettingIntruderSelfieActivity.class).setup().get();
        SwitchCompat intruderSwitch = (SwitchCompat) activity.findViewById(R.id.sc_intruder_selfie);
        assertTrue(intruderSwitch.isChecked());

        // performClick toggles the switch, and its listener writes the new value to AppSettings.
        intruderSwitch.performClick();

        assertFalse(AppSettings.isIntruderSelfie(activity));
    }
}
