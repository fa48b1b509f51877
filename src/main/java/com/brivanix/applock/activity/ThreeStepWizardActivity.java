/*
 * Runs one of three lock-setup flows in a ViewPager, chosen in onCreate from an intent extra:
 * first setup (pattern, PIN, security settings), change (pattern, PIN) or reset (security answer,
 * email check, pattern, PIN). The pages report back through the listener and navigator interfaces
 * this activity implements. onValidatePassword, onAnswerSet and onEmailSet move the pager forward,
 * and onBackPressed walks it back. The two-entry confirmation of pattern and PIN lives in
 * firstPassword and firstPin, which survive recreation through the saved state. showFragment
 * finally stores both with LockManager and finishes with RESULT_OK.
 */
package com.brivanix.applock.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.applock.R;

import app.lock.core.ConfirmDialog;
import app.lock.core.SetupWizardFragment;
import app.lock.core.SecurityAnswerFragment;
import app.lock.core.SecurityEmailCheckFragment;
import app.lock.core.SecuritySettingsFragment;
import app.lock.core.QuestionListener;
import app.lock.core.AnswerListener;
import app.lock.core.EmailListener;
import app.lock.core.WizardNavigator;
import app.lock.core.LockScreenLauncher;
import app.lock.core.LockManager;

import java.util.ArrayList;
import java.util.List;

public class ThreeStepWizardActivity extends AppCompatActivity implements QuestionListener, AnswerListener, EmailListener, WizardNavigator {

    /**
     * First accepted entry on the page built with mode 1. It is null until one is accepted, and
     * after that every later entry on that page must equal it. Back press resets it to null, and
     * showFragment saves it as the pattern.
     */
    private String firstPassword;
    /**
     * First entry on the PIN page, with the same null-until-entered rule as firstPassword;
     * showFragment saves it as the PIN.
     */
    private String firstPin;


    /**
     * Shared base of the three flows: each subclass fills fragments in its constructor, so the
     * page order is the list order and the page count never changes afterwards.
     */
    static abstract class WizardPagerAdapter extends FragmentPagerAdapter {
        /**
         * Typed with a super wildcard, so get returns Object and every read casts back to
         * Fragment.
         */
        protected List<? super Fragment> fragments = new ArrayList();

        WizardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments != null ? fragments.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments != null ? (Fragment) fragments.get(position) : null;
        }

        // After a recreation the pager shows the pages the fragment manager restored, so those
        // take the place of the ones built here.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            // Writing the fragment the pager actually holds into the list keeps the activity's own
            // getItem calls, which then call refresh or setPromptResId, aimed at the page on
            // screen rather than at an unattached copy.
            fragments.set(position, page);
            return page;
        }
    }
    /**
     * Setup flow: page 0 is the mode 1 page prompted with first_pattern, page 1 the mode 0 page
     * prompted with new_pin, and page 2 the security settings page; steps 0 to 2 are handed to
     * each page.
     */
    public static class SetupPagerAdapter extends WizardPagerAdapter {
        SetupPagerAdapter(FragmentManager fm) {
            super(fm);
            SetupWizardFragment patternPage = new SetupWizardFragment();
            patternPage.setStep(0);
            patternPage.setPromptResId(R.string.first_pattern);
            patternPage.setMode(1);
            SetupWizardFragment pinPage = new SetupWizardFragment();
            pinPage.setPromptResId(R.string.new_pin);
            pinPage.setStep(1);
            pinPage.setMode(0);
            SecuritySettingsFragment securityPage = new SecuritySettingsFragment();
            securityPage.setCurrentStep(2);
            fragments.add(patternPage);
            fragments.add(pinPage);
            fragments.add(securityPage);
        }
        @Override
        public int getCount() {
            return fragments.size();
        }
        @Override
        public Fragment getItem(int position) {
            return (Fragment) fragments.get(position);
        }
    }

    /**
     * Change flow: the same two entry pages as setup, with their indicators hidden and no settings
     * page, so confirming the PIN on page 1 ends the wizard.
     */
    public static class ChangePasswordPagerAdapter extends WizardPagerAdapter {
        ChangePasswordPagerAdapter(FragmentManager fm) {
            super(fm);
            SetupWizardFragment patternPage = new SetupWizardFragment();
            patternPage.setPromptResId(R.string.first_pattern);
            patternPage.setMode(1);
            patternPage.setIndicatorVisibility(View.GONE);
            SetupWizardFragment pinPage = new SetupWizardFragment();
            pinPage.setPromptResId(R.string.new_pin);
            pinPage.setMode(0);
            pinPage.setIndicatorVisibility(View.GONE);
            fragments.add(patternPage);
            fragments.add(pinPage);
        }
    }

    /**
     * Reset flow: page 0 asks for the security answer, page 1 checks the email, and pages 2 and 3
     * take the new pattern and PIN. A correct answer jumps from page 0 straight to page 2, so the
     * email page is reached only after a wrong answer.
     */
    public static class ResetPasswordPagerAdapter extends WizardPagerAdapter {
        ResetPasswordPagerAdapter(FragmentManager fm) {
            super(fm);
            SecurityAnswerFragment answerPage = new SecurityAnswerFragment();
            answerPage.setIndicatorVisibility(View.GONE);
            SecurityEmailCheckFragment emailCheckPage = new SecurityEmailCheckFragment();
            SetupWizardFragment patternPage = new SetupWizardFragment();
            patternPage.setPromptResId(R.string.first_pattern);
            patternPage.setMode(1);
            patternPage.setIndicatorVisibility(View.GONE);
            SetupWizardFragment pinPage = new SetupWizardFragment();
            pinPage.setPromptResId(R.string.new_pin);
            pinPage.setMode(0);
            pinPage.setIndicatorVisibility(View.GONE);
            fragments.add(answerPage);
            fragments.add(emailCheckPage);
            fragments.add(patternPage);
            fragments.add(pinPage);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_three_step_wizard);
        // After a recreation the pattern and PIN entered so far are taken back.
        if (savedInstanceState != null) {
            firstPassword = savedInstanceState.getString("first_password");
            firstPin = savedInstanceState.getString("first_pin");
        }

        ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        FragmentPagerAdapter fragmentPagerAdapter = null;
        Intent intent = getIntent();
        if(intent == null){
            fragmentPagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
        }else{
            // The extra's key is itself a string resource, and a missing extra counts as the
            // startup wizard; a value matching none of the three types leaves the adapter null.
            int wizardType = intent.getIntExtra(getResources().getString(R.string.wizard_type), getResources().getInteger(R.integer.startup_wizard));
            if(wizardType == getResources().getInteger(R.integer.startup_wizard)){
                fragmentPagerAdapter = new SetupPagerAdapter(getSupportFragmentManager());
            }else if(wizardType == getResources().getInteger(R.integer.change_password_wizard)){
                fragmentPagerAdapter = new ChangePasswordPagerAdapter(getSupportFragmentManager());
            }else if(wizardType == getResources().getInteger(R.integer.reset_password_wizard)){
                fragmentPagerAdapter = new ResetPasswordPagerAdapter(getSupportFragmentManager());
            }
        }

        pager.setAdapter(fragmentPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both first entries lets a recreated wizard continue a confirmation halfway
        // through; a null entry is saved as null and restored as null.
        outState.putString("first_password", firstPassword);
        outState.putString("first_pin", firstPin);
    }

    @Override
    public void onAnswerSet(String answer) {
        // The answer is compared exactly, case included, with the security_answer preference that
        // showFragment writes in the setup flow.
        ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String security_answer = pref.getString("security_answer", "");
        if(answer.equals(security_answer)){
            // A match skips the email check at page 1 and opens the pattern page of the reset
            // flow.
            pager.setCurrentItem(2);
        }else{
            SpannableString message = new SpannableString(getResources().getString(R.string.alert_wrong_security_answer));
            // Converts 18 scaled pixels to pixels, rounding to nearest: with a scaledDensity of
            // 2.0, 18 * 2.0 + 0.5 = 36.5, which the cast cuts to 36.
            int textSizePx = (int) (18 * getResources().getDisplayMetrics().scaledDensity + 0.5f);
            message.setSpan(new AbsoluteSizeSpan(textSizePx), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this, R.style.DialogStyle);
            builder.setMessage(message);
            // Yes sends the user to the email check at page 1 as the other way through; no only
            // closes the dialog and leaves page 0 showing.
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    pager.setCurrentItem(1);
                }
            });
            builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            });
            builder.show();
        }
    }

    @Override
    public void onValidatePassword(String password) {

        ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        int currentItem = pager.getCurrentItem();
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) pager.getAdapter();
        // The PIN keypad reports after every digit; a PIN page takes the entry once it has
        // R.integer.max_password_length digits.
        Fragment page = pagerAdapter.getItem(currentItem);
        // Only non-pattern pages are held back here. With a limit of, say, 4, an entry of 12 on
        // the PIN page returns with no change and 1234 goes on to the checks. Pattern entries
        // always go on, since their length is judged below with an error prompt.
        if (page instanceof SetupWizardFragment && ((SetupWizardFragment) page).getMode() != 1
                && password.length() < getResources().getInteger(R.integer.max_password_length)) {
            return;
        }

        // The three branches run the same confirm-twice routine at different page indexes. A first
        // entry is stored and the page cleared for confirmation, a mismatch refreshes the page and
        // keeps the stored first entry, and a match moves on. Only the pattern steps check length.
        if(pagerAdapter instanceof SetupPagerAdapter){
            if (currentItem == 0) {
                SetupWizardFragment frag = (SetupWizardFragment) pagerAdapter.getItem(0);
                // A pattern shorter than max_password_length is refused before it is stored or
                // compared, so firstPassword never holds a short entry.
                if (password.length() < getResources().getInteger(R.integer.max_password_length)) {
                    // Pattern is too short
                    frag.refresh();
                    frag.setPromptResId(R.string.error_at_least_4);
                } else {
                    if (firstPassword == null) {
                        firstPassword = password;
                        frag.clearPassword();
                        frag.setPromptResId(R.string.confirm_pattern);
                    } else if (!firstPassword.equals(password)) {
                        frag.refresh();
                        frag.setPromptResId(R.string.try_again);
                    } else {
                        pager.setCurrentItem(1);
                    }
                }
            } else if (currentItem == 1) {
                SetupWizardFragment frag = (SetupWizardFragment) pagerAdapter.getItem(1);
                if (firstPin == null) {
                    firstPin = password;
                    frag.clearPassword();
                    frag.setPromptResId(R.string.confirm_pin);
                } else if (!firstPin.equals(password)) {
                    frag.refresh();
                    frag.setPromptResId(R.string.error_wrong_pin);
                } else {
                    // Setup saves nothing here; the settings page at index 2 finishes the wizard
                    // by calling showFragment.
                    pager.setCurrentItem(2);
                }
            }
        }else if(pagerAdapter instanceof ChangePasswordPagerAdapter){
            if (currentItem == 0) {
                SetupWizardFragment frag = (SetupWizardFragment) pagerAdapter.getItem(0);
                if (password.length() < getResources().getInteger(R.integer.max_password_length)) {
                    // Pattern is too short
                    frag.refresh();
                    frag.setPromptResId(R.string.error_at_least_4);
                } else {
                    if (firstPassword == null) {
                        firstPassword = password;
                        frag.clearPassword();
                        frag.setPromptResId(R.string.confirm_pattern);
                    } else if (!firstPassword.equals(password)) {
                        frag.refresh();
                        frag.setPromptResId(R.string.try_again);
                    } else {
                        pager.setCurrentItem(1);
                    }
                }
            } else if (currentItem == 1) {
                SetupWizardFragment frag = (SetupWizardFragment) pagerAdapter.getItem(1);
                if (firstPin == null) {
                    firstPin = password;
                    frag.clearPassword();
                    frag.setPromptResId(R.string.confirm_pin);
                } else if (!firstPin.equals(password)) {
                    frag.refresh();
                    frag.setPromptResId(R.string.error_wrong_pin);
                } else {
                    // The change flow has no later page, so a confirmed PIN saves both entries at
                    // once; showFragment does not read the fragment passed in this flow.
                    showFragment(frag);
                }
            }
        }else if(pagerAdapter instanceof ResetPasswordPagerAdapter){
            // Pages 0 and 1 of the reset flow report through onAnswerSet and onEmailSet instead,
            // so only indexes 2 and 3 are handled here.
            if (currentItem == 2) {
                SetupWizardFragment frag = (SetupWizardFragment) pagerAdapter.getItem(2);
                if (password.length() < getResources().getInteger(R.integer.max_password_length)) {
                    // Pattern is too short
                    frag.refresh();
                    frag.setPromptResId(R.string.error_at_least_4);
                } else {
                    if (firstPassword == null) {
                        firstPassword = password;
                        frag.clearPassword();
                        frag.setPromptResId(R.string.confirm_pattern);
                    } else if (!firstPassword.equals(password)) {
                        frag.refresh();
                        frag.setPromptResId(R.string.try_again);
                    } else {
                        pager.setCurrentItem(3);
                    }
                }
            } else if (currentItem == 3) {
                SetupWizardFragment frag = (SetupWizardFragment) pagerAdapter.getItem(3);
                if (firstPin == null) {
                    firstPin = password;
                    frag.clearPassword();
                    frag.setPromptResId(R.string.confirm_pin);
                } else if (!firstPin.equals(password)) {
                    frag.refresh();
                    frag.setPromptResId(R.string.error_wrong_pin);
                } else {
                    showFragment(frag);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        int currentItem = pager.getCurrentItem();
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) pager.getAdapter();
        Fragment fragment = pagerAdapter.getItem(currentItem);
        // Back first undoes a pending first entry on the current page, then steps to the previous
        // page, and leaves the activity only from the first page with nothing entered. Stepping
        // back onto an entry page keeps its stored first entry and shows the confirm prompt, so
        // the next entry there is compared with it.
        if(pagerAdapter instanceof SetupPagerAdapter){
            if (currentItem == 2) {
                // From the settings page the PIN page is cleared but firstPin is kept, so its next
                // entry must confirm the PIN already given.
                SetupWizardFragment setupWizardFragment = (SetupWizardFragment)(pagerAdapter.getItem(1));
                setupWizardFragment.setPromptResId(R.string.confirm_pin);
                setupWizardFragment.clearPassword();
                pager.setCurrentItem(currentItem - 1);
            } else if (currentItem == 1) {
                // With a first PIN pending, back discards it and stays on the page; otherwise it
                // moves to the pattern page, whose stored first pattern still stands.
                if (firstPin != null ) {
                    firstPin = null;
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) fragment;
                    setupWizardFragment.setPromptResId(R.string.first_pin);
                    setupWizardFragment.clearPassword();
                } else {
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) pagerAdapter.getItem(0);
                    setupWizardFragment.setPromptResId(R.string.confirm_pattern);
                    setupWizardFragment.clearPassword();
                    pager.setCurrentItem(currentItem - 1);
                }
            } else if (currentItem == 0) {
                if(firstPassword != null){
                    firstPassword = null;
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) fragment;
                    setupWizardFragment.setPromptResId(R.string.first_pattern);
                    setupWizardFragment.clearPassword();
                }else{
                    super.onBackPressed();
                }
            }
        }else if(pagerAdapter instanceof ChangePasswordPagerAdapter){
            if (currentItem == 1) {
                if (firstPin != null ) {
                    firstPin = null;
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) fragment;
                    setupWizardFragment.setPromptResId(R.string.first_pin);
                    setupWizardFragment.clearPassword();
                } else {
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) pagerAdapter.getItem(0);
                    setupWizardFragment.setPromptResId(R.string.confirm_pattern);
                    setupWizardFragment.clearPassword();
                    pager.setCurrentItem(currentItem - 1);
                }
            } else if (currentItem == 0) {
                if(firstPassword != null){
                    firstPassword = null;
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) fragment;
                    setupWizardFragment.setPromptResId(R.string.first_pattern);
                    setupWizardFragment.clearPassword();
                }else{
                    super.onBackPressed();
                }
            }
        }else if(pagerAdapter instanceof ResetPasswordPagerAdapter){
            if (currentItem == 3) {
                if (firstPin != null ) {
                    firstPin = null;
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) fragment;
                    setupWizardFragment.setPromptResId(R.string.first_pin);
                    setupWizardFragment.clearPassword();
                } else {
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) pagerAdapter.getItem(2);
                    setupWizardFragment.setPromptResId(R.string.confirm_pattern);
                    setupWizardFragment.clearPassword();
                    pager.setCurrentItem(currentItem - 1);
                }
            } else if (currentItem == 2) {
                if(firstPassword != null){
                    firstPassword = null;
                    SetupWizardFragment setupWizardFragment = (SetupWizardFragment) fragment;
                    setupWizardFragment.setPromptResId(R.string.first_pattern);
                    setupWizardFragment.clearPassword();
                }else{
                    // Back from the reset pattern page skips the email check and returns to the
                    // answer page at index 0.
                    pager.setCurrentItem(currentItem - 2);
                }
            }else if(currentItem == 1){
                pager.setCurrentItem(currentItem - 1);
            }else if (currentItem == 0) {
                // Leaving from the answer page ends the reset flow without saving anything.
                super.onBackPressed();
                finishWizard();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the wizard comes to the front, LockScreenLauncher is asked to dismiss the lock
        // screen.
        LockScreenLauncher.dismissLockScreen(this);
        ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        FragmentPagerAdapter pageAdapter = (FragmentPagerAdapter) pager.getAdapter();
        if(pageAdapter instanceof SetupPagerAdapter){

        }else if(pageAdapter instanceof ChangePasswordPagerAdapter){

        }else if(pageAdapter instanceof ResetPasswordPagerAdapter){

        }
    }

    @Override
    public void showFragment(final Fragment fragment) {
        final ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) pager.getAdapter();
        if(pagerAdapter instanceof SetupPagerAdapter){
            // The setup path requires the fragment to have a created view holding
            // security_question, security_answer and security_email, since the lookups are used
            // without null checks.
            View root = fragment.getView();
            TextView tvSecurityQuestion = (TextView) root.findViewById(R.id.security_question);
            EditText etSecurityAnswer = (EditText) root.findViewById(R.id.security_answer);
            EditText etSecurityEmail = (EditText) root.findViewById(R.id.security_email);
            String securityQuestion = tvSecurityQuestion.getText().toString().trim();
            String securityAnswer = etSecurityAnswer.getText().toString().trim();
            String securityEmail = etSecurityEmail.getText().toString().trim();
            // Both entries were confirmed before this call, so firstPin and firstPassword hold the
            // values that are saved.
            LockManager.getInstance(this).savePin(firstPin);
            LockManager.getInstance(this).savePattern(firstPassword);
            SharedPreferences.Editor editor =  PreferenceManager.getDefaultSharedPreferences(this).edit();
            // These keys are the ones onAnswerSet and onEmailSet later compare against in the
            // reset flow; the values are trimmed first, and apply writes them in the background.
            editor.putString("security_question", securityQuestion);
            editor.putString("security_answer", securityAnswer);
            editor.putString("security_email", securityEmail);
            editor.apply();
            setResult(Activity.RESULT_OK);
            // finish only marks the activity to close, so the broadcast below still goes out.
            finish();
            Intent intent = new Intent();
            // The action is AppListActivity's simple class name plus .need_refresh, and
            // LocalBroadcastManager delivers it only within this process.
            intent.setAction(AppListActivity.class.getSimpleName() + ".need_refresh");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }else if(pagerAdapter instanceof ChangePasswordPagerAdapter){
            LockManager.getInstance(this).savePin(firstPin);
            LockManager.getInstance(this).savePattern(firstPassword);
            setResult(Activity.RESULT_OK);
            finish();
        }else if(pagerAdapter instanceof ResetPasswordPagerAdapter){
            LockManager.getInstance(this).savePin(firstPin);
            LockManager.getInstance(this).savePattern(firstPassword);
            setResult(Activity.RESULT_OK);
            finish();
            finishWizard();
        }
    }

    private void finishWizard() {
    }

    @Override
    public void onEmailSet(String email) {
        ViewPager pager = (ViewPager) findViewById(R.id.wizard_pager);
        FragmentPagerAdapter pagerAdapter = (FragmentPagerAdapter) pager.getAdapter();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String security_email = pref.getString("security_email", "");
        // An exact, case-sensitive match moves to the reset flow's pattern page at index 2;
        // anything else keeps page 1 showing with its error.
        if(email.equals(security_email)){
            pager.setCurrentItem(2);
        }else{
            SecurityEmailCheckFragment securityEmailCheckFragment = (SecurityEmailCheckFragment) pagerAdapter.getItem(1);
            securityEmailCheckFragment.showWrongEmailError();
        }
    }
}
