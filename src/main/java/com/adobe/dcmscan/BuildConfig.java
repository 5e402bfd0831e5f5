package com.adobe.dcmscan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.adobe.dcmscan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1111017;
  public static final String VERSION_NAME = "1.1.1";
  public static final int BRANCH_BUILD_NUM = 31017;
  public static final String DIST_TYPE = "store";
}
