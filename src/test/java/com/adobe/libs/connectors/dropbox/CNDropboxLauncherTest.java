/*
 * Drives the launcher's Dropbox entry end to end against a Dropbox-like server run inside the
 * test. The connector is sent to that server through a system property. setUp seeds one account
 * with a small folder tree. link feeds the connector a sign-in result and resumes the launcher so
 * the account gets linked. Tests then act through the launcher's dialogs and read their list
 * items, title and the status text, polling with waitUntil while connector tasks run in the
 * background. After each action, server files, the connector's cache and preferences, and local
 * broadcasts are checked.
 */
package com.adobe.libs.connectors.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static com.adobe.reader.services.auth.SignInFlow.waitUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNError;
import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.android.DbxOfficialAppConnector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.dropbox.DropboxServer;

/**
 * The Dropbox jobs from the launcher's Dropbox entry, against the stand-in Dropbox server.
 */
@RunWith(RobolectricTestRunner.class)
public class CNDropboxLauncherTest
{
    /**
     * The seeded account's user ID. It also names the cache folder (dropbox/1001/...) and the
     * per-account preferences file.
     */
    private static final String UID = "1001";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();
    private DropboxServer mServer;
    private File mFiles;
    private ActivityController<ARLauncherActivity> mController;
    private ARLauncherActivity mLauncher;

    @Before
    public void setUp() throws Exception
    {
        mServer = new DropboxServer(mTemp.newFolder("server"));
        // Set before the launcher is built, so the connector's requests reach this server.
        System.setProperty(CNDropboxConnector.DROPBOX_SERVER_PROPERTY, mServer.getUrl());
        // Returns the account's storage folder, so files written below it appear on the server.
        mFiles = mServer.addAccount(UID, "Ann Lee", "ann@example.com");
        write("Docs/Plan.pdf", "plan v1");
        write("Docs/notes.txt", "notes");
        write("b.pdf", "b");
        write("A.pdf", "a");
        // An empty folder, so a folder with no files still shows in listings.
        new File(mFiles, "Photos").mkdirs();
        // setup takes the activity through create, start and resume.
        mController = Robolectric.buildActivity(ARLauncherActivity.class).setup();
        mLauncher = mController.get();
    }

    @After
    public void tearDown()
    {
        // Stopping the server and clearing the property keeps later tests from reaching a dead
        // URL.
        mServer.stop();
        System.clearProperty(CNDropboxConnector.DROPBOX_SERVER_PROPERTY);
    }

    @Test
    public void linksTheAccountThatDropboxSignsInAndRefusesItTwice()
    {
        // Registered before linking so that the linked broadcast is caught.
        final List<Intent> broadcasts = receive(CNConnector.BROADCAST_CONNECTOR_ACCOUNT_LINKED);

        link();
        assertEquals("Dropbox linked: Ann Lee (ann@example.com)", status());
        assertEquals(1, broadcasts.size());
        assertEquals(UID, broadcasts.get(0).getStringExtra(CNConnector.CONNECTOR_ACCOUNT_ID));
        // The type extra is 0 for this connector; the -1 default would show it missing.
        assertEquals(0, broadcasts.get(0).getIntExtra(CNConnector.CONNECTOR_TYPE_ID, -1));

        // The same user again: refused with 600, still one account.
        signIn();
        final CNError[] refused = new CNError[1];
        // Runs validation directly with a second sign-in result for the same UID; only onFailure
        // records anything.
        dropbox().validateAuthentication(new CNConnector.ValidateAuthenticationCallback()
        {
            @Override
            public void onPreExecute()
            {
            }

            @Override
            public void onSuccess(String token)
            {
            }

            @Override
            public void onFailure(CNError error)
            {
                refused[0] = error;
            }

            @Override
            public void onCompletion()
            {
            }
        });
        // The callback arrives asynchronously, so poll for it.
        waitUntil(() -> refused[0] != null);
        assertEquals(CNError.ACCOUNT_ALREADY_LINK_ERROR, refused[0].getErrorCode());
        assertEquals(1, dropbox().getLinkedAccounts().size());
    }

    @Test
    public void listsFoldersFirstThenFilesByNameAndShowsTheCachedListingFirst() throws Exception
    {
        link();
        // Pages of two: the listing goes on with list_folder/continue, and Photos (page two)
        // sorts before A.pdf (page one).
        mServer.setPageSize(2);
        // Folders come first and carry a trailing slash in the list items.
        assertEquals(Arrays.asList("Docs/", "Photos/", "A.pdf", "b.pdf"), openRoot());
        // Lets the listing task and its cache write finish, so the next visit has a cached listing
        // to show.
        finishTasks();

        // A second visit shows the cached listing at once, then the fresh one, published once
        // when every page is in (Album sorts first, so it differs from the cached one).
        new File(mFiles, "Album").mkdirs();
        // Album exists only on the server, so only the fresh listing can contain it.
        mLauncher.findViewById(R.id.launcher_dropbox).performClick();
        final List<List<String>> shown = new ArrayList<>();
        // Records every listing the adapter publishes while the fresh one loads.
        dialog().getListView().getAdapter().registerDataSetObserver(new DataSetObserver()
        {
            @Override
            public void onChanged()
            {
                shown.add(items());
            }
        });
        waitUntil(() -> items().contains("Album/"));
        // The cached four-entry listing was shown at some point before the fresh one replaced it.
        assertTrue(shown.contains(Arrays.asList("Docs/", "Photos/", "A.pdf", "b.pdf")));
        assertEquals(Arrays.asList("Album/", "Docs/", "Photos/", "A.pdf", "b.pdf"), items());

        // Position 1 is Docs/, after Album/ at 0.
        tap(1);
        // Inside a folder, item 0 is "..". notes.txt sorts before Plan.pdf, so file names are
        // compared without regard to case.
        waitUntil(() -> items().equals(Arrays.asList("..", "notes.txt", "Plan.pdf")));
        assertEquals("/Docs", title());
        // Tapping ".." goes back to the root, whose title is "/".
        tap(0);
        waitUntil(() -> items().contains("Album/"));
        assertEquals("/", title());
    }

    @Test
    public void downloadsAFileIntoTheCacheWithItsRevision() throws Exception
    {
        link();
        String path = download("/Docs", "Plan.pdf");
        // Cache layout: files dir, then dropbox, the UID and the Dropbox path, with the file name
        // again as the leaf.
        assertEquals(new File(mLauncher.getFilesDir(), "dropbox/1001/Docs/Plan.pdf/Plan.pdf").getPath(), path);
        assertEquals("plan v1", FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8));
        // The cache records the server's revision of the downloaded file.
        assertEquals(mServer.getRevision(UID, "/Docs/Plan.pdf"), cache().getRevision(new CNAssetURI(UID, "/Docs/Plan.pdf")));
    }

    @Test
    public void uploadsALocalFileAndTheServerRenamesANameClash() throws Exception
    {
        link();
        File scan = new File(mLauncher.getExternalFilesDir(null), "Scan.pdf");
        FileUtils.write(scan, "scan 1", StandardCharsets.UTF_8);
        // upload offers local files and picks the first one.
        upload();
        waitUntil(() -> status().equals("Uploaded /Scan.pdf"));
        assertEquals("scan 1", read("Scan.pdf"));

        FileUtils.write(scan, "scan 2", StandardCharsets.UTF_8);
        upload();
        // The second upload under the same name does not overwrite; the server stores it as Scan
        // (1).pdf and keeps the first copy.
        waitUntil(() -> status().equals("Uploaded /Scan (1).pdf"));
        assertEquals("scan 1", read("Scan.pdf"));
        assertEquals("scan 2", read("Scan (1).pdf"));
    }

    @Test
    public void updatesADownloadedFileAsItsNextRevision() throws Exception
    {
        link();
        String path = download("/Docs", "Plan.pdf");
        String firstRevision = mServer.getRevision(UID, "/Docs/Plan.pdf");
        for (String text : new String[] {"plan v2", "plan v3"})
        {
            FileUtils.write(new File(path), text, StandardCharsets.UTF_8);
            // Action 1 in the file's menu updates the file on the server from its local copy.
            fileAction("/Docs", "Plan.pdf", 1);
            waitUntil(() -> status().equals("Updated /Docs/Plan.pdf"));
            assertEquals(text, read("Docs/Plan.pdf"));
            ((TextView) mLauncher.findViewById(R.id.launcher_status)).setText("");
        }
        // The second update went to the same file (no conflicted copy): the cache held the first
        // update's revision.
        assertEquals(2, new File(mFiles, "Docs").list().length);
        // The revision has moved past the downloaded one.
        assertNotEquals(firstRevision, mServer.getRevision(UID, "/Docs/Plan.pdf"));
        // After the last update the cache holds the server's current revision.
        assertEquals(mServer.getRevision(UID, "/Docs/Plan.pdf"), cache().getRevision(new CNAssetURI(UID, "/Docs/Plan.pdf")));
    }

    @Test
    public void sharesALinkThatServesTheFile() throws Exception
    {
        link();
        // Action 2 shares a link.
        fileAction("/", "A.pdf", 2);
        waitUntil(() -> status().startsWith("Link: "));
        // The status text after "Link: " is the URL, and fetching it returns the contents of
        // A.pdf.
        URL link = new URL(status().substring("Link: ".length()));
        try (InputStream in = link.openStream())
        {
            assertEquals("a", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    public void deletesOnTheServerAndFromTheCache() throws Exception
    {
        link();
        String path = download("/", "A.pdf");
        // Action 3 deletes the file.
        fileAction("/", "A.pdf", 3);
        waitUntil(() -> status().equals("Deleted A.pdf"));
        assertFalse(new File(mFiles, "A.pdf").exists());
        // The delete also removes the downloaded copy and its revision record.
        assertFalse(new File(path).exists());
        assertNull(cache().getRevision(new CNAssetURI(UID, "/A.pdf")));
    }

    @Test
    public void refreshReportsAFileDeletedOnTheServer()
    {
        link();
        openRoot();
        // The file is removed on the server only, so the open listing now has a stale entry.
        assertTrue(new File(mFiles, "b.pdf").delete());
        tap(items().indexOf("b.pdf"));
        // Action 4 refreshes the picked file, which reveals the deletion.
        tap(4);
        waitUntil(() -> status().equals("b.pdf was deleted on Dropbox"));
    }

    @Test
    public void unlinkRevokesTheTokenAndClearsTheAccountAndItsCache() throws Exception
    {
        link();
        String path = download("/", "A.pdf");
        final List<Intent> unlinked = receive(CNConnector.BROADCAST_CONNECTOR_ACCOUNT_UNLINKED);
        openRoot();
        // The browse dialog's neutral button unlinks the account.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Waits until the local status shows the unlink and the server shows the token revoked.
        waitUntil(() -> status().equals("Dropbox unlinked") && !mServer.isSignedIn(UID));
        assertEquals(UID, unlinked.get(0).getStringExtra(CNConnector.CONNECTOR_ACCOUNT_ID));
        assertEquals(0, unlinked.get(0).getIntExtra(CNConnector.CONNECTOR_TYPE_ID, -1));
        assertFalse(dropbox().isConnectorLinked());
        assertFalse(new File(path).exists());
        // The per-account preferences carry the UID as a suffix. Both they and the connector-wide
        // file end up empty.
        waitUntil(() -> prefs("com.adobe.libs.connectors.prefs_DROPBOX_" + UID).getAll().isEmpty());
        assertTrue(prefs("com.adobe.libs.connectors.prefs_DROPBOX").getAll().isEmpty());
    }

    @Test
    public void anAccountThatTheServerRefusesIsUnlinked()
    {
        link();
        final List<Intent> unlinked = receive(CNConnector.BROADCAST_CONNECTOR_ACCOUNT_UNLINKED);
        // With the tokens revoked, the next listing is refused. The connector then unlinks itself
        // and shows a toast.
        mServer.revokeTokens(UID);
        mLauncher.findViewById(R.id.launcher_dropbox).performClick();
        waitUntil(() -> !unlinked.isEmpty());
        assertFalse(dropbox().isConnectorLinked());
        assertEquals(mLauncher.getString(R.string.dropbox_unlinked_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensAFileThatTheDropboxAppOpensWithTheAppAndSavesItBack() throws Exception
    {
        // DropboxAppProvider serves this file under the com.dropbox.android.test authority.
        DropboxAppProvider.sFile = mTemp.newFile("Plan.pdf");
        FileUtils.write(DropboxAppProvider.sFile, "plan v1", StandardCharsets.UTF_8);
        Robolectric.setupContentProvider(DropboxAppProvider.class, "com.dropbox.android.test");

        // Installed from the Dropbox app's prompt: the install referrer carries the open-with intent.
        Bundle openWith = new Bundle();
        // The bundle has the shape of an open-with intent: the action, content URI and type, plus
        // the Dropbox UID and path.
        openWith.putString("_action", DbxOfficialAppConnector.ACTION_DBXC_EDIT);
        openWith.putParcelable("_uri", Uri.parse("content://com.dropbox.android.test/Docs/Plan.pdf"));
        openWith.putString("_type", "application/pdf");
        openWith.putString(DbxOfficialAppConnector.EXTRA_DROPBOX_UID, UID);
        openWith.putString(DbxOfficialAppConnector.EXTRA_DROPBOX_PATH, "/Docs/Plan.pdf");
        // The bundle is parceled, Base64-encoded without line breaks and URL-encoded into
        // utm_content.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(openWith);
        String utmContent = Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP);
        parcel.recycle();
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the referrer broadcast to this app.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=dropbox&utm_content=" + Uri.encode(utmContent)));
        // Idling the main looper lets the referrer receiver run and start the launcher.
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ARLauncherActivity.class.getName(), open.getComponent().getClassName());

        // A new launcher built from that intent replaces the one from setUp.
        mController = Robolectric.buildActivity(ARLauncherActivity.class, open).setup();
        mLauncher = mController.get();
        waitUntil(() -> status().equals("Opened Plan.pdf from Dropbox"));
        // The started activity carries the view intent as EXTRA_INTENT, and its data is a
        // file-provider URI over the cache path.
        Intent view = shadowOf(mLauncher).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.adobe.reader.fileprovider/dropbox/1001/Docs/Plan.pdf/Plan.pdf"), view.getData());
        File local = new File(mLauncher.getFilesDir(), "dropbox/1001/Docs/Plan.pdf/Plan.pdf");
        assertEquals("plan v1", FileUtils.readFileToString(local, StandardCharsets.UTF_8));
        // The cached revision is the one the provider reports.
        assertEquals(DropboxAppProvider.REVISION, cache().getRevision(new CNAssetURI(UID, "/Docs/Plan.pdf")));

        FileUtils.write(local, "plan v2", StandardCharsets.UTF_8);
        // Saving writes back through the provider, so the provider's file changes.
        mLauncher.findViewById(R.id.launcher_dropbox_save).performClick();
        waitUntil(() -> status().equals("Saved Plan.pdf to Dropbox"));
        assertEquals("plan v2", FileUtils.readFileToString(DropboxAppProvider.sFile, StandardCharsets.UTF_8));
    }

    private void link()
    {
        // Tapping the entry starts the Dropbox AuthActivity. signIn then sets its static result,
        // and pausing and resuming the launcher has the connector read that result, as on return
        // from sign-in.
        mLauncher.findViewById(R.id.launcher_dropbox).performClick();
        Intent auth = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
        signIn();
        mController.pause().resume();
        waitUntil(() -> status().startsWith("Dropbox linked"));
    }

    /** Opens the Dropbox entry and returns the root's listing once it is fresh. */
    private List<String> openRoot()
    {
        mLauncher.findViewById(R.id.launcher_dropbox).performClick();
        waitUntil(() -> items().contains("b.pdf"));
        return items();
    }

    /** Opens the folder from the root, taps the file and picks the action. */
    private void fileAction(String folder, final String name, int action)
    {
        openRoot();
        // Root files are tapped directly; otherwise the folder's item, its name plus a slash, is
        // opened first.
        if (!folder.equals("/"))
        {
            tap(items().indexOf(folder.substring(1) + "/"));
            waitUntil(() -> items().contains(name));
        }
        tap(items().indexOf(name));
        // Action positions, as these tests use them: 0 download, 1 update, 2 share, 3 delete, 4
        // refresh.
        tap(action);
    }

    private String download(String folder, String name)
    {
        fileAction(folder, name, 0);
        waitUntil(() -> status().startsWith("Downloaded "));
        // The status text after "Downloaded " is the local path.
        return status().substring("Downloaded ".length());
    }

    private void upload()
    {
        openRoot();
        // The positive button offers local files to upload. Idling shows that list before its
        // first item is tapped.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tap(0);
    }

    private List<Intent> receive(String action)
    {
        final List<Intent> received = new ArrayList<>();
        // Collects every local broadcast with this action for the rest of the test; the returned
        // list fills as they arrive.
        LocalBroadcastManager.getInstance(mLauncher).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, new IntentFilter(action));
        return received;
    }

    private CNConnector dropbox()
    {
        return CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX);
    }

    private CNDropboxCacheManager cache()
    {
        return (CNDropboxCacheManager) dropbox().getCacheManager();
    }

    private SharedPreferences prefs(String name)
    {
        return mLauncher.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static AlertDialog dialog()
    {
        // The latest dialog shown, so after a tap this is whichever dialog the tap opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void tap(int position)
    {
        // Clicks by position with no view, then idles so the click handlers run on the main
        // looper.
        dialog().getListView().performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title()
    {
        // The title view of the support-library AlertDialog.
        return ((TextView) dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static List<String> items()
    {
        ListAdapter adapter = dialog().getListView().getAdapter();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            // String.valueOf gives the item text that the tests compare.
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /** What the Dropbox app hands back after its sign-in. */
    private void signIn()
    {
        // The server issues a fresh token for UID, which goes in as the access secret.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, mServer.issueToken(UID))
                .putExtra(AuthActivity.EXTRA_UID, UID);
    }

    private String status()
    {
        return ((TextView) mLauncher.findViewById(R.id.launcher_status)).getText().toString();
    }

    private void write(String path, String text) throws Exception
    {
        FileUtils.write(new File(mFiles, path), text, StandardCharsets.UTF_8);
    }

    private String read(String path) throws Exception
    {
        return FileUtils.readFileToString(new File(mFiles, path), StandardCharsets.UTF_8);
    }

    /** Waits until the tasks started so far have run (they run one after another). */
    private static void finishTasks() throws Exception
    {
        // A task queued on SERIAL_EXECUTOR runs only after every task already queued there, so its
        // countdown marks them all done. Idling the looper then delivers their results.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
