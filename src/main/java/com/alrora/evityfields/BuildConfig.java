package com.alrora.evityfields;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final String BACKEND_URL = System.getProperty("evityfields.backendUrl", "https://deviceconfig.example/");
    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.alrora.wlrfields.prod";

    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prod";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.1.4 local build PROD";

    public final static boolean CACHE_NETWORK_RESPONSES = true;
    public final static long CACHE_TIME_SECONDS = 180;
    public final static boolean MOCK_DEVICE = Boolean.parseBoolean(System.getProperty("evityfields.mockDevice", "false"));
    public final static boolean FEATURE_WIPE_ONBOARDING_ENABLED = false;
    public final static boolean ENABLE_LOGGING = false;
    public final static boolean MOCK_BACKEND = false;
    public final static int NFC_LIB_TARGET_VERSION = 10;
}
