/*
 * Shows a number keypad lock and forwards its events. The keypad view is built in code rather than
 * inflated; if the host activity is a QuestionListener it validates entered codes, and a
 * Finishable set through setListener hears when typing starts. refresh plays a shake animation
 * that locks the keys and then wipes the entry, so a wrong code is shown and cleared in one step.
 */
package app.lock.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.view.LockNumberView;
import com.brivanix.applock.R;

/**
 * Use the {@link NumberLockFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class NumberLockFragment extends Fragment implements LockNumberView.NumberListener, Refreshable {
    private LockNumberView numberView;
    private Finishable listener;

    /**
     * Use this factory method to create a new instance of
     *
     * @return A new instance of fragment NumberLockFragment.
     */
    public static NumberLockFragment newInstance(boolean fromWizard) {
        // Stores the wizard flag under "from" in the arguments, so it survives when the system
        // recreates the fragment.
        NumberLockFragment fragment = new NumberLockFragment();
        Bundle args = new Bundle();
        args.putBoolean("from", fromWizard);
        fragment.setArguments(args);
        return fragment;
    }

    public NumberLockFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflater and container are ignored; the keypad itself is the fragment's root view.
        numberView = new LockNumberView(getActivity());
        numberView.setPasswordIndicatorBackgroundResource(R.drawable.number_password_indicator_light);
        numberView.setPasswordNumberBackgroundResource(R.drawable.number_password_number_white);
        FragmentActivity activity = getActivity();
        // Validation is wired only when the activity implements QuestionListener; otherwise the
        // keypad gets no validator.
        if (activity instanceof QuestionListener) {
            numberView.setOnValidatePasswordListener((QuestionListener) activity);
        }
        numberView.setOnNumberListener(this);
        return numberView;
    }

    public void setListener(Finishable listener) {
        this.listener = listener;
    }

    public LockNumberView getNumberView() {
        return numberView;
    }

    @Override
    public void refresh() {
        // Must run after onCreateView, since it uses numberView and the activity for loading the
        // animation.
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Keys are off for the whole shake so no digit lands in an entry that is about to
                // be cleared.
                numberView.setKeysEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                numberView.setKeysEnabled(true);
                // Clearing waits for the end of the animation, so the wrong entry stays visible
                // while it shakes.
                clearPassword();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        numberView.startAnimation(animation);
    }


    public void clearPassword() {
        // Also usable from outside, as SetupWizardFragment does, to drop the current entry without
        // shaking.
        numberView.clear();
    }

    @Override
    public void onFirstDigit() {
        // No null check here, so setListener must be called before the first digit can be typed.
        listener.onInputStarted();
    }
}
