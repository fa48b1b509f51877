/*
 * Collects the security email during setup. The field is prefilled with the first device account
 * name if there is one; otherwise Next starts disabled. Next and the keyboard's editor action
 * apply the same check: empty text only hides the keyboard, text matching Patterns.EMAIL_ADDRESS
 * hides it, and anything else shows an error on the field. Only Next goes on: with a
 * WizardNavigator activity it saves the text under "security_email" in the default shared
 * preferences and asks the activity to move on from this fragment.
 */
package app.lock.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.brivanix.applock.AppLockerApplication;
import com.crashlytics.android.Crashlytics;
import com.brivanix.applock.R;

public class SecurityEmailFragment extends Fragment {

    private View rootView;
    private TextView emailField;
    private Button nextButton;

    public SecurityEmailFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.security_email_step_layout, container, false);
        nextButton = (Button) rootView.findViewById(R.id.security_next);
        // emailField is still null at this point, but a click can only come after onCreateView
        // returns, by which time it is set.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                String email = emailField.getText().toString();
                // An empty field does not show an error, it only closes the keyboard.
                if(email.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                    // Without a WizardNavigator activity a valid email is neither saved nor acted
                    // on.
                    if(activity instanceof WizardNavigator){
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        // apply writes in the background, so the value is in memory at once and
                        // reaches disk later.
                        preferences.edit().putString("security_email", emailField.getText().toString()).apply();
                        ((WizardNavigator)activity).showFragment(SecurityEmailFragment.this);
                    }
                }else{
                    emailField.setError(getResources().getString(R.string.error_invalid_email));
                }
            }
        });
        emailField = (EditText) rootView.findViewById(R.id.security_email);
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                ((AppLockerApplication) getContext().getApplicationContext()).logEvent("mail", "check");
                String email = v.getText().toString();
                if(email.isEmpty()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }else if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }else{
                    emailField.setError(getResources().getString(R.string.error_invalid_email));
                }
                // Returning true consumes the action, so the keyboard does not run its default
                // handling.
                return true;
            }
        });
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit drops a shown error until the next check.
                emailField.setError(null);
                nextButton.setEnabled(editable.length() > 0);
            }
        });

        // Enabled up front so an account prefill can leave it on; the account lookup below turns
        // it off when none exist.
        nextButton.setEnabled(true);
        nextButton.requestFocus();

        try {
            AccountManager accountManager = AccountManager.get(getActivity());
            Account[] accounts = accountManager.getAccounts();
            if(accounts.length > 0) {
                // setText runs through the watcher above, which re-enables Next when the account
                // name is non-empty.
                emailField.setText(accounts[0].name);
            }else{
                nextButton.setEnabled(false);
            }
        }catch (Exception e) {
            Crashlytics.logException(e);
        }
        return rootView;
    }
}
