/*
 * Shows a form for a security question, its answer and an email address, with a finish button
 * enabled only while all three trimmed fields are non-empty. Focus and text listeners keep the
 * button state and error marks current as the user types. The click handler re-checks each field
 * in order, then the email format. Only when all pass does it ask the host activity, if it is a
 * WizardNavigator, to show this fragment. Step and indicator visibility may be set before or after
 * the view exists: they are stored in fields and applied in onCreateView.
 */
package app.lock.core;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivanix.applock.view.StartUpWizardIndicatorView;
import com.brivanix.applock.R;

/**
 * 密保设置页：密保问题、密保答案和密保邮箱
 */
public class SecuritySettingsFragment extends Fragment {
    private View rootView;
    /**
     * Wizard step shown by the indicator, applied only within the range checked in
     * refreshIndicator.
     */
    private int currentStep;
    /**
     * Defaults to 0, which is View.VISIBLE, until setIndicatorVisibility is called.
     */
    private int indicatorVisibility;

    public SecuritySettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.security_settings_layout, container, false);
        //指示器
        refreshIndicator();
        // Visibility stored earlier is applied here because setIndicatorVisibility skips the view
        // while rootView is null.
        View indicator = rootView.findViewById(R.id.wizard_indicator);
        indicator.setVisibility(indicatorVisibility);

        //初始化密保问题控件
        final EditText questionView = (EditText) rootView.findViewById(R.id.security_question);
        //初始化密保答案控件
        final EditText answerView = (EditText) rootView.findViewById(R.id.security_answer);
        //初始化邮箱控件
        final EditText emailView = (EditText) rootView.findViewById(R.id.security_email);
        //初始化完成按钮
        final Button button = (Button) rootView.findViewById(R.id.wizard_finish);

        //设置焦点改变监听器，用于editText之间跳转时候，判空提示
        View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only when a field loses focus: its text is written back trimmed, and an
                // empty field gets a snackbar naming it and disables the button.
                if (v instanceof EditText) {
                    EditText edit = (EditText) v;
                    String input = edit.getText().toString().trim();
                    if (!hasFocus) {
                        // This setText fires the text watchers, so afterTextChanged also
                        // recomputes the button state.
                        edit.setText(input);
                        // Read after the trimmed write-back, so the field that just lost focus is
                        // checked in trimmed form.
                        String question = questionView.getText().toString().trim();
                        String answer = answerView.getText().toString().trim();
                        String email = emailView.getText().toString().trim();
                        if (input.isEmpty()) {
                            if (edit == questionView) {
                                Resources rs = getResources();
                                // error_empyt_input is a format string filled with the field's
                                // label.
                                Snackbar.make(v, String.format(rs.getString(R.string.error_empyt_input), rs.getString(R.string.security_question)), Snackbar.LENGTH_SHORT).show();
                                Snackbar.make(v, R.string.error_empty_security_question, Snackbar.LENGTH_SHORT).show();
                                button.setEnabled(false);
                            } else if (edit == answerView) {
                                Resources rs = getResources();
                                Snackbar.make(v, String.format(rs.getString(R.string.error_empyt_input), rs.getString(R.string.security_answer)), Snackbar.LENGTH_SHORT).show();
                                button.setEnabled(false);
                            } else if (edit == emailView) {
                                Resources rs = getResources();
                                Snackbar.make(v, String.format(rs.getString(R.string.error_empyt_input), rs.getString(R.string.security_email)), Snackbar.LENGTH_SHORT).show();
                                button.setEnabled(false);
                            }
                        } else if (!question.isEmpty() && !answer.isEmpty() && !email.isEmpty()) {
                            button.setEnabled(true);
                        }
                    }
                }
            }
        };
        //设置焦点监听器
        questionView.setOnFocusChangeListener(onFocusChangeListener);
        answerView.setOnFocusChangeListener(onFocusChangeListener);
        emailView.setOnFocusChangeListener(onFocusChangeListener);

        // One watcher per field so onTextChanged can clear that field's own error mark.
        class MyTextWatcher implements TextWatcher {

            private EditText editText;

            MyTextWatcher(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clears any error set by the click handler as soon as the field's text changes,
                // including changes made by setText.
                editText.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit: the button is enabled only when all three trimmed values
                // are non-empty; e.g. an answer of only spaces keeps it disabled.
                String question = questionView.getText().toString().trim();
                String answer = answerView.getText().toString().trim();
                String email = emailView.getText().toString().trim();
                if (question.isEmpty() || answer.isEmpty() || email.isEmpty()) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
            }
        }

        //设置文本监听器，实时监听文本输入的变化
        questionView.addTextChangedListener(new MyTextWatcher(questionView));
        answerView.addTextChangedListener(new MyTextWatcher(answerView));
        emailView.addTextChangedListener(new MyTextWatcher(emailView));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order question, answer, email, email format; only the first
                // failure is reported.
                String question = questionView.getText().toString().trim();
                String answer = answerView.getText().toString().trim();
                String email = emailView.getText().toString().trim();
                String error = null;
                Resources rs = getResources();
                if (question.isEmpty()) {
                    // Writing the trimmed, empty text before setError matters: setText fires
                    // onTextChanged, which clears errors, so the reverse order would wipe the
                    // error just set; it also clears whitespace-only input.
                    questionView.setText(question);
                    error = String.format(rs.getString(R.string.error_empyt_input), rs.getString(R.string.security_question));
                    questionView.setError(error);
                    Snackbar.make(v, error, Snackbar.LENGTH_SHORT).show();
                    button.setEnabled(false);
                } else if (answer.isEmpty()) {
                    answerView.setText(answer);
                    error = String.format(getResources().getString(R.string.error_empyt_input), rs.getString(R.string.security_answer));
                    answerView.setError(error);
                    Snackbar.make(v, error, Snackbar.LENGTH_SHORT).show();
                    button.setEnabled(false);
                } else if (email.isEmpty()) {
                    emailView.setText(email);
                    error = String.format(getResources().getString(R.string.error_empyt_input), rs.getString(R.string.security_email));
                    emailView.setError(error);
                    Snackbar.make(v, error, Snackbar.LENGTH_SHORT).show();
                    button.setEnabled(false);
                    //校验邮箱合法性
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Snackbar.make(v, getResources().getString(R.string.error_invalid_email), Snackbar.LENGTH_SHORT).show();
                    emailView.setError(getResources().getString(R.string.error_invalid_email));
                    button.setEnabled(false);
                } else if (!question.isEmpty() && !answer.isEmpty() && !email.isEmpty()) {
                    FragmentActivity activity = getActivity();
                    if (activity instanceof WizardNavigator) {
                        ((WizardNavigator) activity).showFragment(SecuritySettingsFragment.this);
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Always stored; pushed to the indicator only once the view exists, otherwise onCreateView
     * applies it.
     */
    public void setCurrentStep(int step) {
        currentStep = step;
        if (rootView != null) {
            refreshIndicator();
        }
    }

    /**
     * Steps outside 0 to max_step_length - 1 leave the indicator unchanged; e.g. with a max of 3,
     * step 3 is ignored. Needs rootView, so it runs only from onCreateView or after it.
     */
    private void refreshIndicator() {
        StartUpWizardIndicatorView indicator = (StartUpWizardIndicatorView) rootView.findViewById(R.id.wizard_indicator);
        if (currentStep >= 0 && currentStep < getResources().getInteger(R.integer.max_step_length)) {
            indicator.setCurrentStep(currentStep);
        }
    }

    /**
     * Like setCurrentStep, stores the value and applies it at once only if the view exists.
     */
    public void setIndicatorVisibility(int visibility) {
        indicatorVisibility = visibility;
        if (rootView != null) {
            View indicator = rootView.findViewById(R.id.wizard_indicator);
            indicator.setVisibility(visibility);
        }
    }
}
