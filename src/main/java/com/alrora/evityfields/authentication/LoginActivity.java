/*
 * Login screen: collects username and password, asks the AuthenticationManager to authenticate,
 * and shows a progress scrim while waiting. The activity registers itself as a listener, moves on
 * to onboarding when the status becomes AUTHORIZED, and shows a snackbar on an authentication
 * error. If the session is already authenticated on creation, it goes straight to onboarding
 * without binding views or registering.
 */
package com.alrora.evityfields.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.alrora.evityfields.R;
import com.alrora.evityfields.onboarding.OnboardingActivity;
import com.alrora.evityfields.ui.base.BaseActivity;

public class LoginActivity extends BaseActivity implements AuthenticationManager.Listener {

    @BindView(R.id.logInButton) protected Button logInButton;
    @BindView(R.id.userName) protected EditText userName;
    @BindView(R.id.password) protected EditText password;
    @BindView(R.id.root) protected ViewGroup root;
    @BindView(R.id.progressScrim) protected View progressIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // This check runs before ButterKnife.bind and addListener, so in that case the fields stay
        // unbound and onDestroy's removeListener finds no entry and does nothing.
        if (getAuthenticationManager().isAuthenticated()) {
            startOnboarding();
            return;
        }
        ButterKnife.bind(this);

        getAuthenticationManager().addListener(this);

        logInButton.setOnClickListener(v -> {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
            }

            triggerAuthentication();
        });


        // Pressing the keyboard's Go action on the password field behaves like tapping the login
        // button; returning true for Go marks the event as consumed, while other actions return
        // false and keep their default handling.
        password.setOnEditorActionListener((v, actionId, event) -> {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                //
                // Hide the keyboard
                //
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
                }

                triggerAuthentication();

                handled = true;
            }
            return handled;
        });
    }

    private void triggerAuthentication() {
        getAuthenticationManager().requestAuthentication(userName.getText().toString(),
                password.getText().toString());

        // Shown directly, since this runs from a click or editor action on the UI thread.
        showProgressIndicator();
    }


    @Override
    protected void onDestroy() {
        getAuthenticationManager().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onAuthenticationStatusUpdated(AuthenticationStatus authenticationStatus) {
        // Other statuses, such as UNAUTHORIZED, leave the screen as it is.
        if (authenticationStatus == AuthenticationStatus.AUTHORIZED) {
            hideProgressIndicator();
            startOnboarding();
        }
    }

    @Override
    public void onAuthenticationError() {
        hideProgressIndicator();
        Snackbar.make(root, R.string.login_failed, Snackbar.LENGTH_LONG).show();
    }

    private void startOnboarding() { 
        startActivity(new Intent(this, OnboardingActivity.class));
        finishAfterTransition();
    }

    private void showProgressIndicator() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    private void hideProgressIndicator() {
      // Listener callbacks can arrive on a background thread, for example the authenticator's
      // worker thread, so the view change is posted to the UI thread.
      runOnUiThread(() -> {
          progressIndicator.setVisibility(View.GONE);
      });
    }
}
