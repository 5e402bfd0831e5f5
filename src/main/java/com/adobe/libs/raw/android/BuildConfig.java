package com.adobe.libs.raw.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.adobe.libs.raw.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sans_emm";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
