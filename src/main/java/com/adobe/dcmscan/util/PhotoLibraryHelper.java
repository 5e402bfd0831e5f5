/*
 * Brings JPEG images from the device photo library into scan pages. dispatchPhotoLibraryIntent
 * checks storage permission and then launches a system picker for image/jpeg. A picked content Uri
 * is handed to addFromPhotoLibraryUri, which copies the bytes into a new local file, reads its
 * bounds and EXIF orientation, and shrinks it with downsampleIfNecessary before wrapping it in a
 * Page. addImageFileToDocument appends a page built from an existing file to the shared
 * DocumentSingleton document. Failures are logged and reported as a null page or false rather than
 * thrown.
 */
package com.adobe.dcmscan.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.adobe.dcmscan.R;
import com.adobe.dcmscan.ScanConfiguration;
import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;

public class PhotoLibraryHelper {
    /**
     * Only the first entry is read: it is both the type the picker asks for and the only type
     * addFromPhotoLibraryUri accepts.
     */
    private static String[] sImageTypes = new String[]{"image/jpeg"};

    // create a page from a JPEG picked in the photo library; falls back to the file extension
    // when the resolver reports no type
    public static Page addFromPhotoLibraryUri(Context context, Uri uri, ScanConfiguration scanConfiguration) {
        Page page = null;

        if(uri != null && context != null) {
            ContentResolver resolver = context.getContentResolver();
            if(resolver != null) {
                // Get type from image itself
                String type = resolver.getType(uri);

                // if type is null go and get the type from the file extension
                if( type == null) {
                    // The fallback builds a file Uri from the content Uri's path so MimeTypeMap
                    // can pull out its extension; e.g. a path ending in IMG_1.JPG gives JPG, which
                    // is lowercased before the lookup so it still maps to image/jpeg.
                    String extension =
                            MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
                    if(extension != null) {
                        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }

                // Exact match only: any other type, or no type at all, returns null without
                // opening the stream.
                if(type != null && type.equals(sImageTypes[0])) {
                    InputStream inputStream = null;

                    try {
                        inputStream = context.getContentResolver().openInputStream(uri);
                    } catch(Exception e) {
                        ScanLog.e("CaptureActivity", Log.getStackTraceString(e));
                    }

                    if(inputStream != null) {
                        try {
                            // copy to save path
                            File imageFile = ImageFileHelper.newImageFile(context);
                            // The picked content is copied to a local file first, so the decoding,
                            // EXIF read and in-place downsampling below all work on a plain file
                            // path.
                            FileUtils.copyInputStreamToFile(inputStream, imageFile);

                            // get basic jpeg info
                            String savePath = imageFile.getPath();
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode fills outWidth and outHeight without allocating
                            // pixels; a file that cannot be decoded leaves them non-positive, so
                            // no page is made.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(savePath, options);

                            if(options.outWidth > 0 && options.outHeight > 0) {
                                // read the EXIF orientation of the photo library image
                                int orientation = 0;
                                if(!savePath.isEmpty()) {
                                    // Orientation is read before downsampling because the
                                    // re-encode in downsampleIfNecessary writes a fresh JPEG over
                                    // the file, and Bitmap.compress writes no EXIF data.
                                    orientation = ExifUtils.getExifOrientation(savePath);
                                }

                                // downsample to parent image size of Scan settings if necessary
                                imageFile = PhotoLibraryHelper.downsampleIfNecessary(imageFile, scanConfiguration);

                                if(imageFile != null) {
                                    page = new Page(imageFile, orientation, true, true);
                                }
                            }
                        } catch(Exception e) {
                            ScanLog.e("CaptureActivity", Log.getStackTraceString(e));
                        }

                        // This is closed in its own try after the copy block, so the stream is
                        // released whether the copy and decoding succeeded or threw.
                        try {
                            inputStream.close();
                        } catch(IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return page;
    }

    public static boolean addImageFileToDocument(Context context, ScanConfiguration scanConfiguration, File file, int orientation, boolean multi) {
        boolean didInsertInDoc = false;
        Document document = DocumentSingleton.getInstance().document;
        if(document != null) {
            // Edges count as already detected for multi-page input or when live edge detection is
            // off; e.g. multi false with live detection on gives false.
            boolean edgesDetected = multi || !scanConfiguration.liveEdgeDetectionEnabled();
            Page page = new Page(file, orientation, false, edgesDetected);
            page.startInitialCropAndCleanAsync(context, scanConfiguration);
            didInsertInDoc = document.pages.add(page);
        }

        return didInsertInDoc;
    }

    // start the photo library picker, asking for storage permission first where needed
    public static void dispatchPhotoLibraryIntent(Activity activity, int requestCode) {
        boolean hasPermission = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String[] requiredPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            hasPermission = PermissionsHelper.ensurePermissions(activity, requiredPermissions,
                    R.string.photo_library_permission_rationale, requestCode);
        }

        // When ensurePermissions returns false, nothing is launched here; it receives the same
        // requestCode the picker would use.
        if(hasPermission) {
            dispatchPhotoLibraryIntentInternal(activity, requestCode);
        }
    }

    // start the photo library picker
    public static void dispatchPhotoLibraryIntentInternal(Activity activity, int requestCode) {
        Intent intent = new Intent();
        intent.setType(sImageTypes[0]);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.select_picture)), requestCode);
    }

    // if the selected image is larger, downscale here
    public static File downsampleIfNecessary(File file, ScanConfiguration scanConfiguration) {
        // Original Dimensions
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int maxSize = Math.max(options.outWidth, options.outHeight);
        int requestedSize = maxSize;
        int sampleSize = 1;
        // This loop halves the longer side until it is at most 4062, doubling the power-of-two
        // sample size each time. For example, 9000 goes to 4500 and then 2250, giving sampleSize
        // 4, while 4000 leaves sampleSize 1.
        while(requestedSize > 4062) {
            requestedSize = (requestedSize / 2);
            sampleSize = (sampleSize * 2);
        }

        // Approximate original megapixel
        double mpOriginal = options.outWidth * options.outHeight;

        // The image is re-encoded when its long side needed sampling or its pixel count exceeds
        // imageSize() by more than 500000; otherwise the file is returned untouched. With
        // imageSize() at Integer.MAX_VALUE the difference is negative, so only sampling can
        // trigger it.
        if(1 < sampleSize || (mpOriginal - scanConfiguration.imageSize()) > 500000){
            try {
                BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
                bitmapFactoryOptions.inSampleSize = sampleSize;
                Bitmap bitmapInitial = BitmapFactory.decodeFile(file.getPath(), bitmapFactoryOptions);

                Bitmap bitmap;
                if(scanConfiguration.imageSize() == Integer.MAX_VALUE) {
                    bitmap = bitmapInitial;
                } else {
                    double heightToWidth = (double) options.outHeight / options.outWidth;
                    // Solving width * width * ratio = imageSize() keeps the aspect ratio at about
                    // imageSize() pixels; e.g. imageSize() 8,000,000 and a 4000 x 3000 image
                    // (ratio 0.75) give width 3265 and height 2448.
                    int targetWidth = (int) Math.sqrt(scanConfiguration.imageSize() / heightToWidth);
                    int targetHeight = (int) (targetWidth * heightToWidth);

                    bitmap = Bitmap.createScaledBitmap(bitmapInitial, targetWidth, targetHeight, true);
                    bitmapInitial.recycle();
                }

                // The result overwrites the same file at JPEG quality 100, so the returned File
                // names the smaller image.
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                } finally {
                    fileOutputStream.close();
                }
                bitmap.recycle();
            } catch (Exception e) {
                ScanLog.e("PhotoLibraryHelper", Log.getStackTraceString(e));
                // Any failure in decoding, scaling or writing returns null instead of the file,
                // and addFromPhotoLibraryUri then makes no page.
                file = null;
            }
        }

        return file;
    }

    public static void showPhotoLibraryImportErrorDialog(Context context, String text) {
        String positiveButtonText = context.getString(R.string.OK);
        Helper.showInfo(context, null, text, false, null, null, null, false, positiveButtonText, null);
    }
}
