package com.quabeza.doctor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quabeza.doctor";
  public static final String BUILD_TYPE = "release";
  // Fields from the variant
  public static final String VERSION_NAME = "1.53.2";
  public static final int VERSION_CODE = 94;
}
