/*
 * Base for the app's activities: it logs lifecycle callbacks, redirects unauthenticated users to
 * the login screen, and exposes the authentication manager and backend held by the Application
 * object.
 */
package com.alrora.evityfields.ui.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.alrora.evityfields.Application;
import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.authentication.LoginActivity;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.backend.Backend;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(getClass().getSimpleName(), "onCreate");
        // Excluding LoginActivity keeps the login screen from redirecting to itself in a loop; the
        // redirect does not stop a subclass's onCreate from continuing after super returns.
        if (!(this instanceof LoginActivity) && !getAuthenticationManager().isAuthenticated()) {
            startActivity(new Intent(this, LoginActivity.class));
            finishAfterTransition();
        }
    }

    @Override
    protected void onResume() {
        Logger.d(getClass().getSimpleName(), "onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Logger.d(getClass().getSimpleName(), "onPause");
        super.onPause();
    }

    protected AuthenticationManager getAuthenticationManager() {
        // The cast throws ClassCastException unless the running application object is this app's
        // Application class.
        return ((Application) getApplication()).getAuthenticationManager();
    }

    protected Backend getBackend() {
        return ((Application) getApplication()).getBackend();
    }
}
