package com.adobe.libs.buildingblocks;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.adobe.libs.buildingblocks";
  public static final String BUILD_TYPE = "release";
  public static final String DIST_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 160000100;
  public static final String VERSION_NAME = "1.0.0";
  public static final int BRANCH_BUILD_NUM = 20058;
}
