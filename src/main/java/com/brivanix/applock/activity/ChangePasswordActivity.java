/*
 * Runs a two-step entry to set a new unlock secret, using either a numeric keypad or a pattern
 * fragment chosen from stored settings or the launching intent. The fragment reports each entry
 * through onValidatePassword and the start of input through onInputStarted. The first value is
 * held in firstPin or firstPattern, and a matching second value is saved through AppSettings
 * together with the keypad type, followed by a local "theme" broadcast and finish. For numbers,
 * the first PIN is captured only when the user taps the Next text, which onClick handles. Back
 * steps from confirmation to first entry where possible, and destruction always sends a
 * change-password broadcast.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;
import com.brivanix.applock.view.LockScreenView;
import com.litesuits.common.assist.Check;

import app.lock.core.BroadcastHelper;
import app.lock.core.AppSettings;
import app.lock.core.Finishable;
import app.lock.core.LockScreenLauncher;
import app.lock.core.NumberLockFragment;
import app.lock.core.PatternLockFragment;
import app.lock.core.QuestionListener;

public class ChangePasswordActivity extends AppCompatActivity implements View.OnClickListener, Finishable, QuestionListener {
    /**
     * 0 selects the numeric keypad and 1 the pattern grid.
     */
    private int passwordType;
    private Fragment keypadFragment;
    /**
     * First pattern drawn. While null or empty, the next valid pattern counts as the first entry;
     * otherwise it must match this one.
     */
    private String firstPattern;
    /**
     * First PIN, set only when Next is tapped. While it is empty, keypad results only toggle the
     * Next text.
     */
    private String firstPin;
    @Bind(R.id.password_prompt)
    TextView mPasswordPrompt;
    @Bind(R.id.touch_keypad)
    LinearLayout mTouchKeypad;
    @Bind(R.id.tv_next)
    TextView mTvNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        ButterKnife.bind(this);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Next stays hidden until a non-empty first PIN has been typed.
        mTvNext.setVisibility(View.INVISIBLE);
        mTvNext.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG); //下划线
        // The intent extra overrides the stored keypad type, so a caller can pick which kind of
        // secret to set.
        passwordType = AppSettings.getDefaultKeypadType(this);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("default_keypad_type")) {
            passwordType = intent.getIntExtra("default_keypad_type", 1);
        }
        System.out.println("mPasswordType = " + passwordType);
        setupKeypad();
    }

    /**
     * 设置不同密码模式的软键盘
     */
    private void setupKeypad() {
        switch (passwordType) {
            // number keypad
            case 0: {
                // Only the numeric flow uses Next to end the first entry; the pattern flow moves
                // from one reported entry to the next by itself.
                mTvNext.setOnClickListener(this);
                keypadFragment = NumberLockFragment.newInstance(true);
                ((NumberLockFragment) keypadFragment).setListener(this);
                mPasswordPrompt.setText(R.string.set_password);
                break;
            }
            // pattern
            case 1: {
                mTvNext.setVisibility(View.INVISIBLE);
                keypadFragment = PatternLockFragment.newInstance(true);
                ((PatternLockFragment) keypadFragment).setListener(this);
                mPasswordPrompt.setText(R.string.set_pattern);
                break;
            }
            default:
                break;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.touch_keypad, keypadFragment);
        // A state-loss commit lets the swap go through even if the activity state has already been
        // saved.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onStart() {
        // When the screen is opened from the lock screen, lockRequired is cleared and the lock
        // screen dismissed before super.onStart(), so that start runs with the flag off; the flag
        // is set back to true right after.
        if (getIntent().hasExtra(LockScreenView.EXTRA_FROM_LOCK_SCREEN)
                && getIntent().getBooleanExtra(LockScreenView.EXTRA_FROM_LOCK_SCREEN, false)) {
            ((AppLockerApplication) getApplication()).lockRequired = false;
            LockScreenLauncher.dismissLockScreen(this);
        }
        super.onStart();
        if (getIntent().hasExtra(LockScreenView.EXTRA_FROM_LOCK_SCREEN)
                && getIntent().getBooleanExtra(LockScreenView.EXTRA_FROM_LOCK_SCREEN, false)) {
            ((AppLockerApplication) getApplication()).lockRequired = true;
        }
    }

    @Override
    public void onValidatePassword(String result) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
        if (fragment instanceof PatternLockFragment) {
            PatternLockFragment patternFragment = (PatternLockFragment) fragment;
            // A pattern shorter than 4 is rejected at either step. For example, a 3-character
            // result clears the grid and shows the at-least-4 message without touching
            // firstPattern.
            if (Check.isEmpty(result) || result.length() < 4) {
                patternFragment.refresh();
                mPasswordPrompt.setText(R.string.error_at_least_4);
                return;
            }
            // First valid pattern: store it and reset the grid for confirmation.
            if (Check.isEmpty(firstPattern)) {
                firstPattern = result;
                patternFragment.resetPattern();
                mPasswordPrompt.setText(R.string.confirm_pattern);
                return;
            }
            if (!result.equals(firstPattern)) {
                patternFragment.refresh();
                mPasswordPrompt.setText(R.string.pattern_try_again);
                return;
            }
            // Confirmed: save the pattern, report success, record 1 (pattern) as the default
            // keypad type and broadcast "theme" locally before closing.
            AppSettings.setGesturePassword(this, firstPattern);
            setResult(Activity.RESULT_OK);
            AppSettings.setDefaultKeypadType(this, 1);
            Intent intent = new Intent();
            intent.setAction("theme");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        } else if (fragment instanceof NumberLockFragment) {
            NumberLockFragment numberLockFragment = (NumberLockFragment) fragment;
            // First-PIN stage: null refreshes the keypad, empty clears it, and any digits show
            // Next so the user can accept them.
            if (Check.isEmpty(firstPin)) {
                if (result == null) {
                    mTvNext.setVisibility(View.INVISIBLE);
                    numberLockFragment.refresh();
                    return;
                }
                if (Check.isEmpty(result)) {
                    mTvNext.setVisibility(View.INVISIBLE);
                    numberLockFragment.clearPassword();
                    return;
                }
                mTvNext.setVisibility(View.VISIBLE);
                mPasswordPrompt.setText(R.string.first_pin);
                return;
            } else {
                // Confirmation stage: a result equal to firstPin is saved with keypad type 0. A
                // null or a different result of the same length is an error, and a different
                // length is ignored so typing can go on. For example, with firstPin "1234", "12"
                // does nothing but "1243" shows the wrong-PIN message.
                if (firstPin.equals(result)) {
                    AppSettings.setNumberPassword(this, firstPin);
                    setResult(Activity.RESULT_OK);
                    AppSettings.setDefaultKeypadType(this, 0);
                    Intent intent = new Intent();
                    intent.setAction("theme");
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    finish();
                } else if (result == null || firstPin.length() == result.length()) {
                    numberLockFragment.refresh();
                    mPasswordPrompt.setText(R.string.error_wrong_pin);
                    return;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
        if (fragment instanceof PatternLockFragment) {
            // During confirmation, back returns to the first pattern instead of leaving.
            if (firstPattern != null) {
                firstPattern = null;
                mPasswordPrompt.setText(R.string.first_pattern);
                ((PatternLockFragment) fragment).resetPattern();
            } else {
                setResult(Activity.RESULT_CANCELED);
                super.onBackPressed();
            }
        } else if (fragment instanceof NumberLockFragment) {
            // Next is visible only while a first PIN is being typed, so back discards that input
            // and stays. Once Next has been tapped it is hidden again, so back during confirmation
            // leaves the screen.
            if (mTvNext.getVisibility() == View.VISIBLE) {
                firstPin = null;
                mPasswordPrompt.setText(R.string.first_pin);
                ((NumberLockFragment) fragment).clearPassword();
                mTvNext.setVisibility(View.INVISIBLE);
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onInputStarted() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
        if (fragment instanceof PatternLockFragment) {
            mPasswordPrompt.setText(R.string.release_finger);
        } else if (fragment instanceof NumberLockFragment) {
            // The prompt follows the stage: an empty firstPin means first entry, otherwise
            // confirmation.
            if (Check.isEmpty(firstPin)) {
                mPasswordPrompt.setText(R.string.first_pin);
            } else {
                mPasswordPrompt.setText(R.string.confirm_pin);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen, and every item is reported as handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.touch_keypad);
                if (fragment instanceof NumberLockFragment) {
                    NumberLockFragment numberLockFragment = (NumberLockFragment) fragment;
                    // The keypad's current digits become the first PIN and are then cleared, so
                    // the same keypad takes the confirmation.
                    firstPin = numberLockFragment.getNumberView().getPassword();
                    numberLockFragment.getNumberView().clear();
                    mTvNext.setVisibility(View.INVISIBLE);
                }
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sent on every destruction, whether or not a new password was saved.
        BroadcastHelper.sendChangePasswordBroadcast(this);
    }
}
