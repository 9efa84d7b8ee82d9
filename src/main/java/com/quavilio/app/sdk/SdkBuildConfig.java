/*
 * Holds the SDK's build values as compile-time constants; nothing is computed, and the compiler
 * copies each value into the code that reads it.
 */
package com.quavilio.app.sdk;

/**
 * Build constants of the SDK.
 */
public final class SdkBuildConfig {
  /**
   * A false compile-time constant lets the compiler drop any branch guarded by it.
   */
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavilio.app.sdk";
  public static final String BUILD_TYPE = "release";
  /**
   * Equals FLAVOR_GROUP followed by FLAVOR_TYPE with its first letter capitalized.
   */
  public static final String FLAVOR = "globalAd";
  public static final String VERSION_NAME = "9.0.0";
  public static final String FLAVOR_GROUP = "global";
  public static final String FLAVOR_TYPE = "ad";
  public static final String CONFIG_TAG_X = "x";
  public static final String CONFIG_TAG_A = "a";
  public static final String CONFIG_TAG_G = "g";
  public static final String CONFIG_TAG_ZERO = "0";
  /**
   * Holds the same string as CONFIG_TAG_A, so a lookup by value cannot tell the two apart.
   */
  public static final String CONFIG_TAG_A_ALT = "a";
  public static final String CONFIG_TAG_AA = "aa";
  public static final String PACKAGE_NAME = "com.quavilio.app.sdk";
  public static final String SCOPE_GLOBAL_NOID = "globalNoid";
  public static final String SCOPE_GLOBAL = "global";
  public static final String SCOPE_NOID = "noid";
  public static final String KEY_X = "x";
  public static final String KEY_K = "k";
  public static final String KEY_G = "g";
  public static final String KEY_ZERO = "0";
  public static final String KEY_A = "a";
  public static final String KEY_AA = "aa";
}
