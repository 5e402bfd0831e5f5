/*
 * Manages one scanned page as a set of image files on disk and produces bitmaps from them for
 * display and export. Six renditions hold the captured original, a screen-size copy of it, the
 * cropped and cleaned result at both sizes, and the previous result at both sizes, so an earlier
 * image can be shown or restored while new processing runs. Crop and clean work goes through the
 * edge detector on the serial AsyncTask executor. Screen-size and file decodes run on the thread
 * pool and report back on the UI thread through IProcessingCompleted callbacks. Callback lists let
 * one task serve every caller waiting for the same rendition, and local broadcasts announce when
 * edges and previews are ready.
 */
package com.adobe.dcmscan.document;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.adobe.dcmscan.R;
import com.adobe.dcmscan.ScanConfiguration;
import com.adobe.dcmscan.algorithms.IEdgeDetection;
import com.adobe.dcmscan.algorithms.MagicCleanEdgeDetection;
import com.adobe.dcmscan.util.Helper;
import com.adobe.dcmscan.util.ImageFileHelper;
import com.adobe.dcmscan.util.ScanLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

public class Page {

    private static final String LOG_TAG = "Page";
    
    /**
     * Smallest width and height, in pixels as reported by GetFinalWidthAndHeight, that a crop must
     * yield to be used; a smaller result makes the page fall back to its current crop.
     */
    public static final int MAGIC_CLEAN_MIN_DIMENSION = 100;
    
    /**
     * Each Page takes the next value of a counter shared by all pages, so the first page gets 1.
     * The id goes out with preview broadcasts so receivers can tell which page finished.
     */
    private static AtomicInteger sIdentifierGenerator = new AtomicInteger();
    private final int mIdentifier = sIdentifierGenerator.incrementAndGet();

    /**
     * Local broadcast action sent after each crop and clean task, carrying whether cropping and
     * cleaning succeeded.
     */
    public static final String EDGE_DETECTED = "EdgeDetected";
    /**
     * Broadcast action sent when a page's preview can be refreshed; the extra named by
     * EDGE_DETECTED_PAGE_ID carries the page id.
     */
    public static final String EDGE_DETECTED_FOR_PREVIEW = "EdgeDetectedForPreview";
    public static final String EDGE_DETECTED_PAGE_ID = "pageId";

    /**
     * JPEG quality used by every rendition written through update, so the full-size processed file
     * and every screen-size file are all compressed at this level.
     */
    private static final int FULL_PAGE_BITMAP_COMPRESSION_QUALITY = 80;

    /**
     * One image file plus its pixel size. A rendition counts as empty when it has no file or
     * either dimension is zero, so width and height must be set along with the file for the
     * rendition to be used.
     */
    public class ImageRendition {
        public File                     file = null;
        public int                      width = 0;
        public int                      height = 0;

        ImageRendition() {}

        boolean isEmpty()
        {
            return (file == null || width == 0  || height == 0);
        }

        /**
         * Deletes the backing file, so each rendition owns its file outright; that is why
         * replaceWith copies bytes instead of sharing a File with another rendition.
         */
        void reset()
        {
            if (file != null) {
                ScanLog.d("Page.java", "ImageRendition.reset deleting " + file.getAbsolutePath());
                file.delete();
                file = null;
            }

            width = 0;
            height = 0;
        }

        /**
         * Makes this rendition an independent copy of otherImage: its own file is deleted first,
         * then the source bytes go into a new image file. Because the copy has its own name, a
         * later reset of either rendition leaves the other's file intact.
         */
        void replaceWith(Context context, ImageRendition otherImage)
        {
            // copy the file under a new name
            reset();

            if (otherImage.file != null) {
                file = ImageFileHelper.newImageFile(context);
                FileInputStream in = null;
                FileOutputStream out = null;
                try {
                    in = new FileInputStream(otherImage.file);
                    out = new FileOutputStream(file);
                    // A channel transfer may move fewer bytes than requested, so the loop keeps
                    // copying from the current offset until the full source size is written.
                    // Example: if a 2 MB file's first transfer moves 1.5 MB, the next call copies
                    // the remaining 0.5 MB starting at that offset.
                    long blockSize = in.getChannel().size();
                    long bytesWritten = 0;
                    while (bytesWritten < blockSize) {
                        bytesWritten += out.getChannel().transferFrom(in.getChannel(), bytesWritten, blockSize - bytesWritten);
                    }
                    out.flush();
                } catch (IOException e) {
                    ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
                    // After a copy failure the file reference is dropped, and width and height
                    // stay at zero from reset, so the rendition is empty.
                    file = null;
                }
                finally {
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
                    }
                }
            }

            // Dimensions are copied only when a file was produced, so a failed copy or an empty
            // source leaves this rendition empty.
            if (file != null) {
                width = otherImage.width;
                height = otherImage.height;
            }
        }
        
        /**
         * Writes the bitmap as a JPEG into a new image file and takes on that file and the
         * bitmap's size. Only the reference and size are replaced; the shown callers reach it
         * right after a reset or when the rendition is empty.
         */
        void update(Context context, Bitmap otherBitmap)
        {
            // Only logs when running on the main thread; the JPEG encoding still goes ahead there.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                ScanLog.d(LOG_TAG, "ImageRendition.update is running in UI thread");
            }
            File newImageFile = ImageFileHelper.newImageFile(context);
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(newImageFile);
                otherBitmap.compress(Bitmap.CompressFormat.JPEG, FULL_PAGE_BITMAP_COMPRESSION_QUALITY, out);

                // File and size are set after compress returns. If opening the output stream
                // fails, the file reference is cleared instead, and isEmpty reports the rendition
                // as empty.
                file = newImageFile;
                width = otherBitmap.getWidth();
                height = otherBitmap.getHeight();
            } catch (IOException e) {
                ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
                file = null;
            }
            finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

    /**
     * The captured image. Processing reads it but never rewrites it; only deleteRenditions removes
     * it. Its file comes from the constructor and its size from validateOriginalDimensions.
     */
    private final ImageRendition mOriginalImageRendition = new ImageRendition();
    /**
     * Cropped and cleaned result at full resolution; when it is empty, processing has to run
     * again.
     */
    private final ImageRendition mProcessedOriginalImageRendition = new ImageRendition();
    /**
     * Screen-size copy of the original, made on the first request and reused after that.
     */
    private final ImageRendition mScreenResImageRendition = new ImageRendition();
    /**
     * Screen-size copy of the processed result. It is emptied whenever the processed image
     * changes, so it is rebuilt from the new result.
     */
    private final ImageRendition mProcessedScreenResImageRendition = new ImageRendition();
    /**
     * Copy of the last processed result, taken before a new crop or clean level is applied. It is
     * shown while processing runs and restored if cleaning fails.
     */
    private final ImageRendition mPreviousProcessedOriginalImageRendition = new ImageRendition();
    private final ImageRendition mPreviousProcessedScreenResImageRendition = new ImageRendition();

    /**
     * Receives a decoded bitmap, or null when decoding or processing produced nothing or the task
     * was cancelled.
     */
    public interface IProcessingCompleted {
        void onProcessingCompleted(Bitmap bitmap);
    }
    
    /**
     * Callers waiting for a rendition. A request starts work only when its list was empty before
     * the request was added; later requests just join the list, and the finishing callback answers
     * and clears them all. These are plain ArrayLists, added to from the UI thread and drained in
     * completion handlers that also run there.
     */
    private ArrayList<IProcessingCompleted> mProcessedScreenResCallbackStack = new ArrayList<>();
    private ArrayList<IProcessingCompleted> mDownsampledOriginalCallbackStack = new ArrayList<>();
    private ArrayList<IProcessingCompleted> mDownsampledPreviousProcessedCallbackStack = new ArrayList<>();
    private ArrayList<IProcessingCompleted> mDownsampledProcessedCallbackStack = new ArrayList<>();
    /**
     * Number of processed-bitmap and crop-and-clean tasks built but not yet finished or cancelled.
     * It is raised in those task constructors, lowered in their completion handlers and read by
     * isProcessingBitmap.
     */
    private int mProcessedBitmapAsyncTaskCount = 0;

    private int mRotation;

    /**
     * Crop last applied successfully. New requests are compared with it to decide whether to
     * reprocess, and it is the fallback when a requested or detected crop is too small.
     */
    private Crop mCrop = new Crop();

    /**
     * Crop that getProcessedBitmap applies when it has to produce the processed image itself; it
     * is set together with mCrop after each successful clean.
     */
    private Crop mCropToBeValidated = new Crop();

    /**
     * Marks an image brought in from the photo library; such pages always get edge detection,
     * whatever the post-capture setting says.
     */
    private boolean mImportPhotoLibrary = false;

    /**
     * Clean level of the current processed result; a request with a different level forces
     * reprocessing.
     */
    private int mCleanLevel = CleanLevel.ORIGINAL;

    /**
     * The order matters here. The original file must be set before validateOriginalDimensions
     * reads its bounds, and updateCropAndClean with no bitmap empties every processed and previous
     * rendition, so the page starts with only its original.
     */
    public Page(File originalImage, int rotation, boolean isImportingPhotoLibrary, boolean doPostCaptureDetection)
    {
        mOriginalImageRendition.file = originalImage;
        mImportPhotoLibrary = isImportingPhotoLibrary;
        mDoPostCaptureDetection = doPostCaptureDetection;
        validateOriginalDimensions();
        setRotation(rotation);
        setCrop(new Crop());
        setCropToBeValidated(new Crop());
        setCleanLevel(CleanLevel.ORIGINAL);
        updateCropAndClean(null, null);
    }

    /**
     * Camera-capture defaults: no rotation, not from the photo library, and post-capture edge
     * detection allowed.
     */
    public Page(File originalImage)
    {
        this(originalImage, 0, false, true);
    }

    final public int getIdentifier() {
        return mIdentifier;
    }

    public File getOriginalImageFile() {
        return mOriginalImageRendition.file;
    }


    /**
     * Returns the full-size processed rendition. If none exists yet, crop and clean run
     * synchronously on the calling thread first; if that fails, the returned rendition still has
     * no file.
     */
    public ImageRendition getFinalImageRendition(Context context, ScanConfiguration scanConfiguration) {
        if (mProcessedOriginalImageRendition.isEmpty()) {
            getProcessedOriginalBitmap(context, scanConfiguration);
        }
        return mProcessedOriginalImageRendition;
    }

    /**
     * Deletes all non-empty renditions from the file system.
     * Does nothing if the files have already been deleted.
     */
    public void deleteRenditions() {
        ImageRendition[] allRenditions = {
                mOriginalImageRendition,
                mProcessedOriginalImageRendition,
                mScreenResImageRendition,
                mProcessedScreenResImageRendition,
                mPreviousProcessedOriginalImageRendition,
                mPreviousProcessedScreenResImageRendition
        };

        // A rendition whose file is set but whose size is zero counts as empty and is skipped
        // here.
        for (ImageRendition rendition : allRenditions) {
            if (!rendition.isEmpty()) {
                rendition.reset();
            }
        }
    }

    /**
     * Reports whether the original, processed or screen-size renditions refer to the given file;
     * the two previous renditions are not checked. Each stored path is canonicalized before
     * comparing, so the argument must already be canonical to match, and canonicalizing may throw
     * IOException.
     */
    public boolean usesFile(File file) throws IOException {
        return !mOriginalImageRendition.isEmpty() && mOriginalImageRendition.file.getCanonicalFile().equals(file)
                || !mProcessedOriginalImageRendition.isEmpty() && mProcessedOriginalImageRendition.file.getCanonicalFile().equals(file)
                || !mScreenResImageRendition.isEmpty() && mScreenResImageRendition.file.getCanonicalFile().equals(file)
                || !mProcessedScreenResImageRendition.isEmpty() && mProcessedScreenResImageRendition.file.getCanonicalFile().equals(file);
    }

    /**
     * Only the four right angles are accepted; any other value, such as 45 or -90, is stored as 0.
     */
    public void setRotation(int rotation) {
        switch (rotation) {
            case 0:
            case 90:
            case 180:
            case 270:
                mRotation = rotation;
                break;
            default:
                mRotation = 0;
                break;
        }
    }

    public int getRotation() {
        return mRotation;
    }

    /**
     * Discards every processed and previous rendition and, when a bitmap is given, saves it as the
     * new full-size processed image. The processed screen-size rendition is left empty, so the
     * next request rebuilds it from the new result. Passing null leaves the page with only its
     * original.
     */
    public void updateCropAndClean(Context context, Bitmap bitmap) {
        mProcessedOriginalImageRendition.reset();
        mProcessedScreenResImageRendition.reset();
        mPreviousProcessedOriginalImageRendition.reset();
        mPreviousProcessedScreenResImageRendition.reset();
        if (bitmap != null) {
            mProcessedOriginalImageRendition.update(context, bitmap);
        }
    }

    /**
     * Restores the processed renditions after a failed clean. When both previous copies exist,
     * they are copied back and then cleared; otherwise the processed renditions become copies of
     * the original and its screen-size version, and either of those may itself be empty.
     */
    public void recoverCropAndClean(Context context) {
        // Both previous copies are required; if either is missing, both processed renditions fall
        // back to the original, so the two sizes still come from the same image.
        if (!(mPreviousProcessedOriginalImageRendition.isEmpty() || mPreviousProcessedScreenResImageRendition.isEmpty())) {
            mProcessedOriginalImageRendition.replaceWith(context, mPreviousProcessedOriginalImageRendition);
            mPreviousProcessedOriginalImageRendition.reset();
            mProcessedScreenResImageRendition.replaceWith(context, mPreviousProcessedScreenResImageRendition);
            mPreviousProcessedScreenResImageRendition.reset();
        } else {
            // the previous states are missing, fall back to the original renditions
            mProcessedOriginalImageRendition.replaceWith(context, mOriginalImageRendition);
            mProcessedScreenResImageRendition.replaceWith(context, mScreenResImageRendition);
        }
    }

    public Crop getCrop() {
        return mCrop;
    }

    /**
     * Keeps the given Crop by reference, so later changes to that object also change the page's
     * crop.
     */
    public void setCrop(Crop crop) {
        mCrop = crop;
    }

    public Crop getCropToBeValidated() {
        return mCropToBeValidated;
    }

    public void setCropToBeValidated(Crop crop) {
        mCropToBeValidated = crop;
    }

    public int getCleanLevel() {
        return mCleanLevel;
    }

    public void setCleanLevel(int cleanLevel) {
        mCleanLevel = cleanLevel;
    }

    /**
     * Makes sure the original's size is known, reading only the image bounds the first time.
     * Positive sizes return true without touching the file, and a negative size returns false at
     * once. A zero size triggers a bounds read, and the result is false if that read fails or
     * gives a non-positive size. A failed decode that leaves a negative size makes later calls
     * return false without reading again.
     */
    public boolean validateOriginalDimensions()
    {
        boolean retval = true;

        if (mOriginalImageRendition.width <= 0 || mOriginalImageRendition.height <= 0) {
            if (mOriginalImageRendition.width < 0 || mOriginalImageRendition.height < 0) {
                retval = false;
            }
            else {
                try {
                    BitmapFactory.Options o = new BitmapFactory.Options();
                    // inJustDecodeBounds fills outWidth and outHeight without allocating pixels,
                    // so this stays cheap even for large photos.
                    o.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(mOriginalImageRendition.file.getPath(), o);
                    mOriginalImageRendition.width = o.outWidth;
                    mOriginalImageRendition.height = o.outHeight;
                } catch (Exception e) {
                    ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
                    mOriginalImageRendition.width = 0;
                    mOriginalImageRendition.height = 0;
                }

                if (mOriginalImageRendition.width <= 0 || mOriginalImageRendition.height <= 0) {
                    retval = false;
                }
            }
        }

        return retval;
    }
    
    /**
     * Requests the screen-size version of the original. The callback joins the waiting list, and a
     * decode task starts only for the first waiter, so repeated calls before it finishes share one
     * thread-pool task.
     */
    public void getDownsampledOriginalBitmapAsync(@NonNull Context context, IProcessingCompleted callback)
    {
        mDownsampledOriginalCallbackStack.add(callback);
        if (1 >= mDownsampledOriginalCallbackStack.size()) {
            LocalScreenResBitmapAsyncTask task = new LocalScreenResBitmapAsyncTask(context, mDownsampledOriginalCallbackStack, mOriginalImageRendition, mScreenResImageRendition);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same sharing scheme for the previous processed result, which is shown while a new result is
     * being produced.
     */
    public void getDownsampledPreviousProcessedBitmapAsync(@NonNull Context context, IProcessingCompleted callback)
    {
        mDownsampledPreviousProcessedCallbackStack.add(callback);
        if (1 >= mDownsampledPreviousProcessedCallbackStack.size()) {
            LocalScreenResBitmapAsyncTask task = new LocalScreenResBitmapAsyncTask(context, mDownsampledPreviousProcessedCallbackStack, mPreviousProcessedOriginalImageRendition, mPreviousProcessedScreenResImageRendition);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Same sharing scheme for the current processed result. The task reads the saved screen-size
     * file if there is one; otherwise it downsamples the full-size processed file and saves the
     * result.
     */
    public void getDownsampledProcessedBitmapAsync(@NonNull Context context, IProcessingCompleted callback)
    {
        mDownsampledProcessedCallbackStack.add(callback);
        if (1 >= mDownsampledProcessedCallbackStack.size()) {
            LocalScreenResBitmapAsyncTask task = new LocalScreenResBitmapAsyncTask(context, mDownsampledProcessedCallbackStack, mProcessedOriginalImageRendition, mProcessedScreenResImageRendition);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Produces a screen-size bitmap off the UI thread and hands it to every waiting callback. It
     * holds the page's own list, not a copy, so clearing that list when done lets the next request
     * start a new task.
     */
    class LocalScreenResBitmapAsyncTask extends AsyncTask<Void,Void,Bitmap> {

        private Context mContext;
        private ArrayList<IProcessingCompleted> mCallbacks;
        private ImageRendition mSourceRendition;
        private ImageRendition mScreenResRendition;

        public LocalScreenResBitmapAsyncTask(Context context, ArrayList<IProcessingCompleted> callbacks, ImageRendition sourceRendition, ImageRendition screenResRendition)
        {
            mContext = context;
            mCallbacks = callbacks;
            mSourceRendition = sourceRendition;
            mScreenResRendition = screenResRendition;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return getScreenResBitmap(mContext, mSourceRendition, mScreenResRendition);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (! isCancelled()) {
                for (IProcessingCompleted oneCallback : mCallbacks) {
                    if (oneCallback != null) {
                        oneCallback.onProcessingCompleted(bitmap);
                    }
                }
            }
            // Clearing the shared list after delivery empties it, so the next request starts a
            // fresh task.
            mCallbacks.clear();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            for (IProcessingCompleted oneCallback : mCallbacks) {
                if (oneCallback != null) {
                    oneCallback.onProcessingCompleted(null);
                }
            }
            mCallbacks.clear();
        }
    }

    /**
     * Returns a screen-size bitmap for sourceRendition, preferring an already saved screen-size
     * file. Otherwise it decodes the source with subsampling and saves the result into
     * screenResRendition, so the costly decode runs once per rendition. Any failure yields null.
     */
    private Bitmap getScreenResBitmap(@NonNull Context context, ImageRendition sourceRendition, ImageRendition screenResRendition)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            ScanLog.d(LOG_TAG, "getScreenResBitmap is running in UI thread");

        Bitmap b = null;
        try {
            if (sourceRendition.isEmpty()) {
                ScanLog.d(LOG_TAG, "getScreenResBitmap encountered empty sourceRendition");
            }
            else if (! screenResRendition.isEmpty()) {
                // screen res image was earlier generated and saved
                b = loadBitmap(screenResRendition.file.getPath(), null);
            }
            else if (sourceRendition.file.exists() && validateOriginalDimensions()) {
                // The size check that guards this branch runs against the page's original, not
                // against sourceRendition, so processed sources also depend on the original being
                // readable.
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                windowManager.getDefaultDisplay().getMetrics(metrics);
                // The larger screen side sets the box the image must roughly fit.
                int bboxSize = Math.round(Math.max(metrics.heightPixels, metrics.widthPixels));
                int maxDim = Math.max(sourceRendition.height, sourceRendition.width);

                BitmapFactory.Options o = new BitmapFactory.Options();
                // Integer division followed by doubling gives the subsample factor. Example: a
                // 4000 px source on a 1920 px screen gives 4000 / 1920 = 2, doubled to 4, decoding
                // about 1000 px. A 1500 px source gives 0, which the decoder treats as 1, so it
                // decodes at full size.
                o.inSampleSize = (maxDim / bboxSize) * 2;

                b = loadBitmap (sourceRendition.file.getPath(), o);
                // The decoded bitmap is saved as a JPEG so later requests load it directly; this
                // encoding also runs on the background thread.
                screenResRendition.update(context, b);
            }
        } catch (Exception e) {
            ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
        }

        return b;
    }

    /**
     * Processing tasks use the serial executor, so they run one at a time, after any
     * crop-and-clean task queued before them, and see that task's result.
     */
    private void getProcessedBitmapAsync(Context context, ScanConfiguration scanConfiguration, IProcessingCompleted callback)
    {
        LocalProcessedBitmapAsyncTask task = new LocalProcessedBitmapAsyncTask(context, scanConfiguration, callback);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Returns the full-size processed bitmap, creating it first when none exists. Creation applies
     * the crop to be validated and the current clean level, and blocks through the whole edge
     * detection and cleaning. It returns null when the original is unusable or cleaning produced
     * nothing.
     */
    private Bitmap getProcessedBitmap(Context context, ScanConfiguration scanConfiguration)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            ScanLog.d(LOG_TAG, "getProcessedBitmap is running in UI thread");

        Bitmap b = null;
        // The checks run in this order: an empty rendition may have no file to test, and the
        // dimension check may read the file's bounds.
        if (mOriginalImageRendition.isEmpty() || !mOriginalImageRendition.file.exists() || ! validateOriginalDimensions()) {
            ScanLog.d(LOG_TAG, "getProcessedBitmap encountered bogus original image rendition");
        } else {
            try {
                if (mProcessedOriginalImageRendition.isEmpty()) {
                    cropAndCleanWithMagicClean(context, getCropToBeValidated(), getCleanLevel(), scanConfiguration);
                    if (! mProcessedOriginalImageRendition.isEmpty()) {
                        b = loadBitmap(mProcessedOriginalImageRendition.file.getPath(), null);
                    }
                } else {
                    b = loadBitmap(mProcessedOriginalImageRendition.file.getPath(), null);
                }

            } catch (Exception e) {
                ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
            }
        }

        return b;
    }

    /**
     * Runs getProcessedBitmap in the background for one callback. The task counter rises when the
     * task is built and falls when it completes or is cancelled, so isProcessingBitmap also counts
     * tasks still waiting in the queue.
     */
    class LocalProcessedBitmapAsyncTask extends AsyncTask<Void,Void,Bitmap> {

        private Context mContext;
        private ScanConfiguration mScanConfiguration;
        private IProcessingCompleted mCallback;

        public LocalProcessedBitmapAsyncTask(Context context, ScanConfiguration scanConfiguration, IProcessingCompleted callback)
        {
            mContext = context;
            mScanConfiguration = scanConfiguration;
            mCallback = callback;
            mProcessedBitmapAsyncTaskCount++;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return getProcessedBitmap(mContext, mScanConfiguration);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            mProcessedBitmapAsyncTaskCount--;
            if (mCallback != null && ! isCancelled()) {
                mCallback.onProcessingCompleted(bitmap);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProcessedBitmapAsyncTaskCount--;
            if (mCallback != null) {
                mCallback.onProcessingCompleted(null);
            }
        }
    }

    public void getProcessedOriginalBitmapAsync(Context context, ScanConfiguration scanConfiguration, IProcessingCompleted callback)
    {
        getProcessedBitmapAsync(context, scanConfiguration, callback);
    }

    /**
     * Synchronous form; when no processed file exists, it blocks the caller for the full
     * processing time.
     */
    public Bitmap getProcessedOriginalBitmap(Context context, ScanConfiguration scanConfiguration)
    {
        return getProcessedBitmap(context, scanConfiguration);
    }

    // call this from UI thread !!!
    public void getAvailableScreenResBitmapAsync(Context context, IProcessingCompleted callback)
    {
        // The callback can fire twice: once with the current processed image, and once with either
        // the previous result or the original. Both tasks run on the thread pool, so the order of
        // the two calls is not fixed.
        if (! mProcessedOriginalImageRendition.isEmpty()) {
            getDownsampledProcessedBitmapAsync(context, callback);
        }

        if (! mPreviousProcessedScreenResImageRendition.isEmpty()) {
            // if an earlier processed bitmap exists, show it
            // until the current processed bitmap is done processing
            getDownsampledPreviousProcessedBitmapAsync(context, callback);
        } else {
            getDownsampledOriginalBitmapAsync(context, callback);
        }
    }

    // always dispatch in UI thread
    public void getProcessedScreenResBitmapAsync(final Context context, final ScanConfiguration scanConfiguration, IProcessingCompleted callback)
    {
        // Requests that arrive while one is in progress only join the list; the first request
        // decides which path runs, and every path ends by answering and clearing the whole list.
        mProcessedScreenResCallbackStack.add(callback);
        if (1 >= mProcessedScreenResCallbackStack.size()) {
            // A saved processed screen-size file only needs to be decoded in the background.
            if (! mProcessedScreenResImageRendition.isEmpty() && mProcessedScreenResImageRendition.file.exists()) {
                loadBitmapAsync(mProcessedScreenResImageRendition.file.getPath(), null, new IProcessingCompleted() {
                    @Override
                    public void onProcessingCompleted(Bitmap bitmap) {
                        for (IProcessingCompleted oneCallback : mProcessedScreenResCallbackStack) {
                            if (oneCallback != null) {
                                oneCallback.onProcessingCompleted(bitmap);
                            }
                        }
                        mProcessedScreenResCallbackStack.clear();
                    }
                });
            } else {
                // There is no processed screen-res file yet, so the full processed image is
                // produced first and then downsampled. Queued callbacks get null when either step
                // returns none, so the next request starts afresh.
                getProcessedOriginalBitmapAsync(context, scanConfiguration, new IProcessingCompleted() {
                    @Override
                    public void onProcessingCompleted(Bitmap bitmap) {
                        if (bitmap != null) {
                            getDownsampledProcessedBitmapAsync(context, new IProcessingCompleted() {
                                @Override
                                public void onProcessingCompleted(Bitmap bitmap) {
                                    for (IProcessingCompleted oneCallback : mProcessedScreenResCallbackStack)
                                    {
                                        if (oneCallback != null) {
                                            oneCallback.onProcessingCompleted(bitmap);
                                        }
                                    }
                                    mProcessedScreenResCallbackStack.clear();

                                    // A null result sends no preview broadcast.
                                    if (bitmap != null) {
                                        // send broadcast only after the callbacks have been dealt with
                                        Intent intent = new Intent(Page.EDGE_DETECTED_FOR_PREVIEW);
                                        intent.putExtra(Page.EDGE_DETECTED_PAGE_ID, getIdentifier());
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    }
                                }
                            });
                        } else {
                            for (IProcessingCompleted oneCallback : mProcessedScreenResCallbackStack) {
                                if (oneCallback != null) {
                                    oneCallback.onProcessingCompleted(null);
                                }
                            }
                            mProcessedScreenResCallbackStack.clear();
                        }
                    }
                });
            }
        }
    }

    /**
     * Decodes a small thumbnail synchronously on the calling thread, from the processed
     * screen-size image when one exists and from the original otherwise. If the processed
     * screen-size image is missing and no request for it is pending, it also starts building it in
     * the background with no callback, so later thumbnails can show the processed result.
     */
    public Bitmap getQuickThumbnailBitmap(Context context, final ScanConfiguration scanConfiguration)
    {
        ImageRendition sourceRendition = mProcessedScreenResImageRendition.isEmpty() ? mOriginalImageRendition : mProcessedScreenResImageRendition;
        Bitmap b = null;
        if (sourceRendition.isEmpty() || !sourceRendition.file.exists()) {
            ScanLog.d(LOG_TAG, "getQuickThumbnailBitmap encountered bogus source image rendition");
        } else {
            // With a shorter side of 3000 px and a 150 px thumbnail dimension, the sample size is
            // 20. A source smaller than half the thumbnail rounds to 0 and decodes at full size.
            int minDim = Math.min(sourceRendition.width, sourceRendition.height);

            float thumbnailSize = context.getResources().getDimension(R.dimen.capture_thumbnail_size);
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = Math.round(minDim / thumbnailSize);

            b = loadBitmap( sourceRendition.file.getPath(), o);
            
            // Checking for an empty list keeps repeated thumbnail calls from adding more null
            // waiters while a request is already running.
            if (mProcessedScreenResImageRendition.isEmpty() && mProcessedScreenResCallbackStack.isEmpty()) {
                getProcessedScreenResBitmapAsync(context, scanConfiguration,null);
            }
        }

        return b;
    }

    public boolean hasProcessedOriginalBitmap()
    {
        return ! mProcessedOriginalImageRendition.isEmpty();
    }

    public boolean hasProcessedScreenResBitmap()
    {
        return ! mProcessedScreenResImageRendition.isEmpty();
    }

    /**
     * True while any processed-bitmap or crop-and-clean task has been built and has not yet
     * completed or been cancelled.
     */
    public boolean isProcessingBitmap()
    {
        return mProcessedBitmapAsyncTaskCount > 0;
    }

    /**
     * Decodes a file on the thread pool and passes the bitmap to callback on the UI thread, or
     * null on failure or cancellation.
     */
    private void loadBitmapAsync (@NonNull String path, BitmapFactory.Options opts, IProcessingCompleted callback)
    {
        LoadBitmapAsyncTask task = new LoadBitmapAsyncTask(path, opts, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Decodes a file with the given options, or at full size when opts is null. A thrown exception
     * is logged and yields null, and so does a file the decoder cannot read.
     */
    private Bitmap loadBitmap (@NonNull String path, BitmapFactory.Options opts)
    {
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            ScanLog.d(LOG_TAG, "loadBitmap is running in UI thread");

        Bitmap b = null;
        try {
            b = BitmapFactory.decodeFile(path, opts);
        } catch (Exception e) {
            ScanLog.e(LOG_TAG, Log.getStackTraceString(e));            
        }

        return b;
    }

    /**
     * One-shot background decode with a single callback; unlike LocalScreenResBitmapAsyncTask, it
     * shares no list and does not change the task counter.
     */
    class LoadBitmapAsyncTask extends AsyncTask<Void,Void,Bitmap> {

        private String mPath;
        BitmapFactory.Options mOpts;
        IProcessingCompleted mCallback;

        public LoadBitmapAsyncTask(@NonNull String path, BitmapFactory.Options opts, IProcessingCompleted callback)
        {
            mPath = path;
            mOpts = opts;
            mCallback = callback;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadBitmap(mPath, mOpts);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (mCallback != null && ! isCancelled()) {
                mCallback.onProcessingCompleted(bitmap);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (mCallback != null) {
                mCallback.onProcessingCompleted(null);
            }
        }
    }

    /**
     * Converts a pixel position in the original into fractions of its width and height. Example:
     * (1000, 750) on a 4000 x 3000 original gives (0.25, 0.25). When the original's size can't be
     * established, it returns (0, 0) instead of dividing by zero.
     */
    @NonNull
    private PointF convertRelative(Point p)
    {
        PointF retval;
        if (validateOriginalDimensions()) {
            retval = new PointF((float) p.x / mOriginalImageRendition.width, (float) p.y / mOriginalImageRendition.height);
        }
        else {
            retval = new PointF();
        }

        return retval;
    }

    /**
     * Maps fractional coordinates onto a target size, rounding to the nearest pixel. Example:
     * (0.25, 0.25) with 800 x 600 gives (200, 150). The original's size serves only as a validity
     * check; if it can't be established, the result is (0, 0).
     */
    @NonNull
    private Point inverseConvertRelative(PointF pt, int requestedWidth, int requestedHeight)
    {
        Point retval;
        if (validateOriginalDimensions()) {
            retval = new Point(Math.round(pt.x * requestedWidth), Math.round(pt.y * requestedHeight));
        }
        else {
            retval = new Point();
        }

        return retval;
    }

    /**
     * Runs a crop and clean in the background and broadcasts the outcome. Its boolean array holds
     * edge-detection success first and cleaning success second. Like the processed-bitmap task, it
     * runs on the serial executor and counts in the page's task counter while pending.
     */
    class LocalMagicCleanAsyncTask extends AsyncTask<Void,Void,boolean[]> {

        private Context mContext;
        private Crop mCrop;
        private int mCleanLevel;
        private ScanConfiguration mScanConfiguration;
        private boolean mEdgesDetected;

        public LocalMagicCleanAsyncTask(Context context, Crop crop, int cleanLevel, ScanConfiguration scanConfiguration)
        {
            mContext = context;
            mCrop = crop;
            mCleanLevel = cleanLevel;
            mScanConfiguration = scanConfiguration;
            mProcessedBitmapAsyncTaskCount++;
        }

        @Override
        protected boolean[] doInBackground(Void... params) {
            return cropAndCleanWithMagicClean(mContext, mCrop, mCleanLevel, mScanConfiguration);
        }

        @Override
        protected void onPostExecute(boolean[] magicCleanStatus) {
            super.onPostExecute(magicCleanStatus);
            mProcessedBitmapAsyncTaskCount--;
            if (! isCancelled()) {
                Intent intent = new Intent(Page.EDGE_DETECTED);
                // The two flags travel under magicCropSuccess and magicCleanSuccess, and this
                // broadcast is sent whether or not they succeeded.
                intent.putExtra("magicCropSuccess", magicCleanStatus[0]);
                intent.putExtra("magicCleanSuccess", magicCleanStatus[1]);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                // magic clean cannot update the preview if it's error
                if (! (magicCleanStatus[0] && magicCleanStatus[1])) {
                    intent = new Intent(Page.EDGE_DETECTED_FOR_PREVIEW);
                    intent.putExtra(Page.EDGE_DETECTED_PAGE_ID, getIdentifier());
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Cancellation only releases the counter; no broadcast is sent.
            mProcessedBitmapAsyncTaskCount--;
        }
    }

    /**
     * Set once in the constructor. Together with the configuration check, it decides whether
     * automatic edge detection runs when no crop is given.
     */
    private final boolean mDoPostCaptureDetection;

    /**
     * First processing pass for a new page. With no crop given, edges are detected automatically,
     * and the clean level is AUTO or ORIGINAL depending on the configuration. Returns whether the
     * displayed image will change.
     */
    public boolean startInitialCropAndCleanAsync(@NonNull Context context, ScanConfiguration scanConfiguration)
    {
        if (Helper.shouldDoAutoClean(scanConfiguration)) {
            return cropAndCleanWithMagicCleanAsync(context, null, CleanLevel.AUTO, scanConfiguration);
        }
        else {
            return cropAndCleanWithMagicCleanAsync(context, null, CleanLevel.ORIGINAL, scanConfiguration);
        }
    }

    /**
     * Queues a crop and clean and reports whether the current processed image will be replaced. If
     * the crop or level differs from the current one, the processed renditions move into the
     * previous slots first, so the old result stays visible and can be restored while the task
     * runs. The task is queued even when nothing differs; the worker then reprocesses only if its
     * final crop or the level changed, no processed image exists, or no crop was given.
     */
    public boolean cropAndCleanWithMagicCleanAsync(@NonNull Context context, Crop crop, final int cleanLevel, ScanConfiguration scanConfiguration)
    {
        boolean imageWillUpdate = false;

        boolean newCrop;
        if (crop == null) {
            // With no crop given, the current crop counts as changed unless isUnity returns true
            // for it.
            newCrop = ! getCrop().isUnity();
        } else {
            newCrop = ! crop.equals(getCrop());
        }

        if (newCrop || getCleanLevel() != cleanLevel) {
            // Copy, then reset: replaceWith makes an independent file, so resetting the processed
            // rendition deletes only its own file.
            mPreviousProcessedOriginalImageRendition.replaceWith(context, mProcessedOriginalImageRendition);
            mProcessedOriginalImageRendition.reset();
            mPreviousProcessedScreenResImageRendition.replaceWith(context, mProcessedScreenResImageRendition);
            mProcessedScreenResImageRendition.reset();
            imageWillUpdate = true;
        }

        LocalMagicCleanAsyncTask task = new LocalMagicCleanAsyncTask(context, crop, cleanLevel, scanConfiguration);
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        return imageWillUpdate;
    }

    /**
     * Does the actual crop and clean on the calling thread and returns {crop succeeded, clean
     * succeeded}. It decodes the full original and picks four corner points: the requested crop,
     * the detected edges, or the current crop as a fallback. When anything changed, it saves the
     * cleaned result as the new processed rendition. If the original can't be decoded or an
     * exception is thrown, both flags stay true.
     */
    private boolean[] cropAndCleanWithMagicClean(Context context, Crop crop, int cleanLevel, ScanConfiguration scanConfiguration)
    {
        boolean[] retval = {true, true};
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = Bitmap.Config.ARGB_8888;//must be ARGB8888
            Bitmap in = BitmapFactory.decodeFile(mOriginalImageRendition.file.getPath(), opt);
            if (in != null) {
                IEdgeDetection edgeDetection = new MagicCleanEdgeDetection(context.getApplicationContext().getCacheDir().toString());
                PointF[] p = null;
                
                // A requested crop is used only if it yields at least MAGIC_CLEAN_MIN_DIMENSION
                // pixels in each direction; otherwise the current crop's corners replace it.
                // Example: a crop giving 80 x 400 falls back, while one giving 100 x 100 is kept.
                if (crop != null) {
                    p = new PointF[]{crop.points[0], crop.points[1], crop.points[2], crop.points[3]};

                    // test if edge detector can handle individual size requirements
                    Vector<Integer> finalWidthAndHeight = edgeDetection.GetFinalWidthAndHeight(p, in.getWidth(), in.getHeight());
                    if (finalWidthAndHeight.get(0) >= MAGIC_CLEAN_MIN_DIMENSION && finalWidthAndHeight.get(1) >= MAGIC_CLEAN_MIN_DIMENSION) {
                        p = new PointF[]{p[0], p[1], p[2], p[3]};// copy of the corner array
                    } else {
                        p = new PointF[]{getCrop().points[0], getCrop().points[1], getCrop().points[2], getCrop().points[3]};
                    }
                }

                // Set when no crop was requested, which forces reprocessing below even if the
                // detected crop matches the current one.
                boolean initialCropAndClean = false;
                if (p == null) {
                    // Detection runs for camera pages when the configuration allows post-capture
                    // detection, and always for photo-library imports.
                    if ((mDoPostCaptureDetection && Helper.shouldDoPostCaptureEdgeDetection(scanConfiguration, context)) || mImportPhotoLibrary) {
                        p = edgeDetection.findEdges(in);
                    }

                    // A configuration can force a detection failure, which then follows the same
                    // path as finding no edges.
                    if (scanConfiguration != null && scanConfiguration.simulateCropFailure()) {
                        p = null;
                    }

                    if (p == null) {
                        // The crop flag is reported false only when detection was attempted; pages
                        // that skip detection get the full frame without it counting as a failure.
                        if ((mDoPostCaptureDetection && Helper.shouldDoPostCaptureEdgeDetection(scanConfiguration, context)) || mImportPhotoLibrary) {
                            retval[0] = false;
                        }
                        p = new PointF[]{new PointF(0,0), new PointF(1, 0), new PointF(1, 1), new PointF(0, 1)};//if no edges, then set crop to four corners of the picture.
                    }

                    initialCropAndClean = true;

                    // Every corner is clamped into the unit square, in place, before the size
                    // check.
                    p[0].x = clipValue(p[0].x, 0.0f, 1.0f);
                    p[0].y = clipValue(p[0].y, 0.0f, 1.0f);
                    p[1].x = clipValue(p[1].x, 0.0f, 1.0f);
                    p[1].y = clipValue(p[1].y, 0.0f, 1.0f);
                    p[2].x = clipValue(p[2].x, 0.0f, 1.0f);
                    p[2].y = clipValue(p[2].y, 0.0f, 1.0f);
                    p[3].x = clipValue(p[3].x, 0.0f, 1.0f);
                    p[3].y = clipValue(p[3].y, 0.0f, 1.0f);

                    // test if edge detector can handle automatic edge size
                    Vector<Integer> finalWidthAndHeight = edgeDetection.GetFinalWidthAndHeight(p, in.getWidth(), in.getHeight());
                    // An automatic crop that would be smaller than the minimum in either direction
                    // is replaced by the current crop.
                    if (finalWidthAndHeight.get(0) < MAGIC_CLEAN_MIN_DIMENSION || finalWidthAndHeight.get(1) < MAGIC_CLEAN_MIN_DIMENSION) {
                        p = new PointF[]{getCrop().points[0], getCrop().points[1], getCrop().points[2], getCrop().points[3]};
                    }
                }

                // only try magicclean if p is not null
                if (p != null) {
                    Crop newCrop = new Crop (p[0], p[1], p[2], p[3]);
                    boolean changed = ! newCrop.equals(getCrop());
                    // if any of the edges have changed or a different clean level, redo magic clean
                    if (changed || getCleanLevel() != cleanLevel || initialCropAndClean || mProcessedOriginalImageRendition.isEmpty()) {
                        Bitmap out = edgeDetection.cropAndCleanCustom(in, p, cleanLevel);

                        // A configuration can force a clean failure, which then takes the recovery
                        // path.
                        if (scanConfiguration != null && scanConfiguration.simulateCleanFailure()) {
                            out = null;
                        }

                        // On success, the crop, the crop to be validated and the level are set
                        // together, and updateCropAndClean replaces every processed and previous
                        // rendition with the new result.
                        if (out != null) {
                            setCrop(newCrop);
                            setCropToBeValidated(newCrop);
                            setCleanLevel(cleanLevel);

                            if (cleanLevel == CleanLevel.GRAYSCALE) {
                                out = Helper.toGrayscale(out);// always grayscale the bitmap if b&w enhancement level is selected
                            }
                            updateCropAndClean(context, out);
                        } else {
                            // On failure, the previous result, or the original when no previous
                            // result exists, becomes the processed image again, and the crop and
                            // level stay unchanged.
                            recoverCropAndClean(context);
                            retval[1] = false;
                        }

                        if (! mProcessedOriginalImageRendition.isEmpty()) {
                            // refresh the processed screen res rendition, on the UI thread that
                            // owns its callback list and the task counter
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    getProcessedScreenResBitmapAsync(context, scanConfiguration, null);
                                }
                            });
                        }
                    }
                }

                // Releases the full-size decode once the cleaned result has been saved.
                in.recycle();
            }
        } catch (Exception e) {
            ScanLog.e(LOG_TAG, Log.getStackTraceString(e));
        }

        return retval;
    }

    /**
     * Clamps f into [min, max] and logs when it had to change the value. Example: 1.03 becomes 1.0
     * and -0.02 becomes 0.0. A NaN passes through unchanged but is still logged, because NaN never
     * compares equal to itself.
     */
    private float clipValue(float f, float min, float max)
    {
        float value = f > max ? max : (f < min ? min : f);
        if (value != f) {
            ScanLog.d(LOG_TAG, "Bad corners detected");
        }
        return value;
    }
}
