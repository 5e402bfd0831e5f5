/*
 * Static helpers for Android apps: copying a stream to a file (optionally deleting the file on
 * failure), comparing doubles within a tolerance, querying packages, device features and
 * accessibility, hashing the device's Android ID, and branching on API level for view IDs and
 * drawables. Two pieces of static state exist: a version name cached after the first successful
 * lookup, and a counter that backs view IDs on older platforms. copyInputStreamDeleteOnFail adds
 * file removal on top of copyInputStream, and getHashOfAndroidID feeds its value to generateHash.
 */
package com.adobe.libs.buildingblocks.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.atomic.AtomicInteger;

public final class BBUtils
{
    /**
     * Tolerance used by compareDoubleValues; values closer than 0.001 count as equal.
     */
    public final static double EPSILON_FOR_DOUBLE_COMPARISON = 1e-3;

    private BBUtils()
    {

    }

    /**
     * Size of the copy buffer; copyInputStream asks for at most one byte less than this on each
     * read.
     */
    public static final int STREAM_FETCH_BUFFER_SIZE = 8192;

    /**
     * Copies the whole stream into the file at targetPath and returns true only if the loop
     * reaches end of stream without an IOException or IndexOutOfBoundsException. A null path or
     * stream returns false without creating a file. Only the output file is closed here, not the
     * input stream, and partial output stays on disk after a failure.
     */
    public static boolean copyInputStream(InputStream inputStream, String targetPath)
    {
        boolean success = false;

        if (targetPath == null || inputStream == null)
        {
            return success;
        }

        FileOutputStream fs = null;

        try
        {
            fs = new FileOutputStream(targetPath);
            byte[] ba = new byte[STREAM_FETCH_BUFFER_SIZE];
            // Each read asks for at most 8191 bytes into the 8192-byte buffer, and the loop writes
            // exactly count bytes, so the last slot is never written out.
            int count = inputStream.read(ba, 0, STREAM_FETCH_BUFFER_SIZE - 1);
            ba[STREAM_FETCH_BUFFER_SIZE - 1] = 0; // for rare case when count = STREAM_FETCH_BUFFER_SIZE - 1
            // read returns -1 only at end of stream; a count of zero writes nothing and the loop
            // reads again.
            while (-1 != count)
            {
                fs.write(ba, 0, count);
                count = inputStream.read(ba, 0, STREAM_FETCH_BUFFER_SIZE - 1);
            }
            success = true;

        }
        catch (IOException | IndexOutOfBoundsException e)
        {
            BBLogUtils.logException("copyInputStream", e);
        }
        finally
        {
            // Closing runs on every path, so the handle is released even after a failed write; a
            // failed close is printed but does not change the returned result.
            if (null != fs)
            {
                try
                {
                    fs.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    //Sometimes if this operation fails, whatever has been copied so far also stays
    //This could be malformed. We should delete the file
    public static boolean copyInputStreamDeleteOnFail(InputStream inputStream, String targetPath)
    {
        // The result stays false for a null path; otherwise it mirrors copyInputStream, and on
        // false any regular file at targetPath is removed, including one that existed before the
        // call (for example when the stream was null).
        boolean success = false;

        if (targetPath == null)
        {
            success = false;
        }
        else
        {
            success = BBUtils.copyInputStream(inputStream, targetPath);
            if (!success)
            {
                File file = new File(targetPath);
                if (file.exists() && file.isFile())
                {
                    // The delete result is ignored, so the method returns false whether or not
                    // removal worked.
                    file.delete();
                }
            }
        }

        return success;
    }

    /**
     * Absolute-difference test: 1.0004 against 1.0 gives 0.0004 < 0.001, so true; 1.002 against
     * 1.0 gives false. A NaN on either side always gives false.
     */
    public static boolean compareDoubleValues(double value1, double value2)
    {
         return(Math.abs(value1-value2) < EPSILON_FOR_DOUBLE_COMPARISON);
    }

    /**
     * Cached version name; it stays null until a lookup with a non-null context succeeds, after
     * which callers may pass null and still get the cached value.
     */
    private static String sVersionName;
    public static String getVersionName(Context context)
    {
        // An empty string counts as unset, so an empty cached name triggers a fresh lookup on
        // every call.
        if (sVersionName == null || sVersionName.isEmpty())
        {
            if (context != null)
            {
                try
                {
                    String packageName = context.getPackageName();
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    // A null versionName leaves the cache untouched, so the next call tries again.
                    if (pInfo.versionName != null)
                    {
                        sVersionName = pInfo.versionName;
                    }
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    BBLogUtils.logException("BBUtils.getVersionName()", e);
                }
            }
        }
        return  sVersionName;
    }

    /**
     * Returns 0 when the window has FLAG_FULLSCREEN set or the platform dimension is missing;
     * otherwise returns the system "status_bar_height" dimension in pixels. The activity must be
     * non-null.
     */
    public static int getStatusBarHeight(Activity activity)
    {
        int result = 0;

        // No status bar height when the window is full screen.
        boolean isNotFullScreen = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ;

        if (isNotFullScreen)
        {
            // getIdentifier returns 0 when no such resource exists, which is why the result is
            // checked against > 0.
            int resourceId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
            {
                result = activity.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return result;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID and returns its generateHash string, or null when the ID is
     * null or hashing throws.
     */
    public static String getHashOfAndroidID(Context appContext)
    {
        String hashedID = null;
        String androidID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidID != null)
        {
            try
            {
                hashedID = BBUtils.generateHash(androidID);
            }
            catch(Exception e)
            {
                // ignore
                e.printStackTrace();
            }

        }
        return hashedID;
    }

    /**
     * Feeds the first in.length() bytes of the default-charset encoding into SHA-256, then appends
     * Integer.toHexString of each of the 32 digest bytes in order. A byte 0x0A appends "a" and
     * 0xFF appends "ff", so the length of the output depends on the digest.
     */
    public static String generateHash(String in) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(in.getBytes(), 0, in.length());
        byte[] b = md.digest();
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < b.length; i++)
        {
            // Masking with 0xFF maps negative bytes into 0..255; for example (byte)-1 becomes 255
            // and appends "ff".
            s.append(Integer.toHexString((int) b[i]&0xFF));
        }
        return s.toString();
    }

    /**
     * Null-tolerant equality: two nulls are equal, null against non-null is not, and otherwise
     * String.equals decides.
     */
    public static boolean compareStrings(String str1, String str2)
    {
        boolean isEqual = false;
        if (str1 == null)
        {
            isEqual = str2 == null;
        }
        else
        {
           isEqual  = str1.equals(str2);
        }
        return isEqual;
    }

    /**
     * True only when the package is found with the given lookup flags and its ApplicationInfo is
     * marked enabled; a NameNotFoundException gives false.
     */
    public static boolean isPackageInstalledOnThisDevice(Context context, String packageName, int flag)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, flag);

            if (applicationInfo != null)
            {
                return applicationInfo.enabled;
            }
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        return false;
    }

    /**
     * Any keyboard configuration other than KEYBOARD_NOKEYS counts as available, including
     * KEYBOARD_UNDEFINED; a null context gives false.
     */
    public static boolean isHardwareKeyboardAvailable(Context context)
    {
        boolean isHardwareKeyboardAvailable = false;
        if(context!=null)
        {
            int keyboardType = context.getResources().getConfiguration().keyboard;
            if (keyboardType != Configuration.KEYBOARD_NOKEYS)
            {
                isHardwareKeyboardAvailable = true;
            }
        }

        return isHardwareKeyboardAvailable;
    }

    //jelly bean = 16
    public static boolean isRunningOnJellyBeanAndAbove()
    {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Strictly above API 16, which is API 17 and up, the level where View.generateViewId exists.
     */
    public static boolean isRunningOnSdkVersionAboveJellyBean()
    {
        return android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * Checks whether the package manager lists the "org.chromium.arc.device_management" system
     * feature; a null context gives false.
     */
    public static boolean isRunningOnChromebook(Context context)
    {
        boolean isRunningOnChromebook = false;
        if (null != context)
        {
            PackageManager pm = context.getPackageManager();
            //this will return true if running on an Chrome OS device.
            isRunningOnChromebook = pm.hasSystemFeature("org.chromium.arc.device_management");
        }
        return isRunningOnChromebook;
    }

    /**
     * Counter for IDs handed out on API 16 and below. It starts at 1, so 0 is never returned, and
     * it is atomic because several threads may draw IDs at once.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateViewId()
    {
        if (isRunningOnSdkVersionAboveJellyBean())
        {
            return View.generateViewId();
        }
        else
        {
            // Compare-and-set loop: read the current value, compute its successor and retry if
            // another thread changed the counter in between. At 0x00FFFFFF the successor wraps to
            // 1, so that call returns 0x00FFFFFF and the next one returns 1.
            for (;;) {
                final int result = sNextGeneratedId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (sNextGeneratedId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        }
    }

    //lollipop or above
    public static boolean shareViaContentStreamAllowed()
    {
        // True on API 21 and above, false below.
        boolean canShareViaContentStream = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            canShareViaContentStream = true;
        }
        return canShareViaContentStream;
    }

    public static boolean isAccessibilityEnabled(Context context)
    {
        // True only when accessibility is enabled and touch exploration is on at the same time; a
        // null context gives false.
        boolean isTalkBackOn = false;
        if(context != null)
        {
            AccessibilityManager accessMgr = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            isTalkBackOn = accessMgr.isEnabled() && accessMgr.isTouchExplorationEnabled();
        }
        return isTalkBackOn;
    }

    public static float getScreenDPI(Context context) {

        // Result is 0 for a null context; otherwise it is the smaller of the physical x and y DPI
        // when that fits the density bucket, or densityDpi when it does not.
        float dpi = 0;
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            dpi = metrics.xdpi < metrics.ydpi ? metrics.xdpi : metrics.ydpi;
            boolean dpiSet = false;
            // The physical value is kept only inside the range its bucket implies: above 160 for
            // high, above 120 up to 160 for medium, above 0 up to 120 for low. For example,
            // densityDpi 240 with xdpi 254 and ydpi 250 gives 250, while a ydpi of 150 would fall
            // back to 240. Any other bucket always falls back to densityDpi.
            switch (metrics.densityDpi) {
                case DisplayMetrics.DENSITY_HIGH:
                    dpiSet = dpi > DisplayMetrics.DENSITY_MEDIUM;
                    break;
                case DisplayMetrics.DENSITY_MEDIUM:
                    dpiSet = dpi > DisplayMetrics.DENSITY_LOW && dpi <= DisplayMetrics.DENSITY_MEDIUM;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                    dpiSet = dpi > 0 && dpi <= DisplayMetrics.DENSITY_LOW;
                    break;
                default:
                    break;
            }
            if (!dpiSet)
                dpi = metrics.densityDpi;
        }
        return dpi;
    }

    /**
     * Uses the theme-aware getDrawable on API 21 and up; below that the theme argument is ignored.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Resources res, @DrawableRes int resId, @Nullable Resources.Theme theme)
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
        {
            return res.getDrawable(resId, theme);
        }
        else
        {
            return res.getDrawable(resId);
        }
    }
}
