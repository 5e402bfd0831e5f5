package com.adobe.libs.services;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public final static boolean DEBUG = false;
    public final static String APPLICATION_ID = "com.adobe.libs.services";
    public final static String BUILD_TYPE = "release";
    public final static String FLAVOR = "sans_emm";
    public final static int VERSION_CODE = -1;
    public final static String VERSION_NAME = "";
}
