package com.valroren.blusensor.platform;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.valroren.blusensor.air";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 513;
    public static final String VERSION_NAME = "5.1.3";
}
