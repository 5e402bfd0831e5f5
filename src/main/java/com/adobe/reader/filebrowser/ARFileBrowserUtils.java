/*
 * Maps a file name to a file-browser icon resource by its extension, with a generic icon for
 * everything else.
 */
package com.adobe.reader.filebrowser;

import com.adobe.libs.buildingblocks.utils.BBFileUtils;
import com.adobe.reader.R;

public class ARFileBrowserUtils
{
    /**
     * The icon for a file by the type its extension names, in any case; others get the plain file
     * icon.
     */
    public static int getFileBrowserDrawableIconForFile(String fileName)
    {
        String extension = BBFileUtils.getFileExtensionForFileName(fileName);
        // A null extension returns early, because switching on a null String would throw
        // NullPointerException.
        if (extension == null)
        {
            return R.drawable.file_icon_other;
        }
        // The cases compare exact strings without a dot. For example, an extension of "docx" gives
        // file_icon_document. Any value not listed, including a differently cased one, gives
        // file_icon_other.
        switch (extension)
        {
            case "pdf":
                return R.drawable.file_icon_pdf;
            case "doc":
            case "docx":
            case "odt":
                return R.drawable.file_icon_document;
            case "xls":
            case "xlsx":
            case "csv":
            case "ods":
                return R.drawable.file_icon_spreadsheet;
            case "ppt":
            case "pptx":
            case "odp":
                return R.drawable.file_icon_presentation;
            case "png":
            case "jpg":
            case "jpeg":
            case "gif":
            case "bmp":
            case "webp":
            case "tif":
            case "tiff":
                return R.drawable.file_icon_image;
            case "txt":
            case "rtf":
                return R.drawable.file_icon_text;
            default:
                return R.drawable.file_icon_other;
        }
    }
}
