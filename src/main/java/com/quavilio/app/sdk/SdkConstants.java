/*
 * Holds fixed build settings as public static final values: a debug switch set to false, the
 * release build type, the package name, three flavor names, short code strings and the version
 * name.
 */
package com.quavilio.app.sdk;

public final class SdkConstants {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String PACKAGE_NAME = "com.quavilio.app.sdk";
  public static final String FLAVOR_GLOBAL_NOAD = "globalNoad";
  public static final String FLAVOR_GLOBAL = "global";
  public static final String FLAVOR_NOAD = "noad";
  public static final String CODE_X = "x";
  public static final String CODE_N = "n";
  public static final String CODE_G = "g";
  public static final String CODE_ZERO = "0";
  public static final String CODE_A = "a";
  public static final String CODE_AA = "aa";
  public static final String VERSION_NAME = "9.0.0";
}
