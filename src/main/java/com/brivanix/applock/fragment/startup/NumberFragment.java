/*
 * Runs the two-step PIN setup screen: LockNumberView reports entries to onValidatePassword, the
 * Next link stores the first PIN, and a matching second entry becomes the result returned by
 * getName. The fields firstPassword and confirmedPassword hold the stage, and the visibility of
 * the Reset, Next and change-mode links is switched to match it. A matching confirmation also
 * hands this fragment to the host activity when it is a LockEventSource, while the change-mode
 * link swaps in PatternFragment instead. Views exist only between onCreateView and onDestroyView,
 * as ButterKnife binds and unbinds them there.
 */
package com.brivanix.applock.fragment.startup;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.view.LockNumberView;

import app.lock.core.LockEventSource;
import app.lock.core.NamedItem;
import app.lock.core.QuestionListener;

/**
 * Screen lock: using numbers to configure the lock
 */
public class NumberFragment extends Fragment implements NamedItem, QuestionListener {

    /**
     * Null while the first PIN is being typed; set by the Next link, so the next validation
     * compares against it.
     */
    private String firstPassword = null;
    /**
     * Kept after a match until Reset clears it; returned by getName, so it stays null until a
     * confirmation succeeds.
     */
    private String confirmedPassword = null;
    @Bind(R.id.tv_title) TextView mTvTitle;
    @Bind(R.id.tv_set_pattern) TextView mTvSetPattern;
    @Bind(R.id.lnv) LockNumberView mLnv;
    @Bind(R.id.tv_chang_model) TextView mTvChangModel;
    @Bind(R.id.tv_reset) TextView mTvReset;
    @Bind(R.id.tv_next) TextView mTvNext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_number, container, false);
        // Binding has to come before the helper calls below, which all use the bound views.
        ButterKnife.bind(this, view);
        initPasswordValidation();
        showFirstPinHint();
        setResetClickListener();
        setChangeModeClickListener();
        setNextClickListener();

        // Starting state: only the change-mode link shows, since no PIN is entered yet.
        mTvReset.setVisibility(View.GONE);
        mTvReset.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        mTvNext.setVisibility(View.GONE);

        mTvChangModel.setVisibility(View.VISIBLE);
        mTvChangModel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        return view;
    }

    private void setNextClickListener() {
        mTvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first PIN is read here, not in onValidatePassword; clearing the view and
                // refreshing then shows the confirm hint with Reset, since firstPassword is now
                // set unless getPassword returned null.
                firstPassword = mLnv.getPassword();
                mLnv.clear();
                refreshModeViews();
            }
        });
    }

    private void setChangeModeClickListener() {
        mTvChangModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PatternFragment patternFragment = new PatternFragment();
                // commitAllowingStateLoss lets the swap go through even after the activity saved
                // its state.
                getFragmentManager().beginTransaction().replace(R.id.container, patternFragment).commitAllowingStateLoss();
                mTvReset.setVisibility(View.GONE);
                mTvChangModel.setVisibility(View.VISIBLE);
                mTvNext.setVisibility(View.GONE);
            }
        });
    }

    private void setResetClickListener() {
        mTvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the first stage: both PINs are dropped, so getName reports null
                // again.
                showFirstPinHint();
                mLnv.clear();
                firstPassword = null;
                confirmedPassword = null;
                mTvReset.setVisibility(View.GONE);
                mTvChangModel.setVisibility(View.VISIBLE);
                mTvNext.setVisibility(View.GONE);
            }
        });
    }

    private void initPasswordValidation() {
        mLnv.setOnValidatePasswordListener(this);
    }

    private void showFirstPinHint() {
        mTvSetPattern.setText(R.string.first_pin);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onValidatePassword(String password) {
        // First stage: the entry is only checked for presence, and Next is offered once it is
        // non-empty; a null entry shakes, an empty one restores the starting links.
        if (firstPassword == null) {
            if (password == null) {
                playShakeAnimation();
            } else if (TextUtils.isEmpty(password)) {
                mTvNext.setVisibility(View.GONE);
                mTvChangModel.setVisibility(View.VISIBLE);
                mTvReset.setVisibility(View.GONE);
            } else {
                mTvNext.setVisibility(View.VISIBLE);
                mTvReset.setVisibility(View.GONE);
                mTvChangModel.setVisibility(View.GONE);
                mTvSetPattern.setText(R.string.first_pin);
            }
        } else {
            // On a matching confirmation the first PIN is dropped, the result is kept, and the
            // activity is told only if it is a LockEventSource. A null entry, like a different one
            // of the first PIN's length, is wrong.
            if (firstPassword.equals(password)) {
                showFirstPinHint();
                // The view is cleared after 200 ms and only if still bound, since onDestroyView
                // may null mLnv before the runnable runs.
                getView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mLnv != null) {
                            mLnv.clear();
                        }
                    }
                }, 200);
                firstPassword = null;
                confirmedPassword = password;
                FragmentActivity fragmentActivity = getActivity();
                if (fragmentActivity instanceof LockEventSource) {
                    ((LockEventSource) fragmentActivity).setEventListener(this);
                }
            } else if(password == null || firstPassword.length() == password.length()){
                mTvSetPattern.setText(R.string.error_wrong_pin);
                playShakeAnimation();
            }
        }
    }

    /**
     * Keys and Next are disabled for the shake and re-enabled when it ends, which also clears the
     * entry; the links switch at once to show only Reset.
     */
    public void playShakeAnimation() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTvNext.setEnabled(false);
                mLnv.setKeysEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLnv.setKeysEnabled(true);
                mTvNext.setEnabled(true);
                mLnv.clear();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLnv.startAnimation(shake);
        mTvNext.setVisibility(View.GONE);
        mTvChangModel.setVisibility(View.GONE);
        mTvReset.setVisibility(View.VISIBLE);
    }

    @Override
    public String getName() {
        return confirmedPassword;
    }

    /**
     * Called after Next: with no first PIN it shows the starting links and hint, otherwise the
     * confirm hint with only Reset visible.
     */
    public void refreshModeViews() {
        if (firstPassword == null) {
            mTvReset.setVisibility(View.GONE);
            mTvNext.setVisibility(View.GONE);
            mTvChangModel.setVisibility(View.VISIBLE);
            mTvSetPattern.setText(R.string.first_pin);
        } else {
            mTvReset.setVisibility(View.VISIBLE);
            mTvNext.setVisibility(View.GONE);
            mTvChangModel.setVisibility(View.GONE);
            mTvSetPattern.setText(R.string.confirm_pin);
        }
    }
}
