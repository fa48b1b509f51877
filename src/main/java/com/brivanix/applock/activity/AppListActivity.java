/*
 * Shows the device's launchable apps in a two-section list and lets the user toggle each app's
 * locked state. onStart starts AppLoadTask on a thread pool when locking is enabled and a refresh
 * is due. The task's result fills the apps field and the AppAdapter. Each tap in the adapter flips
 * an entity's isLocked flag and calls saveLockedPackages, which writes the locked package names
 * through AppSettings. A local broadcast sets needRefresh so the next onStart reloads, the search
 * box filters apps by label into the adapter, and an overlay-permission check runs once in
 * onCreate.
 */
package com.brivanix.applock.activity;

import android.app.ActivityOptions;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.LruCache;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.facebook.FacebookSdk;

import app.lock.core.AppItemEntity;
import app.lock.core.AppSettings;
import app.lock.core.AppUtils;
import app.lock.core.ConfirmDialog;
import app.lock.core.EventTracker;
import app.lock.core.LockManager;
import app.lock.core.MiuiDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The activity and its nested AppLoadTask and AppAdapter share private fields directly: the task
 * writes loading, apps and progressDialog, and the adapter calls saveLockedPackages.
 */
public class AppListActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * The full loaded list, header entries included. Search filters from it and saveLockedPackages
     * reads it, so locks on entries hidden by a filter are still saved.
     */
    private List<AppItemEntity> apps = new ArrayList<>();
    private RecyclerView appList;
    private AppLoadTask loadTask;
    /**
     * Set by AppLoadTask on its background thread and cleared in onPostExecute. onStart checks it
     * so a load already under way is not started again.
     */
    private boolean loading;
    /**
     * Starts true so the first onStart loads. A received refresh broadcast sets it again, and
     * onStart clears it when it starts a load.
     */
    private boolean needRefresh;
    private ProgressDialog progressDialog;
    private BroadcastReceiver refreshReceiver;
    private ConfirmDialog permissionDialog;
    /**
     * Entity handed over by setPendingApp. onResume locks it once usage stats are supported.
     */
    private AppItemEntity pendingApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);
        needRefresh = true;
        appList = (RecyclerView) findViewById(R.id.app_list);
        // Item changes do not change the RecyclerView's own size, so layout is not redone on each
        // notifyDataSetChanged.
        appList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        appList.setLayoutManager(linearLayoutManager);
        AppAdapter appAdapter = new AppAdapter(this);
        appList.setAdapter(appAdapter);
        // The action is the simple class name plus ".need_refresh", i.e.
        // "AppListActivity.need_refresh". Senders must build the same string or the receiver never
        // fires.
        final String tag = AppListActivity.class.getSimpleName();
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver only marks the list stale. The reload itself waits for the next
                // onStart, so a broadcast received while the screen is visible does not reload
                // until the activity is restarted.
                if(intent.getAction().equals(tag + ".need_refresh")) {
                    needRefresh = true;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(tag + ".need_refresh");
        // LocalBroadcastManager delivers only broadcasts sent inside this process. The receiver is
        // unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, intentFilter);
        pendingApp = null;
        // The result is ignored here. When a permission is missing, the matching dialog is shown
        // and the list still loads.
        checkPermissions();
    }

    /**
     * The checks run in order: the MiuiDetector test first, then the manufacturer string, then
     * canDrawOverlays on API 23 and above. Only the first matching branch runs. Returns true only
     * when no dialog was shown; other devices below API 23 pass without any check.
     */
    private boolean checkPermissions() {
        if(MiuiDetector.isMiui()) {
            if (!AppUtils.isOverlayPermitted(this)) {
                showXiaomiPermissionDialog();
                return false;
            }
        } else if("Meizu".equals(Build.MANUFACTURER)) {
            if (!AppUtils.isOverlayPermitted(this)) {
                showMeizuPermissionDialog();
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            showOverlayPermissionDialog();
            return false;
        }

        return true;
    }

    private void showXiaomiPermissionDialog() {
        // A previous permission dialog is dismissed first so that only one is on screen at a time.
        if(null != permissionDialog) {
            permissionDialog.dismiss();
        }

        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder.setTitle(R.string.permission_title)
                .setMessage(String.format(getString(R.string.permission_message_xiaomi), getString(R.string.app_name)))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openAppPermissionEditor(AppListActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        // The dialog is shown before its buttons and message view are recoloured, because those
        // views are looked up on the shown dialog.
        permissionDialog = builder.create();
        permissionDialog.show();
        permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_normal));
        permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        TextView textView = (TextView) permissionDialog.findViewById(android.R.id.message);
        textView.setTextColor(getResources().getColor(R.color.gray_deep));
    }

    /**
     * Same flow as showXiaomiPermissionDialog; only the message resource differs.
     */
    private void showMeizuPermissionDialog() {
        if(null != permissionDialog) {
            permissionDialog.dismiss();
        }

        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
        builder.setTitle(R.string.permission_title)
                .setMessage(String.format(getString(R.string.permission_message_meizhu), getString(R.string.app_name)))
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppUtils.openAppPermissionEditor(AppListActivity.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        permissionDialog = builder.create();
        permissionDialog.show();
        permissionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.gray_normal));
        permissionDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        TextView textView = (TextView) permissionDialog.findViewById(android.R.id.message);
        textView.setTextColor(getResources().getColor(R.color.gray_deep));
    }

    private void showOverlayPermissionDialog() {
        if(null != permissionDialog) {
            permissionDialog.dismiss();
        }
        // Skips showing a dialog on an activity that is already finishing.
        if(!isFinishing()) {
            permissionDialog = new ConfirmDialog.ConfirmDialogBuilder(this)
                    .setTitle(R.string.permission_title)
                    .setMessageRes(R.string.permission_can_draw_overlay)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The action string is the system overlay-permission settings action.
                            // The "package:" data URI opens this app's own entry. NEW_TASK starts
                            // it outside this activity's task.
                            final Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // If the settings screen cannot be started, the exception is swallowed
                            // and the dialog is still dismissed, so the user is left on the list.
                            try {
                                startActivity(intent);
                            } catch (SecurityException | ActivityNotFoundException e) {
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stores an entity for onResume to lock later. The value survives until onResume finds usage
     * stats supported.
     */
    public void setPendingApp(AppItemEntity app) {
        pendingApp = app;
    }

    /**
     * Collects isLocked package names from the full apps list, in list order. Header entries carry
     * no package and are left out as long as their flag is false. Example: [header, A locked, B,
     * header, C locked] saves {"A", "C"}. The whole stored list is replaced on each call.
     */
    private void saveLockedPackages() {
        ArrayList<String> lockedPackages = new ArrayList<>();
        for(AppItemEntity app : apps) {
            if(app.isLocked) {
                lockedPackages.add(app.packageName);
            }
        }
        String[] packageNames = lockedPackages.toArray(new String[0]);
        AppSettings.setApplicationList(this, packageNames);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A load starts only when locking is enabled, a refresh is due and no task is marked
        // loading. needRefresh is cleared at once, so a restart before the task finishes does not
        // queue a second load.
        if(LockManager.getInstance(this).isLockEnabled() && needRefresh && !loading) {
            loadTask = new AppLoadTask(this);
            // The progress dialog is dismissed by onPostExecute or, if the activity stops first,
            // by onStop.
            progressDialog = ProgressDialog.show(this, getResources().getString(R.string.progress_dlg_title), getResources().getString(R.string.progress_dlg_content));
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            needRefresh = false;
        }

        // Sets a static application flag when the usage-access settings screen can be resolved on
        // this device.
        if(AppUtils.isActivityAvailable(this, Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
            AppLockerApplication.trackActivities = true;
        }
    }

    @Override
    protected void onStop() {
        // Dismissing on stop keeps the dialog window from outliving the visible activity. The
        // field is nulled so onPostExecute skips it.
        if(progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The app stored by setPendingApp is locked and saved on resume once usage stats are
        // supported. pendingApp is cleared then, so a later unlock of it is not undone.
        if(appList.getAdapter() != null && AppUtils.isUsageStatsSupported(this) && pendingApp != null) {
            pendingApp.isLocked = true;
            pendingApp = null;
            saveLockedPackages();
            appList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the same LocalBroadcastManager instance it was registered with in
        // onCreate.
        if(refreshReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        }

        if(loadTask != null) {
            // cancel(true) may interrupt the loading thread. A cancelled AsyncTask does not call
            // onPostExecute, so the destroyed activity's views are not touched.
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is logged after the default back handling has run.
        EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("MainActivity", "退出");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                ((AppLockerApplication)getApplication()).logEvent("MainActivity", "search: " + s);
                // The query is trimmed and lowercased, then matched as a substring of each
                // lowercased label. Example: " Cam " becomes "cam" and keeps "Camera". An empty or
                // all-space query restores the apps list itself rather than a copy.
                final String filter = s.trim().toLowerCase();
                AppAdapter appAdapter = (AppAdapter) appList.getAdapter();
                if(filter.isEmpty()) {
                    appAdapter.setItems(apps);
                } else {
                    List<AppItemEntity> filteredList = new ArrayList<>();
                    for(AppItemEntity item : apps) {
                        if(item.label.toLowerCase().contains(filter)) {
                            filteredList.add(item);
                        }
                    }
                    appAdapter.setItems(filteredList);
                }
                appAdapter.notifyDataSetChanged();
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home arrow is handled; it closes the screen. Other ids return false
        // so default handling proceeds.
        final int itemId = item.getItemId();
        switch(itemId) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.nav_rate_us) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY, MULTIPLE_TASK and NEW_DOCUMENT open the store page as a separate task
            // entry that does not stay in history.
            myAppLinkToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            try {
                startActivity(myAppLinkToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("抽屉", "打分");
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Shares plain text with the app's store link built from this package name.
            intent.putExtra(
                    Intent.EXTRA_TEXT,
                    " https://play.google.com/store/apps/details?id="
                            + getPackageName());
            intent.setType("text/plain");
            try {
                startActivity(Intent.createChooser(intent, "Share"));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("抽屉", "分享");
        } else if (id == R.id.nav_feedback) {
            // ACTION_SENDTO with a "mailto:" URI limits the chooser to mail apps. Subject and body
            // start empty.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:feedback@mail.example"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "");
            intent.putExtra(Intent.EXTRA_TEXT, "");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("抽屉", "反馈");
        } else if (id == R.id.nav_about) {
            final PackageManager pm = getPackageManager();
            final String packageName = getPackageName();
            try {
                // Reads this package's versionName and label for the about dialog.
                // NameNotFoundException is only printed, so no dialog is shown in that case.
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                String version = packageInfo.versionName;
                String appName = packageInfo.applicationInfo.loadLabel(pm).toString();
                new ConfirmDialog.ConfirmDialogBuilder(this)
                        .setTitle(R.string.about)
                        .setMessage(appName + " (" + version + ")")
                        .show();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("抽屉", "关于");
        } else if(id == R.id.nav_theme) {
            // Opens ThemeActivity with a fade-in/fade-out transition passed as an options bundle.
            final ActivityOptions options = ActivityOptions.makeCustomAnimation(this, R.anim.fade_in, R.anim.fade_out);
            startActivity(new Intent(this, ThemeActivity.class), options.toBundle());
            EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("抽屉", "主题");
        }

        // The drawer is closed after any item, including unmatched ids. Returning true marks the
        // item as handled.
        DrawerLayout drawer;
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    @Override
    public void onTrimMemory(int level) {
        // At TRIM_MEMORY_RUNNING_LOW or any higher level, all cached icons are dropped. bindItem
        // reloads them lazily as rows are bound again.
        if(level >= TRIM_MEMORY_RUNNING_LOW) {
            ((AppAdapter)appList.getAdapter()).getIconCache().evictAll();
        }
        super.onTrimMemory(level);
    }

    /**
     * Loads and groups launcher apps off the main thread, then hands the result to the activity.
     * It keeps a strong reference to the activity it was created with.
     */
    public static class AppLoadTask extends AsyncTask<Void, Void, List<AppItemEntity>> {
        private AppListActivity activity;
        public AppLoadTask(AppListActivity activity) {
            this.activity = activity;
        }

        @Override
        protected List<AppItemEntity> doInBackground(Void... params) {
            // Marks the load as running from the worker thread. onPostExecute clears the flag on
            // the main thread.
            activity.loading = true;
            // Queries every activity with ACTION_MAIN and CATEGORY_LAUNCHER. A package with two
            // launcher activities yields two entries with the same packageName.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(mainIntent, 0);
            // Packages listed in the advanced section, together with any package containing "setting"
            final String advancePackages = "com.whatsapp;com.facebook.katana;com.android.setting;com.android.gallery3d;com.sec.android.gallery3d;com.android.vending";
            // A fixed semicolon-separated list of packages that always go into the advanced
            // section.
            String[] advancePackageNames = advancePackages.split(";");
            // The locked and advanced names are put into HashSets so each per-app lookup takes
            // constant time.
            final String[] lockedPackages = LockManager.getInstance(activity).getLockedPackages();
            final Set<String> lockedSets = new HashSet<>(lockedPackages.length);
            final Set<String> advanceSets = new HashSet<>(advancePackageNames.length);
            Collections.addAll(lockedSets, lockedPackages);
            Collections.addAll(advanceSets, advancePackageNames);
            final String packageName = activity.getPackageName();
            List<AppItemEntity> lockedList = new ArrayList<>(lockedSets.size());
            List<AppItemEntity> unlockedList = new ArrayList<>();
            List<AppItemEntity> advanceLockedList = new ArrayList<>();
            List<AppItemEntity> advanceUnlockedList = new ArrayList<>();
            List<AppItemEntity> generalLockedList = new ArrayList<>();
            List<AppItemEntity> generalUnlockedList = new ArrayList<>();
            for(ResolveInfo resolveInfo : resolveInfos) {
                // This app's own launcher entry is left out, so the user cannot lock the locker
                // itself.
                if(!packageName.equals(resolveInfo.activityInfo.packageName)) {
                    AppItemEntity item = new AppItemEntity();
                    item.packageName = resolveInfo.activityInfo.packageName;
                    item.name = resolveInfo.activityInfo.name;
                    item.label = resolveInfo.activityInfo.loadLabel(activity.getPackageManager()).toString();
                    // An entry is locked exactly when its package is among LockManager's locked
                    // packages.
                    item.isLocked = lockedSets.contains(item.packageName);
                    item.type = AppAdapter.ITEM_CELL;
                    if(item.isLocked) {
                        lockedList.add(item);

                        // A package goes to the advanced section if it is in the fixed list or its
                        // name contains "setting", case-sensitive. Example: "com.android.settings"
                        // matches through the substring test. All others go to the general
                        // section.
                        if(advanceSets.contains(item.packageName) || (item.packageName != null && item.packageName.contains("setting"))) {
                            advanceLockedList.add(item);
                        } else {
                            generalLockedList.add(item);
                        }
                    } else {
                        unlockedList.add(item);

                        if(advanceSets.contains(item.packageName) || (item.packageName != null && item.packageName.contains("setting"))) {
                            advanceUnlockedList.add(item);
                        } else {
                            generalUnlockedList.add(item);
                        }
                    }
                }
            }

            // Each group is sorted separately by AppItemEntity's natural ordering, so locked apps
            // stay ahead of unlocked ones within a section.
            Collections.sort(advanceLockedList);
            Collections.sort(advanceUnlockedList);
            Collections.sort(generalLockedList);
            Collections.sort(generalUnlockedList);

            // Result order: advanced header, advanced locked, advanced unlocked, general header,
            // general locked, general unlocked. Example: five apps, two advanced, give seven rows
            // with headers at positions 0 and 3. Both headers are always present, even over empty
            // sections.
            List<AppItemEntity> resultList = new ArrayList<>(resolveInfos.size());
            // Header entries use type ITEM_HEADER, so the adapter inflates the header layout and
            // shows the string resource for them.
            AppItemEntity advanceHeader = new AppItemEntity("advance_tip_label", AppAdapter.ITEM_HEADER, null, null, null, false, R.string.advanced);
            resultList.add(advanceHeader);
            resultList.addAll(advanceLockedList);
            resultList.addAll(advanceUnlockedList);
            AppItemEntity generalHeader = new AppItemEntity("general_tip_label", AppAdapter.ITEM_HEADER, null, null, null, false, R.string.general);
            resultList.add(generalHeader);
            resultList.addAll(generalLockedList);
            resultList.addAll(generalUnlockedList);

            return resultList;
        }

        @Override
        protected void onPostExecute(List<AppItemEntity> appItemEntities) {
            // Runs on the main thread, so touching the activity's views here is allowed.
            super.onPostExecute(appItemEntities);
            activity.loading = false;
            // apps is refilled in place from the result, while the adapter is given the result
            // list itself. A later empty search switches the adapter to apps.
            activity.apps.clear();
            activity.apps.addAll(appItemEntities);
            AppAdapter appAdapter = (AppAdapter)activity.appList.getAdapter();
            appAdapter.setItems(appItemEntities);
            appAdapter.notifyDataSetChanged();
            // Dismissal can throw IllegalArgumentException when the dialog's window is no longer
            // attached. The exception is caught so the list update above still stands.
            if(activity.progressDialog != null && activity.progressDialog.isShowing()) {
                try {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binds header and app rows from items, loads icons asynchronously into an LRU cache, and acts
     * as the click listener for every app row.
     */
    public static class AppAdapter extends RecyclerView.Adapter<AppAdapter.AppViewHolder> implements View.OnClickListener {
        private List<AppItemEntity> items;
        private AppListActivity activity;
        /**
         * View type constants, also stored in AppItemEntity.type. getItemViewType returns that
         * field directly.
         */
        public static final int ITEM_HEADER = 0;
        public static final int ITEM_CELL = 1;
        private LruCache<String, Drawable> iconCache;

        @Override
        public void onBindViewHolder(AppViewHolder holder, int position) {
            bindItem(holder, position);
        }

        @Override
        public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public AppAdapter(AppListActivity activity) {
            this.activity = activity;
            // maxMemory is converted to KB and a quarter of it is taken. Example: a 256 MB heap
            // gives 262144 KB and a limit of 65536. sizeOf is not overridden, so LruCache counts
            // each entry as 1 and the limit acts as an entry count.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            int cacheSize = maxMemory / 4;
            iconCache = new LruCache<>(cacheSize);
        }

        public void setItems(List<AppItemEntity> items) {
            this.items = items;
        }

        public LruCache<String, Drawable> getIconCache() {
            return iconCache;
        }

        /**
         * Chooses the layout by view type. For any other type, view stays null and the holder gets
         * a null view.
         */
        public AppViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            switch (viewType) {
                case ITEM_HEADER:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_string, parent, false);
                    break;

                case ITEM_CELL:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item_layout, parent, false);
                    break;
            }
            return new AppViewHolder(view);
        }

        public void bindItem(final AppViewHolder holder, int position) {
            final AppItemEntity item = items.get(position);
            if(item.type == ITEM_CELL) {
                // Icons are cached by package name, so several launcher entries of one package
                // share a single icon.
                final Drawable icon = iconCache.get(item.packageName);
                final Resources resources = holder.icon.getResources();
                if(icon != null) {
                    holder.icon.setImageDrawable(icon);
                } else {
                    try {
                        // A generic placeholder is shown until the real icon loads. An
                        // OutOfMemoryError while setting it is ignored.
                        holder.icon.setImageResource(R.drawable.ic_android);
                    } catch (OutOfMemoryError e) {

                    }
                    // The ImageView's tag holds the last icon task started for this holder.
                    // Cancelling it when the holder is rebound keeps an older app's icon from
                    // landing on a recycled row.
                    AsyncTask<String, Void, Drawable> oldTask = (AsyncTask<String, Void, Drawable>) holder.icon.getTag();
                    if(oldTask != null) {
                        oldTask.cancel(true);
                    }
                    AsyncTask<String, Void, Drawable> task = new AsyncTask<String, Void, Drawable>() {
                        @Override
                        protected Drawable doInBackground(String... params) {
                            if(params.length > 0) {
                                String packageName = params[0];
                                PackageManager packageManager = activity.getPackageManager();
                                try {
                                    // Bitmap icons wider or taller than 168 px are scaled to
                                    // exactly 168×168. Example: 192×144 becomes 168×168, so the
                                    // aspect ratio is not kept. Other drawable types are returned
                                    // unchanged.
                                    final Drawable drawable = packageManager.getApplicationIcon(packageName);
                                    if(drawable instanceof BitmapDrawable) {
                                        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                                        if(bitmap.getWidth() > 168 || bitmap.getHeight() > 168) {
                                            bitmap = Bitmap.createScaledBitmap(bitmap, 168, 168, true);
                                            return new BitmapDrawable(resources, bitmap);
                                        }
                                    }
                                    return drawable;
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                } catch (OutOfMemoryError e) {

                                }
                            }
                            // Reached when there is no parameter, the package is not found or
                            // memory runs out. onPostExecute ignores a null icon, so the
                            // placeholder stays.
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Drawable drawable) {
                            // Both the view update and the cache insert run on the main thread.
                            // The item captured at bind time supplies the cache key.
                            if(drawable != null) {
                                holder.icon.setImageDrawable(drawable);
                                iconCache.put(item.packageName, drawable);
                            }
                        }
                    };
                    // The tag is set before the task starts so that a rebind of this holder can
                    // find and cancel it.
                    holder.icon.setTag(task);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.packageName);
                }
                holder.label.setText(item.label);
                holder.lockState.setImageResource(item.isLocked ? R.drawable.ic_lock : R.drawable.ic_lock_open);
                // The row's tag carries its entity so the shared onClick handler knows which app
                // was tapped.
                holder.itemView.setTag(item);
                holder.itemView.setOnClickListener(this);
            } else if(item.type == ITEM_HEADER) {
                // Header rows are made non-clickable and get no click listener.
                holder.tip.setText(item.tipNameId);
                holder.itemView.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            // Returns 0 until setItems has been called, so an empty adapter never reads a null
            // list.
            return (null != items) ? items.size() : 0;
        }

        @Override
        public void onClick(View view) {
            // Flips the lock state directly below API 21 or when usage stats are supported.
            // Otherwise it only shows the last-step dialog for the app, and only if the
            // usage-access settings screen exists.
            ImageView imageView = (ImageView) view.findViewById(R.id.app_lock_state);
            AppItemEntity app = (AppItemEntity) view.getTag();
            boolean usageStatsSupported = AppUtils.isUsageStatsSupported(view.getContext());
            if(app != null) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || usageStatsSupported) {
                    app.isLocked = !app.isLocked;
                    if(app.isLocked) {
                        Toast.makeText(activity, String.format(activity.getResources().getString(R.string.lock_message), app.label), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, String.format(activity.getResources().getString(R.string.unlock_message), app.label), Toast.LENGTH_SHORT).show();
                    }
                    AppUtils.animateLockIcon(imageView, app.isLocked);
                } else {
                    if(AppUtils.isActivityAvailable(activity, Settings.ACTION_USAGE_ACCESS_SETTINGS)) {
                        Dialog dialog = AppUtils.createLastStepDialog(activity, app);
                        if (null != dialog) {
                            dialog.show();
                        }
                    }
                }
            }
            // Saves after every tap, writing the full locked list from apps. Tapping a row found
            // through a filtered search still saves locks for hidden entries.
            activity.saveLockedPackages();
            EventTracker.getInstance(FacebookSdk.getApplicationContext()).logActionLabelEvent("应用锁", app.label, app.isLocked ? "启用" : "禁用");
        }

        @Override
        public int getItemViewType(int position) {
            // The type values match ITEM_HEADER and ITEM_CELL, which onCreateViewHolder maps to
            // layouts.
            return items.get(position).type;
        }

        public static class AppViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public TextView label;
            public ImageView lockState;
            public TextView tip;

            /**
             * findViewById returns null for ids absent from the inflated layout. bindItem reads
             * only the fields that belong to the item's type.
             */
            public AppViewHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.app_icon);
                label = (TextView) itemView.findViewById(R.id.app_label);
                lockState = (ImageView) itemView.findViewById(R.id.app_lock_state);
                tip = (TextView) itemView.findViewById(R.id.tv_tip);
            }
        }
    }
}
