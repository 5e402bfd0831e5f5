package com.adobe.dcmscan.util;

import android.content.Context;
import android.util.Log;

import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;

import java.io.File;
import java.io.IOException;

/**
 * The image files of the scan pages: they live in one private folder of the app.
 */
public class ImageFileHelper {

    private static final String LOG_TAG = "ImageFileHelper";
    private static final String IMAGE_FOLDER = "dcmscan";

    private static File getImageFolder(Context context) {
        return new File(context.getFilesDir(), IMAGE_FOLDER);
    }

    /**
     * @return a new, empty JPEG file of its own name, or null when none can be made.
     */
    public static File newImageFile(Context context) {
        File folder = getImageFolder(context);
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                return null;
            }
            return File.createTempFile("page", ".jpg", folder);
        } catch (IOException e) {
            ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Deletes the image files that no page of the current document uses.
     */
    public static void deleteUnusedImageFiles(Context context) {
        File[] files = getImageFolder(context).listFiles();
        if (files == null) {
            return;
        }
        Document document = DocumentSingleton.getInstance().document;
        for (File file : files) {
            try {
                File canonicalFile = file.getCanonicalFile();
                boolean used = false;
                if (document != null) {
                    for (Page page : document.pages) {
                        if (page.usesFile(canonicalFile)) {
                            used = true;
                            break;
                        }
                    }
                }
                if (!used) {
                    file.delete();
                }
            } catch (IOException e) {
                ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }
    }
}
