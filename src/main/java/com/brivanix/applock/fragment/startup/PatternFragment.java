/*
 * Runs the two-step pattern setup screen: MaterialLockView reports each finished pattern to
 * onValidatePassword, the first one of at least four is stored and the next one must equal it. The
 * fields firstPattern and confirmedPattern hold the stage; a match keeps the pattern for getName
 * and passes this fragment to the host activity when it is a LockEventSource. Reset returns to the
 * first stage, and the change-mode link swaps in NumberFragment in the same container. Bound views
 * are valid only between onCreateView and onDestroyView.
 */
package com.brivanix.applock.fragment.startup;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.brivanix.applock.R;
import com.brivanix.applock.view.MaterialLockView;

import app.lock.core.LockEventSource;
import app.lock.core.NamedItem;
import app.lock.core.QuestionListener;

/**
 * Screen lock: using gestures to configure the lock
 */
public class PatternFragment extends Fragment implements NamedItem, QuestionListener {
    /**
     * Only assigned when the change-mode link is tapped; it is the fragment put in the container.
     */
    private NumberFragment numberFragment;
    /**
     * Null in the first stage; holds the first pattern while the confirmation is drawn.
     */
    private String firstPattern = null;
    /**
     * Survives later first-stage entries; only Reset or a new match changes it.
     */
    private String confirmedPattern = null;


    @Bind(R.id.tv_title) TextView mTvTitle;
    @Bind(R.id.tv_set_pattern) TextView mTvSetPattern;
    @Bind(R.id.tv_chang_model) TextView mTvChangModel;
    @Bind(R.id.mlv) MaterialLockView mLpv;
    @Bind(R.id.tv_reset) TextView mTvReset;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pattern, container, false);
        // Views must be bound before the setup calls below use them.
        ButterKnife.bind(this, view);
        initPatternValidation();
        showFirstPatternHint();
        setResetClickListener();
        setChangeModeClickListener();

        mTvChangModel.setVisibility(View.VISIBLE);
        mTvChangModel.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        // Reset stays hidden until a first pattern is stored or a confirmation fails.
        mTvReset.setVisibility(View.GONE);
        mTvReset.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        return view;
    }

    private void setChangeModeClickListener() {
        mTvChangModel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberFragment = new NumberFragment();
                // The replacement is committed even after the activity saved its state, and the
                // links below are set on this fragment's own views.
                getFragmentManager().beginTransaction().replace(R.id.container, numberFragment).commitAllowingStateLoss();
                mTvChangModel.setVisibility(View.VISIBLE);
                mTvReset.setVisibility(View.GONE);
            }
        });
    }

    private void setResetClickListener() {
        mTvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops both stored patterns, so getName reports null until a new pair matches.
                showFirstPatternHint();
                mLpv.clear();
                firstPattern = null;
                confirmedPattern = null;
                mTvReset.setVisibility(View.GONE);
                mTvChangModel.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initPatternValidation() {
        mLpv.setOnValidatePasswordListener(this);
        // The hint changes as soon as drawing starts. onValidatePassword replaces it once the pattern
        // is finished.
        mLpv.setOnPatternListener(new MaterialLockView.PatternListener() {
            @Override
            public void onPatternStart() {
                mTvSetPattern.setText(R.string.release_finger);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ButterKnife.unbind(this);
    }

    @Override
    public void onValidatePassword(String pattern) {
        // The length check comes first, so a short pattern is rejected in both stages and any
        // stored first pattern is kept. pattern is dereferenced here, so it must never be null. A
        // length of 3 shows error_at_least_4.
        if (pattern.length() < 4) {
            mTvChangModel.setVisibility(View.VISIBLE);
            mTvReset.setVisibility(View.GONE);
            playShakeAnimation();
            mTvSetPattern.setText(R.string.error_at_least_4);
        } else if (firstPattern == null) {
            mTvReset.setVisibility(View.VISIBLE);
            mTvChangModel.setVisibility(View.GONE);
            // A valid first pattern is stored right away with no Next step, and the lock view is
            // cleared for the confirmation.
            firstPattern = pattern;
            mLpv.clear();
            mTvSetPattern.setText(R.string.confirm_pattern);
        } else if (firstPattern.equals(pattern)) {
            // Match: the stage goes back to first while the result is kept in confirmedPattern.
            showFirstPatternHint();
            mLpv.clear();
            firstPattern = null;
            confirmedPattern = pattern;
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof LockEventSource) {
                ((LockEventSource) fragmentActivity).setEventListener(this);
            }
        } else {
            // A mismatch keeps firstPattern, so the next attempt is still compared with it.
            mTvSetPattern.setText(R.string.pattern_try_again);
            mTvReset.setVisibility(View.VISIBLE);
            mTvChangModel.setVisibility(View.GONE);
            playShakeAnimation();
        }
    }

    private void showFirstPatternHint() {
        mTvSetPattern.setText(R.string.first_pattern);
    }

    /**
     * The lock view takes no input during the shake; when it ends it is enabled and its pattern
     * cleared, while the Wrong display mode applies at once.
     */
    public void playShakeAnimation() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mLpv.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLpv.setEnabled(true);
                mLpv.clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mLpv.startAnimation(shake);
        mLpv.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
    }

    @Override
    public String getName() {
        return confirmedPattern;
    }
}
