package com.lib.flutter_blue_plus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String LIBRARY_PACKAGE_NAME = "com.lib.flutter_blue_plus";
  public static final String BUILD_TYPE = "debug";

}
