package com.adobe.reader;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.adobe.reader";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "sans_emm";
    public static final int VERSION_CODE = 176958;
    public static final String VERSION_NAME = "17.3.1.176958";
    public static final boolean PDF_NEXT_BETA1_FTE = false;
}
