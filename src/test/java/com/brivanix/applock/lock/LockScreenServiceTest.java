/*
 * Runs the lock service end to end through LockRig: packages are brought to the front, each test
 * checks whether the lock view covers them, and the PIN, preferences or screen events change what
 * happens next. The tests cover the locked package against an unlisted one, the app locking itself
 * on each return, the relock grace period and what ends it (a new timeout from Settings, the
 * screen going off, time running out), a window that refuses the lock view once, and the
 * uninstaller lock. Preferences go in through putPref; the last test changes one while the service
 * runs and it takes effect at the next visit.
 */
package com.brivanix.applock.lock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.WindowManager;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.SwitcherActivity;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.activity.unlock.AutoShowDialogActivity;
import com.brivanix.applock.view.LockNumberView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LockScreenServiceTest extends LockRig {

    @Test
    public void lockedAppIsCoveredUntilTheRightPinAndOtherAppsAreNot() throws Exception {
        // Collects the package extra of each local broadcast the app sends when a locked app is
        // passed.
        final List<String> passed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passed.add(intent.getStringExtra("com.mthink.applock.extra.package.name"));
            }
        }, new IntentFilter("com.mthink.applock.applicationpassedtest"));
        startService();

        // The locked package comes to the front first, so the lock view goes up.
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertTrue(locked());
        LockNumberView pad = (LockNumberView) keypad();
        type(pad, "1111");
        idleFor(1000);
        // The wrong PIN shook the pad and was cleared, so the right one typed next opens it.
        assertEquals("", pad.getPassword());
        assertTrue(locked());
        unlock();
        assertFalse(locked());
        // One pass broadcast, for the locked package only; the wrong PIN sent none.
        assertEquals("[com.whatsapp]", passed.toString());

        // An app not in the list is let through, and the service is told to hide any lock left up.
        List<Intent> starts = bringToFront("com.example.notes", "com.example.notes.Main");
        assertFalse(locked());
        // One start request carrying show_lock_screen false; the default true makes a missing
        // extra fail the check.
        assertEquals(1, starts.size());
        assertFalse(starts.get(0).getBooleanExtra("show_lock_screen", true));
    }

    @Test
    public void appLocksItselfEachTimeItComesBackExceptForItsUnlockScreens() throws Exception {
        startService();
        ((AppLockerApplication) app).lockRequired = true;
        // With lockRequired set, opening the app's own home screen makes it ask the service for
        // the lock.
        ActivityController<SwitcherActivity> home = Robolectric.buildActivity(SwitcherActivity.class).setup();
        Intent show = null;
        // Several starts can arrive; the last one carrying show_lock_screen is the lock request
        // checked below.
        for (Intent intent : deliverStarts()) {
            show = intent.hasExtra("show_lock_screen") ? intent : show;
        }
        // The request names the app itself and the asking activity, so the lock covers that
        // screen.
        assertEquals(app.getPackageName(), show.getStringExtra("locked package name"));
        assertEquals(SwitcherActivity.class.getName(), show.getStringExtra("locked activity name"));
        assertTrue(locked());
        unlock();

        // Stopping and starting the home screen is the app going away and coming back, and it
        // locks again.
        home.pause().stop();
        home.start();
        deliverStarts();
        assertTrue(locked());
        unlock();

        home.pause().stop();
        // AutoShowDialogActivity is one of the app's unlock screens, and opening it brings up no
        // lock.
        Robolectric.buildActivity(AutoShowDialogActivity.class).setup();
        deliverStarts();
        assertFalse(locked());
    }

    @Test
    public void passedAppStaysOpenWithinRelockTimeoutUntilSettingsChangeItOrTheScreenGoesOff() throws Exception {
        // relock_timeout is a string in minutes: the next test uses "1" and locks again after 61
        // s.
        putPref("relock_timeout", "5");
        startService();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        unlock();
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        // Leaving for the launcher and coming back within the grace does not lock.
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertFalse(locked());
        // The hint toast gives the timeout through the new_lock_time format.
        assertEquals(String.format(app.getString(R.string.new_lock_time), 5), ShadowToast.getTextOfLatestToast());

        // A new timeout chosen in Settings ends every grace period.
        UserPreferenceActivity settings = Robolectric.buildActivity(UserPreferenceActivity.class).setup().get();
        // The relock_timeout preference of the settings fragment; its change listener is what
        // Settings runs when a value is picked.
        Preference timeout = ((PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.setting_container)).findPreference("relock_timeout");
        // Even the same value 5 counts as a change and ends the grace.
        timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "5");
        // Any start request the change made is handed to the service before the next check.
        deliverStarts();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertTrue(locked());

        unlock();
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        // Screen off ends the grace as well, well within the five minutes.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertTrue(locked());
    }

    @Test
    public void graceRunsOutAfterTheTimeoutAndGivesNoHintWhenHintsAreOff() throws Exception {
        putPref("relock_timeout", "1");
        // Hints off, so coming back within the grace should show no toast.
        putPref("display_hint", false);
        startService();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        unlock();
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertFalse(locked());
        assertNull(ShadowToast.getTextOfLatestToast());

        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        // 61 s is just past the one-minute timeout, so the next visit locks.
        idleFor(61000);
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertTrue(locked());
    }

    @Test
    public void aPassAfterTheScreenWentOffGetsItsWholeGrace() throws Exception {
        putPref("relock_timeout", "1");
        startService();
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        unlock();
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        // 30 s into the first pass's one-minute grace; the screen going off ends it.
        idleFor(30000);
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        unlock();
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");

        // The first pass's expiry, due now, no longer ends the second pass's grace.
        idleFor(35000);
        // 35 s after the second pass is 65 s after the first: past the first expiry but only 35 s
        // into the second grace, so the app stays open.
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        assertFalse(locked());
    }

    @Test
    public void aLockTheWindowRefusedIsAddedAgainAtTheNextShow() throws Exception {
        // The overlay permission is missing at first, so the window refuses the lock view.
        final WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // Swaps the window service in the application's base context, so the service gets the
        // proxy.
        ShadowContextImpl base = Shadow.extract(app.getBaseContext());
        base.setSystemService(Context.WINDOW_SERVICE, Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WindowManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Every addView throws the exception given without overlay permission; all
                        // other calls reach the real window manager.
                        if (method.getName().equals("addView")) {
                            throw new WindowManager.BadTokenException("permission denied for window type");
                        }
                        return method.invoke(windows, args);
                    }
                }));
        startService();
        // The first show cannot add the lock view.
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        // From here on addView reaches the real window manager again, as once the permission is
        // granted.
        base.setSystemService(Context.WINDOW_SERVICE, windows);
        assertFalse(locked());

        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        bringToFront("com.whatsapp", "com.whatsapp.Main");
        // The next show adds the view afresh, since the earlier add never went through.
        assertTrue(locked());
    }

    @Test
    public void withUninstallLockOnTheUninstallerIsLockedThoughNotInTheList() throws Exception {
        putPref("uninstall_lock", true);
        startService();
        // The installer's install screen stays open; only its uninstall activity is locked.
        bringToFront("com.android.packageinstaller", "com.android.packageinstaller.PackageInstallerActivity");
        assertFalse(locked());
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        bringToFront("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
        assertTrue(locked());
        unlock();

        // Turned off while the service runs; the next visit to the uninstaller is let through.
        putPref("uninstall_lock", false);
        bringToFront("com.android.launcher3", "com.android.launcher3.Launcher");
        bringToFront("com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity");
        assertFalse(locked());
    }
}
