/*
 * Runs the first-time lock setup as a three-page wizard: choose a pattern or PIN, enter it again,
 * then the security email page. The keypad pages report each entry through onValidatePassword,
 * which keeps the first entry in mFirstPassword and moves the pager on when the second entry
 * matches it. onPageSelected sets up the page it lands on from mKeypadType, which the options menu
 * toggles between pattern (1) and PIN. showFragment ends setup by saving the keypad type, ad
 * defaults and the pattern or PIN, then opens SwitcherActivity.
 */
package com.brivanix.applock.activity;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.brivanix.applock.AppLockerApplication;
import com.brivanix.applock.R;

import app.lock.core.LockManager;
import app.lock.core.QuestionListener;
import app.lock.core.SecurityEmailFragment;
import app.lock.core.SetupWizardFragment;
import app.lock.core.WizardNavigator;
import app.lock.core.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class StartUpActivity extends AppCompatActivity implements QuestionListener, WizardNavigator {

    private ViewPager mViewPager;
    private WizardPagerAdapter mPagerAdapter;
    private Menu mMenu;

    /**
     * First accepted entry; null means the next entry counts as a first entry. It is saved across
     * recreation.
     */
    private String mFirstPassword;
    /**
     * 1 selects the pattern keypad and any other value the PIN keypad. onOptionsItemSelected
     * switches it between 1 and 0.
     */
    private int mKeypadType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_up);
        // Elevation is removed only on Lollipop and later, and only when an action bar exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mViewPager = (ViewPager) findViewById(R.id.wizard_pager);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        mPagerAdapter = new WizardPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                final Fragment item = mPagerAdapter.getItem(position);
                // Returning to page 0 clears the first entry, so the whole entry restarts.
                if (position == 0) {
                    initPasswordPage((SetupWizardFragment) item);
                    mFirstPassword = null;
                    if (mMenu != null) mMenu.getItem(0).setVisible(true);
                } else if (position == 1) {
                    SetupWizardFragment pageOne = (SetupWizardFragment) item;
                    // Page 1 takes the same keypad as page 0 and a confirm prompt for it.
                    // clearPassword empties any earlier attempt.
                    if (pageOne.getMode() != mKeypadType) {
                        pageOne.setMode(mKeypadType);
                    }
                    if (mKeypadType == 1) {
                        pageOne.setPromptResId(R.string.confirm_pattern);
                    } else {//PIN
                        pageOne.setPromptResId(R.string.confirm_pin);

                    }
                    pageOne.clearPassword();
                    if (mMenu != null) mMenu.getItem(0).setVisible(true);
                } else if (position == 2) {
                    // The keypad switch is hidden on the email page and shown on both password
                    // pages.
                    if (mMenu != null) mMenu.getItem(0).setVisible(false);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Pattern is the default keypad, matching the mode the adapter gives both pages.
        mKeypadType = 1;
        // After a recreation the first entry and the keypad chosen are taken back.
        if (savedInstanceState != null) {
            mFirstPassword = savedInstanceState.getString("first_password");
            mKeypadType = savedInstanceState.getInt("keypad_type", mKeypadType);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("first_password", mFirstPassword);
        outState.putInt("keypad_type", mKeypadType);
    }
    /**
     * Puts page 0 in mKeypadType's mode, gives it the first-entry prompt for that keypad and
     * clears its input. setMode is called only when the mode differs.
     */
    private void initPasswordPage(SetupWizardFragment page) {
        if (page.getMode() != mKeypadType) {
            page.setMode(mKeypadType);
        }
        if (mKeypadType == 1) {
            page.setPromptResId(R.string.first_pattern);
        } else {//PIN
            page.setPromptResId(R.string.first_pin);

        }
        page.clearPassword();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenu = menu;
        getMenuInflater().inflate(R.menu.activity_start_up, menu);
        // A pager restored on the email page selects it before the menu exists.
        menu.getItem(0).setVisible(mViewPager.getCurrentItem() != 2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The title is chosen from page 0's mode before the switch. mKeypadType then flips, 1 to 0
        // and anything else to 1.
        final SetupWizardFragment pageZero = (SetupWizardFragment) mPagerAdapter.getItem(0);
        int curMode = pageZero.getMode();
        if (curMode == 1) {
            item.setTitle(getResources().getString(R.string.gesture_keypad));
        } else {
            item.setTitle(getResources().getString(R.string.numeric_keypad));
        }
        mKeypadType = curMode == 1 ? 0 : 1;

        // On page 0 the page is reset directly, because setting the pager to the page already
        // shown does not fire onPageSelected. From another page, the jump to page 0 fires it,
        // which applies the new keypad and discards the first entry.
        if (mViewPager.getCurrentItem() == 0) {
            initPasswordPage(pageZero);
        } else {
            mViewPager.setCurrentItem(0);
        }
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onValidatePassword(String password) {
        // The PIN keypad reports after every digit; a PIN is taken once it has
        // R.integer.max_password_length digits.
        if (mKeypadType != 1 && password.length() < getResources().getInteger(R.integer.max_password_length)) {
            return;
        }
        // For a pattern, a first entry shorter than the limit stays on page 0 with an error, and a
        // long enough one is stored before page 1 opens. On page 1 a match opens page 2, and a
        // mismatch refreshes the page with an error that depends on the keypad. For a PIN the
        // early return above means the length-error branches here are not reached.
        if (mFirstPassword == null) {
            SetupWizardFragment pageZero = (SetupWizardFragment) mPagerAdapter.getItem(0);
            if (password.length() < getResources().getInteger(R.integer.max_password_length)) {
                pageZero.refresh();
                pageZero.setPromptResId(R.string.error_at_least_4);
            } else {
                mFirstPassword = password;
                mViewPager.setCurrentItem(1);
            }
        } else {
            SetupWizardFragment pageOne = (SetupWizardFragment) mPagerAdapter.getItem(1);
            if (password.length() < getResources().getInteger(R.integer.max_password_length)) {
                pageOne.refresh();
                pageOne.setPromptResId(R.string.error_at_least_4);
            } else if (password.equals(mFirstPassword)) {
                mViewPager.setCurrentItem(2);
            } else {
                pageOne.refresh();
                if (pageOne.getMode() == 1) {
                    pageOne.setPromptResId(R.string.try_again);
                } else {
                    pageOne.setPromptResId(R.string.error_wrong_pin);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps one page towards page 0 and leaves the activity only from page 0.
        int curPage = mViewPager.getCurrentItem();
        if (curPage == 2) {
            mViewPager.setCurrentItem(1);
        } else if (curPage == 1) {
            mViewPager.setCurrentItem(0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // The keypad type is read from page 0's mode rather than from mKeypadType. It decides both
        // the stored default and whether mFirstPassword is saved as a pattern or a PIN.
        SetupWizardFragment pageZero = (SetupWizardFragment) mPagerAdapter.getItem(0);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        final int keypadType = pageZero.getMode();
        editor.putInt("default_keypad_type", keypadType);
        // The ad defaults go into the same edit, so they are applied together with the keypad
        // type.
        putAdDefaults(editor);
        editor.apply();

        if (keypadType == 1) {
            LockManager.getInstance(this).savePattern(mFirstPassword);
        } else {
            LockManager.getInstance(this).savePin(mFirstPassword);
        }
        // The activity finishes, the application's lock-required flag is cleared, and
        // SwitcherActivity opens with a fade-in and fade-out.
        finish();
        ((AppLockerApplication) getApplication()).setLockRequired(false);

        final ActivityOptions options = ActivityOptions.makeCustomAnimation(
                this, R.anim.fade_in, R.anim.fade_out);
        startActivity(new Intent(this, SwitcherActivity.class), options.toBundle());
    }

    /**
     * Writes fixed values for daily_max_ad and single_ad_duration, both 10, when setup ends.
     */
    private void putAdDefaults(SharedPreferences.Editor editor) {
        editor.putInt("daily_max_ad", 10);
        editor.putInt("single_ad_duration", 10);
    }


    /**
     * A fragment pager adapter that is used to manage all fragment pages in the wizard.
     */
    public static class WizardPagerAdapter extends BaseWizardPagerAdapter {

        /**
         * The pages are built once, and getItem returns these same instances, or the pages the
         * fragment manager restored after a recreation once the pager shows them. That is why the
         * activity can cast getItem(0) and getItem(1) and call into them. Both setup pages start
         * in pattern mode (1).
         */
        WizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            SetupWizardFragment passwordPage = new SetupWizardFragment();
            passwordPage.setIndicatorVisibility(View.GONE);
            passwordPage.setPromptResId(R.string.first_pattern);
            passwordPage.setMode(1);
            SetupWizardFragment confirmPage = new SetupWizardFragment();
            confirmPage.setIndicatorVisibility(View.GONE);
            confirmPage.setPromptResId(R.string.confirm_pattern);
            confirmPage.setMode(1);
            SecurityEmailFragment emailPage = new SecurityEmailFragment();
            mPages.add(passwordPage);
            mPages.add(confirmPage);
            mPages.add(emailPage);
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public Fragment getItem(int position) {
            return (Fragment) mPages.get(position);
        }
    }

    /**
     * Keeps the wizard pages by position. getCount and getItem read from mPages, and
     * instantiateItem swaps in the fragment the pager really uses.
     */
    abstract static class BaseWizardPagerAdapter extends FragmentPagerAdapter {

        /**
         * The lower-bounded type accepts Fragments for add and set, but every read needs a cast
         * back to Fragment.
         */
        protected List<? super Fragment> mPages = new ArrayList<>();

        BaseWizardPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // A null list counts as no pages.
            return mPages != null ? mPages.size() : 0;
        }

        @Override
        public Fragment getItem(int position) {
            return mPages != null ? (Fragment) mPages.get(position) : null;
        }

        /**
         * After a recreation the pager shows the pages the fragment manager restored, so those
         * take the place of the ones built here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment page = (Fragment) super.instantiateItem(container, position);
            mPages.set(position, page);
            return page;
        }

    }
}
