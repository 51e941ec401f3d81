package com.alrora.evityfields;

import com.jayway.annostatemachine.StateMachineEventListener;
import com.alrora.evityfields.device.DeviceAdapter;
import com.alrora.evityfields.logging.LoggerStateMachineLogger;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;
import com.alrora.evityfields.onboarding.OnboardingActivity;

/**
 * Default application config.
 *
 * Don't create instances of this class, but extend and overwrite it for use.
 * Don't set any values or instances in here.
 */
abstract class AppConfigContract {

    /**
     * Called in the beginning of {@link Application#onCreate()}.
     * @param app the app instance.
     */
    abstract void init(Application app);

    /**
     * Each call returns a new logger named after the onboarding activity; Application reads it
     * once per onCreate.
     */
    StateMachineEventListener getOnboardingStateMachineListener() {
        return new LoggerStateMachineLogger(OnboardingActivity.class.getSimpleName());
    }


    // optional override.
    // if this returns null, the default Retrofit based dispatcher is used.
    BackendRequestDispatcher getBackendDispatcher() {
        // A dispatcher returned here is still wrapped by the response cache when caching is
        // enabled in the build config.
        return null;
    }

    // optional override.
    // if this returns null, the default {@link WLRIIDeviceAdapter} is used.
    DeviceAdapter getDeviceAdapter() {
        return null;
    }
}
