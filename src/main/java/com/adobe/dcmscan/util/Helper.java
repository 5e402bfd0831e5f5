package com.adobe.dcmscan.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.adobe.dcmscan.ScanConfiguration;
import com.adobe.libs.buildingblocks.utils.BBImageUtils;
import com.adobe.libs.buildingblocks.utils.BBIntentUtils;

/**
 * Small shared tasks of the scan screens: bitmaps, dialogs, settings and views.
 */
public class Helper {

    private static final String SCAN_PREFERENCES = "ScanComponentPrefs";
    private static final String MAGIC_CLEAN_PREFERENCE = "MagicCleanPref";
    private static final int FADE_OUT_DELAY_MS = 2000;
    private static final int FADE_OUT_DURATION_MS = 500;

    /**
     * @return the bitmap turned clockwise by rotation degrees; the bitmap itself when there is
     * nothing to turn, null for null.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        return bitmap == null || rotation % 360 == 0 ? bitmap : BBImageUtils.rotateImage(bitmap, rotation);
    }

    /**
     * @return a grey copy of the bitmap (each pixel its luminance).
     */
    public static Bitmap toGrayscale(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
            pixels[i] = Color.argb(Color.alpha(c), grey, grey, grey);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Shows a message dialog with a positive button and, when showNegativeButton, a negative one.
     */
    public static void showInfo(Context context, String title, String message, boolean cancelable,
                                DialogInterface.OnClickListener positiveListener,
                                DialogInterface.OnClickListener negativeListener,
                                DialogInterface.OnDismissListener dismissListener,
                                boolean showNegativeButton, String positiveText, String negativeText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, positiveListener)
                .setOnDismissListener(dismissListener);
        if (title != null) {
            builder.setTitle(title);
        }
        if (showNegativeButton) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        builder.show();
    }

    /**
     * @return the name under which the Uri's content is shown, or null when it has none.
     */
    public static String getFileName(Context context, Uri uri) {
        return uri == null ? null : BBIntentUtils.getFileSizeAndNameFromContentUri(null, uri, context.getContentResolver()).getFileName();
    }

    public static boolean shouldDoAutoClean(ScanConfiguration scanConfiguration) {
        return scanConfiguration != null && scanConfiguration.autoClean();
    }

    private static boolean isMagicCleanSwitchOn(Context context) {
        return context.getSharedPreferences(SCAN_PREFERENCES, Context.MODE_PRIVATE).getBoolean(MAGIC_CLEAN_PREFERENCE, true);
    }

    public static boolean shouldDoPostCaptureEdgeDetection(ScanConfiguration scanConfiguration, Context context) {
        return scanConfiguration != null && scanConfiguration.enableMagicClean() && isMagicCleanSwitchOn(context);
    }

    public static boolean shouldDoLiveEdgeDetection(ScanConfiguration scanConfiguration, Context context) {
        return scanConfiguration != null && scanConfiguration.liveEdgeDetectionEnabled() && isMagicCleanSwitchOn(context);
    }

    public static void animateWithFadeout(View view) {
        animateWithFadeout(view, FADE_OUT_DELAY_MS);
    }

    /**
     * Shows the view, then fades it out after delayMs.
     */
    public static void animateWithFadeout(View view, int delayMs) {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(0f).setStartDelay(delayMs).setDuration(FADE_OUT_DURATION_MS);
    }

    /**
     * @return the activity whose window holds the view, or null.
     */
    public static Activity getActivityFromView(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
