/*
 * Hosts one setup wizard password step. The step's lock, pattern when mode is 1 and number
 * otherwise, is placed as a child fragment in a container whose id is set by this fragment and
 * kept across view rebuilds and recreation. Step, mode, prompt and indicator setters store their
 * value and update the view only if it exists, so they can be called before or after onCreateView.
 * As the Finishable of its child it changes the prompt when input starts, and refresh and
 * clearPassword reach the child through the child fragment manager by that container id.
 */
package app.lock.core;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.applock.view.StartUpWizardIndicatorView;
import com.brivanix.applock.R;

import java.util.concurrent.atomic.AtomicInteger;

public class SetupWizardFragment extends Fragment implements Refreshable, Finishable {
    private View rootView;
    private int step;
    // 1 shows the pattern lock, any other value the number lock
    private int mode = 1;
    /**
     * 0 means no prompt was set, and the layout's own text is left in place.
     */
    private int promptResId;
    /**
     * 0 means no id has been made yet; onCreateView makes one once and keeps it.
     */
    private int containerId;
    private int indicatorVisibility;

    /**
     * Starts at 1 so the first generated id is never 0.
     */
    private static final AtomicInteger viewIdCounter = new AtomicInteger(1);

    private static int generateViewId() {
        // Compare-and-set loop: if another thread changed the counter between the read and the
        // set, it retries with the new value, so no two callers get the same id.
        for (; ; ) {
            final int result = viewIdCounter.get();
            int newValue = result + 1;
            // Keeps ids in the low 24 bits, away from app resource ids, which use the top byte;
            // from 0x00ffffff the next call returns 0x00ffffff and leaves 1.
            if (newValue > 0x00ffffff)
                newValue = 1; // Roll over to 1, not 0.
            if (viewIdCounter.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public SetupWizardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page restored after a recreation keeps the step, mode, prompt, indicator and lock
        // container id it had.
        if (savedInstanceState != null) {
            // Restoring the container id lets the restored child lock fragment be found in its
            // container again.
            containerId = savedInstanceState.getInt("container_id");
            step = savedInstanceState.getInt("step");
            mode = savedInstanceState.getInt("mode");
            promptResId = savedInstanceState.getInt("prompt_res_id");
            indicatorVisibility = savedInstanceState.getInt("indicator_visibility");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every field that onCreate restores is saved here, so a recreated page comes back with
        // the same values.
        super.onSaveInstanceState(outState);
        outState.putInt("step", step);
        outState.putInt("mode", mode);
        outState.putInt("prompt_res_id", promptResId);
        outState.putInt("indicator_visibility", indicatorVisibility);
        outState.putInt("container_id", containerId);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.wizard_password_step_layout, container, false);
        // rootView must exist first, since the indicator is looked up in it.
        updateIndicator();

        // View.generateViewId exists from API 17. Older versions use the local counter. The id is
        // kept when the view is made again or the fragment restored, so the child manager finds
        // its child's container.
        if (containerId == 0) {
            containerId = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ? View.generateViewId() : generateViewId();
        }
        // Must happen before showModeFragment, because the child is placed by containerId and
        // would find no view otherwise.
        rootView.findViewById(R.id.password_container).setId(containerId);
        // Applies a visibility set before the view was made; 0 means visible.
        rootView.findViewById(R.id.wizard_indicator).setVisibility(indicatorVisibility);
        showModeFragment();
        // Runs after the child is placed so a set prompt shows from the start.
        updatePrompt();
        return rootView;
    }

    public void setStep(int step) {
        this.step = step;
        if (rootView != null) {
            updateIndicator();
        }
    }

    private void updateIndicator() {
        StartUpWizardIndicatorView indicatorView = (StartUpWizardIndicatorView) rootView.findViewById(R.id.wizard_indicator);
        // Steps outside 0 up to max_step_length leave the indicator unchanged; with the resource
        // at 4, step 4 is ignored.
        if (step >= 0 && step < getResources().getInteger(R.integer.max_step_length)) {
            indicatorView.setCurrentStep(step);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
        // With no view yet only the mode is stored, and onCreateView places the matching lock.
        if (rootView != null) {
            showModeFragment();
        }
    }

    private void showModeFragment() {
        // A new lock fragment is made on every call, so any input in the old one is lost when it
        // is replaced.
        Fragment lockFragment;
        if (mode == 1) {
            lockFragment = new PatternLockFragment();
            ((PatternLockFragment) lockFragment).setListener(this);
        } else {
            lockFragment = new NumberLockFragment();
            ((NumberLockFragment) lockFragment).setListener(this);
        }
        // Only an attached fragment has a host; without one nothing is committed.
        FragmentManager fragmentManager = getHost() != null ? getChildFragmentManager() : null;
        if (fragmentManager != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(containerId, lockFragment);
            // Allowing state loss lets the swap happen even after state was saved, at the cost
            // that it may be lost if the fragment is then recreated.
            transaction.commitAllowingStateLoss();
        }
    }

    public int getMode() {
        return mode;
    }

    public void setPromptResId(int promptResId) {
        this.promptResId = promptResId;
        if (rootView != null) {
            updatePrompt();
        }
    }

    private void updatePrompt() {
        if (rootView != null) {
            // Skips the default of 0 so the layout's text is not replaced by an invalid id.
            if (promptResId > 0) {
                TextView textView = (TextView) rootView.findViewById(R.id.password_prompt);
                textView.setText(promptResId);
            }
        }
    }

    @Override
    public void onInputStarted() {
        if (mode == 1) {
            TextView textView = (TextView) rootView.findViewById(R.id.password_prompt);
            // In pattern mode the prompt switches to the release-finger text while drawing; number
            // mode restores the set prompt.
            textView.setText(R.string.release_finger);
        } else {
            updatePrompt();
        }
    }

    @Override
    public void refresh() {
        FragmentManager fragmentManager = getHost() != null ? getChildFragmentManager() : null;
        if (fragmentManager != null) {
            // The child is found by the same container id used in showModeFragment, so the id must
            // not change after the lock is placed.
            Fragment lockFragment = fragmentManager.findFragmentById(containerId);
            // Both lock fragments implement Refreshable, so either one shakes and clears.
            if (lockFragment instanceof Refreshable) {
                ((Refreshable) lockFragment).refresh();
            }
        }
    }

    public void clearPassword() {
        FragmentManager fragmentManager = getHost() != null ? getChildFragmentManager() : null;
        if (fragmentManager != null) {
            Fragment lockFragment = fragmentManager.findFragmentById(containerId);
            // Clears the child without the shake; an empty container does nothing.
            if (lockFragment instanceof PatternLockFragment) {
                ((PatternLockFragment) lockFragment).resetPattern();
            } else if (lockFragment instanceof NumberLockFragment) {
                ((NumberLockFragment) lockFragment).clearPassword();
            }
        }
    }

    public void setIndicatorVisibility(int indicatorVisibility) {
        this.indicatorVisibility = indicatorVisibility;
        // Before the view exists this only stores the value, which onCreateView applies.
        if (rootView != null) {
            rootView.findViewById(R.id.wizard_indicator).setVisibility(indicatorVisibility);
        }
    }
}
