/*
 * Drives the launcher's Cloud files entry end to end under Robolectric, against the CloudServer
 * singleton. Under Robolectric, started activities and services are only recorded, so the helpers
 * run them by hand. Each test signs in through signIn, seeds server files, user data or local
 * files, and taps launcher views and list dialogs. openCloudFiles waits for the list and for the
 * recents fetch to end; pick and indexOf find items by prefix. convert finishes the service check,
 * then runTransferScreen runs the transfer screen and its ARFileTransferService and hands the
 * result back to the launcher. Assertions read the launcher's status text, result intents, server
 * bytes and the local caches.
 */
package com.adobe.reader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.libs.services.SVServicesBaseActivity;
import com.adobe.libs.services.blueheron.SVBlueHeronCacheManager;
import com.adobe.libs.services.blueheron.SVFetchRecentsFileList;
import com.adobe.libs.services.cpdf.SVCreatePDFAPI;
import com.adobe.libs.services.utils.SVUtils;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.adobe.reader.services.ARFileTransferService.TRANSFER_TYPE;
import com.adobe.reader.services.auth.ARServicesAccount;
import com.adobe.reader.services.auth.ARServicesScreenTest;
import com.adobe.reader.services.auth.SignInFlow;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import standin.cloud.CloudFiles;
import standin.cloud.CloudServer;

/**
 * The launcher's Cloud files entry and the transfers of ARFileTransferService against the cloud
 * stand-in server, signed in as a new user.
 */
@RunWith(RobolectricTestRunner.class)
public class ARCloudFilesTest
{
    /**
     * Server-side files are keyed by this address, so every CloudFiles call in the tests passes
     * it.
     */
    private static final String EMAIL = "dana@example.com";

    /**
     * Built afresh in each signIn; status() and every dialog the tests open hang off this
     * activity.
     */
    private ARLauncherActivity mLauncher;
    private CloudFiles mServerFiles;

    /** Signs in a user whose account holds PDF Pack, which covers both conversions. */
    @Before
    public void signIn() throws Exception
    {
        // addUser returns the user's JSON, and the paid subscription entry lets the service check
        // pass at once, which convert() relies on.
        CloudServer.getInstance().addUser(EMAIL).put("subscriptions", new JSONArray().put(new JSONObject()
                .put("subscription_name", "PDFPack").put("subscription_level", "Paid").put("biz_source", "GooglePlay")));
        mLauncher = Robolectric.setupActivity(ARLauncherActivity.class);
        // -1 equals Activity.RESULT_OK.
        assertEquals(-1, SignInFlow.signInFromLauncher(mLauncher, EMAIL));
        mServerFiles = CloudServer.getInstance().getFiles();
    }

    private String status()
    {
        // Every user-visible outcome, such as counts, downloads, conversions and quota errors,
        // lands in this one view, so tests compare its text.
        return ((TextView) mLauncher.findViewById(R.id.launcher_status)).getText().toString();
    }

    /** Taps an entry and waits for the list dialog that it opens. */
    private static AlertDialog waitForDialog(Runnable tap)
    {
        // Records the dialog showing before the tap, so the wait can tell a newly opened dialog
        // from the one already on screen.
        final Dialog before = ShadowDialog.getLatestDialog();
        tap.run();
        // Both conditions are needed: the new dialog must be the latest one and also be showing
        // before it is returned.
        SignInFlow.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> items(AlertDialog dialog)
    {
        List<String> items = new ArrayList<>();
        ListView list = dialog.getListView();
        // Labels come from each adapter item's toString, so expected strings in the tests must
        // match those exactly.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            items.add(list.getAdapter().getItem(i).toString());
        }
        return items;
    }

    /** Picks the item that starts with the text and waits for the dialog that it opens. */
    private static AlertDialog pick(final AlertDialog dialog, String text)
    {
        // Resolved before the click, so a missing label fails with an AssertionError that lists
        // the items rather than clicking a wrong row.
        final int position = indexOf(dialog, text);
        // The view is null and the position doubles as the row id.
        return waitForDialog(() -> dialog.getListView().performItemClick(null, position, position));
    }

    private static int indexOf(AlertDialog dialog, String text)
    {
        List<String> items = items(dialog);
        for (int i = 0; i < items.size(); i++)
        {
            // Prefix match, and the first hit wins: "minutes.pdf" matches "minutes.pdf (Cloud)".
            if (items.get(i).startsWith(text))
            {
                return i;
            }
        }
        throw new AssertionError(text + " not in " + items);
    }

    /** Opens the Cloud files list; returns once the fetch of the recents has ended. */
    private AlertDialog openCloudFiles()
    {
        AlertDialog list = waitForDialog(() -> mLauncher.findViewById(R.id.launcher_cloud_files).performClick());
        // The dialog appears before the fetch finishes, so this polls the fetcher's static
        // in-progress flag by reflection until it clears; only then are the items and the status
        // text final.
        SignInFlow.waitUntil(() -> !ReflectionHelpers.<Boolean>getStaticField(SVFetchRecentsFileList.class, "sFetchRequestAlreadyInProgress"));
        return list;
    }

    /**
     * Runs the transfer screen that the launcher started, with the service that the screen starts,
     * and hands the screen's result back to the launcher; returns the screen.
     */
    private ARFileTransferActivity runTransferScreen()
    {
        // Takes the next recorded startActivityForResult, so calls consume intents in launch
        // order.
        ShadowActivity.IntentForResult started = shadowOf(mLauncher).getNextStartedActivityForResult();
        ARFileTransferActivity screen = runTransfer(started.intent).get();
        // Delivers the screen's result code and intent to the launcher as onActivityResult would,
        // which is what updates the status text.
        shadowOf(mLauncher).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    /** The service's check that the launcher opened for a conversion. */
    private Activity serviceCheck()
    {
        // Consumes the next recorded launch, so it must run before runTransferScreen, which then
        // finds the transfer screen's intent next in the queue.
        return Robolectric.buildActivity(SVServicesBaseActivity.class, shadowOf(mLauncher).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The service's check completes at once for the user, then the conversion runs. */
    private void convert()
    {
        // Order matters: the check's result goes back to the launcher first, and only then is the
        // transfer screen's intent consumed.
        ARServicesScreenTest.finish(mLauncher, serviceCheck());
        runTransferScreen();
    }

    private static ActivityController<ARFileTransferActivity> runTransfer(Intent intent)
    {
        // setup() runs create, start and resume; the screen starts the transfer service during
        // that.
        ActivityController<ARFileTransferActivity> screen = Robolectric.buildActivity(ARFileTransferActivity.class, intent).setup();
        runTransferService(screen.get());
        return screen;
    }

    /** Runs the service that the transfer screen started, until the screen ends. */
    public static void runTransferService(ARFileTransferActivity screen)
    {
        Intent service;
        do
        {
            // other libraries start services of their own (e.g. the advertising ID)
            service = shadowOf(screen).getNextStartedService();
        }
        while (!ARFileTransferService.class.getName().equals(service.getComponent() != null ? service.getComponent().getClassName() : null));
        // Runs the service from the recorded intent: create() and then onStartCommand with flags 0
        // and start id 1.
        Robolectric.buildService(ARFileTransferService.class, service).create().startCommand(0, 1);
        // The screen's result intent is only read after this wait, when the screen has begun
        // finishing.
        SignInFlow.waitUntil(screen::isFinishing);
    }

    /**
     * Builds a one-page PDF whose text PDFTextStripper can extract again, so tests can check that
     * the text survives a conversion.
     */
    private static byte[] pdfWithText(String text) throws IOException
    {
        try (PDDocument document = new PDDocument())
        {
            PDPage page = new PDPage();
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page))
            {
                content.beginText();
                content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                // In PDF points measured from the lower-left corner: 72 points is one inch in from
                // the left edge, and 700 is near the top of the page.
                content.newLineAtOffset(72, 700);
                content.showText(text);
                content.endText();
            }
            // Saved while the document is still open; the try-with-resources closes it afterwards.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            document.save(bytes);
            return bytes.toByteArray();
        }
    }

    private static String textOf(byte[] pdf) throws IOException
    {
        try (PDDocument document = Loader.loadPDF(pdf))
        {
            return new PDFTextStripper().getText(document);
        }
    }

    private File localFile(String name, byte[] content) throws IOException
    {
        // The launcher offers Create PDF entries for files in this directory; the tests show .txt
        // and .png listed and .pptx left out.
        File file = new File(mLauncher.getExternalFilesDir(null), name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    @Test
    public void recentsListShowsTheServersFilesAndRemoveTakesOneOff()
    {
        mServerFiles.addFile(EMAIL, "minutes.pdf", "%PDF-1.4 minutes".getBytes(StandardCharsets.US_ASCII));
        mServerFiles.addFile(EMAIL, "budget.pdf", "%PDF-1.4 budget".getBytes(StandardCharsets.US_ASCII));
        // Not a PDF, so the expected list below leaves it out and the count is 2.
        mServerFiles.addFile(EMAIL, "todo.txt", "not a PDF".getBytes(StandardCharsets.US_ASCII));

        AlertDialog list = openCloudFiles();
        assertEquals(Arrays.asList("budget.pdf (Cloud)", "minutes.pdf (Cloud)"), items(list));
        assertEquals("2 recent files in the cloud", status());

        AlertDialog actions = pick(list, "minutes.pdf");
        // Row 2 of the file's action dialog is the remove action.
        actions.getListView().performItemClick(null, 2, 2);
        SignInFlow.waitUntil(() -> status().equals("minutes.pdf removed from recents"));

        // Reopening fetches again, so the removal must have reached the server.
        assertEquals(Arrays.asList("budget.pdf (Cloud)"), items(openCloudFiles()));
    }

    @Test
    public void openDownloadsIntoTheCloudCacheWithProgress() throws Exception
    {
        // 300 KiB filled with 'x'; the cached copy is later compared byte for byte.
        byte[] content = new byte[300 * 1024];
        Arrays.fill(content, (byte) 'x');
        String id = mServerFiles.addFile(EMAIL, "report.pdf", content);

        AlertDialog actions = pick(openCloudFiles(), "report.pdf");
        // Row 0 of the action dialog opens the file, which starts a download through the transfer
        // screen.
        actions.getListView().performItemClick(null, 0, 0);
        ARFileTransferActivity screen = runTransferScreen();

        assertEquals(100, ((ProgressBar) screen.findViewById(com.adobe.libs.services.R.id.downloadingPDFProgressBar)).getProgress());
        assertEquals("100%", ((TextView) screen.findViewById(com.adobe.libs.services.R.id.downloadProgressPercentage)).getText().toString());
        assertEquals("report.pdf downloaded", status());
        // The cache path is derived from the asset id and the file name; the cache manager must
        // record the same path and a positive cloud modified date.
        String cachedPath = SVUtils.convertToAbsoluteCachedPath(id, "report.pdf");
        assertTrue(Arrays.equals(content, Files.readAllBytes(new File(cachedPath).toPath())));
        assertEquals(cachedPath, SVBlueHeronCacheManager.getInstance().getFilePath(id));
        assertTrue(SVBlueHeronCacheManager.getInstance().getCloudModifiedDate(id) > 0);
        // After the download, the launcher hands the file on through a chooser intent.
        Intent chooser = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void createPDFFromTextAndImageGivesNewPDFsThatTheListShows() throws Exception
    {
        localFile("notes.txt", "Buy milk\nCall Ada".getBytes(StandardCharsets.UTF_8));
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        localFile("photo.png", png.toByteArray());
        // An unsupported type: the expected list holds only the .txt and .png entries.
        localFile("slides.pptx", new byte[] {1, 2, 3});

        AlertDialog list = openCloudFiles();
        assertEquals(Arrays.asList("Create PDF from notes.txt (on this device)", "Create PDF from photo.png (on this device)"), items(list));
        list.getListView().performItemClick(null, 0, 0);
        convert();
        assertEquals("notes.pdf created in the cloud", status());
        assertTrue(textOf(mServerFiles.getContent(EMAIL, mServerFiles.getFileIDs(EMAIL).get("notes.pdf"))).contains("Call Ada"));

        // Row 2 assumes the new notes.pdf entry now sits ahead of the two Create PDF rows, which
        // moves the photo row from 1 to 2.
        openCloudFiles().getListView().performItemClick(null, 2, 2);
        convert();
        assertEquals("photo.pdf created in the cloud", status());
        try (PDDocument pdf = Loader.loadPDF(mServerFiles.getContent(EMAIL, mServerFiles.getFileIDs(EMAIL).get("photo.pdf"))))
        {
            // A 40-pixel-wide image gives a page 40 units wide, within 0.01.
            assertEquals(40, pdf.getPage(0).getMediaBox().getWidth(), 0.01);
        }

        List<String> cloudFiles = items(openCloudFiles());
        assertTrue(cloudFiles.toString(), cloudFiles.containsAll(Arrays.asList("notes.pdf (Cloud)", "photo.pdf (Cloud)")));
    }

    @Test
    public void exportPDFToDocxInTheChosenLocaleGivesTheNewFile() throws Exception
    {
        mServerFiles.addFile(EMAIL, "report.pdf", pdfWithText("Quarterly figures"));

        // Chained picks: the file's actions, then Export PDF, which opens the format list.
        AlertDialog formats = pick(pick(openCloudFiles(), "report.pdf"), "Export PDF");
        assertEquals("Microsoft Word Document (docx)", items(formats).get(0));
        AlertDialog locales = pick(formats, "Microsoft Word Document (docx)");
        // The locale is found by its label; the id argument is ignored here.
        locales.getListView().performItemClick(null, indexOf(locales, "Deutsch"), 0);
        convert();

        assertEquals("report.docx exported to the cloud", status());
        String document = null;
        // A docx file is a zip archive; its body text lives in the entry word/document.xml.
        try (ZipInputStream docx = new ZipInputStream(new ByteArrayInputStream(mServerFiles.getContent(EMAIL, mServerFiles.getFileIDs(EMAIL).get("report.docx")))))
        {
            for (ZipEntry entry; (entry = docx.getNextEntry()) != null; )
            {
                if (entry.getName().equals("word/document.xml"))
                {
                    document = IOUtils.toString(docx, StandardCharsets.UTF_8);
                }
            }
        }
        assertNotNull(document);
        assertTrue(document, document.contains("Quarterly figures"));
        assertTrue(document, document.contains("w:lang w:val=\"de-DE\""));
        // The chosen locale is kept on the account in lower case, so later exports can reuse it.
        assertEquals("de-de", ARServicesAccount.getInstance().getExportLocale());
    }

    @Test
    public void createPDFNeedsASubscriptionOrConversionsLeftAndUsesOneUp() throws Exception
    {
        String email = "neo@example.com";
        // Tapping the account entry and then signing in again switches to a second user with
        // neither a subscription nor conversions.
        mLauncher.findViewById(R.id.launcher_account).performClick();
        assertEquals(-1, SignInFlow.signInFromLauncher(mLauncher, email));
        localFile("notes.txt", "Buy milk".getBytes(StandardCharsets.UTF_8));

        // A new user holds neither: the check offers the purchase, which the store answers unpaid.
        openCloudFiles().getListView().performItemClick(null, 0, 0);
        Activity check = serviceCheck();
        // Waits until the check's web view has loaded its in-app purchase pane before tapping the
        // purchase link.
        SignInFlow.waitUntil(() -> shadowOf(ARServicesScreenTest.web(check)).getLastLoadedUrl().contains("pane=app"));
        assertTrue(ARServicesScreenTest.tap(check, "readermobile://cpdfgetstarted?skuid=com.adobe.reader.subscription.pdfpack"));
        ARServicesScreenTest.answerStore(check);
        check.onBackPressed();
        // finish returns the launcher's status text; an unpaid answer from the store leaves the
        // conversion not completed.
        assertEquals("Adobe Create PDF: not completed", ARServicesScreenTest.finish(mLauncher, check));
        // The refused check uploaded and created nothing for this user.
        assertTrue(mServerFiles.getFileIDs(email).isEmpty());

        // The account gets a conversion; the app learns of it at the next sign-in.
        JSONObject conversions = CloudServer.getInstance().addUser(email).getJSONObject("limits").getJSONObject("conversions")
                .getJSONObject("create_pdf_conversions").put("remaining", 1);
        mLauncher.findViewById(R.id.launcher_account).performClick();
        assertEquals(-1, SignInFlow.signInFromLauncher(mLauncher, email));
        openCloudFiles().getListView().performItemClick(null, 0, 0);
        convert();
        assertEquals("notes.pdf created in the cloud", status());
        // The single remaining conversion was used up on the server.
        assertEquals(0, conversions.getInt("remaining"));

        // None left: the service refuses the next one with its quota message.
        AlertDialog list = openCloudFiles();
        // Found by label, because the list now also contains notes.pdf.
        list.getListView().performItemClick(null, indexOf(list, "Create PDF from notes.txt"), 0);
        convert();
        assertEquals(mLauncher.getString(com.adobe.libs.services.R.string.IDS_CREATE_FAILED_QUOTA_EXCEEDED), status());
        // Only the uploaded source and the first result exist, in insertion order, so the refused
        // conversion added nothing.
        assertEquals(Arrays.asList("notes.txt", "notes.pdf"), new ArrayList<>(mServerFiles.getFileIDs(email).keySet()));
    }

    @Test
    public void uploadWithAnAssetIDPutsANewVersionUnderThatID() throws Exception
    {
        String id = mServerFiles.addFile(EMAIL, "report.pdf", "%PDF-1.4 first".getBytes(StandardCharsets.US_ASCII));
        byte[] second = "%PDF-1.4 second".getBytes(StandardCharsets.US_ASCII);
        File report = localFile("report.pdf", second);

        // Passing the existing asset id targets that asset; the last two arguments carry the
        // export format and locale and are null here.
        Intent upload = ARFileTransferActivity.getIntent(mLauncher, TRANSFER_TYPE.UPLOAD, report.getPath(), id, null, null);
        ARFileTransferActivity screen = Robolectric.buildActivity(ARFileTransferActivity.class, upload).setup().get();
        // another transfer's screen stays open while its own transfer runs
        ARFileTransferActivity other = Robolectric.buildActivity(ARFileTransferActivity.class, ARFileTransferActivity.getIntent(mLauncher,
                TRANSFER_TYPE.UPLOAD, localFile("notes.txt", second).getPath(), null, null, null)).setup().get();
        runTransferService(screen);
        // Finishing one transfer must not end another screen that is still waiting.
        assertFalse(other.isFinishing());
        Intent uploaded = shadowOf(screen).getResultIntent();
        assertEquals("SUCCESS", uploaded.getStringExtra(ARFileTransferService.RESULT_KEY));
        assertEquals(id, uploaded.getStringExtra(ARFileTransferService.FILE_ID_KEY));
        assertTrue(Arrays.equals(second, mServerFiles.getContent(EMAIL, id)));
        assertEquals(Arrays.asList("report.pdf"), new ArrayList<>(mServerFiles.getFileIDs(EMAIL).keySet()));
    }

    @Test
    public void offlineCreateAndExportReportTheOfflineResult() throws Exception
    {
        File notes = localFile("notes.txt", "Buy milk".getBytes(StandardCharsets.UTF_8));
        String id = mServerFiles.addFile(EMAIL, "report.pdf", pdfWithText("Quarterly figures"));
        ConnectivityManager connectivity = (ConnectivityManager) mLauncher.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mLauncher.findViewById(R.id.launcher_cloud_files).performClick();
        SignInFlow.waitUntil(() -> status().equals(mLauncher.getString(R.string.launcher_cloud_offline)));

        Intent create = ARFileTransferActivity.getIntent(mLauncher, TRANSFER_TYPE.CREATE_PDF, notes.getPath(), null, null, null);
        Intent created = shadowOf(runTransfer(create).get()).getResultIntent();
        assertEquals("OFFLINE", created.getStringExtra(ARFileTransferService.RESULT_KEY));
        // The create message names the file with its extension, while the export message below
        // uses only the base name, "report".
        assertEquals("No network connection: notes.txt was not transferred", created.getStringExtra(ARFileTransferService.MESSAGE_KEY));

        Intent export = ARFileTransferActivity.getIntent(mLauncher, TRANSFER_TYPE.EXPORT_PDF, SVUtils.convertToAbsoluteCachedPath(id, "report.pdf"), id, "docx", "en-us");
        Intent exported = shadowOf(runTransfer(export).get()).getResultIntent();
        assertEquals("OFFLINE", exported.getStringExtra(ARFileTransferService.RESULT_KEY));
        assertEquals("No network connection: report was not transferred", exported.getStringExtra(ARFileTransferService.MESSAGE_KEY));
        // Neither offline transfer reached the server.
        assertEquals(Arrays.asList("report.pdf"), new ArrayList<>(mServerFiles.getFileIDs(EMAIL).keySet()));
    }

    @Test
    public void refusedConversionsFailWithTheMessageOfTheServicesErrorCode() throws Exception
    {
        // Three bytes with a .pptx name, which the create service rejects as an unsupported type.
        File slides = localFile("slides.pptx", new byte[] {1, 2, 3});
        Intent create = ARFileTransferActivity.getIntent(mLauncher, TRANSFER_TYPE.CREATE_PDF, slides.getPath(), null, null, null);
        Intent created = shadowOf(runTransfer(create).get()).getResultIntent();
        assertEquals("FAILURE", created.getStringExtra(ARFileTransferService.RESULT_KEY));
        assertEquals(mLauncher.getString(com.adobe.libs.services.R.string.IDS_CREATE_FAILED_UNSUPPORTED_TYPE), created.getStringExtra(ARFileTransferService.MESSAGE_KEY));

        // Only a PDF header and no objects, which makes the export fail as a corrupted document.
        String id = mServerFiles.addFile(EMAIL, "broken.pdf", "%PDF-1.4 no objects".getBytes(StandardCharsets.US_ASCII));
        Intent export = ARFileTransferActivity.getIntent(mLauncher, TRANSFER_TYPE.EXPORT_PDF, SVUtils.convertToAbsoluteCachedPath(id, "broken.pdf"), id, "rtf", "en-us");
        Intent exported = shadowOf(runTransfer(export).get()).getResultIntent();
        assertEquals(mLauncher.getString(com.adobe.libs.services.R.string.IDS_EXPORT_FAILED_DOCUMENT_CORRUPTED), exported.getStringExtra(ARFileTransferService.MESSAGE_KEY));
        // An unknown error code maps to the same reason text as the code "Error".
        assertEquals(SVCreatePDFAPI.getInstance().getExportPDFErrorReasonFromCode("Error"), SVCreatePDFAPI.getInstance().getExportPDFErrorReasonFromCode("NoSuchCode"));
    }

    @Test
    public void searchUnavailableHoldsTheRecentsBackForItsRetryAfter()
    {
        // Search stays unavailable with a retry-after of 120, read as seconds since the stored
        // time is checked against 120000 ms ahead.
        mServerFiles.setSearchUnavailable(120);
        // The listener fails the test if it is called, so no list may be delivered while the
        // search is unavailable.
        final AsyncTask<Void, Void, Void> first = new SVFetchRecentsFileList(entries -> fail("no list while unavailable")).taskExecute();
        SignInFlow.waitUntil(() -> first.getStatus() == AsyncTask.Status.FINISHED);

        // The retry time persists in the fetcher's shared preferences; -1 as the default shows
        // when it is missing.
        long retryAt = mLauncher.getSharedPreferences("com.adobe.reader.libs.services.blueheron.SVFetchRecentsFileList.shared_prefs",
                Context.MODE_PRIVATE).getLong("SearchRetryAfterKey", -1);
        // Allows 5000 ms of drift between the fetch and this assertion.
        assertEquals(System.currentTimeMillis() + 120000, retryAt, 5000);
        mServerFiles.setSearchUnavailable(0);
        // Even with the server available again, the next fetch is cancelled because the stored
        // retry time has not yet passed.
        assertTrue(new SVFetchRecentsFileList(entries -> fail("no search before the retry time")).taskExecute().isCancelled());
    }

    @Test
    public void recentsParsingSkipsIncompleteEntriesAndSyncsTheCache() throws Exception
    {
        // Overrides the search reply with two results; the second lacks size, last_pagenum and
        // bookmarks.
        CloudServer.getInstance().route("POST", "files/search", true, request -> CloudServer.Reply.ok(new JSONObject().put("results", new JSONArray()
                .put(new JSONObject().put("id", "A1").put("name", "a.pdf").put("parent_id", "F1").put("last_access", "2026-01-02T03:04:05")
                        .put("modified", "2026-01-02T03:04:05").put("source", "native").put("size", 10).put("last_pagenum", 4).put("bookmarks", "[2]"))
                .put(new JSONObject().put("id", "A2").put("name", "b.pdf").put("parent_id", "F1").put("last_access", "2026-01-02T03:04:05")
                        .put("modified", "2026-01-02T03:04:05").put("source", "native")))));
        // Seeds a cache entry for A1 with modified time 1000, so the parse must overwrite it with
        // the server's date.
        SVUtils.updateCachedFile(SVUtils.convertToAbsoluteCachedPath("A1", "a.pdf"), "A1", 1000L);
        final AtomicReference<List<SVFetchRecentsFileList.RecentEntry>> recents = new AtomicReference<>();
        new SVFetchRecentsFileList(recents::set).taskExecute();
        SignInFlow.waitUntil(() -> recents.get() != null);

        // The incomplete second result was skipped, leaving only A1.
        assertEquals(1, recents.get().size());
        SVFetchRecentsFileList.RecentEntry entry = recents.get().get(0);
        assertEquals("a.pdf", entry.mName);
        assertEquals(10, entry.mSize);
        assertTrue(entry.mIsRooted);
        // The last_pagenum from the server is stored as A1's last viewed page index.
        assertEquals(4, SVUtils.getLastViewedPageIndex("A1"));
        // The cached modified date now equals the server's timestamp converted to epoch time, no
        // longer the seeded 1000.
        assertEquals(SVUtils.convertServerDateToEpoch("2026-01-02T03:04:05"), SVBlueHeronCacheManager.getInstance().getCloudModifiedDate("A1"));
    }
}
