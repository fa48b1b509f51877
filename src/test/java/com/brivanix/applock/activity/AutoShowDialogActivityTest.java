/*
 * Checks the reminder of type 0 from start to finish. The static starter must launch the activity
 * as a new task, and creating the activity records a time and shows the no-password message. Its
 * open button then leads to the splash screen.
 */
package com.brivanix.applock.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.unlock.AutoShowDialogActivity;
import com.brivanix.applock.activity.unlock.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.lock.core.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AutoShowDialogActivityTest {

    @Test
    public void noPasswordReminderRecordsTimeAndOpensApp() {
        Application app = RuntimeEnvironment.getApplication();
        AutoShowDialogActivity.startWithType(app, 0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoShowDialogActivity.class.getName(), intent.getComponent().getClassName());
        // The starter is called with the application context, and Android requires
        // FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that is not an
        // activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Building the activity from the captured intent passes on whatever extras startWithType
        // put into it.
        AutoShowDialogActivity activity = Robolectric.buildActivity(AutoShowDialogActivity.class, intent).setup().get();

        // The time is recorded during setup alone, before any button is clicked.
        assertTrue(AppSettings.getLastAutoShowActivityTime(app) > 0);
        assertEquals(app.getString(R.string.auto_show_no_password), ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());
        activity.findViewById(R.id.btn_open).performClick();
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
