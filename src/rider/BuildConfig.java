package com.obviro.rider;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.obviro.rider";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "rider";
    /** Portal the app opens to when no portal has been remembered yet. */
    public static final String START_PATH = "/portal";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "2.0.0";
}
