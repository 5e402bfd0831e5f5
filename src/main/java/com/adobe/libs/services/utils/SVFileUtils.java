package com.adobe.libs.services.utils;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.libs.services.content.SVContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SVFileUtils {
    private SVFileUtils() { }

    /**
     * Returns "" instead of null when no type is found. The two Android-specific types are
     * converted, so "image/x-ms-bmp" becomes "image/bmp".
     */
    public static String getBlueHeronMimeTypeForFile(String fileName)
    {
            String fileMimeType = BBFileUtils.getMimeTypeForFile(fileName);

            if (fileMimeType != null) {
                if (fileMimeType.equals(SVConstants.BMP_ANDROID_MIMETYPE_STR))
                {
                    return SVConstants.BMP_MIMETYPE_STR;
                }
                if (fileMimeType.equals(SVConstants.PHOTOSHOP_ANDROID_MIMETYPE_STR))
                {
                    return SVConstants.PHOTOSHOP_MIMETYPE_STR;
                }
            } else {
                fileMimeType = "";
            }
            return fileMimeType;

    }

    /**
     * Loads the whole raw resource into memory and decodes it with the platform default charset,
     * which is UTF-8 on Android.
     */
    public static String readRawResourceInMemory(int resource) throws IOException
    {
        // First create a new InputStream to read the resource
        InputStream in = SVContext.getInstance().getAppContext().getResources().openRawResource(resource);
        // Create an output ByteArrayOutputStream
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Reads 1 KB at a time. read returns -1 only at end of stream, and only the bytes actually
        // read are written.
        byte[] buffer = new byte[1024];
        int length = 0;
        // Read bytes in the buffer
        while ((length = in.read(buffer)) != -1) {
            // Write bytes from the buffer into output stream
            baos.write(buffer, 0, length);
        }
        // Convert the collected bytes to a string
        String jsString = baos.toString();

        // close the input stream.
        in.close();
        // close the Output stream
        baos.close();
        return jsString;
    }

}
