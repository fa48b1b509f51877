/*
 * Covers the save button of QuestionActivity for each boolean extra that selects where it was
 * opened from. A save stores the spinner's position and the trimmed answer. From start-up it also
 * sends a local "answer" broadcast and opens SwitcherActivity, from settings it only finishes, and
 * a blank answer is refused with a toast.
 */
package com.brivanix.applock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.brivanix.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.lock.core.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class QuestionActivityTest {

    /**
     * Only the named extra is set, so exactly one entry flow is chosen.
     */
    private QuestionActivity start(String extra) {
        Intent intent = new Intent().putExtra(extra, true);
        return Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
    }

    @Test
    public void fromStartUpSavesAnswerForLockScreenAndGoesToSwitcher() {
        QuestionActivity activity = start("from_start_up_activity");
        // A one-element array lets the anonymous receiver record the call, because a captured
        // local variable cannot be reassigned.
        final boolean[] answerSent = {false};
        // Registered after setup, so the broadcast counts only if it is sent on save and not at
        // creation.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answerSent[0] = true;
            }
        }, new IntentFilter("answer"));

        ((Spinner) activity.findViewById(R.id.sp_question)).setSelection(1);
        ((EditText) activity.findViewById(R.id.et_answer)).setText(" Rex ");
        activity.findViewById(R.id.btn_save).performClick();
        // LocalBroadcastManager delivers sendBroadcast through a main-looper handler, so the
        // receiver runs only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();

        // The spinner position 1 is stored as the question.
        assertEquals(1, AppSettings.getQuestion(activity));
        assertEquals("Rex", AppSettings.getAnswer(activity));
        assertTrue(answerSent[0]);
        assertEquals(SwitcherActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromSettingsOnlyFinishes() {
        QuestionActivity activity = start("from_setting_activity");
        ((EditText) activity.findViewById(R.id.et_answer)).setText("Rex");
        activity.findViewById(R.id.btn_save).performClick();

        assertEquals("Rex", AppSettings.getAnswer(activity));
        // Null means the settings flow started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyAnswerIsRefused() {
        QuestionActivity activity = start("from_start_up_activity");
        ((EditText) activity.findViewById(R.id.et_answer)).setText("  ");
        activity.findViewById(R.id.btn_save).performClick();

        // The toast is the error template filled in with the answer's label.
        assertEquals(String.format(activity.getString(R.string.error_empyt_input), activity.getString(R.string.security_answer)),
                ShadowToast.getTextOfLatestToast());
        // -1 means no question was stored, because Robolectric starts each test with fresh
        // preferences.
        assertEquals(-1, AppSettings.getQuestion(activity));
        // The activity stays open so the answer can be corrected.
        assertFalse(activity.isFinishing());
    }
}
