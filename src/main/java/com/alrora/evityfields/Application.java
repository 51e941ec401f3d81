/*
 * Builds the app's shared services once at process start and hands them out through getters.
 * onCreate first installs the log writer, then asks the static AppConfig for overrides, falling
 * back to built-in defaults for the device adapter and the backend dispatcher. It then wires the
 * authentication manager and the backend together, wrapping the dispatcher in a response cache
 * when the build config enables it. The backend and authentication manager live in static fields,
 * so injectBackend can replace them for every caller, while the device objects and the onboarding
 * listener belong to the instance and stay null until onCreate has run.
 */
package com.alrora.evityfields;

import com.jayway.annostatemachine.StateMachineEventListener;
import com.alrora.evityfields.authentication.AuthenticationManager;
import com.alrora.evityfields.device.DeviceAdapter;
import com.alrora.evityfields.device.DeviceCommunicator;
import com.alrora.evityfields.device.WLRII.WLRIIDeviceAdapter;
import com.alrora.evityfields.logging.AndroidLogWriter;
import com.alrora.evityfields.logging.Logger;
import com.alrora.evityfields.net.NavigatorRetrofitApi;
import com.alrora.evityfields.net.backend.Backend;
import com.alrora.evityfields.net.backend.BackendRequestDispatcher;
import com.alrora.evityfields.net.backend.CachedBackendRequestDispatcher;
import com.alrora.evityfields.net.backend.retrofit.RetrofitBackendDispatcher;
import com.alrora.evityfields.net.login.BackendAuthenticator;
import com.alrora.evityfields.utils.AndroidChronos;

import dk.dravavia.nfctool.nfc.NfcHandler;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Application extends android.app.Application {
    private final static String TAG = Application.class.getSimpleName();

    private static Backend backend;
    private static AuthenticationManager authenticationManager;

    private DeviceCommunicator deviceCommunicator;
    private DeviceAdapter deviceAdapter;

    private StateMachineEventListener onboardingStateMachineListener;
    /**
     * Created when the class loads, before onCreate; AppConfig's getDeviceAdapter returns the
     * shared mock adapter when BuildConfig.MOCK_DEVICE is true and null otherwise.
     */
    private static AppConfigContract appConfig = new AppConfig();

    @Override
    public void onCreate() {
        super.onCreate();

        // The log writer is set first so the onCreate log line and any logging done by the config
        // and components built below reach Android's log.
        Logger.setLogWriter(new AndroidLogWriter());
        Logger.d(TAG, "onCreate");

        appConfig.init(this);
        onboardingStateMachineListener = appConfig.getOnboardingStateMachineListener();
        deviceAdapter = appConfig.getDeviceAdapter();

        // A null adapter from the config means no override, so the NFC-based WLRII adapter with a
        // fresh NfcHandler is used; with MOCK_DEVICE true the mock instance is kept instead.
        if (deviceAdapter == null) {
            deviceAdapter = new WLRIIDeviceAdapter(new NfcHandler());
        }

        deviceCommunicator = new DeviceCommunicator(deviceAdapter);

        // setup authentication and the backend,
        // and configure with caching if enabled in build config.
        final BackendAuthenticator authenticator = new BackendAuthenticator();
        // The manager needs the authenticator now, but the authenticator can only be given the
        // backend at the end, because the backend itself is built from this manager.
        authenticationManager = new AuthenticationManager(authenticator);

        BackendRequestDispatcher dispatcher = appConfig.getBackendDispatcher();
        if (dispatcher == null) {
            dispatcher = initRetrofitBackendDispatcher();
        }

        // With the shown build constants caching is on, and 180 seconds becomes 180 * 1000L =
        // 180000 ms; the long literal keeps the multiplication in long arithmetic.
        if (BuildConfig.CACHE_NETWORK_RESPONSES) {
            dispatcher = new CachedBackendRequestDispatcher(
                    dispatcher, new AndroidChronos(), BuildConfig.CACHE_TIME_SECONDS * 1000L);
        }
        backend = new Backend(dispatcher, authenticationManager);
        // Must come last: this is the first point at which the backend exists, so only now can the
        // authenticator be handed the backend it sends login requests through.
        authenticator.init(backend);
    }

    /**
     * Setup the Retrofit based {@link BackendRequestDispatcher}.
     * <p>
     * If {@link BuildConfig#ENABLE_LOGGING} is set to true, the {@link HttpLoggingInterceptor} is added to the OkHttpClient
     * interceptors.
     *
     * @return the BackendRequestDispatcher used by the {@link Backend}.
     */
    private BackendRequestDispatcher initRetrofitBackendDispatcher() {
        // setup http traffic logging as needed.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        // When on, request and response bodies of every call through this client are logged.
        if (BuildConfig.ENABLE_LOGGING) {

            // set network logging to full.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);

            // http interceptor for all network traffic.
            httpClient.addInterceptor(logging);
        }

        // setup Retrofit instance for use with the rest api
        // of the config service.
        NavigatorRetrofitApi service = new Retrofit.Builder()
                .baseUrl(BuildConfig.BACKEND_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(httpClient.build())
                .build()
                .create(NavigatorRetrofitApi.class);


        // setup implementation to be used by the backend for dispatching requests.
        return new RetrofitBackendDispatcher(service);
    }

    /**
     * Does nothing unless BuildConfig.MOCK_BACKEND is true, which it is not in the shown build
     * config; when it does act, it replaces the static fields shared by all callers, so it only
     * wins over onCreate's values if it runs afterwards.
     */
    public static void injectBackend(Backend backend, AuthenticationManager authenticationManager) {
        if (BuildConfig.MOCK_BACKEND) {
            Application.backend = backend;
            Application.authenticationManager = authenticationManager;
        }
    }

    public AuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    public Backend getBackend() {
        return backend;
    }

    public DeviceCommunicator getDeviceCommunicator() {
        return deviceCommunicator;
    }

    public DeviceAdapter getDeviceAdapter() {
        return deviceAdapter;
    }

    public StateMachineEventListener getOnboardingStateMachineListener() {
        return onboardingStateMachineListener;
    }

    public static AppConfigContract getAppConfig() {
        return appConfig;
    }
}
