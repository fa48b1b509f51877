/*
 * Robolectric tests of the full-screen overlay that the lock service shows when the screen turns
 * on. They cover when it appears, what the buttons on its clock page do, and how a sideways swipe
 * dismisses it until the next screen-on. The overlay is a ScreenSwitcherView holding a
 * ScreenViewpager, whose page 1 shows the clock. Tests send screen broadcasts through LockRig and
 * read the window it added.
 */
package com.brivanix.applock.lock;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.view.screenlock.ScreenViewpager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import app.core.ScreenSwitcherView;
import app.lock.core.AppSettings;
import app.lock.core.ThemeStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreenOverlayTest extends LockRig {

    /** The theme folder is one for the whole run (fixed when ThemeStorage loads); other tests leave themes there. */
    @Before
    @After
    public void removeThemes() {
        // Every file is deleted, then reloadThemeList rebuilds the app's theme list from the now
        // empty folder.
        for (File file : ThemeStorage.ensureThemeDirectory().listFiles()) {
            file.delete();
        }
        ThemeStorage.reloadThemeList(app);
    }

    @Test
    public void screenOnShowsTheClockWhoseButtonsChangeWallpaperAndOpenSettings() throws Exception {
        // The remote swipe_screen switch is turned on; without it no overlay appears, as the last
        // test shows.
        putConfig("swipe_screen", "1");
        for (String theme : new String[]{"N_sea", "N_sky"}) {
            // Two 48x32 JPEGs named N_sea and N_sky give iv_change something to apply. Their width
            // is checked against the pager background below.
            ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "jpg", new File(ThemeStorage.ensureThemeDirectory(), theme + ".jpg"));
        }
        // Downloaded earlier: in this process the theme screen has not listed them.
        startService();
        screen(Intent.ACTION_SCREEN_ON);

        ScreenSwitcherView overlay = window(ScreenSwitcherView.class);
        assertTrue(overlay.isShown());
        ScreenViewpager pager = overlay.getScreenViewpager();
        // The pager opens on page 1, the clock. The hour field is compared with the current hour
        // in 24-hour form.
        assertEquals(1, pager.getCurrentItem());
        View clock = pager.getCenterView();
        assertEquals(new SimpleDateFormat("HH").format(new Date()), ((TextView) clock.findViewById(R.id.hour_time)).getText().toString());

        clock.findViewById(R.id.iv_change).performClick();
        idle();
        // The applied theme id must be one of the two written files, whichever one was picked.
        assertTrue(AppSettings.getApplyThemeId(app).matches("N_sea|N_sky"));
        // A width of 48 shows the background bitmap was decoded from one of those files.
        assertEquals(48, ((BitmapDrawable) pager.getBackground()).getBitmap().getWidth());

        // Settings opens and the pager turns to its empty page 0, which hides the overlay.
        clock.findViewById(R.id.iv_setting).performClick();
        idle();
        assertEquals(UserPreferenceActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // deliverStarts passes the queued starts on. After that the pager is on page 0.
        deliverStarts();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(overlay.isShown());
    }

    @Test
    public void slidingTheOverlayAwayHidesItUntilTheScreenTurnsOnAgain() throws Exception {
        putConfig("swipe_screen", "1");
        startService();
        screen(Intent.ACTION_SCREEN_ON);
        ScreenSwitcherView overlay = window(ScreenSwitcherView.class);
        // Swipes along the vertical middle. Event i, for i from 0 to 10, sits at x = 10 +
        // i*width/12, 20 ms after the one before, with DOWN first and UP last. For a 480 px
        // overlay, x runs 10, 50, ... 410.
        int y = overlay.getHeight() / 2;
        long time = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(time, time + i * 20, action, 10 + i * overlay.getWidth() / 12, y, 0);
            overlay.dispatchTouchEvent(event);
            event.recycle();
        }
        // 1000 ms of frames let the slide settle before starts are delivered and visibility is
        // read.
        frames(overlay, 1000);
        deliverStarts();
        assertFalse(overlay.isShown());

        // A screen-off followed by a screen-on shows the overlay again, scrolled back to x 0 and
        // on the clock page.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(overlay.isShown());
        assertEquals(0, overlay.getScrollX());
        assertEquals(1, overlay.getScreenViewpager().getCurrentItem());
    }

    @Test
    public void overlayNeedsTheRemoteSwitchAndTheLockScreenSetting() throws Exception {
        // With no config set, a screen-on adds no overlay at all.
        startService();
        screen(Intent.ACTION_SCREEN_ON);
        assertNull(window(ScreenSwitcherView.class));

        putConfig("swipe_screen", "1");
        // The remote switch alone is not enough: with lock_screen_switch off the overlay stays
        // away, and turning it on shows it at the next screen-on.
        putPref("lock_screen_switch", false);
        screen(Intent.ACTION_SCREEN_ON);
        assertNull(window(ScreenSwitcherView.class));

        putPref("lock_screen_switch", true);
        screen(Intent.ACTION_SCREEN_ON);
        assertTrue(window(ScreenSwitcherView.class).isShown());
    }
}
