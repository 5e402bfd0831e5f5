/*
 * Runs scan-to-PDF flows end to end by driving each screen by hand. next() builds each activity
 * that a screen starts, and returnResult() hands each finished screen's result back to the screen
 * that started it, so the screens run in the same order as on a device. Photos come in as JPEGs
 * made by jpeg() and served through content Uris, and camera frames are fed into the preview's
 * picture callback. Each result is checked in the PDF that was written: pdfImages pulls out its
 * JPEG streams and colourAtCentre names the strongest channel. waitUntil and idle run the main
 * looper while page processing goes on in the background. The state the tests share is
 * DocumentSingleton's page list and the ScanWorkflow callback.
 */
package com.adobe.reader.scan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import com.adobe.dcmscan.ASCameraPreview;
import com.adobe.dcmscan.CaptureActivity;
import com.adobe.dcmscan.CreatePdfActivity;
import com.adobe.dcmscan.CropActivity;
import com.adobe.dcmscan.CustomViewPager;
import com.adobe.dcmscan.EditorActivity;
import com.adobe.dcmscan.ImageCropView;
import com.adobe.dcmscan.ImportPhotoActivity;
import com.adobe.dcmscan.ReorderActivity;
import com.adobe.dcmscan.ScanConfirmationActivity;
import com.adobe.dcmscan.ScanWorkflow;
import com.adobe.dcmscan.document.DocumentSingleton;
import com.adobe.dcmscan.document.Page;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.adobe.reader.misc.ARFileProvider;
import com.adobe.reader.services.ARCloudFilesTest;
import com.adobe.reader.services.ARFileTransferActivity;
import com.adobe.reader.services.auth.SignInFlow;
import com.adobe.reader.test.FreshProcessStatics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import standin.cloud.CloudFiles;
import standin.cloud.CloudServer;

/**
 * Scan to PDF from the launcher's Scan entry, screen by screen as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ARScanTest
{
    /**
     * A new launcher is built for each test; scans start from its Scan entry, and it shows the
     * final outcome in its status text.
     */
    private ARLauncherActivity mLauncher;

    @Before
    public void setUp()
    {
        // Granted up front so that the camera and the gallery open without prompts; the permission
        // test denies them again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The shadow MimeTypeMap starts empty, so this mapping is what lets .jpg names resolve to
        // image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        mLauncher = Robolectric.setupActivity(ARLauncherActivity.class);
    }

    @Test
    public void importsPhotosFromThePickerIntoAPdfOfOnePagePerPhoto() throws Exception
    {
        EditorActivity editor = startScan();
        importPhotos(editor, photo("red.jpg", 0xd02020), photo("blue.jpg", 0x2040d0));
        ScanConfirmationActivity confirmation = savePdf(editor);
        // The launcher hears of the scan once the confirmation screen is done.
        confirmation.onBackPressed();
        returnResult(confirmation, editor);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        returnResult(editor, mLauncher);

        File pdf = callback().getFile();
        // The file's name is the PDF name that the callback reports, plus ".pdf".
        assertEquals(pdf.getName(), callback().getPDFFileName() + ".pdf");
        List<BufferedImage> pages = pdfImages(pdf);
        assertEquals(2, pages.size());
        // Pages follow the order in which the photos were picked.
        assertEquals("red", colourAtCentre(pages.get(0)));
        assertEquals("blue", colourAtCentre(pages.get(1)));
        // A copy is kept for inspection; REPLACE_EXISTING lets repeated runs overwrite it.
        Files.copy(pdf.toPath(), new File("target/scan.pdf").toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals(mLauncher.getString(R.string.launcher_scan_saved, pdf.getName()),
                ((TextView) mLauncher.findViewById(R.id.launcher_status)).getText().toString());
    }

    @Test
    public void saveToCloudPutsTheScannedPdfOnTheServer() throws Exception
    {
        // Sign-in from the launcher must return -1 here; the upload below is then stored under
        // that account.
        assertEquals(-1, SignInFlow.signInFromLauncher(mLauncher, "sam@example.com"));
        EditorActivity editor = startScan();
        importPhotos(editor, photo("red.jpg", 0xd02020));
        ScanConfirmationActivity confirmation = savePdf(editor);

        // Save to cloud starts ARFileTransferActivity. runTransferService performs the upload, and
        // then the transfer screen's result goes back to the confirmation.
        confirmation.findViewById(com.adobe.dcmscan.R.id.scanConfirmSaveToDC).performClick();
        ARFileTransferActivity upload = next(confirmation, ARFileTransferActivity.class);
        ARCloudFilesTest.runTransferService(upload);
        returnResult(upload, confirmation);

        File pdf = callback().getFile();
        CloudFiles server = CloudServer.getInstance().getFiles();
        // The bytes the server stores under the file id listed for the PDF's name must equal the
        // local file byte for byte.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), server.getContent("sam@example.com", server.getFileIDs("sam@example.com").get(pdf.getName())));
        assertEquals(pdf.getName() + " saved to the cloud", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void takesPicturesWithTheCameraThatBecomePagesOfThePdf() throws Exception
    {
        // Registers camera 0 so that the preview has a camera to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        EditorActivity editor = startScan();
        CaptureActivity capture = next(editor, CaptureActivity.class);
        ASCameraPreview preview = capture.findViewById(com.adobe.dcmscan.R.id.cameraPreview);
        // The surface callbacks are called by hand with a 480x640 size, since nothing here creates
        // a real surface.
        preview.surfaceCreated(preview.getHolder());
        preview.surfaceChanged(preview.getHolder(), PixelFormat.OPAQUE, 480, 640);
        assertTrue(preview.isCameraStarted());

        // The shadow camera delivers an empty JPEG: the test hands over the sensor's picture.
        Iterator<byte[]> pictures = Arrays.asList(jpeg(0x20a020), jpeg(0xd02020)).iterator();
        // The preview's own callback is kept and wrapped, so each shutter press passes the next
        // prepared JPEG (green, then red) instead of the empty data. A third press would make
        // pictures.next throw NoSuchElementException.
        Camera.PictureCallback camera = ReflectionHelpers.getField(preview, "mJPEGCallback");
        ReflectionHelpers.setField(preview, "mJPEGCallback", (Camera.PictureCallback) (data, c) -> camera.onPictureTaken(pictures.next(), c));
        View shutter = capture.findViewById(com.adobe.dcmscan.R.id.capture_button);
        shutter.performClick();
        shutter.performClick();
        // The counter shows the two pictures taken; clicking it finishes the capture screen.
        assertEquals("2", ((TextView) capture.findViewById(com.adobe.dcmscan.R.id.image_counter)).getText().toString());
        capture.findViewById(com.adobe.dcmscan.R.id.image_counter).performClick();
        returnResult(capture, editor);
        // Pages are processed in the background, so this waits until every page has its
        // screen-size bitmap before saving.
        waitForPages();
        savePdf(editor);

        List<BufferedImage> pages = pdfImages(callback().getFile());
        assertEquals(Arrays.asList("green", "red"), Arrays.asList(colourAtCentre(pages.get(0)), colourAtCentre(pages.get(1))));
    }

    @Test
    public void cropsAPageAndRefusesACropThatIsTooSmall() throws Exception
    {
        EditorActivity editor = startScan();
        importPhotos(editor, photo("halves.jpg", 0xd02020, 0x2040d0));
        // The first page of the shared document; crops made later change this same Page object.
        Page page = DocumentSingleton.getInstance().document.pages.get(0);
        // The picture's right half stands out from its border colour: that is the page found.
        assertEquals("blue", colourAtCentre(processedImage(page)));

        editor.findViewById(com.adobe.dcmscan.R.id.crop_button).performClick();
        // Crop starts CropActivity, which opens with the crop the page detection found: the right
        // half.
        CropActivity crop = next(editor, CropActivity.class);
        ImageCropView cropView = crop.findViewById(com.adobe.dcmscan.R.id.image_crop_view);
        // Waits until the picture is set and the view is wider than four times its left padding,
        // so that picture fractions map to real pixels.
        waitUntil(() -> cropView.getDrawable() != null && cropView.getWidth() > 4 * cropView.getPaddingLeft());
        // The corners of the right half, dragged to a tenth of the picture's size.
        dragHandle(cropView, 1, 1f, 0f, 0.6f, 0f);
        // From the calls made here, handles 0 to 3 are the top-left, top-right, bottom-right and
        // bottom-left corners. After these drags the crop spans x 0.5..0.6 and y 0..0.1, which is
        // 60 by 80 pixels of the 600x800 photo.
        dragHandle(cropView, 2, 1f, 1f, 0.6f, 0.1f);
        dragHandle(cropView, 3, 0.5f, 1f, 0.5f, 0.1f);
        shadowOf(crop).clickMenuItem(com.adobe.dcmscan.R.id.done_button);
        // The crop is refused: the screen stays open and shows the too-small message in a dialog.
        assertFalse(crop.isFinishing());
        assertEquals(crop.getString(com.adobe.dcmscan.R.string.crop_too_small_error_message), dialogMessage());

        // Then to the left half.
        dragHandle(cropView, 3, 0.5f, 0.1f, 0f, 1f);
        // With the drag above, the corners end at (0,0), (0.5,0), (0.5,1) and (0,1): the red left
        // half, 300 by 800 pixels.
        dragHandle(cropView, 0, 0.5f, 0f, 0f, 0f);
        dragHandle(cropView, 1, 0.6f, 0f, 0.5f, 0f);
        dragHandle(cropView, 2, 0.6f, 0.1f, 0.5f, 1f);
        shadowOf(crop).clickMenuItem(com.adobe.dcmscan.R.id.done_button);
        returnResult(crop, editor);
        waitForPages();
        BufferedImage cropped = processedImage(page);
        assertEquals("red", colourAtCentre(cropped));
        // A tolerance of 5 pixels allows for scaling: 300 wide and 800 high is exactly the left
        // half.
        assertEquals(300, cropped.getWidth(), 5);
        assertEquals(800, cropped.getHeight(), 5);
    }

    @Test
    public void cleansRotatesAndDeletesTheCurrentPage() throws Exception
    {
        EditorActivity editor = startScan();
        // Two reds close enough to be one page: the stand-in's levels stretch the range between them.
        importPhotos(editor, photo("red.jpg", 0xd02020, 0xb01818), photo("blue.jpg", 0x2040d0));
        // Both pages are held so that later checks can tell which page a rotation or a delete
        // reached.
        Page first = DocumentSingleton.getInstance().document.pages.get(0);
        Page second = DocumentSingleton.getInstance().document.pages.get(1);

        // cleanWith picks an option and waits for the pages to be processed again. Grayscale sets
        // clean level 2; greyLevel is called only for its own check that the pixel is grey.
        cleanWith(editor, com.adobe.dcmscan.R.string.clean_options_grayscale);
        assertEquals(2, first.getCleanLevel());
        greyLevel(processedImage(first), 10);
        // Whiteboard: the lighter red goes white, the darker one near black.
        cleanWith(editor, com.adobe.dcmscan.R.string.clean_options_whiteboard);
        BufferedImage whiteboard = processedImage(first);
        // x 10 lies in the lighter red half and width minus 10 in the darker half.
        assertTrue(greyLevel(whiteboard, 10) > 0xf0);
        assertTrue(greyLevel(whiteboard, whiteboard.getWidth() - 10) < 0x40);
        cleanWith(editor, com.adobe.dcmscan.R.string.clean_options_color_document);
        int colour = processedImage(first).getRGB(10, 10);
        // The colour-document result must keep red strong (above 0xf0) and green weak (below
        // 0x10); the pixel's hex value is the failure message.
        assertTrue(Integer.toHexString(colour), ((colour >> 16) & 0xff) > 0xf0 && ((colour >> 8) & 0xff) < 0x10);
        cleanWith(editor, com.adobe.dcmscan.R.string.clean_options_original_photo);
        // Going back to the original photo restores a red channel within 8 of 0xd0; JPEG coding
        // shifts colours a little.
        assertEquals(0xd0, (processedImage(first).getRGB(10, 10) >> 16) & 0xff, 8);

        CustomViewPager pager = editor.findViewById(com.adobe.dcmscan.R.id.image_pager);
        pager.setCurrentItem(1);
        // Idling lets the editor take in the new current page before the button acts on it.
        idle();
        editor.findViewById(com.adobe.dcmscan.R.id.rotate_button).performClick();
        assertEquals(90, second.getRotation());
        // Rotation changes only the page that is current.
        assertEquals(0, first.getRotation());

        pager.setCurrentItem(0);
        idle();
        editor.findViewById(com.adobe.dcmscan.R.id.delete_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Delete asks first; the positive button removes the current page, so only the second page
        // remains.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Collections.singletonList(second), DocumentSingleton.getInstance().document.pages);

        savePdf(editor);
        String pdf = new String(Files.readAllBytes(callback().getFile().toPath()), StandardCharsets.ISO_8859_1);
        // The raw PDF text shows that the saved page dictionary carries the 90-degree rotation.
        assertTrue(pdf.contains("/Rotate 90/Type/Page"));
        // object 0 heads the free list and ends it
        assertTrue(pdf.contains("\r\n0000000000 65535 f\r\n"));
        // Only the blue page is left, so the PDF has a single image.
        List<BufferedImage> pages = pdfImages(callback().getFile());
        assertEquals(1, pages.size());
        assertEquals("blue", colourAtCentre(pages.get(0)));
    }

    @Test
    public void reordersThePagesByDraggingAPage() throws Exception
    {
        EditorActivity editor = startScan();
        importPhotos(editor, photo("red.jpg", 0xd02020), photo("blue.jpg", 0x2040d0));
        editor.findViewById(com.adobe.dcmscan.R.id.organize_button).performClick();
        ReorderActivity reorder = next(editor, ReorderActivity.class);
        RecyclerView grid = reorder.findViewById(com.adobe.dcmscan.R.id.reorder_recycler_view);
        // Waits until both page cells are laid out so that their positions can be read.
        waitUntil(() -> grid.getChildCount() == 2);

        // The first page is dragged onto the second one.
        View first = grid.getChildAt(0);
        View second = grid.getChildAt(1);
        // The drag goes from the centre of the first cell to the centre of the second, keeping the
        // same y.
        float x = first.getX() + first.getWidth() / 2f;
        float y = first.getY() + first.getHeight() / 2f;
        float toX = second.getX() + second.getWidth() / 2f;
        // While a page is dragged the grid redraws every frame: frames come one at a time.
        ShadowChoreographer.setPaused(true);
        // Ten moves, each after 20 ms of looper time, step evenly from x to toX. (toX - x) * step
        // is a float, so dividing by 10 does not truncate.
        long time = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            time = SystemClock.uptimeMillis();
            grid.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x + (toX - x) * step / 10, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        grid.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // One second of looper time lets the drop settle before frames are unpaused and the screen
        // is closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Unpaused so that later screens draw frames normally.
        ShadowChoreographer.setPaused(false);
        shadowOf(reorder).clickMenuItem(com.adobe.dcmscan.R.id.done_button);
        returnResult(reorder, editor);

        savePdf(editor);
        List<BufferedImage> pages = pdfImages(callback().getFile());
        // The dragged red page now comes after the blue one.
        assertEquals(Arrays.asList("blue", "red"), Arrays.asList(colourAtCentre(pages.get(0)), colourAtCentre(pages.get(1))));
    }

    @Test
    public void confirmationRenamesRefusesATakenNameSharesAndStartsANewScan() throws Exception
    {
        EditorActivity editor = startScan();
        importPhotos(editor, photo("red.jpg", 0xd02020), photo("blue.jpg", 0x2040d0));
        ScanConfirmationActivity confirmation = savePdf(editor);
        EditText name = confirmation.findViewById(com.adobe.dcmscan.R.id.scanConfirmFileName);
        // The name field starts with the PDF's current name.
        assertEquals(callback().getPDFFileName(), name.getText().toString());
        assertEquals("2 pages", ((TextView) confirmation.findViewById(com.adobe.dcmscan.R.id.scanConfirmNumPages)).getText().toString());

        File scanned = callback().getFile();
        // Creating Taken.pdf beside the scan makes the rename below collide.
        Files.write(new File(scanned.getParentFile(), "Taken.pdf").toPath(), new byte[]{1});
        name.setText("Taken");
        confirmation.findViewById(com.adobe.dcmscan.R.id.scanConfirmShare).performClick();
        // The taken name is refused with a toast; the scan keeps its file, and nothing is started.
        assertEquals(confirmation.getString(com.adobe.dcmscan.R.string.scan_confirm_duplicate_file_error_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(scanned.exists());
        assertNull(shadowOf(confirmation).getNextStartedActivity());

        name.setText("Receipts");
        confirmation.findViewById(com.adobe.dcmscan.R.id.scanConfirmShare).performClick();
        // A free name renames the file in the same folder, and the callback now reports the
        // renamed file.
        File renamed = new File(scanned.getParentFile(), "Receipts.pdf");
        assertEquals(renamed, callback().getFile());
        assertFalse(scanned.exists());
        // Share starts an intent that wraps ACTION_SEND in EXTRA_INTENT, with the PDF type and a
        // file provider Uri under the scans path.
        Intent send = shadowOf(confirmation).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Uri.parse("content://com.adobe.reader.fileprovider/scans/Receipts.pdf"), shared);
        try (InputStream in = confirmation.getContentResolver().openInputStream(shared))
        {
            // Opening the Uri through the content resolver shows that it serves the PDF: its first
            // four bytes are the PDF header.
            assertEquals("%PDF", new String(in.readNBytes(4), StandardCharsets.US_ASCII));
        }

        // New Scan finishes the confirmation and makes the launcher start EditorActivity for a
        // result; the callback then no longer reports the renamed file.
        confirmation.findViewById(com.adobe.dcmscan.R.id.scanConfirmNewScan).performClick();
        assertTrue(confirmation.isFinishing());
        assertEquals(EditorActivity.class.getName(), shadowOf(mLauncher).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(renamed.equals(callback().getFile()));
    }

    @Test
    public void refusedPermissionsKeepTheCameraAndThePhotosClosed()
    {
        // Takes back the permissions that setUp granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        EditorActivity editor = startScan();
        CaptureActivity capture = next(editor, CaptureActivity.class);
        assertEquals(Manifest.permission.CAMERA, shadowOf(capture).getLastRequestedPermission().requestedPermissions[0]);
        // Capture asks for the camera when it opens; the denial is delivered by hand and must give
        // a toast plus a message on the preview.
        capture.onRequestPermissionsResult(CaptureActivity.REQUEST_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(capture.getString(com.adobe.dcmscan.R.string.camera_permission_required), ShadowToast.getTextOfLatestToast());
        TextView message = capture.findViewById(com.adobe.dcmscan.R.id.previewMessageText);
        assertEquals(capture.getString(com.adobe.dcmscan.R.string.camera_permission_message), message.getText().toString());

        capture.findViewById(com.adobe.dcmscan.R.id.gallery_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(capture).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The storage request from the gallery button is answered with a denial using its own
        // request code.
        capture.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(capture.getString(com.adobe.dcmscan.R.string.photo_library_permission_required), ShadowToast.getTextOfLatestToast());
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(capture).getNextStartedActivity().getAction());
    }

    // --- the screens, as the app starts them ---

    private static void cleanWith(EditorActivity editor, int option)
    {
        // Opens the clean dialog and idles so that its list lays out its rows. The row whose label
        // matches option is clicked; if none matches, nothing is clicked and the waits still
        // return.
        editor.findViewById(com.adobe.dcmscan.R.id.clean_button).performClick();
        idle();
        RecyclerView options = ShadowDialog.getLatestDialog().findViewById(com.adobe.dcmscan.R.id.clean_options_recyclerView);
        // Only rows that are laid out are searched, so the option must be visible in the dialog.
        for (int i = 0; i < options.getChildCount(); i++)
        {
            View row = options.getChildAt(i);
            if (editor.getString(option).equals(((TextView) row.findViewById(com.adobe.dcmscan.R.id.textView)).getText().toString()))
            {
                row.performClick();
            }
        }
        idle();
        waitForPages();
    }

    /**
     * Drags a crop corner by touch from one point of the picture to another (fractions of it),
     * touching a little outside the corner as a finger does, clear of the neighbouring corners.
     */
    private static void dragHandle(ImageCropView view, int handle, float fromX, float fromY, float toX, float toY)
    {
        // Crop points are fractions of the picture, which the asserts below compare with. width
        // and height are the view's content size inside its padding.
        PointF[] corners = view.getCrop().points;
        float width = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        float height = view.getHeight() - view.getPaddingTop() - view.getPaddingBottom();
        // The offset moves the touch 8 pixels outward from the crop's centre, the midpoint of
        // corners 0 and 2. For handle 1 at (1,0) with centre (0.75,0.5), outX is +8 and outY is
        // -8. The same offset is kept at the end point, so the handle still lands near (toX, toY).
        float outX = Math.signum(fromX - (corners[0].x + corners[2].x) / 2) * 8;
        float outY = Math.signum(fromY - (corners[0].y + corners[2].y) / 2) * 8;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN,
                view.getPaddingLeft() + fromX * width + outX, view.getPaddingTop() + fromY * height + outY, 0));
        float x = view.getPaddingLeft() + toX * width + outX;
        float y = view.getPaddingTop() + toY * height + outY;
        // The move comes 50 ms and the release 100 ms after the touch down; the handle must end
        // within 0.02 of the target.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(toX, view.getCrop().points[handle].x, 0.02f);
        assertEquals(toY, view.getCrop().points[handle].y, 0.02f);
    }

    private static String dialogMessage()
    {
        // AlertDialog shows its message in the TextView with android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The grey level of a pixel near the top of the image, checked to be grey. */
    private static int greyLevel(BufferedImage image, int x)
    {
        // The pixel is taken at y 10. Blue and green must each be within 8 of red, and red is
        // returned as the grey level.
        int rgb = image.getRGB(x, 10);
        assertEquals(rgb & 0xff, (rgb >> 16) & 0xff, 8);
        assertEquals((rgb >> 8) & 0xff, (rgb >> 16) & 0xff, 8);
        return (rgb >> 16) & 0xff;
    }

    private static BufferedImage processedImage(Page page) throws Exception
    {
        // Decodes the page's final rendition file with ImageIO.
        return ImageIO.read(page.getFinalImageRendition(RuntimeEnvironment.getApplication(), null).file);
    }

    private EditorActivity startScan()
    {
        // The Scan entry starts EditorActivity, which next() builds and returns.
        mLauncher.findViewById(R.id.launcher_scan).performClick();
        return next(mLauncher, EditorActivity.class);
    }

    private void importPhotos(EditorActivity editor, Uri... photos)
    {
        // The editor opens the capture screen when it starts. The gallery button starts an intent
        // for a result that wraps ACTION_GET_CONTENT. That intent is recorded both as a plain
        // start and as a start for a result, so both queues are drained.
        CaptureActivity capture = next(editor, CaptureActivity.class);
        capture.findViewById(com.adobe.dcmscan.R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(capture).getNextStartedActivityForResult();
        shadowOf(capture).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Every picked photo goes into ClipData, the first through newRawUri with an empty label
        // and the rest as further items, as a picker that allows several choices returns them.
        ClipData clip = ClipData.newRawUri("", photos[0]);
        for (int i = 1; i < photos.length; i++)
        {
            clip.addItem(new ClipData.Item(photos[i]));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // The picked photos reach the capture screen, which finishes. Its result makes the editor
        // start ImportPhotoActivity, whose result is handed back only after it has finished
        // importing.
        shadowOf(capture).receiveResult(picker.intent, Activity.RESULT_OK, picked);
        returnResult(capture, editor);

        ImportPhotoActivity importer = next(editor, ImportPhotoActivity.class);
        waitUntil(importer::isFinishing);
        returnResult(importer, editor);
        waitForPages();
    }

    private ScanConfirmationActivity savePdf(EditorActivity editor)
    {
        // Done starts CreatePdfActivity. The test waits until it finishes writing and requires
        // RESULT_OK; the editor then starts the confirmation screen, which is returned.
        shadowOf(editor).clickMenuItem(com.adobe.dcmscan.R.id.done_button);
        CreatePdfActivity creator = next(editor, CreatePdfActivity.class);
        waitUntil(creator::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
        returnResult(creator, editor);
        return next(editor, ScanConfirmationActivity.class);
    }

    private static ARScanConfirmScreenCallback callback()
    {
        // The cast holds only if the workflow was given an ARScanConfirmScreenCallback; otherwise
        // it throws ClassCastException.
        return (ARScanConfirmScreenCallback) ScanWorkflow.getScanConfirmScreenCallback();
    }

    /** Builds the screen that from started last (for a result or not). */
    private static <T extends Activity> T next(Activity from, Class<T> type)
    {
        // getNextStartedActivity takes the oldest recorded start, so the class check fails if the
        // screen started something else first. If the same intent was also recorded as a start for
        // a result, it is taken from that queue too, so the two queues stay in step.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ShadowActivity.IntentForResult forResult = shadowOf(from).peekNextStartedActivityForResult();
        if (forResult != null && forResult.intent.filterEquals(intent))
        {
            shadowOf(from).getNextStartedActivityForResult();
        }
        // What the old screen has under way delivers first: a new screen's request may join it.
        waitUntil(() -> !FreshProcessStatics.appCodeRunsInBackground());
        idle();
        // As on a device, what a screen starts while it opens delivers after the screen's first layout.
        List<Runnable> started = new ArrayList<>();
        // While the activity is built, AsyncTasks it starts are collected in started instead of
        // running. The finally block restores the executor even if setup throws.
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        T activity;
        try
        {
            activity = Robolectric.buildActivity(type, intent).setup().get();
        }
        finally
        {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        View decor = activity.getWindow().getDecorView();
        waitUntil(decor::isLaidOut);
        // The held tasks run on the real thread pool only after the decor view has been laid out.
        started.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        idle();
        return activity;
    }

    /** Hands a finished screen's result to the screen that started it. */
    private static void returnResult(Activity finished, Activity starter)
    {
        // finished must be finishing. receiveResult finds the request by the intent the finished
        // screen was started with and passes its result code and data to the starter.
        assertTrue(finished.isFinishing());
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    private static void waitForPages()
    {
        waitUntil(() ->
        {
            // Done only when no page is still processing and each page has a screen-size bitmap;
            // an empty page list passes at once.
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
        // There is a 20-second wall-clock limit. Each round advances the looper by 16 ms (about
        // one frame) and then tests the condition, so a condition that is already true returns
        // after one round. The 10 ms sleep gives background threads real time to progress, and
        // after the deadline the assert fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (true)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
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
        return photo(name, rgb, rgb);
    }

    /** A JPEG photo whose left half has one colour and right half another. */
    private static Uri photo(String name, int left, int right) throws Exception
    {
        // The photo is written to the external files folder. getUriForFile throws
        // IllegalArgumentException for a path that the provider's configured roots do not cover.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), jpeg(left, right));
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), ARFileProvider.AUTHORITY, file);
    }

    /** A 600x800 JPEG picture of one colour. */
    private static byte[] jpeg(int rgb) throws Exception
    {
        return jpeg(rgb, rgb);
    }

    private static byte[] jpeg(int left, int right) throws Exception
    {
        // In a 600x800 RGB image, columns with x below 300 take left, so each half is exactly 300
        // pixels wide. JPEG coding is lossy, which is why colour checks elsewhere use tolerances
        // or the strongest channel.
        BufferedImage image = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 800; y++)
        {
            for (int x = 0; x < 600; x++)
            {
                image.setRGB(x, y, x < 300 ? left : right);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** The page images of a PDF that PDFCreation wrote, in page order. */
    private static List<BufferedImage> pdfImages(File pdf) throws Exception
    {
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // ISO_8859_1 maps each byte to exactly one char, so string indexes are the same as byte
        // offsets into bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(text.startsWith("%PDF-1.3") && text.trim().endsWith("%%EOF"));
        List<BufferedImage> images = new ArrayList<>();
        int at = 0;
        // For each JPEG stream, the number after the next "/Length " is read up to the next '/';
        // for "/Length 1234/..." that gives 1234. The data starts right after "stream\r\n", and
        // the search resumes at the end of that data.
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
    private static String colourAtCentre(BufferedImage image)
    {
        // Red wins only if it is strictly above both other channels; otherwise green must beat
        // blue, so a tie between green and blue gives "blue". For example, 0xd02020 gives "red".
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        return r > g && r > b ? "red" : (g > b ? "green" : "blue");
    }
}
