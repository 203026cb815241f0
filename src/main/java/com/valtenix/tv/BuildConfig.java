package com.valtenix.tv;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bodle.tv";
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "2.0.0-platform";
}
