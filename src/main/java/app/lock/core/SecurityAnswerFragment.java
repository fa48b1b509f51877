/*
 * Asks the user to answer the stored security question and hands the answer to the activity. The
 * question text comes from the "security_question" key of the default shared preferences, shown as
 * empty when missing. The Next button follows the answer field, enabled only while it holds text,
 * and a click passes the answer to the activity if it is an AnswerListener. Indicator visibility
 * may be set before or after the view exists; it is stored and applied in both cases.
 */
package app.lock.core;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.applock.view.StartUpWizardIndicatorView;
import com.brivanix.applock.R;

public class SecurityAnswerFragment extends Fragment {
    /**
     * Never set in this class, so the indicator is given its default of 0.
     */
    private int step;
    private View rootView;
    /**
     * Defaults to 0, which is View.VISIBLE, so the indicator shows unless setIndicatorVisibility
     * says otherwise.
     */
    private int indicatorVisibility;

    public SecurityAnswerFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.security_answer_check_layout, container, false);
        // Needs rootView, so it must come after the inflate above.
        updateIndicator();
        final TextView mTextQuestion = (TextView) rootView.findViewById(R.id.security_question);
        final EditText mEditAnswer = (EditText) rootView.findViewById(R.id.security_answer);
        final Button nextButton = (Button) rootView.findViewById(R.id.security_next);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        mTextQuestion.setText(preferences.getString("security_question", ""));
        // Applies a value set before the view existed; later changes go through
        // setIndicatorVisibility.
        rootView.findViewById(R.id.wizard_indicator).setVisibility(indicatorVisibility);
        mEditAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Rechecks on focus loss as well as on each edit, so the button matches the field
                // even if text changed without the watcher firing.
                if (!hasFocus) {
                    String answer = mEditAnswer.getText().toString();
                    nextButton.setEnabled(!answer.isEmpty());
                }
            }
        });

        mEditAnswer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String answer = s.toString();
                // Any non-empty text counts, including spaces only.
                nextButton.setEnabled(!answer.isEmpty());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the field again rather than the captured one; both are the same view.
                String answer = ((EditText) rootView.findViewById(R.id.security_answer)).getText().toString();
                FragmentActivity activity = getActivity();
                // Without an AnswerListener activity the click does nothing.
                if (activity instanceof AnswerListener) {
                    ((AnswerListener) activity).onAnswerSet(answer);
                }
            }
        });

        return rootView;
    }

    private void updateIndicator() {
        StartUpWizardIndicatorView indicatorView = (StartUpWizardIndicatorView) rootView.findViewById(R.id.wizard_indicator);
        // Out-of-range steps leave the indicator as it was; with max_step_length at 4, steps 0 to
        // 3 are shown and 4 or -1 are ignored.
        if (step >= 0 && step < getResources().getInteger(R.integer.max_step_length)) {
            indicatorView.setCurrentStep(step);
        }
    }

    public void setIndicatorVisibility(int indicatorVisibility) {
        this.indicatorVisibility = indicatorVisibility;
        // Before onCreateView the value is only stored and applied when the view is made.
        if (rootView != null) {
            rootView.findViewById(R.id.wizard_indicator).setVisibility(indicatorVisibility);
        }
    }
}
