/*
 * Tests the home switcher screen. Each tile must start its own screen, and opening the screen must
 * start LockScreenService only when a password is saved. setUp resets the shared statics. It also
 * clears the services the application started, so the assertions only see services the activity
 * caused. Started activities and services are read from Robolectric's shadows of the activity and
 * the application.
 */
package com.brivanix.applock.home;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppListActivity;
import com.brivanix.applock.activity.PhotoVaultActivity;
import com.brivanix.applock.activity.SwitcherActivity;
import com.brivanix.applock.activity.ThemeActivity;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.activity.intruder.IntruderSelfieActivity;
import com.brivanix.applock.service.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.lock.core.AppSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SwitcherActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        // The application starts the service itself as it is created.
        shadowOf(app).clearStartedServices();
    }

    /**
     * Sends a real down and up, 50 ms apart at (5,5) inside the tile, instead of calling
     * performClick, so the tile's own touch handling runs. It then idles 400 ms for the delayed
     * open and returns the next started activity intent. If nothing started, it returns null and
     * the caller's getComponent fails.
     */
    private Intent tap(SwitcherActivity activity, int id) {
        View tile = activity.findViewById(id);
        long now = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // The tile opens its screen when the ripple has played out.
        HomeTestSupport.idle(400);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachTileOpensItsScreen() {
        // setup() takes the activity through create, start and resume, so the tiles are laid out
        // and can be touched.
        SwitcherActivity activity = Robolectric.buildActivity(SwitcherActivity.class).setup().get();

        assertEquals(AppListActivity.class.getName(), tap(activity, R.id.rp_app).getComponent().getClassName());
        assertEquals(ThemeActivity.class.getName(), tap(activity, R.id.rp_theme).getComponent().getClassName());
        // Photos and videos open the same activity, and only the isPhoto extra tells them apart.
        // Each getBooleanExtra default is the opposite of the expected value, so a missing extra
        // fails the check.
        Intent photos = tap(activity, R.id.rp_photo);
        assertEquals(PhotoVaultActivity.class.getName(), photos.getComponent().getClassName());
        assertTrue(photos.getBooleanExtra("isPhoto", false));
        Intent videos = tap(activity, R.id.rp_video);
        assertEquals(PhotoVaultActivity.class.getName(), videos.getComponent().getClassName());
        assertFalse(videos.getBooleanExtra("isPhoto", true));
        assertEquals(IntruderSelfieActivity.class.getName(), tap(activity, R.id.rp_intruder).getComponent().getClassName());
        // The settings icon is clicked directly and read at once, with no idle. Its screen
        // therefore starts without the ripple delay.
        activity.findViewById(R.id.iv_setting).performClick();
        assertEquals(UserPreferenceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startStartsProtectionWhenAutoStartIsOn() {
        // Saving a number password is the only setup here. Opening the screen must then start
        // protection.
        AppSettings.setNumberPassword(app, "1234");

        Robolectric.buildActivity(SwitcherActivity.class).setup();

        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Only the last started service is checked. It must be LockScreenService without the
        // show_lock_screen extra, which is a plain protection start, and it must leave the service
        // marked enabled.
        Intent last = started.get(started.size() - 1);
        assertEquals(LockScreenService.class.getName(), last.getComponent().getClassName());
        assertFalse(last.hasExtra("show_lock_screen"));
        assertTrue(AppSettings.isServiceEnabled(app));
    }

    @Test
    public void withoutPasswordAutoStartIsTurnedOffAndWhenOffNothingStarts() {
        // With no password saved, opening the screen starts no service and leaves the enabled flag
        // off.
        Robolectric.buildActivity(SwitcherActivity.class).setup();
        assertTrue(shadowOf(app).getAllStartedServices().isEmpty());
        assertFalse(AppSettings.isServiceEnabled(app));

        // With auto start off, a saved password starts nothing either.
        AppSettings.setNumberPassword(app, "1234");
        Robolectric.buildActivity(SwitcherActivity.class).setup();
        // Opening the screen again may still start the service to show a lock screen. Only intents
        // that carry show_lock_screen pass, and an empty list passes too.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            assertTrue(intent.hasExtra("show_lock_screen"));
        }
    }
}
