package com.quavilio.app.sdk;

/**
 * All fields are compile-time constants, so callers inline their values; changing one means
 * rebuilding those callers too.
 */
public final class SdkBuildConfig {
    public static final String PACKAGE_NAME = "com.quavilio.app.sdk";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String SCOPE_GLOBAL_NOID = "globalNoid";
    public static final String SCOPE_GLOBAL = "global";
    public static final String SCOPE_NOID = "noid";
    public static final String KEY_X = "x";
    public static final String KEY_K = "k";
    public static final String KEY_G = "g";
    public static final String KEY_ZERO = "0";
    public static final String KEY_A = "a";
    public static final String KEY_AA = "aa";
    public static final String VERSION_NAME = "9.0.0";
}
