/*
 * Shared constants for the download and image helpers: file extensions and MIME types for the
 * formats handled, a version string, byte-size multipliers and a fallback download file name. The
 * private constructor keeps the class from being instantiated.
 */
package com.adobe.libs.buildingblocks.utils;

public final class BBConstants
{

    // File format related strings
    public final static String PDF_EXTENSION_STR = ".pdf";
    public final static String ILLUSTRATOR_EXTENSION_STR = "ai";
    public final static String POSTSCRIPT_EXTENSION_STR = "ps";
    public final static String INDESIGN_EXTENSION_STR = "indd";
    public final static String PUB_EXTENSION_STR = "pub";
    public final static String GIF_MIMETYPE_STR = "image/gif";
    public final static String PDF_MIMETYPE_STR = "application/pdf";
    public final static String ILLUSTRATOR_MIMETYPE_STR = "application/illustrator";
    public final static String POSTSCRIPT_MIMETYPE_STR = "application/postscript";
    public final static String INDESIGN_MIMETYPE_STR = "application/x-indesign";
    public final static String PUB_MIMETYPE_STR = "application/vnd.ms-publisher";
    public final static String GENERIC_MIMETYPE_STR = "*/*";

    public final static String ANDROID_VERSION_4_4_2_STRING = "4.4.2";
    public static final int KILO_VALUE = 1024;
    /**
     * 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int MEGA_VALUE = KILO_VALUE * KILO_VALUE;

    /**
     * Used by BBDownloadFileAsyncTask when a provider's display name reduces to nothing usable as
     * a file name.
     */
    public static final String DOWNLOAD_FILE_NAME = "downloaded_file";

    private BBConstants() { }
}
