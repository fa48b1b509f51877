/*
 * Hosts the security question form on a screen with an Up arrow and saves what the user enters
 * when the form signals completion. The fragment is added with its step indicator hidden. It then
 * calls showFragment, which here reads the question, answer and email from the fragment's view,
 * stores them in the default shared preferences, closes the screen and logs the action.
 */
package com.brivanix.applock.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.applock.R;
import com.facebook.FacebookSdk;

import app.lock.core.SecuritySettingsFragment;
import app.lock.core.WizardNavigator;
import app.lock.core.FirebaseTracker;

public class ChangeSecurityQuestionActivity extends AppCompatActivity implements WizardNavigator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_security_question);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        SecuritySettingsFragment securitySettingsFragment = new SecuritySettingsFragment();
        securitySettingsFragment.setIndicatorVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, securitySettingsFragment)
                .commit();
    }

    @Override
    public void showFragment(Fragment fragment) {
        // If the fragment has no view, nothing is saved and the screen stays open.
        View view = fragment.getView();
        if (view != null) {
            TextView questionText = (TextView) view.findViewById(R.id.security_question);
            EditText answerText = (EditText) view.findViewById(R.id.security_answer);
            EditText emailText = (EditText) view.findViewById(R.id.security_email);
            // Each value is trimmed before it is stored, so a blank field is stored as an empty
            // string.
            String question = questionText.getText().toString().trim();
            String answer = answerText.getText().toString().trim();
            String email = emailText.getText().toString().trim();
            SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(ChangeSecurityQuestionActivity.this);
            SharedPreferences.Editor editor = saved.edit();
            editor.putString("security_question", question);
            editor.putString("security_answer", answer);
            editor.putString("security_email", email);
            // apply() writes asynchronously, so finish() is not held up by disk I/O.
            editor.apply();
            finish();
            FirebaseTracker.getInstance(FacebookSdk.getApplicationContext()).logActionEvent("重置安全问题", "完成");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up is consumed; other items return false so default handling can take them.
        boolean handled = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            handled = true;
        }
        return handled;
    }
}
