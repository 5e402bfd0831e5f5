/*
 * Checks three rules of the Dropbox connector. First, a table of Dropbox SDK exceptions is run
 * through CNDropboxUtils.getErrorForException. Second, the connector's cache gets zero-filled
 * files of known sizes and access times and must make room under a small limit and under low
 * device storage; each cache step builds on the state the previous one left. Third, an account is
 * written into SharedPreferences, and a new CNDropboxConnector must read it back and fetch its
 * profile from a local DropboxServer.
 */
package com.adobe.libs.connectors.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.adobe.libs.connectors.CNAssetURI;
import com.adobe.libs.connectors.CNConnectorAccount;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNError;
import com.adobe.libs.connectors.cache.CNCacheManager;
import com.adobe.libs.connectors.utils.CNTokensCryptor;
import com.adobe.reader.services.auth.SignInFlow;
import com.dropbox.core.BadResponseCodeException;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.ServerException;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadError;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.ListFolderError;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.UploadError;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.files.WriteError;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsError;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import standin.dropbox.DropboxServer;

/**
 * The rules under the Dropbox jobs: how Dropbox errors map to the library's errors, how the cache
 * makes room, and how a linked account comes back on the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class CNDropboxRulesTest
{
    /**
     * Account id shared by the cache entries' asset URIs and by the linked account's preference
     * file names.
     */
    private static final String UID = "1001";
    /**
     * Used to express 50 MB as 4 KB StatFs blocks.
     */
    private static final long MB = 1024 * 1024;

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    @Test
    public void dropboxErrorsMapToTypesAndCodes()
    {
        // Each row holds an exception, the expected CNError.ErrorType and the expected error code.
        // LookupError.NOT_FOUND expects 602 whether it comes from download, list or delete. The
        // two BadResponseCodeException rows differ only in status: 413 expects QUOTA_EXCEEDED and
        // 400 expects OFFLINE.
        Object[][] cases = {
                {new DownloadErrorException("files/download", "r", null, DownloadError.path(LookupError.NOT_FOUND)), CNError.ErrorType.SERVER, 602},
                {new DownloadErrorException("files/download", "r", null, DownloadError.path(LookupError.RESTRICTED_CONTENT)), CNError.ErrorType.ACCESS_DENIED, -1},
                {new ListFolderErrorException("files/list_folder", "r", null, ListFolderError.path(LookupError.NOT_FOUND)), CNError.ErrorType.SERVER, 602},
                {new UploadErrorException("files/upload", "r", null, UploadError.path(new UploadWriteFailed(WriteError.INSUFFICIENT_SPACE, "s"))), CNError.ErrorType.SERVER, 603},
                {new UploadErrorException("files/upload", "r", null, UploadError.path(new UploadWriteFailed(WriteError.NO_WRITE_PERMISSION, "s"))), CNError.ErrorType.NO_WRITE_PERMISSION, -1},
                {new DeleteErrorException("files/delete", "r", null, DeleteError.pathLookup(LookupError.NOT_FOUND)), CNError.ErrorType.SERVER, 602},
                {new DeleteErrorException("files/delete", "r", null, DeleteError.pathWrite(WriteError.NO_WRITE_PERMISSION)), CNError.ErrorType.NO_WRITE_PERMISSION, -1},
                {new CreateSharedLinkWithSettingsErrorException("sharing/create", "r", null, CreateSharedLinkWithSettingsError.EMAIL_NOT_VERIFIED), CNError.ErrorType.EMAIL_NOT_VERIFIED, -1},
                {new InvalidAccessTokenException("r", "expired"), CNError.ErrorType.UNAUTHORIZED, -1},
                {new BadResponseCodeException("r", "too large", 413), CNError.ErrorType.QUOTA_EXCEEDED, -1},
                {new BadResponseCodeException("r", "bad", 400), CNError.ErrorType.OFFLINE, -1},
                {new NetworkIOException(new IOException("no network")), CNError.ErrorType.OFFLINE, -1},
                {new ServerException("r", "down"), CNError.ErrorType.SPECIAL, -1}};
        for (Object[] c : cases)
        {
            CNError error = CNDropboxUtils.getErrorForException((DbxException) c[0]);
            // The class name labels a failing assertion; rows sharing a class, such as the two
            // BadResponseCodeException rows, get the same label, so the expected values tell them
            // apart.
            assertEquals(c[0].getClass().getSimpleName(), c[1], error.getErrorType());
            assertEquals(c[0].getClass().getSimpleName(), c[2], error.getErrorCode());
        }
    }

    @Test
    public void purgingDropsTheLeastRecentlyUsedFilesThatNoClientKeeps() throws Exception
    {
        // 100 MB free on the device, blocks of 4 KB.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 25600, 25600);
        // The cache belongs to the Dropbox connector held by the CNConnectorManager singleton, so
        // the limit and entries set here act on that connector.
        CNCacheManager cache = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX).getCacheManager();
        // A limit of 60 equals the three sizes below (30 + 20 + 10), so the cache starts exactly
        // full.
        cache.setCacheLimit(60);
        // The lastAccess strings rank the files old, kept, new from least to most recently used,
        // which sets the purge order.
        cache(cache, "/old.pdf", 30, "2026-01-01 10:00:00.000");
        cache(cache, "/kept.pdf", 20, "2026-01-02 10:00:00.000");
        cache(cache, "/new.pdf", 10, "2026-01-03 10:00:00.000");

        // 60 cached + 20 is over the limit: the oldest file goes, and that is enough.
        assertTrue(cache.checkAndPurgeCache(20));
        // Removing old.pdf leaves 20 + 10 = 30 cached, and 30 + 20 = 50 is within 60, so the purge
        // stops before kept.pdf.
        assertFalse(cache.isEntryPresent(new CNAssetURI(UID, "/old.pdf")));
        assertTrue(cache.isEntryPresent(new CNAssetURI(UID, "/kept.pdf")));

        // A client keeps kept.pdf: only new.pdf can go, which is not enough.
        cache.registerClient(assetURI -> !assetURI.getAssetID().equals("/kept.pdf"));
        // The predicate returns false only for kept.pdf. With 30 cached and 45 asked, 15 must go;
        // dropping new.pdf frees only 10, leaving 20 + 45 = 65 over 60, so the call returns false.
        assertFalse(cache.checkAndPurgeCache(45));
        assertTrue(cache.isEntryPresent(new CNAssetURI(UID, "/kept.pdf")));
        // new.pdf is deleted even though the purge returned false.
        assertFalse(cache.isEntryPresent(new CNAssetURI(UID, "/new.pdf")));

        // An empty cache takes a file over the limit while the device keeps 50 MB free.
        cache.clearCache();
        // With nothing cached, 100 exceeds the limit of 60 yet is accepted while 100 MB is free.
        assertTrue(cache.checkAndPurgeCache(100));
        // 50 MB / 4096 = 12800 blocks; one more block makes 50 MB + 4 KB free.
        int blocks = (int) (50 * MB / 4096 + 1);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks, blocks, blocks);
        // 100 * 1024 bytes is 100 KB; taking that from 50 MB + 4 KB free drops below 50 MB, so the
        // call returns false.
        assertFalse(cache.checkAndPurgeCache(100 * 1024));
    }

    /**
     * Writes size zero bytes at the path the cache assigns to the asset, then registers an entry
     * under the root folder "/" with the given last-access time.
     */
    private static void cache(CNCacheManager cache, String path, int size, String lastAccess) throws IOException
    {
        CNAssetURI assetURI = new CNAssetURI(UID, path);
        FileUtils.writeByteArrayToFile(new File(cache.getCachePathForFile(assetURI)), new byte[size]);
        cache.addEntry(new CNDropboxCacheEntry(assetURI, new CNAssetURI(UID, "/"), 0, lastAccess, "a1b2c3d4e5"));
    }

    @Test
    public void aLinkedAccountComesBackOnTheNextStartWithItsTokenStoredEncrypted() throws Exception
    {
        // The restored account asks the server for its profile.
        DropboxServer server = new DropboxServer(mTemp.newFolder());
        // Points the connector at the local server; the finally block clears it again.
        System.setProperty(CNDropboxConnector.DROPBOX_SERVER_PROPERTY, server.getUrl());
        try
        {
            // The server's display name differs from the one stored in preferences below, so the
            // final wait can only pass after the profile has been fetched.
            server.addAccount(UID, "Ann B. Lee", "ann@example.com");
            String token = server.issueToken(UID);
            // Stored as linking stores it.
            Context app = RuntimeEnvironment.getApplication();
            new CNTokensCryptor(CNConnectorManager.ConnectorType.DROPBOX, UID)
                    .encryptAndStoreTokens(app.getSharedPreferences("com.adobe.libs.connectors.prefs_DROPBOX_" + UID, Context.MODE_PRIVATE), token);
            app.getSharedPreferences("com.adobe.libs.connectors.prefs_DROPBOX_" + UID, Context.MODE_PRIVATE).edit()
                    .putString(CNConnectorAccount.DISPLAY_NAME_KEY, "Ann Lee").putString(CNConnectorAccount.EMAIL_ID_KEY, "ann@example.com").apply();
            // The connector-wide preferences file lists the account id under LinkedUsersKey.
            app.getSharedPreferences("com.adobe.libs.connectors.prefs_DROPBOX", Context.MODE_PRIVATE).edit()
                    .putStringSet("LinkedUsersKey", java.util.Collections.singleton(UID)).apply();

            // No stored value in the per-user file may contain the plain token; the key serves as
            // the failure message.
            for (Map.Entry<String, ?> stored : app.getSharedPreferences("com.adobe.libs.connectors.prefs_DROPBOX_" + UID, Context.MODE_PRIVATE).getAll().entrySet())
            {
                assertFalse(stored.getKey(), String.valueOf(stored.getValue()).contains(token));
            }
            // A new connector reads the stored account from preferences, as after a restart.
            CNDropboxConnector restarted = new CNDropboxConnector(null);
            CNConnectorAccount account = restarted.getConnectorAccount(UID);
            assertNotNull(account);
            assertEquals(token, account.getAccessToken());
            // Polls until the profile request updates the display name.
            SignInFlow.waitUntil(() -> "Ann B. Lee".equals(account.getDisplayName()));
        }
        finally
        {
            // Runs even when an assertion fails, so the server is stopped and the property
            // cleared.
            server.stop();
            System.clearProperty(CNDropboxConnector.DROPBOX_SERVER_PROPERTY);
        }
    }
}
