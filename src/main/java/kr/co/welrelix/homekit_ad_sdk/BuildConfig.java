package kr.co.welrelix.homekit_ad_sdk;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "kr.co.welrelix.homekit_ad_sdk";
    public static final String BUILD_TYPE = "release";
    // Field from default config.
    public static final String VERSION_NAME = "1.0";
}
