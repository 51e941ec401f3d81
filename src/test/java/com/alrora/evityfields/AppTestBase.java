package com.alrora.evityfields;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrora.evityfields.onboarding.OnboardingActivity;
import com.alrora.evityfields.onboarding.units.SelectUnitActivity;
import com.alrora.evityfields.standin.backend.BackendStandIn;
import com.alrora.evityfields.standin.nfc.StandInDevice;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The app as Robolectric starts it from the manifest, pointed at the backend stand-in, on a device
 * with NFC.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendStandIn backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = BackendStandIn.startShared();
    }

    @Before
    public void giveDeviceNfc() {
        StandInDevice.enableNfc(app());
    }

    protected static Application app() {
        return (Application) RuntimeEnvironment.getApplication();
    }

    protected static void logIn(String user) {
        app().getAuthenticationManager().requestAuthentication(user, "secret");
        waitFor("log in", () -> app().getAuthenticationManager().isAuthenticated());
    }

    protected static OnboardingActivity startOnboarding() {
        return Robolectric.buildActivity(OnboardingActivity.class).setup().get();
    }

    /**
     * Logs in with one organization, which is taken at once, skips the facility and waits for the
     * prompt to tap the device.
     */
    protected static OnboardingActivity onboardWithoutFacility() {
        logIn("solo");
        OnboardingActivity onboarding = startOnboarding();
        waitFor("organization taken", () -> cardShows(onboarding, R.id.selectOrganization, "North Care"));
        onboarding.findViewById(R.id.skipButton).performClick();
        waitFor("scan prompt", () -> cardShows(onboarding, R.id.showConfig,
                onboarding.getString(R.string.onboarding_scan_device_read_config_instruction)));
        return onboarding;
    }

    /**
     * Opens the activity that the given one started for a result, as Android would.
     */
    protected static <T extends Activity> T openStarted(Activity from, Class<T> type) {
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * Hands the finished activity's result back to the one that started it.
     */
    protected static void returnResult(Activity from, Activity to) {
        ShadowActivity.IntentForResult started = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(started.intent, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /**
     * Clicks the list row that shows the name, once the list has loaded.
     */
    protected static void clickRow(SelectUnitActivity<?> picker, String name) {
        row(picker, name).performClick();
    }

    protected static View row(SelectUnitActivity<?> picker, String name) {
        waitFor("row " + name, () -> showsText(picker.list, name));
        for (int i = 0; i < picker.list.getChildCount(); i++) {
            if (showsText(picker.list.getChildAt(i), name)) {
                return picker.list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + name);
    }

    protected static boolean cardShows(Activity activity, int cardId, String text) {
        return showsText(activity.findViewById(cardId), text);
    }

    /**
     * Runs the main looper, which the state machines' guards and the backend answers reach, until
     * the condition holds.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting for " + what);
    }

    /**
     * Whether a shown view under root has exactly this text.
     */
    protected static boolean showsText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (showsText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
