/*
 * Registers a device with the backend, using the current authorization token and the fields given
 * at construction, and returns the onboarding configuration. The constructor's converter rejects a
 * null body with IllegalArgumentException instead of passing null on. A 409 response is mapped to
 * AlreadyOnboardedError and logs the commands needed to offboard the device by hand. Every other
 * status falls back to NetRequest's default error mapping.
 */
package com.alrora.evityfields.net.onboarding;

import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NetError;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;

import java.io.IOException;

public class RegisterDevice extends NetRequest<OnboardingConfig, OnboardingConfig> {
    private final String ownerUnitId;
    private final String deviceId;
    private final String serialNumber;
    private final int deviceType;
    private final String facilityId;
    private final String name;
    private final String description;
    /**
     * HTTP 409 Conflict, the only status this class maps itself.
     */
    private static final int RESPONSE_CODE_CONFLICT = 409;
    private static final String TAG = RegisterDevice.class.getSimpleName();
    // Stands in for the access token so that it never reaches the log
    private static final String AUTHORIZATION_PLACEHOLDER = "THE_AUTHORIZATION";

    public RegisterDevice(AuthenticationManager authenticationManager,
                          BackendRequestDispatcher backendRequestDispatcher,
                          String ownerUnitId,
                          String deviceId,
                          String serialNumber,
                          int deviceType,
                          String facilityId,
                          String name,
                          String description) {
        super(data -> {
                    if (data == null) {
                        throw new IllegalArgumentException("No data returned");
                    }
                    return data;
                },
                authenticationManager,
                backendRequestDispatcher);
        this.ownerUnitId = ownerUnitId;
        this.deviceId = deviceId;
        this.serialNumber = serialNumber;
        this.deviceType = deviceType;
        this.facilityId = facilityId;
        this.name = name;
        this.description = description;
    }

    @Override
    protected Result<OnboardingConfig> sendRequest(BackendRequestDispatcher requestDispatcher) throws IOException {
        // getAuthorization is read when the request is sent, not at construction. facilityId may
        // be null or empty, in which case the dispatcher attaches no facility.
        return requestDispatcher.registerDevice(getAuthorization(),
                ownerUnitId,
                deviceId,
                serialNumber,
                deviceType,
                facilityId,
                name,
                description);
    }

    @Override
    protected NetError getError(OnboardingConfig data, int responseCode) {
        if (responseCode == RESPONSE_CODE_CONFLICT) {
            // Debug-level messages only, logged in order: the conflict details, then a search
            // command that finds the backend's id for this device, then a delete command that uses
            // that id.
            Logger.d(TAG, String.format("Conflict registering device:\n" +
                            "Device id: %s\n" +
                            "Owner unit id:%s\n" +
                            "Authorization:%s",
                    deviceId,
                    ownerUnitId,
                    AUTHORIZATION_PLACEHOLDER));
            // The search filters by this deviceId within ownerUnitId and takes the first page of
            // up to 100. Its result supplies the id the delete step needs.
            Logger.d(TAG, String.format("Steps to offboard manually:\n" +
                            "Get Navigator Device Id:\n" +
                            "curl -X POST --header 'Content-Type: application/json-patch+json' --header 'Accept: application/json' --header 'Authorization: %s' --header 'OwnerUnitId: %s' -d '{\"searchOrder\": {    \"by\": \"DeviceId\",    \"order\": \"Asc\"  },   \"filterDeviceId\": \"%s\",   \"pageIndex\": 0,   \"pageSize\": 100 }' 'http://api.backend-test.example/navigator/api/device/search'",
                    AUTHORIZATION_PLACEHOLDER,
                    ownerUnitId,
                    deviceId));
            // The delete addresses the device by the backend's own id, not by deviceId, which is
            // why the search step must run first.
            Logger.d(TAG, String.format("Call offboard with the Navigator Device Id retrieved in the previous step\n" +
                            "curl -X DELETE --header 'Authorization: %s' --header 'OwnerUnitId: %s' 'http://api.backend-test.example/navigator/api/device/%s'",
                    AUTHORIZATION_PLACEHOLDER,
                    ownerUnitId,
                    "THE_DEVICE_ID"));
            // A dedicated subclass lets callers tell an existing registration apart from other
            // failures with instanceof.
            return new AlreadyOnboardedError();
        } else {
            return super.getError(data, responseCode);
        }
    }

    /**
     * Fixed to Type.Conflict and 409. The package-private constructor keeps creation inside this
     * package.
     */
    public static class AlreadyOnboardedError extends NetError {
        AlreadyOnboardedError() {
            super(Type.Conflict, RESPONSE_CODE_CONFLICT);
        }
    }
}
