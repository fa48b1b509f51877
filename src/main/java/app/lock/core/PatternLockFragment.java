/*
 * Shows a pattern lock in a fixed 280 dp square and reports when drawing starts. If the host
 * activity is a QuestionListener it validates patterns, and a Finishable set with setListener is
 * told on each pattern start. refresh marks the pattern wrong and shakes the view, keeping it
 * disabled until the shake ends and then clearing it, so a wrong attempt is shown before it
 * disappears.
 */
package app.lock.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.brivanix.applock.view.MaterialLockView;
import com.brivanix.applock.R;

/**
 * Use the {@link PatternLockFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PatternLockFragment extends Fragment implements Refreshable {
    private boolean fromWizard = false;
    private MaterialLockView patternView;
    private Finishable listener;


    /**
     * Use this factory method to create a new instance of
     *
     * @return A new instance of fragment PatternLockFragment.
     */

    public static PatternLockFragment newInstance( boolean fromWizard) {
        PatternLockFragment fragment = new PatternLockFragment();
        Bundle args = new Bundle();
        // Read back in onCreate into fromWizard, which holds false when no arguments were given.
        args.putBoolean("from", fromWizard);
        fragment.setArguments(args);
        return fragment;
    }

    public PatternLockFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fromWizard = getArguments().getBoolean("from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built in code rather than from the inflater; the view's regular color comes from the
        // app's primary color.
        patternView = new MaterialLockView(getActivity());
        patternView.setRegularColor(getResources().getColor(R.color.colorPrimary));
        FragmentActivity activity = getActivity();
        if (activity instanceof QuestionListener) {
            patternView.setOnValidatePasswordListener((QuestionListener) activity);
        }
        patternView.setOnPatternListener(new MaterialLockView.PatternListener() {
            @Override
            public void onPatternStart() {
                super.onPatternStart();
                // Unlike the number lock, a start before setListener is simply ignored.
                if (listener != null) {
                    listener.onInputStarted();
                }
            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dimensionInDp = 280;
        // Converts 280 dp to pixels for the screen density, truncating toward zero; at density 1.5
        // that is 420 px, at 2.0 it is 560 px.
        int dimensionInPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimensionInDp, metrics);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(dimensionInPx, dimensionInPx);
        patternView.setLayoutParams(params);
        return patternView;
    }

    public void setListener(Finishable listener) {
        this.listener = listener;
    }

    @Override
    public void refresh() {
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Disabling blocks new input for the length of the shake.
                patternView.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                patternView.setEnabled(true);
                // Clearing on end leaves the wrong pattern drawn until the shake is over.
                patternView.clearPattern();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }
        });
        patternView.startAnimation(animation);
        // Set right after the animation starts, so the pattern is shown in the wrong style for the
        // whole shake.
        patternView.setDisplayMode(MaterialLockView.DisplayMode.Wrong);
    }


    public void resetPattern() {
        // Clears at once with no animation; callers use it to drop a pattern silently.
        patternView.clearPattern();
    }
}
