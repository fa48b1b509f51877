/*
 * Tests the home app list against three launcher apps registered in the shadow package manager,
 * with one app locked, a password set and overlay drawing allowed. load waits for the list, which
 * arrives asynchronously. rows, row and lockIcon read the rows on screen by their label, and
 * denyUsageAccess sets up the state in which locking needs usage access first. The tests cover
 * section order, lock toggling, the usage-access round trip, search, drawer actions and the
 * overlay-permission dialog.
 */
package com.brivanix.applock.home;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.brivanix.applock.activity.AppListActivity;
import com.brivanix.applock.activity.ThemeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.lock.core.AppSettings;
import app.lock.core.ConfirmDialog;
import app.lock.core.LockManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {
    /**
     * The application context, set again before each test.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        HomeTestSupport.resetStatics();
        app = RuntimeEnvironment.getApplication();
        addLauncherApp("com.whatsapp", "WhatsApp");
        addLauncherApp("com.example.maps", "Maps");
        addLauncherApp("com.example.notes", "Notes");
        // Gives every test the same start: Notes is locked, and the other two apps are not.
        AppSettings.setNumberPassword(app, "1234");
        AppSettings.setApplicationList(app, new String[]{"com.example.notes"});
        // Overlay drawing is allowed, so the permission dialog appears only in the test that turns
        // it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /**
     * Registers the activity package + ".Main" with a MAIN/LAUNCHER filter so launcher queries
     * return it. The ActivityInfo that addActivityIfNotPresent returns carries the label shown in
     * the list.
     */
    private void addLauncherApp(String packageName, String label) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Polls up to 100 times, about two seconds at most. Each round sleeps 20 ms of real time so
     * the pool thread can finish, then idles the looper 20 ms to run the result posted back. It
     * stops at the first child, and if none appears the activity is returned with an empty list,
     * so the asserts that follow fail.
     */
    private AppListActivity load(ActivityController<AppListActivity> controller) throws Exception {
        controller.setup();
        // The list loads on a pool thread and is handed back to the main looper.
        for (int i = 0; i < 100 && ((RecyclerView) controller.get().findViewById(R.id.app_list)).getChildCount() == 0; i++) {
            Thread.sleep(20);
            HomeTestSupport.idle(20);
        }
        return controller.get();
    }

    /**
     * App rows carry app_label and section headers carry tv_tip. Only children that are currently
     * laid out are read, in screen order. A row with neither view would throw.
     */
    private static List<String> rows(AppListActivity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(R.id.app_label);
            if (text == null) {
                text = (TextView) list.getChildAt(i).findViewById(R.id.tv_tip);
            }
            rows.add(text.getText().toString());
        }
        return rows;
    }

    /**
     * A label that is not shown gives index -1, and getChildAt returns null for it.
     */
    private static View row(AppListActivity activity, String label) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.app_list);
        return list.getChildAt(rows(activity).indexOf(label));
    }

    /**
     * The resource id the lock image's drawable was created from, which shows whether the row
     * looks locked or open.
     */
    private static int lockIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.app_lock_state)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsLauncherAppsInSectionsLockedFirstLeavingThisAppOut() throws Exception {
        AppListActivity activity = load(Robolectric.buildActivity(AppListActivity.class));

        // The first registered app sits alone under Advanced. Under General, the locked Notes
        // comes before Maps, although Maps was registered earlier.
        assertEquals(Arrays.asList("Advanced", "WhatsApp", "General", "Notes", "Maps"), rows(activity));
        assertEquals(R.drawable.ic_lock, lockIcon(row(activity, "Notes")));
        assertEquals(R.drawable.ic_lock_open, lockIcon(row(activity, "Maps")));
        // The package manager does list this app's own launcher activity, which the list leaves out.
        boolean ownListed = false;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            // Accumulates with OR, so one match anywhere in the results is enough.
            ownListed |= app.getPackageName().equals(info.activityInfo.packageName);
        }
        assertTrue(ownListed);
    }

    @Test
    public void tapLocksAndUnlocksForTheService() throws Exception {
        AppListActivity activity = load(Robolectric.buildActivity(AppListActivity.class));

        row(activity, "Maps").performClick();
        // Idles 300 ms so the toast and the redrawn row appear before they are read.
        HomeTestSupport.idle(300);
        assertEquals("Maps is locked", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_lock, lockIcon(row(activity, "Maps")));
        // Newly locked packages are added after the ones already locked, giving notes then maps.
        assertEquals(Arrays.asList("com.example.notes", "com.example.maps"),
                Arrays.asList(LockManager.getInstance(app).getLockedPackages()));

        row(activity, "Notes").performClick();
        HomeTestSupport.idle(300);
        assertEquals("Notes is unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_lock_open, lockIcon(row(activity, "Notes")));
        // Unlocking removes only that package, which leaves maps.
        assertEquals(Arrays.asList("com.example.maps"), Arrays.asList(AppSettings.getApplicationArray(app)));
    }

    private void denyUsageAccess() {
        // Usage-stats access is set to MODE_IGNORED for this app's uid and package. The settings
        // component is registered so the usage-access intent resolves to an activity.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(
                new ComponentName("com.android.settings", "com.android.settings.UsageAccess"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), settings);
    }

    @Test
    public void withoutUsageAccessLastStepLeadsToSettingsAndLocksOnReturn() throws Exception {
        denyUsageAccess();
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class);
        AppListActivity activity = load(controller);

        row(activity, "Maps").performClick();
        // With access denied, the tap shows a dialog instead of locking, and the stored list still
        // holds only notes.
        Dialog lastStep = ShadowDialog.getLatestDialog();
        assertTrue(lastStep.isShowing());
        assertEquals("[com.example.notes]", Arrays.toString(AppSettings.getApplicationArray(app)));
        lastStep.findViewById(R.id.dlg_ok).performClick();
        // OK starts the usage-access settings screen and dismisses the dialog.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(lastStep.isShowing());

        // Pausing, granting access and resuming stands for the return from settings. The 1500 ms
        // idle lets the pending lock of Maps complete.
        controller.pause();
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.resume();
        HomeTestSupport.idle(1500);
        assertEquals(Arrays.asList("com.example.notes", "com.example.maps"), Arrays.asList(AppSettings.getApplicationArray(app)));
        assertEquals(R.drawable.ic_lock, lockIcon(row(activity, "Maps")));
    }

    @Test
    public void appLockedOnReturnFromUsageAccessStaysUnlockedOnceTheUserUnlocksIt() throws Exception {
        denyUsageAccess();
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class);
        AppListActivity activity = load(controller);
        row(activity, "Maps").performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_ok).performClick();
        controller.pause();
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        controller.resume();
        HomeTestSupport.idle(1500);

        // Unlocking Maps after that return must last: the next pause and resume must not apply the
        // earlier pending lock again.
        row(activity, "Maps").performClick();
        controller.pause().resume();
        HomeTestSupport.idle(1500);
        assertEquals(Arrays.asList("com.example.notes"), Arrays.asList(AppSettings.getApplicationArray(app)));
        assertEquals(R.drawable.ic_lock_open, lockIcon(row(activity, "Maps")));
    }

    @Test
    public void cancelledLastStepLocksNothing() throws Exception {
        denyUsageAccess();
        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class);
        AppListActivity activity = load(controller);

        row(activity, "Maps").performClick();
        // Cancelling, then pausing and resuming with access still denied, starts nothing and locks
        // nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_cancel).performClick();
        controller.pause().resume();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Arrays.asList("com.example.notes"), Arrays.asList(AppSettings.getApplicationArray(app)));
    }

    @Test
    public void searchFiltersByLabel() throws Exception {
        AppListActivity activity = load(Robolectric.buildActivity(AppListActivity.class));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();

        // The query " MAP " still matches "Maps", which shows the match ignores case and
        // surrounding spaces. Section headers are not shown while a filter is applied.
        search.setQuery(" MAP ", false);
        HomeTestSupport.idle(100);
        assertEquals(Arrays.asList("Maps"), rows(activity));

        // An empty query brings back all five rows, the two headers included.
        search.setQuery("", false);
        HomeTestSupport.idle(100);
        assertEquals(5, rows(activity).size());
    }

    @Test
    public void drawerItemsAct() throws Exception {
        AppListActivity activity = load(Robolectric.buildActivity(AppListActivity.class));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so it is open at once.
        drawer.openDrawer(Gravity.START, false);

        // performIdentifierAction dispatches the item as if it had been tapped.
        nav.getMenu().performIdentifierAction(R.id.nav_theme, 0);
        assertEquals(ThemeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The drawer slides shut as frames are drawn; each frame runs computeScroll.
        for (int i = 0; i < 20; i++) {
            // Twenty rounds of 50 ms give the closing slide one second of looper time.
            HomeTestSupport.idle(50);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        nav.getMenu().performIdentifierAction(R.id.nav_rate_us, 0);
        // The rate item opens a market: link built from the app's package.
        assertEquals("market://details?id=com.brivanix.applock", shadowOf(activity).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        // Share is wrapped in a chooser, so the actual share intent sits in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.brivanix.applock"));
        nav.getMenu().performIdentifierAction(R.id.nav_feedback, 0);
        // Feedback opens a mailto: link.
        assertEquals("mailto:feedback@mail.example", shadowOf(activity).getNextStartedActivity().getDataString());
        nav.getMenu().performIdentifierAction(R.id.nav_about, 0);
        ConfirmDialog about = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The about dialog shows the app name with its version in parentheses.
        assertEquals("App Locker (1.0)", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void missingOverlayPermissionAsksForIt() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // load is not used here, because the dialog is expected from setup alone without waiting
        // for the list.
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        ConfirmDialog dialog = null;
        // Keeps the last ConfirmDialog among all dialogs shown and skips dialogs of other types.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ConfirmDialog) {
                dialog = (ConfirmDialog) shown;
            }
        }
        assertEquals(activity.getString(R.string.permission_can_draw_overlay),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A zero-length idle runs only the tasks that are already due.
        HomeTestSupport.idle(0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        // The data uri is "package:" followed by this app's package name.
        assertEquals("package:com.brivanix.applock", intent.getDataString());
        assertFalse(dialog.isShowing());
    }
}
