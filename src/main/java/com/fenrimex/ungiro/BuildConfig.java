package com.fenrimex.ungiro;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.fenrimex.ungiro";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 213371850;
    public static final String VERSION_NAME = "4.11.2";
}
