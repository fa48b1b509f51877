/*
 * Runs first-time setup by placing a pattern fragment in the container and waiting for a chosen
 * secret to come back through setEventListener. A NamedItem arriving there is kept, and its name
 * is saved as the gesture or numeric password together with the matching keypad type. A
 * password-change broadcast follows, the application lock flag is cleared, and the question
 * activity opens with a start-up flag before this activity finishes. showFragment does nothing
 * here.
 */
package com.brivanix.applock.activity.unlock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.activity.QuestionActivity;
import com.brivanix.applock.fragment.startup.PatternFragment;

import app.lock.core.AppSettings;
import app.lock.core.BroadcastHelper;
import app.lock.core.LockEventSource;
import app.lock.core.NamedItem;
import app.lock.core.Tagged;

public class StartUpWizardActivity extends AppCompatActivity implements LockEventSource{

    private NamedItem mSelectedFragment;
    private FragmentManager mFragmentManager;
    private PatternFragment mPatternFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up_wizard);
        initFragment();
    }

    private void initFragment() {
        mFragmentManager = getSupportFragmentManager();
        // The fragment is created only once per activity instance and is reused if this method
        // runs again.
        if(mPatternFragment == null) {
            mPatternFragment = new PatternFragment();
        }
        // commitAllowingStateLoss lets the replace go through even after state has been saved, at
        // the cost of the transaction not being kept if the activity is later restored.
        mFragmentManager.beginTransaction().replace(R.id.container, mPatternFragment).commitAllowingStateLoss();
    }

    @Override
    public void showFragment(Fragment fragment) {

    }

    @Override
    public void setEventListener(Tagged tag) {
        // Tags that are not a NamedItem are ignored and the wizard stays open.
        if(tag instanceof NamedItem) {
            mSelectedFragment = (NamedItem) tag;
            saveCredentials();
            // Cleared first, as StartUpActivity does, so the lock screen does not cover the question.
            ((AppLockerApplication) getApplication()).setLockRequired(false);
            Intent intent = new Intent(this, QuestionActivity.class);
            // The boolean extra marks this launch as coming from the start-up flow.
            intent.putExtra("from_start_up_activity", true);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Needs mSelectedFragment to be set first. Only a PatternFragment maps to keypad type 1 with a
     * gesture password, and any other NamedItem is saved as a numeric password with type 0.
     */
    private void saveCredentials() {
        String name = mSelectedFragment.getName();
        if(mSelectedFragment instanceof PatternFragment) {
            AppSettings.setDefaultKeypadType(this, 1);
            AppSettings.setGesturePassword(this, name);
        } else {
            AppSettings.setDefaultKeypadType(this, 0);
            AppSettings.setNumberPassword(this, name);
        }
        // Sent only after both the keypad type and the password are written.
        BroadcastHelper.sendChangePasswordBroadcast(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
