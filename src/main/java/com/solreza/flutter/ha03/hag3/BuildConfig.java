package com.solreza.flutter.ha03.hag3;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.solreza.flutter.ha03.hag3";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 351;
  public static final String VERSION_NAME = "1.6.36";
}
