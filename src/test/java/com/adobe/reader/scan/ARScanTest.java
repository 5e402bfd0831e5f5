package com.adobe.reader.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import com.adobe.dcmscan.ASCameraPreview;
import com.adobe.dcmscan.CaptureActivity;
import com.adobe.dcmscan.CreatePdfActivity;
import com.adobe.dcmscan.EditorActivity;
import com.adobe.dcmscan.ImportPhotoActivity;
import com.adobe.dcmscan.ScanConfirmationActivity;
import com.adobe.dcmscan.ScanWorkflow;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.adobe.reader.misc.ARFileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Scan to PDF from the launcher's Scan entry, screen by screen as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ARScanTest
{
    private ARLauncherActivity mLauncher;

    @Before
    public void setUp()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        mLauncher = Robolectric.setupActivity(ARLauncherActivity.class);
    }

    @Test
    public void importsPhotosFromThePickerIntoAPdfOfOnePagePerPhoto() throws Exception
    {
        EditorActivity editor = startScan();
        importPhotos(editor, photo("red.jpg", 0xd02020), photo("blue.jpg", 0x2040d0));
        ScanConfirmationActivity confirmation = savePdf(editor);

        File pdf = callback().getFile();
        assertEquals(pdf.getName(), callback().getPDFFileName() + ".pdf");
        List<BufferedImage> pages = pdfImages(pdf);
        assertEquals(2, pages.size());
        assertEquals("red", colourAtCentre(pages.get(0)));
        assertEquals("blue", colourAtCentre(pages.get(1)));
        Files.copy(pdf.toPath(), new File("target/scan.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(mLauncher.getString(R.string.launcher_scan_saved, pdf.getName()),
                ((TextView) mLauncher.findViewById(R.id.launcher_status)).getText().toString());
    }

    @Test
    public void takesPicturesWithTheCameraThatBecomePagesOfThePdf() throws Exception
    {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        EditorActivity editor = startScan();
        CaptureActivity capture = next(editor, CaptureActivity.class);
        ASCameraPreview preview = capture.findViewById(com.adobe.dcmscan.R.id.cameraPreview);
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 480, 640);
        assertTrue(preview.isCameraStarted());

        // The shadow camera delivers an empty JPEG: the test hands over the sensor's picture.
        Iterator<byte[]> pictures = Arrays.asList(jpeg(0x20a020), jpeg(0xd02020)).iterator();
        Camera.PictureCallback camera = ReflectionHelpers.getField(preview, "mJPEGCallback");
        ReflectionHelpers.setField(preview, "mJPEGCallback", (Camera.PictureCallback) (data, c) -> camera.onPictureTaken(pictures.next(), c));
        View shutter = capture.findViewById(com.adobe.dcmscan.R.id.capture_button);
        shutter.performClick();
        shutter.performClick();
        assertEquals("2", ((TextView) capture.findViewById(com.adobe.dcmscan.R.id.image_counter)).getText().toString());
        capture.findViewById(com.adobe.dcmscan.R.id.image_counter).performClick();
        returnResult(capture, editor);
        waitForPages();
        savePdf(editor);

        List<BufferedImage> pages = pdfImages(callback().getFile());
        assertEquals(Arrays.asList("green", "red"), Arrays.asList(colourAtCentre(pages.get(0)), colourAtCentre(pages.get(1))));
    }

    // --- the screens, as the app starts them ---

    private EditorActivity startScan()
    {
        mLauncher.findViewById(R.id.launcher_scan).performClick();
        return next(mLauncher, EditorActivity.class);
    }

    private void importPhotos(EditorActivity editor, Uri... photos)
    {
        CaptureActivity capture = next(editor, CaptureActivity.class);
        capture.findViewById(com.adobe.dcmscan.R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        ClipData clip = ClipData.newRawUri("", photos[0]);
        for (int i = 1; i < photos.length; i++)
        {
            clip.addItem(new ClipData.Item(photos[i]));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        returnResult(capture, editor);

        ImportPhotoActivity importer = next(editor, ImportPhotoActivity.class);
        waitUntil(importer::isFinishing);
        returnResult(importer, editor);
        waitForPages();
    }

    private ScanConfirmationActivity savePdf(EditorActivity editor)
    {
        shadowOf(editor).clickMenuItem(com.adobe.dcmscan.R.id.done_button);
        CreatePdfActivity creator = next(editor, CreatePdfActivity.class);
        waitUntil(creator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        returnResult(creator, editor);
        ScanConfirmationActivity confirmation = next(editor, ScanConfirmationActivity.class);
        returnResult(editor, mLauncher);
        return confirmation;
    }

    private static ARScanConfirmScreenCallback callback()
    {
        return (ARScanConfirmScreenCallback) ScanWorkflow.getScanConfirmScreenCallback();
    }

    /** Builds the screen that from started last (for a result or not). */
    private static <T extends Activity> T next(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
        if (forResult == null)
        {
            shadowOf(from).getNextStartedActivity();
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity finished, Activity starter)
    {
        assertTrue(finished.isFinishing());
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private static void waitForPages()
    {
        waitUntil(() ->
        {
            for (Page page : DocumentSingleton.getInstance().document.pages)
            {
                if (page.isProcessingBitmap() || !page.hasProcessedScreenResBitmap())
                {
                    return false;
                }
            }
            return true;
        });
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            idle();
            if (condition.getAsBoolean())
            {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    // --- photos and the PDF ---

    /** A JPEG photo of one colour in the app's files, as a picker hands it over (content Uri). */
    private static Uri photo(String name, int rgb) throws Exception
    {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), jpeg(rgb));
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), ARFileProvider.AUTHORITY, file);
    }

    /** A 600x800 JPEG picture of one colour. */
    static byte[] jpeg(int rgb) throws Exception
    {
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 800; y++)
        {
            for (int x = 0; x < 600; x++)
            {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The page images of a PDF that PDFCreation wrote, in page order. */
    static List<BufferedImage> pdfImages(File pdf) throws Exception
    {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.3") && text.trim().endsWith("%%EOF"));
        List<BufferedImage> images = new ArrayList<>();
        int at = 0;
        while ((at = text.indexOf("/Filter/DCTDecode", at)) >= 0)
        {
            int lengthAt = text.indexOf("/Length ", at) + 8;
            int length = Integer.parseInt(text.substring(lengthAt, text.indexOf('/', lengthAt)));
            int start = text.indexOf("stream\r\n", at) + 8;
            images.add(ImageIO.read(new ByteArrayInputStream(bytes, start, length)));
            at = start + length;
        }
        return images;
    }

    /** The strongest channel at the image's centre: "red", "green" or "blue". */
    static String colourAtCentre(BufferedImage image)
    {
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return r > g && r > b ? "red" : (g > b ? "green" : "blue");
    }
}
