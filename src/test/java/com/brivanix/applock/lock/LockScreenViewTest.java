/*
 * Robolectric tests of the lock window shown over a locked app: its overflow menu and keypad
 * switch, dismissal by Back and Home, live reaction to settings and to a new pattern, input held
 * during a wrong-PIN shake, and the theme keypad's key order. Each lock test starts the service
 * through LockRig helpers and brings a locked package to the front. It then reads the window and
 * its current keypad, checking visibility, keypad class and whether the app is still locked. Every
 * test runs with lockRequired cleared on the application.
 */
package com.brivanix.applock.lock;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.view.LockScreenView;
import com.brivanix.applock.view.MaterialLockView;
import com.brivanix.applock.view.ThemePasswordKeypadView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;

import app.lock.core.LockManager;
import app.lock.core.QuestionListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LockScreenViewTest extends LockRig {

    @Before
    public void insideTheApp() {
        // The user has already unlocked this app, so its own screens ask for no lock.
        ((AppLockerApplication) app).lockRequired = false;
    }

    /**
     * With a saved pattern the lock first shows the pattern pad. The menu's keypad entry swaps it
     * for the PIN pad, and that choice survives leaving the app and coming back.
     */
    @Test
    public void menuSwitchesTheKeypadAndBackOrHomeHideTheLock() throws Exception {
        LockManager.getInstance(app).savePattern("1236");
        startService();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        LockScreenView lock = window(LockScreenView.class);
        assertTrue(keypad() instanceof MaterialLockView);

        // The menu is opened with a click plus 300 ms of main-looper time before its visibility is
        // read.
        lock.findViewById(R.id.more).performClick();
        idleFor(300);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.menu).getVisibility());
        // No security question is set, so the menu offers no "forgot password".
        assertEquals(View.GONE, lock.findViewById(R.id.forget_password).getVisibility());
        // While the pattern pad is showing, the menu entry offers the numeric keypad.
        assertEquals(app.getString(R.string.numeric_keypad), ((TextView) lock.findViewById(R.id.change_keypad)).getText().toString());
        lock.findViewById(R.id.change_keypad).performClick();
        assertTrue(keypad() instanceof LockNumberView);

        // Only the key-up half of Back is sent. The asserts below show that it hides the lock and
        // starts the home screen.
        lock.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(locked());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // The default passed to getBooleanExtra is true, so a start without the extra fails here;
        // only an explicit false passes.
        assertFalse(deliverStarts().get(0).getBooleanExtra("show_lock_screen", true));

        // Locked again with the keypad used last; Home hides it.
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        // Switching to the launcher and back to the locked package locks it again.
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertTrue(locked());
        assertTrue(keypad() instanceof LockNumberView);
        // Home arrives as the close-system-dialogs broadcast with reason "homekey". 200 ms of
        // looper time let the receiver run before the check.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idleFor(200);
        assertFalse(locked());
    }

    /**
     * Starts with no pattern saved, so the menu button is hidden. Settings changes and a pattern
     * saved in ChangePasswordActivity must reach the lock that is already on screen.
     */
    @Test
    public void settingsAndANewPasswordReachAnAttachedLock() throws Exception {
        startService();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        LockScreenView lock = window(LockScreenView.class);
        assertEquals(View.GONE, lock.findViewById(R.id.more).getVisibility());
        UserPreferenceActivity settings = Robolectric.buildActivity(UserPreferenceActivity.class).setup().get();

        // The first click turns random_keyboard on, so the ten digit labels no longer read in
        // order. The second click turns it off and brings back 1234567890.
        clickPreference(settings, "random_keyboard");
        assertNotEquals("1234567890", labels(keypad()));
        clickPreference(settings, "random_keyboard");
        assertEquals("1234567890", labels(keypad()));

        // A pattern set in ChangePasswordActivity ("theme" broadcast) replaces the PIN pad at once.
        Activity change = Robolectric.buildActivity(ChangePasswordActivity.class,
                new Intent(app, ChangePasswordActivity.class).putExtra("default_keypad_type", 1)).setup().get();
        // Drawn twice, once as the new pattern and once as its confirmation; after that the
        // activity finishes.
        drawPattern(change.getWindow().getDecorView(), 1, 4, 7, 8);
        drawPattern(change.getWindow().getDecorView(), 1, 4, 7, 8);
        assertTrue(change.isFinishing());
        // Idling delivers what was sent on save. Only then does the lock swap to the pattern pad
        // and show its menu button.
        idle();
        assertTrue(keypad() instanceof MaterialLockView);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.more).getVisibility());

        // The pad's private inStealthMode field, read by reflection, shows the pattern is now
        // drawn hidden.
        clickPreference(settings, "pattern_visible");
        Field stealth = MaterialLockView.class.getDeclaredField("inStealthMode");
        stealth.setAccessible(true);
        assertTrue(stealth.getBoolean(keypad()));
        // Drawing the saved 1-4-7-8 on the lock and running 1000 ms of frames completes the
        // unlock.
        drawPattern(lock, 1, 4, 7, 8);
        frames(lock, 1000);
        assertFalse(locked());
    }

    @Test
    public void digitsTypedWhileAWrongPinShakesAreNotTaken() throws Exception {
        startService();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        LockNumberView pad = (LockNumberView) keypad();
        // Frames come as the clock moves, so the shake plays over time as on a device.
        ShadowChoreographer.setPaused(true);
        // 1111 is refused and starts the shake. idleFor(100) plays only its first 100 ms of
        // frames.
        type(pad, "1111");
        idleFor(100);
        // These two digits land mid-shake and are dropped, because the pad still holds 1111.
        type(pad, "12");
        assertEquals("1111", pad.getPassword());
        ShadowChoreographer.setPaused(false);
        // A full second lets the shake finish before unlock() runs.
        idleFor(1000);
        unlock();
        assertFalse(locked());
    }

    @Test
    public void themeKeypadRestoresItsKeysAfterAShuffle() {
        // Built directly with a null attribute set, outside any lock window.
        ThemePasswordKeypadView pad = new ThemePasswordKeypadView(app, null);
        final StringBuilder typed = new StringBuilder();
        pad.setOnValidatePasswordListener(new QuestionListener() {
            @Override
            public void onValidatePassword(String password) {
                typed.append(password);
            }
        });
        // After auto-validate is turned on and then off again, the first key must still enter 1.
        // With auto-validate off, the click reaches the listener at once.
        pad.setAutoValidate(true);
        pad.setAutoValidate(false);
        ((ViewGroup) pad.findViewById(R.id.touch_keypad)).getChildAt(0).performClick();
        assertEquals("1", typed.toString());
    }

    /**
     * Scans the settings fragment's list for rows whose preference key matches and clicks each one
     * as a list item; a missing key clicks nothing. It then idles so posted work runs.
     */
    private static void clickPreference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.setting_container);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The view argument is null and the id 0; only the position picks the row.
                list.performItemClick(null, i, 0);
            }
        }
        idle();
    }

    /**
     * Joins the key labels in child order and skips ImageView keys, so the ordered pad reads
     * 1234567890.
     */
    private static String labels(View pad) {
        ViewGroup keys = (ViewGroup) pad.findViewById(R.id.touch_keypad);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < keys.getChildCount(); i++) {
            if (!(keys.getChildAt(i) instanceof android.widget.ImageView)) {
                labels.append(label(keys.getChildAt(i)));
            }
        }
        return labels.toString();
    }
}
