package com.alrora.evityfields;

import com.alrora.evityfields.device.DeviceAdapter;
import com.alrora.evityfields.device.mock.MockDeviceAdapter;

/**
 * This extends AppConfigContract, which has package private
 * methods, thus it can only be implemented from
 * within the same package.
 */
class AppConfig extends AppConfigContract {

    /**
     * Application.onCreate runs this before it reads any other config getter.
     */
    @Override
    void init(Application app) {
        // Swap out implementations here.
        // Optionally inject class instances into the application class,
        // by setting them in the overridden methods.
    }

    @Override
    DeviceAdapter getDeviceAdapter() {
        return BuildConfig.MOCK_DEVICE ? MockDeviceAdapter.getInstance() : null;
    }
}
