package com.dramelix.fileshare;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dramelix.fileshare";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "12.10.40923";
  public static final int VERSION_CODE = 147;
}
