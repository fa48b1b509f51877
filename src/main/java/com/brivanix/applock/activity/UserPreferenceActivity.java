/*
 * Shows the app's settings screen. The activity sets its toolbar as the action bar and places
 * SettingsFragment, built from R.xml.user_preference, in setting_container. The fragment attaches
 * a listener to each preference that opens another screen, shows a dialog, starts
 * LockScreenService or sends a local broadcast. While it is resumed, the activity also listens to
 * the default shared preferences and starts or stops LockScreenService when service_enable
 * changes.
 */
package com.brivanix.applock.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.brivanix.applock.R;
import com.brivanix.applock.service.LockScreenService;
import com.crashlytics.android.Crashlytics;
import com.lb.material_preferences_library.custom_preferences.PreferenceCategory;

import app.lock.core.AnalyticsHub;
import app.lock.core.ConfirmDialog;

public class UserPreferenceActivity extends AppCompatActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Every key looked up in onCreate must exist in the preference XML, because each result is
     * used without a null check.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.user_preference);

            // The swipe_screen config value falls back to "0" when absent, and "0" removes
            // lock_screen_switch from the lock_screen category, so the switch shows only for
            // another value.
            String isSwipeScreenOpen = AnalyticsHub.getInstance(getActivity()).getConfig("swipe_screen", "0");


            if("0".equals(isSwipeScreenOpen)){
                PreferenceCategory lockScreenPreferenceCategory = (PreferenceCategory) findPreference("lock_screen");
                Preference lock_screen_switch = findPreference("lock_screen_switch");
                lockScreenPreferenceCategory.removePreference(lock_screen_switch);
            }

            Preference password = findPreference("password");
            password.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(getActivity());
                    // which is the index of the tapped entry in change_password_entries and is
                    // passed on as default_keypad_type: tapping the second entry sends 1.
                    builder.setItems(R.array.change_password_entries, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
                            intent.putExtra("default_keypad_type", which);
                            startActivity(intent);
                        }
                    });
                    builder.show();
                    return true;
                }
            });

            // When switch on, show usage access dialog
            Preference uninstall = findPreference("uninstall_lock");
            uninstall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The prompt appears only when the switch is turned on, on Lollipop or later,
                    // and usage access is not yet granted. Returning true keeps the new value
                    // whatever the user picks in the dialog.
                    if ((boolean) newValue && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && !hasUsageAccess(getActivity())) {
                        new ConfirmDialog.ConfirmDialogBuilder(getActivity())
                                .setMessage(R.string.usage_access_note)
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                                        try {
                                            getActivity().startActivity(intent);
                                        } catch (ActivityNotFoundException e) {
                                            Crashlytics.logException(e);
                                        } catch (SecurityException e) {
                                            Crashlytics.logException(e);
                                        }
                                    }
                                }).show();
                    }
                    return true;
                }
            });

            Preference timeout = findPreference("relock_timeout");
            timeout.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A changed timeout is announced to LockScreenService through the
                    // reset_relock_timeout extra, and returning true lets the new value be stored.
                    Intent toLockScreenService = new Intent(getActivity(), LockScreenService.class);
                    toLockScreenService.putExtra("reset_relock_timeout", true);
                    getActivity().startService(toLockScreenService);
                    return true;
                }
            });

            Preference securityQuestionSetting = findPreference("security_setting");
            securityQuestionSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), QuestionActivity.class);
                    intent.putExtra("from_setting_activity", true);
                    startActivity(intent);
                    return true;
                }
            });

            Preference patternVisiblePreference = findPreference("pattern_visible");
            patternVisiblePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean patternVisible = (Boolean) newValue;
                    // The new value goes out as a local broadcast whose action and extra both use
                    // the key name, so it reaches only receivers in this process; random_keyboard
                    // below works the same way.
                    Intent intent = new Intent();
                    intent.setAction("pattern_visible");
                    intent.putExtra("pattern_visible", patternVisible);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    return true;
                }
            });

            Preference randomKeyboardPreference = findPreference("random_keyboard");
            randomKeyboardPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Boolean randomKeyboard = (Boolean) newValue;
                    Intent intent = new Intent();
                    intent.setAction("random_keyboard");
                    intent.putExtra("random_keyboard", randomKeyboard);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    return true;
                }
            });

            Preference give_us_five_stars_preference = findPreference("give_us_five_starts");
            give_us_five_stars_preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Activity context = getActivity();
                    Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                    Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NO_HISTORY keeps the store page out of the back stack, and NEW_DOCUMENT with
                    // MULTIPLE_TASK opens it in a separate task.
                    gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(gotoMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                    return true;
                }
            });

            Preference version = findPreference("version");
            version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Reads this package's own versionName and label, and the dialog shows them as
                    // the label followed by the version in parentheses.
                    Activity activity = getActivity();
                    PackageManager pm = activity.getPackageManager();
                    String pkg = activity.getPackageName();
                    try {
                        PackageInfo pi = pm.getPackageInfo(pkg, 0);
                        String version = pi.versionName;
                        String appname = pi.applicationInfo.loadLabel(pm).toString();

                        new ConfirmDialog.ConfirmDialogBuilder(activity)
                                .setTitle(R.string.about)
                                .setMessage(appname + " (" + version + ")")
                                .show();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            });

            Preference feedback = findPreference("feedback");
            feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // SENDTO with a mailto address targets only mail apps, with an empty subject
                    // and body; if none is installed, the error is only printed.
                    Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse("mailto:support@mail.example"));
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                    try{
                        startActivity(intent);
                    }catch (ActivityNotFoundException e){
                        e.printStackTrace();
                    }
                    return true;
                }
            });
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout supplies toolbar and setting_container. The fragment is placed with the
        // framework fragment manager because SettingsFragment extends the framework
        // PreferenceFragment, not a support fragment.
        setContentView(R.layout.activity_user_preference);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Get a support ActionBar corresponding to this toolbar
        ActionBar ab = getSupportActionBar();

        // Enable the Up button
        if (ab != null) {
            // onOptionsItemSelected treats the home item shown here as a request to finish.
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }


        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
               .replace(R.id.setting_container, new SettingsFragment())
               .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering in onResume and removing in onPause limits onSharedPreferenceChanged to the
        // time the screen is in front, and the pair keeps the preferences from holding this
        // activity after it pauses.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
        // service_enable starts LockScreenService when true and stops it when false or missing.
        if (key.equals("service_enable")) {
            // turn on/off service
            boolean enabled = sharedPreferences.getBoolean(key, false);
            if (enabled) {
                startLockService();
            } else {
                stopLockService();
            }
        }

        // The changed value is read from getAll and turned into text: true gives "true", 5 gives
        // "5", and a string is used as it is; any other type leaves the text empty.
        Object value = sharedPreferences.getAll().get(key);
        String summary = "";
        if (value instanceof Boolean) {
            summary = String.valueOf(((Boolean) value).booleanValue());
        } else if (value instanceof Integer) {
            summary = String.valueOf(((Integer) value).intValue());
        } else if (value instanceof String) {
            summary = (String) value;
        }
    }

    private void stopLockService() {
        stopService(new Intent(this, LockScreenService.class));
    }

    private void startLockService() {
        startService(new Intent(this, LockScreenService.class));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = 0;
        mode = appOps.checkOpNoThrow("android:get_usage_stats",
                android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so none is passed on; only the home item finishes the
        // activity.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
}
