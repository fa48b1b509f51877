/*
 * Drives the pattern lock view in Robolectric with made-up touch drags and checks what comes out.
 * draw and drag turn a list of cell numbers into one gesture: a DOWN at the first cell, a MOVE at
 * each later cell, and an UP at the last cell. The first test reads the digit string the view
 * hands to its QuestionListener. The second test runs the setup wizard through three steps that
 * must come in order. A pattern that is too short is refused. The first valid pattern asks for
 * confirmation. Repeating it saves the pattern in AppSettings and opens QuestionActivity.
 */
package com.brivanix.applock.view;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.QuestionActivity;
import com.brivanix.applock.activity.unlock.StartUpWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.lock.core.AppSettings;
import app.lock.core.QuestionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaterialLockViewTest {

    // Lays the view out at 300x300 (cells 100 px, centers 50/150/250) and drags through the
    // centers of the given cells, numbered 1..9 row by row.
    public static void draw(View view, int... cells) {
        // EXACTLY specs make the view 300x300 whatever size it would pick itself.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // Without layout, getWidth() and getHeight() stay 0 and drag would put every touch at
        // (0,0).
        view.layout(0, 0, 300, 300);
        drag(view, cells);
    }

    // Drags through the centers of the given cells (1..9, row by row) of a laid-out pattern view.
    public static void drag(View view, int... cells) {
        float width = view.getWidth() / 3f, height = view.getHeight() / 3f;
        long time = SystemClock.uptimeMillis();
        // The loop runs cells.length + 1 times: one event per cell, then an UP at the last cell.
        // For example, cells 1,2,3 give DOWN@1, MOVE@2, MOVE@3, UP@3.
        for (int i = 0; i <= cells.length; i++) {
            // Math.min keeps the extra UP step on the last cell. At least one cell is needed,
            // because with none this reads cells[-1] and throws.
            int cell = cells[Math.min(i, cells.length - 1)] - 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Column is cell % 3 and row is cell / 3. For example, cell 6 is index 5: column 2 and
            // row 1, so x = 2.5 * 100 = 250 and y = 1.5 * 100 = 150. Events share one down time
            // and are spaced 20 ms apart.
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, (cell % 3 + 0.5f) * width, (cell / 3 + 0.5f) * height, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void drawnPathReachesListenerAsOneDigitPerCell() {
        MaterialLockView view = new MaterialLockView(RuntimeEnvironment.getApplication());
        final List<String> patterns = new ArrayList<>();
        // Collects every pattern string in the order the drags end.
        view.setOnValidatePasswordListener(new QuestionListener() {
            @Override
            public void onValidatePassword(String question) {
                patterns.add(question);
            }
        });

        draw(view, 1, 2, 3, 6, 9);
        // A straight jump from 7 to 3 also takes the cell it passes, 5.
        draw(view, 4, 7, 3);

        // Each cell becomes one digit from 1 to 9, so 1-2-3-6-9 reads "12369".
        assertEquals("12369", patterns.get(0));
        assertEquals("4753", patterns.get(1));
    }

    @Test
    public void setupWizardRefusesShortPatternAndSavesConfirmedOne() {
        // setup() takes the activity through create, start and resume, so its layout with the
        // pattern view is inflated.
        StartUpWizardActivity activity = Robolectric.buildActivity(StartUpWizardActivity.class).setup().get();
        View patternView = activity.findViewById(R.id.mlv);
        TextView hint = (TextView) activity.findViewById(R.id.tv_set_pattern);

        // Three cells is fewer than the required four.
        draw(patternView, 1, 2, 3);
        assertEquals(activity.getString(R.string.error_at_least_4), hint.getText().toString());
        // The wrong pattern shakes; the view takes input again once the shake is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        draw(patternView, 1, 2, 3, 6);
        assertEquals(activity.getString(R.string.confirm_pattern), hint.getText().toString());
        // The first valid pattern is only held until it is confirmed, so nothing is started yet.
        assertNull(shadowOf(activity).getNextStartedActivity());

        draw(patternView, 1, 2, 3, 6);
        // The pattern is saved only after the second, identical drag, as its digit string.
        assertEquals("1236", AppSettings.getGesturePassword(activity));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), next.getComponent().getClassName());
        // The wizard closes itself once it has started QuestionActivity.
        assertTrue(activity.isFinishing());
    }
}
