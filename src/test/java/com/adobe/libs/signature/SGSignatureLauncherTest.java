/*
 * Runs the signature screens from the launcher with no sign-in. Each test taps Signature, builds
 * SGSignatureActivity from the intent the launcher started, acts on it and hands its result back
 * to the launcher. The launcher's status text, the signature preferences and the stored file are
 * then checked. Gallery and camera pictures pass through SGCropActivity, driven by cropAndSave.
 * AsyncTask work runs inline and the main looper is idled after each step, so saves finish before
 * the checks; FreshProcessStatics resets act as a restart.
 */
package com.adobe.libs.signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.adobe.libs.signature.ui.SGCropActivity;
import com.adobe.libs.signature.ui.SGSignatureActivity;
import com.adobe.libs.signature.ui.SGSignatureDataHolder;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleCapture;
import com.adobe.libs.signature.ui.dcscribble.DCScribblePDFStreamData;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleUtils.ScribblePoint;
import com.adobe.libs.signature.ui.dcscribble.DCScribbleVectorData;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.misc.ARFileProvider;
import com.adobe.reader.test.FreshProcessStatics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The signature jobs as a user runs them from the launcher: draw, gallery image, camera picture,
 * the save switch and Delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SGSignatureLauncherTest
{
    private Context mApp;
    private ARLauncherActivity mLauncher;
    /**
     * Request intent from the latest Signature tap; results are handed back with it.
     */
    private Intent mSignatureRequest;

    @Before
    public void setUp()
    {
        mApp = RuntimeEnvironment.getApplication();
        // AsyncTask jobs run on the calling thread, so a save started by Done has finished when
        // the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mLauncher = Robolectric.setupActivity(ARLauncherActivity.class);
    }

    @Test
    public void drawnSignatureIsSavedEncryptedReadBackAfterRestartAndDeleted() throws Exception
    {
        SGSignatureActivity signature = openSignatureScreen();
        assertEquals(mApp.getString(R.string.IDS_SAVE_SIGNATURE_BUTTON_DEVICE), text(signature, R.id.save_signature_text));
        // Done stays disabled until something is drawn.
        assertFalse(signature.findViewById(R.id.action_done).isEnabled());

        drawStroke(signature.findViewById(R.id.ink_signature_scribble_view), 30, 150, 20);
        signature.findViewById(R.id.action_done).performClick();
        // Copies the vector data as it stands after Done, for comparison after the restart below.
        DCScribbleVectorData drawn = new DCScribbleVectorData(SGSignatureDataHolder.getInstance().getSignatureData().mVectorData);
        // Runs what Done posted to the main looper.
        idle();
        backToLauncher(signature);

        SharedPreferences prefs = prefs();
        int width = prefs.getInt(SGSignatureManager.SIGNATURE_WIDTH_PREFS_KEY, -1);
        int height = prefs.getInt(SGSignatureManager.SIGNATURE_HEIGHT_PREFS_KEY, -1);
        assertEquals(SGSignatureData.SIGNATURE_TYPE.VECTOR.ordinal(), prefs.getInt(SGSignatureManager.SIGNATURE_TYPE_PREFS_KEY, -1));
        // The stored width and height are the drawing's render size truncated to int.
        assertEquals((int) drawn.getRenderWidth(), width);
        assertEquals((int) drawn.getRenderHeight(), height);
        assertEquals("Signature: vector, " + width + " x " + height, status());
        File stored = new File(prefs.getString(SGSignatureManager.SIGNATURE_DATA_PREFS_KEY, null));
        assertEquals(new File(mApp.getFilesDir(), "EncSignatureData"), stored);
        // ISO-8859-1 maps each byte to one char, so the raw file is searched, and the vector field
        // name must not appear in it.
        assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains("_pointData"));

        // Clearing the two classes' statics makes the next read come from the stored file, as
        // after a restart.
        FreshProcessStatics.reset(SGSignatureManager.class, SGSignatureDataHolder.class);
        SGSignatureData saved = SGSignatureManager.getSignatureData();
        assertEquals(SGSignatureData.SIGNATURE_TYPE.VECTOR, saved.mType);
        assertSameStrokes(drawn.getSequences(), saved.mVectorData.getSequences());
        DCScribblePDFStreamData pdf = DCScribbleCapture.getPDFStreamData(mApp, saved.mVectorData);
        // In PDF operators, 1 J and 1 j set round line caps and joins, and the stream ends with a
        // curve segment (c) that is stroked (S).
        assertTrue(pdf.pdfStream.startsWith("1 J 1 j "));
        assertTrue(pdf.pdfStream.endsWith(" c S"));
        assertEquals(width, pdf.width);

        mLauncher.findViewById(com.adobe.reader.R.id.launcher_signature_delete).performClick();
        // Delete removes the file, and a later read gives the INVALID type.
        assertFalse(stored.exists());
        assertFalse(SGSignatureManager.signatureExists());
        assertEquals(SGSignatureData.SIGNATURE_TYPE.INVALID, SGSignatureManager.getSignatureData().mType);
    }

    @Test
    public void galleryImageIsCroppedRotatedAndSavedWithATransparentBackground() throws Exception
    {
        SGSignatureActivity signature = openSignatureScreen();
        // The storage permission lets the screen read the picture from external files.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(mApp.getExternalFilesDir(null), "signature.png");
        try (OutputStream out = new FileOutputStream(picture))
        {
            signatureOnPaper().compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        signature.findViewById(R.id.action_gallery).performClick();
        IntentForResult picker = shadowOf(signature).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals("image/*", picker.intent.getType());
        // Request code 1 marks the gallery request.
        assertEquals(1, picker.requestCode);
        // Returns the file Uri as the picker's choice.
        shadowOf(signature).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Bitmap saved = cropAndSave(signature, true);
        // The ink's box (272 x 100) turned a quarter: a diagonal bar whose middle is ink and whose
        // two empty corners are paper made transparent.
        assertEquals(100, saved.getWidth(), 4);
        // The 12 px bar from (66,76) to (334,164) spans 268 across and 88 down. Its half-width
        // adds about 1.9 px at each end in x and 5.7 px in y, so the ink box is about 272 x 100
        // and becomes 100 x 272 after the turn. The 4 px tolerance covers rounding at the edges.
        assertEquals(272, saved.getHeight(), 4);
        // The centre lies on the bar, so it must be opaque.
        assertEquals(255, Color.alpha(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)));
        // Alpha is never negative, so a sum of 0 means both corners are fully transparent.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)) + Color.alpha(saved.getPixel(saved.getWidth() - 1, saved.getHeight() - 1)));
    }

    /**
     * Legacy graphics: native BitmapFactory.decodeFile closes its descriptor through a path that
     * needs java.io opened to Robolectric. The legacy decoder reads the picture's size only, so
     * this checks the picture's way and size, not its pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void cameraPictureComesThroughTheFileProviderAndIsSaved() throws Exception
    {
        SGSignatureActivity signature = openSignatureScreen();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        signature.findViewById(R.id.action_camera).performClick();
        IntentForResult capture = shadowOf(signature).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Request code 2 marks the camera request.
        assertEquals(2, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write a fixed name under the file provider's external_files path.
        assertEquals("content://" + ARFileProvider.AUTHORITY + "/external_files/TempCameraImageFile", output.toString());
        // The camera app writes through the provider. Closing a ParcelFileDescriptor needs
        // java.io opened to Robolectric, so only the stream on its descriptor is closed.
        ParcelFileDescriptor descriptor = mApp.getContentResolver().openFileDescriptor(output, "w");
        try (OutputStream out = new FileOutputStream(descriptor.getFileDescriptor()))
        {
            // A black 400 x 240 JPEG is enough, since only the size is checked.
            ImageIO.write(new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        // No data Intent comes back; the picture is read from the output Uri.
        shadowOf(signature).receiveResult(capture.intent, Activity.RESULT_OK, null);

        Bitmap saved = cropAndSave(signature, false);
        // Without rotation the size stays 400 x 240, within 6 px.
        assertEquals(400, saved.getWidth(), 6);
        assertEquals(240, saved.getHeight(), 6);
    }

    @Test
    public void withTheSaveSwitchOffNothingIsSavedAndCancelDropsTheSignature()
    {
        SGSignatureActivity signature = openSignatureScreen();
        Switch saveSwitch = signature.findViewById(R.id.save_switch);
        assertTrue(saveSwitch.isChecked());
        saveSwitch.performClick();
        // Turning the switch off updates its accessibility description.
        assertEquals(mApp.getString(R.string.IDS_SWITCH_SAVE_SIGN_OFF_ACCESSIBILITY_STR), saveSwitch.getContentDescription());
        drawStroke(signature.findViewById(R.id.ink_signature_scribble_view), 30, 150, 20);
        signature.findViewById(R.id.action_done).performClick();
        idle();
        backToLauncher(signature);

        assertTrue(status(), status().endsWith("(not saved)"));
        assertNull(prefs().getString(SGSignatureManager.SIGNATURE_DATA_PREFS_KEY, null));
        assertFalse(new File(mApp.getFilesDir(), "EncSignatureData").exists());

        signature = openSignatureScreen();
        // The off choice is still set when the screen opens again.
        assertFalse(((Switch) signature.findViewById(R.id.save_switch)).isChecked());
        // Back cancels, leaving no signature and the cancelled status.
        signature.onBackPressed();
        backToLauncher(signature);
        assertFalse(SGSignatureManager.signatureExists());
        assertEquals(mLauncher.getString(com.adobe.reader.R.string.launcher_signature_cancelled), status());
    }

    @Test
    public void whenEncryptionFailsTheSignatureIsKeptUnencrypted()
    {
        // A key of the wrong length makes the cipher refuse it.
        mApp.getSharedPreferences(SGSignatureManager.SIGNATURE_PREFERENCES + ".SignatureCryptor", Context.MODE_PRIVATE)
                .edit().putString("signature_secret_key", "AAAA").commit();
        SGSignatureActivity signature = openSignatureScreen();
        drawStroke(signature.findViewById(R.id.ink_signature_scribble_view), 30, 150, 20);
        signature.findViewById(R.id.action_done).performClick();
        idle();

        FreshProcessStatics.reset(SGSignatureManager.class, SGSignatureDataHolder.class);
        // The vector signature is read back after a restart, so the failed encryption did not stop
        // the save.
        assertEquals(SGSignatureData.SIGNATURE_TYPE.VECTOR, SGSignatureManager.getSignatureData().mType);
    }

    private SGSignatureActivity openSignatureScreen()
    {
        mLauncher.findViewById(com.adobe.reader.R.id.launcher_signature).performClick();
        mSignatureRequest = shadowOf(mLauncher).getNextStartedActivityForResult().intent;
        // Without sign-in the flag must be false; the default true makes a missing extra fail.
        assertFalse(mSignatureRequest.getBooleanExtra(SGSignatureActivity.USER_IS_SIGNED_IN_KEY, true));
        SGSignatureActivity signature = Robolectric.buildActivity(SGSignatureActivity.class, mSignatureRequest).setup().get();
        idle();
        return signature;
    }

    private void backToLauncher(Activity finished)
    {
        // The screen must have called finish before its result is handed on.
        assertTrue(finished.isFinishing());
        shadowOf(mLauncher).receiveResult(mSignatureRequest, shadowOf(finished).getResultCode(), null);
    }

    /**
     * Runs the crop screen that the signature screen started and taps Done on both. The launcher
     * gets the result while the save still runs, as on a device. Returns the saved image.
     */
    private Bitmap cropAndSave(SGSignatureActivity signature, boolean rotate) throws Exception
    {
        IntentForResult cropRequest = shadowOf(signature).getNextStartedActivityForResult();
        // Request code 3 marks the crop request.
        assertEquals(3, cropRequest.requestCode);
        SGCropActivity crop = Robolectric.buildActivity(SGCropActivity.class, cropRequest.intent).setup().get();
        idle();
        if (rotate)
        {
            crop.findViewById(R.id.crop_rotate_page_cw).performClick();
            idle();
        }
        assertTrue(shadowOf(crop).clickMenuItem(R.id.action_crop_done));
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        shadowOf(signature).receiveResult(cropRequest.intent, Activity.RESULT_OK, null);
        signature.findViewById(R.id.action_done).performClick();
        // Taken from the holder right after Done, to compare with the stored size and the status.
        Bitmap bitmap = SGSignatureDataHolder.getInstance().getSignatureData().mBitmap;
        backToLauncher(signature);
        // Lets the save finish that is still running when the launcher receives the result.
        idle();

        assertEquals("Signature: image, " + bitmap.getWidth() + " x " + bitmap.getHeight(), status());
        SharedPreferences prefs = prefs();
        assertEquals(SGSignatureData.SIGNATURE_TYPE.BITMAP.ordinal(), prefs.getInt(SGSignatureManager.SIGNATURE_TYPE_PREFS_KEY, -1));
        assertEquals(bitmap.getWidth(), prefs.getInt(SGSignatureManager.SIGNATURE_WIDTH_PREFS_KEY, -1));
        assertEquals(bitmap.getHeight(), prefs.getInt(SGSignatureManager.SIGNATURE_HEIGHT_PREFS_KEY, -1));
        byte[] stored = Files.readAllBytes(new File(mApp.getFilesDir(), "EncSignatureData").toPath());
        // A PNG file starts with one byte followed by "PNG", so different bytes at offsets 1 to 3
        // show the image is not stored as a plain PNG.
        assertFalse(new String(stored, 1, 3, StandardCharsets.ISO_8859_1).equals("PNG"));
        return bitmap;
    }

    /** Cream paper, 400 x 240, with a 12 px dark ink bar from (66,76) to (334,164). */
    static Bitmap signatureOnPaper()
    {
        Bitmap bitmap = Bitmap.createBitmap(400, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFF4F0E6);
        Paint ink = new Paint();
        ink.setColor(0xFF1A237E);
        ink.setStrokeWidth(12);
        // BUTT caps end the bar at its endpoints, so only the 12 px width widens the ink box.
        ink.setStrokeCap(Paint.Cap.BUTT);
        canvas.drawLine(66, 76, 334, 164, ink);
        return bitmap;
    }

    public static void drawStroke(View view, float fromX, float toX, float y)
    {
        // All events share down time t, and each event time adds the x position in milliseconds.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // For 30 to 150 at y 20, moves go at x 40, 50, ... 140 with y from 28 to 48, and the up
        // comes at x 150, y 50.
        for (float x = fromX + 10; x < toX; x += 10)
        {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) x, MotionEvent.ACTION_MOVE, x, y + x / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + (long) toX, MotionEvent.ACTION_UP, toX, y + toX / 5, 0));
    }

    public static void assertSameStrokes(List<? extends List<ScribblePoint>> expected, List<? extends List<ScribblePoint>> actual)
    {
        // Compares the stroke count, then the point count per stroke, then each coordinate within
        // 0.001.
        assertEquals(expected.size(), actual.size());
        for (int s = 0; s < expected.size(); s++)
        {
            assertEquals(expected.get(s).size(), actual.get(s).size());
            for (int p = 0; p < expected.get(s).size(); p++)
            {
                assertEquals(expected.get(s).get(p).x, actual.get(s).get(p).x, 0.001f);
                assertEquals(expected.get(s).get(p).y, actual.get(s).get(p).y, 0.001f);
            }
        }
    }

    private SharedPreferences prefs()
    {
        return mApp.getSharedPreferences(SGSignatureManager.SIGNATURE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private String status()
    {
        return text(mLauncher, com.adobe.reader.R.id.launcher_status);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle()
    {
        // Runs everything queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
