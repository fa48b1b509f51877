/*
 * Tests the settings screen. Each preference click is checked through the service it starts or
 * stops, the local broadcast it sends, the dialog it shows or the activity it launches. setUp
 * resets the statics, saves PIN 1234 through LockManager and clears the services started when the
 * application was created. open builds the activity and finds the PreferenceFragment in
 * setting_container, and click then drives that fragment. Dialog text is read through
 * ConfirmDialog and Robolectric's latest-dialog shadows.
 */
package com.brivanix.applock.home;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.ChangePasswordActivity;
import com.brivanix.applock.activity.QuestionActivity;
import com.brivanix.applock.activity.UserPreferenceActivity;
import com.brivanix.applock.service.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.lock.core.AnalyticsHub;
import app.lock.core.AppSettings;
import app.lock.core.ConfirmDialog;
import app.lock.core.LockManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserPreferenceActivityTest {
    private Application app;
    private UserPreferenceActivity activity;
    /**
     * Set by open, so every test must call open before click.
     */
    private PreferenceFragment settings;

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        LockManager.getInstance(app).savePin("1234");
        shadowOf(app).clearStartedServices();
    }

    private void open() {
        activity = Robolectric.buildActivity(UserPreferenceActivity.class).setup().get();
        // The fragment is looked up through the platform FragmentManager, which matches
        // android.preference.PreferenceFragment.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting_container);
    }

    /**
     * performClick with the preference screen follows the same path as a user tap, including
     * change listeners. The 100 ms idle lets the posted work run, such as dialogs, service starts
     * and broadcasts.
     */
    private void click(String key) {
        settings.findPreference(key).performClick(settings.getPreferenceScreen());
        HomeTestSupport.idle(100);
    }

    /**
     * The cast fails if the latest dialog is not a ConfirmDialog.
     */
    private static String message(DialogInterface dialog) {
        return ((TextView) ((ConfirmDialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void serviceSwitchStopsAndStartsProtection() {
        open();
        // The switch starts checked. The first click must stop LockScreenService and turn auto
        // start off, and the second must start it again and mark it enabled.
        assertTrue(((SwitchPreference) settings.findPreference("service_enable")).isChecked());

        click("service_enable");
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(LockManager.getInstance(app).isAutoStart());

        click("service_enable");
        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(AppSettings.isServiceEnabled(app));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void relockTimeoutChangeEndsTheGraceInTheService() throws Exception {
        // The service is created before the settings change. Its pendingRemovals map is read by
        // reflection and kept as a live reference, so later checks see the service's own changes
        // to it.
        ServiceController<LockScreenService> service = Robolectric.buildService(LockScreenService.class).create();
        Field field = LockScreenService.class.getDeclaredField("pendingRemovals");
        field.setAccessible(true);
        Map<String, Runnable> grace = (Map<String, Runnable>) field.get(service.get());
        open();
        click("relock_timeout");
        // Picking item 2 of the timeout list stores 5, and later picking item 3 stores 15, as the
        // assertions check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        HomeTestSupport.idle(100);
        assertEquals(5, AppSettings.getRelockTimeout(app));
        // Cleared so that the next started service is the one caused by the second timeout change.
        shadowOf(app).clearStartedServices();
        // This local broadcast carries the package name extra. It makes the service put a grace
        // entry under that package, which the next assertion checks.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.mthink.applock.applicationpassedtest")
                .putExtra("com.mthink.applock.extra.package.name", "com.example.notes"));
        HomeTestSupport.idle(0);
        assertTrue(grace.containsKey("com.example.notes"));

        click("relock_timeout");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        HomeTestSupport.idle(100);
        // Changing the timeout starts the service with reset_relock_timeout. The test then hands
        // that intent to the service controller itself, and after that the grace map must be
        // empty.
        Intent reset = shadowOf(app).getNextStartedService();
        assertTrue(reset.getBooleanExtra("reset_relock_timeout", false));
        service.withIntent(reset).startCommand(0, 2);
        assertTrue(grace.isEmpty());
        assertEquals(15, AppSettings.getRelockTimeout(app));
        // Destroyed here because this class has no teardown for the service.
        service.destroy();
    }

    @Test
    public void uninstallLockAsksForUsageAccessOnlyWhenMissing() {
        open();
        // With the usage-stats op at its default mode, enabling the lock shows no dialog. The
        // second click turns the lock off again before the op is changed.
        click("uninstall_lock");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(AppSettings.isUninstallLock(app));
        click("uninstall_lock");

        // MODE_IGNORED makes usage access look missing. Enabling the lock now shows the
        // usage_access_note dialog, and its positive button opens the system usage access
        // settings.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        click("uninstall_lock");
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.usage_access_note), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeTestSupport.idle(0);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void patternAndKeyboardSwitchesTellTheLockScreen() {
        // Records the local broadcasts for both actions in the order they arrive. It is final so
        // that the anonymous receiver can add to it.
        final List<Intent> sent = new ArrayList<>();
        IntentFilter filter = new IntentFilter("pattern_visible");
        filter.addAction("random_keyboard");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        open();

        click("pattern_visible");
        click("random_keyboard");

        // Two clicks give two broadcasts in click order: pattern_visible goes from on to off, and
        // random_keyboard from off to on. Each default is chosen so that a missing extra fails.
        assertEquals(2, sent.size());
        assertFalse(sent.get(0).getBooleanExtra("pattern_visible", true));
        assertTrue(sent.get(1).getBooleanExtra("random_keyboard", false));
    }

    @Test
    public void securityQuestionAndPasswordOpenTheirScreens() {
        open();
        click("security_setting");
        Intent question = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionActivity.class.getName(), question.getComponent().getClassName());
        assertTrue(question.getBooleanExtra("from_setting_activity", false));

        click("password");
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The password dialog holds a ListView as the first child of appcompat's custom panel.
        // Clicking position 1 must launch ChangePasswordActivity with default_keypad_type 1 and
        // dismiss the dialog.
        ListView items = (ListView) ((ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom)).getChildAt(0);
        items.performItemClick(null, 1, 1);
        Intent change = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(1, change.getIntExtra("default_keypad_type", -1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rateAboutAndFeedbackAct() {
        open();
        click("give_us_five_starts");
        // Each item is checked by what it produces: rating by the store URI in the started intent,
        // version by the dialog text, and feedback by the mailto data.
        assertEquals("market://details?id=com.brivanix.applock", shadowOf(activity).getNextStartedActivity().getDataString());
        click("version");
        assertEquals("App Locker (1.0)", message(ShadowDialog.getLatestDialog()));
        click("feedback");
        assertEquals("mailto:support@mail.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void lockScreenSwitchShownOnlyWhenSwipeScreenIsOn() {
        open();
        assertNull(settings.findPreference("lock_screen_switch"));

        // swipe_screen lives in AnalyticsHub's preferences file. commit writes it at once, so the
        // second open sees it and adds the switch.
        app.getSharedPreferences(AnalyticsHub.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("swipe_screen", "1").commit();
        open();
        assertNotNull(settings.findPreference("lock_screen_switch"));
    }
}
