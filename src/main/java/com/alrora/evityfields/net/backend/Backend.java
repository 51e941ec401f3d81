/*
 * Facade that callers use for backend operations. Each public method builds a NetRequest subclass
 * around the shared dispatcher and AuthenticationManager, wraps it in a CallbackCallable and
 * submits it to one single-thread executor. Requests therefore run one at a time, in submission
 * order, off the caller's thread. Results reach the callback on the executor thread and are also
 * available from the returned Future.
 */
package com.alrora.evityfields.net.backend;

import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NetRequest;
import com.alrora.evityfields.net.NetResponse;
import com.alrora.evityfields.net.login.Login;
import com.alrora.evityfields.net.login.LoginResponse;
import com.alrora.evityfields.net.onboarding.OnboardingConfig;
import com.alrora.evityfields.net.onboarding.RegisterDevice;
import com.alrora.evityfields.net.userinfo.facility.GetFacilities;
import com.alrora.evityfields.net.userinfo.organization.GetOrganizationsForUser;
import com.alrora.evityfields.net.userinfo.organization.Organization;
import com.alrora.evityfields.ui.model.UnitTree;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Backend {

    private static final String TAG = Backend.class.getSimpleName();
    private final BackendRequestDispatcher dispatcher;
    private final AuthenticationManager authenticationManager;

    /**
     * A single thread means a dispatcher used only through this Backend, such as the caching one,
     * is called from that thread alone.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public Backend(BackendRequestDispatcher dispatcher, AuthenticationManager authenticationManager) {
        this.dispatcher = dispatcher;
        this.authenticationManager = authenticationManager;
    }

    /**
     * pageIndex and pageSize pass unchanged to the dispatcher and become part of the cache key in
     * CachedBackendRequestDispatcher.
     */
    public Future<NetResponse<Organization[]>> getOrganizationsForUser(int pageIndex, int pageSize, BackendResponseCallback<NetResponse<Organization[]>> callback) {
        Logger.d(TAG, "getOrganizationsForUser");
        GetOrganizationsForUser getOrganizationsForUser = new GetOrganizationsForUser(authenticationManager, dispatcher, pageIndex, pageSize);
        return addToDispatchQueue(getOrganizationsForUser, callback);
    }

    public Future<NetResponse<OnboardingConfig>> registerDevice(String deviceId,
                                                                String ownerUnitId,
                                                                String serialNumber,
                                                                int deviceType,
                                                                String facilityId,
                                                                String deviceName,
                                                                String description,
                                                                BackendResponseCallback<NetResponse<OnboardingConfig>> callback) {
        Logger.d(TAG, "registerDevice");
        // RegisterDevice takes ownerUnitId before deviceId, the reverse of this method's order.
        RegisterDevice registerDeviceRequest = new RegisterDevice(authenticationManager,
                dispatcher,
                ownerUnitId,
                deviceId,
                serialNumber,
                deviceType,
                facilityId,
                deviceName,
                description);
        return addToDispatchQueue(registerDeviceRequest, callback);
    }

    /**
     * The callback may be null. Future.get returns the same NetResponse the callback receives; if
     * the request throws, the callback is skipped and the Future fails with ExecutionException.
     */
    private <ResultType> Future<NetResponse<ResultType>> addToDispatchQueue(NetRequest<ResultType, ?> netRequest, BackendResponseCallback<NetResponse<ResultType>> callback) {
        // Use a callable wrapper in order to call the callback after completing the operation
        return executor.submit(new CallbackCallable<ResultType>(netRequest, callback));
    }

    /**
     * The Future is discarded, so the callback is the only way to get the login result. Login is
     * built without the AuthenticationManager.
     */
    public void login(String username, String password, BackendResponseCallback<NetResponse<LoginResponse>> responseCallback) {
        addToDispatchQueue(new Login(dispatcher, username, password), responseCallback);
    }

    /**
     * The UnitTree result comes from the request's converter applied to the dispatcher's
     * TreeUnitDto.
     */
    public Future<NetResponse<UnitTree>> getFacilities(Organization organization, BackendResponseCallback<NetResponse<UnitTree>> responseCallback) {
        Logger.d(TAG, "getFacilities");
        return addToDispatchQueue(new GetFacilities(authenticationManager, dispatcher, organization), responseCallback);
    }
}
