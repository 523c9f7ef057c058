package com.solsanor.gopro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.gopro.goprovr";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gopro";
  public static final int VERSION_CODE = 151;
  public static final String VERSION_NAME = "1.0.151";
}
