/*
 * Asks for the security email when checking it and passes what was typed to the activity. The Next
 * button is enabled only while the field holds text, checked both on focus loss and after each
 * edit. A click hands the text to the activity if it is an EmailListener, which decides whether it
 * matches; showWrongEmailError is how a mismatch is shown.
 */
package app.lock.core;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.brivanix.applock.R;

public class SecurityEmailCheckFragment extends Fragment {
    private View rootView;

    public SecurityEmailCheckFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.security_email_check_layout, container, false);
        // Has an empty body, so no step is set on the indicator here.
        updateIndicator();
        final EditText mEditEmail = (EditText) rootView.findViewById(R.id.security_email);
        final Button nextButton = (Button) rootView.findViewById(R.id.security_next);
        mEditEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only when focus leaves, so typing without the watcher firing still updates the
                // button.
                if (!hasFocus) {
                    String email = mEditEmail.getText().toString();
                    nextButton.setEnabled(!email.isEmpty());
                }
            }
        });

        mEditEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String email = s.toString();
                // Whitespace alone counts as text and enables the button.
                nextButton.setEnabled(!email.isEmpty());
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = ((EditText) rootView.findViewById(R.id.security_email)).getText().toString();
                FragmentActivity activity = getActivity();
                // Nothing happens unless the activity implements EmailListener.
                if (activity instanceof EmailListener) {
                    ((EmailListener) activity).onEmailSet(email);
                }
            }
        });

        return rootView;
    }

    private void updateIndicator() {
    }
    public void showWrongEmailError() {
        // getView must be non-null, so call it only while the view exists.
        Snackbar.make(getView(), R.string.error_wrong_security_email, Snackbar.LENGTH_SHORT).show();
    }
}
