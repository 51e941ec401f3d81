package com.alrora.evityfields.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.alrora.evityfields.AppTestBase;
import com.alrora.evityfields.R;
import com.alrora.evityfields.onboarding.OnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // Confirms the manifest makes LoginActivity the launcher entry before building it with
        // that very intent.
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    private static void logIn(LoginActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.userName)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.logInButton).performClick();
    }

    private static boolean startedOnboarding(Activity activity) {
        // peek leaves the recorded intent in place, so later checks on the same activity still see
        // it.
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(OnboardingActivity.class.getName());
    }

    @Test
    public void logInOpensOnboardingAndLaterSkipsTheForm() {
        LoginActivity activity = launch();
        assertNotNull(activity.findViewById(R.id.userName));
        assertNotNull(activity.findViewById(R.id.password));
        assertNotNull(activity.findViewById(R.id.logInButton));
        logIn(activity, "tech", "secret");
        waitFor("onboarding", () -> startedOnboarding(activity));
        assertTrue(app().getAuthenticationManager().isAuthenticated());

        // The first log in stays in the shared Application, so this second launch is expected to
        // skip its form and forward immediately.
        LoginActivity again = launch();
        assertTrue(startedOnboarding(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void wrongOrEmptyCredentialsShowLoginFailed() {
        LoginActivity activity = launch();
        String failed = activity.getString(R.string.login_failed);
        logIn(activity, "tech", "wrong");
        waitFor("login failed", () -> showsText(activity.getWindow().getDecorView(), failed));

        LoginActivity empty = launch();
        logIn(empty, "", "secret");
        waitFor("login failed", () -> showsText(empty.getWindow().getDecorView(), failed));
        // Checked after both failure messages have shown, so neither activity may have started
        // onboarding up to this point.
        assertTrue(!startedOnboarding(activity) && !startedOnboarding(empty));
    }
}
