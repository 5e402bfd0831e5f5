/*
 * Translates Dropbox SDK failures into CNError values and reacts to expired credentials, and adds
 * helpers for Dropbox date strings, remote paths and debug logging. getErrorForException maps a
 * DbxException to an error type plus code. A caller can pass the resulting CNError to
 * handleExecutionError, which unlinks the Dropbox account only for UNAUTHORIZED errors. The date
 * helpers share one SimpleDateFormat guarded by its own monitor, so parsing and copying never run
 * on it at the same time. All members are static, and the private constructor blocks
 * instantiation.
 */
package com.adobe.libs.connectors.dropbox;

import android.text.TextUtils;

import com.adobe.libs.buildingblocks.utils.BBLogUtils;
import com.adobe.libs.connectors.CNAssetEntry;
import com.adobe.libs.connectors.CNConnector;
import com.adobe.libs.connectors.CNConnectorClientHandler;
import com.adobe.libs.connectors.CNConnectorManager;
import com.adobe.libs.connectors.CNContext;
import com.adobe.libs.connectors.CNError;
import com.dropbox.core.BadResponseCodeException;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.v2.files.DeleteError;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.UploadErrorException;
import com.dropbox.core.v2.files.UploadWriteFailed;
import com.dropbox.core.v2.sharing.CreateSharedLinkWithSettingsErrorException;

import java.io.File;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class CNDropboxUtils
{
    /**
     * Locale.US keeps English day and month names parseable whatever the device locale; kk reads
     * hours as 1-24. Parsing locks this instance; getDateFormat() hands out copies.
     */
    private static final SimpleDateFormat DROPBOX_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy kk:mm:ss ZZZZZ", Locale.US);

    private CNDropboxUtils()
    {
    }

    /**
     * Given a Dropbox error and userID this method helps in determining if the error occurred because of an Access Token expiry
     * and if yes unlinks the connector from Dropbox service forcing the user to re-authenticate
     *
     * @param error  Error occurred from the Dropbox API
     * @param userID Dropbox user whose data is being operated
     */
    public static void handleExecutionError(final CNError error, final String userID)
    {
        // Only authorization failures unlink; a null error or any other error type leaves the
        // account linked.
        if (error != null && error.getErrorType() == CNError.ErrorType.UNAUTHORIZED)
        {
            // Without a user ID there is no account to unlink, so nothing happens, not even the
            // message.
            if (!TextUtils.isEmpty(userID))
            {
                // The connector is looked up from the manager singleton on each call; if no
                // Dropbox connector is present, the message is skipped as well.
                final CNConnector cnConnector = CNConnectorManager.getInstance().getConnector(CNConnectorManager.ConnectorType.DROPBOX);
                if (cnConnector != null)
                {
                    // unlink Dropbox user
                    cnConnector.unlinkAccount(userID, null);

                    // show a message to the user
                    final CNConnectorClientHandler connectorClientHandler = CNConnectorManager.getInstance().getConnectorClientHandler();
                    // The message follows the unlink call and is shown only if the host has
                    // provided a client handler.
                    if (connectorClientHandler != null)
                    {
                        connectorClientHandler.showUnlinkConnectorMessage();
                    }
                }
            }
        }
    }

    /**
     * Maps a DbxException to a CNError by testing its concrete type and, for operation-specific
     * exceptions, the case of its error union; it returns null only for null input. Example: an
     * UploadErrorException whose path reason is insufficient space yields type SERVER with code
     * ACCOUNT_STORAGE_LIMIT_EXCEEDED_ERROR.
     */
    public static CNError getErrorForException(final DbxException dbxException)
    {
        CNError error = null;

        if (dbxException != null)
        {
            // A branch that does not recognise the sub-case leaves these defaults, OFFLINE with
            // both codes at -1; statusCode is never reassigned below, so every returned error
            // carries -1 there.
            CNError.ErrorType errorType = CNError.ErrorType.OFFLINE;
            int errorCode = -1;
            int statusCode = -1;

            // The first matching instanceof wins, so a more specific exception type has to stay
            // above any branch that would also match it.
            if (dbxException instanceof UploadErrorException)
            {
                final UploadErrorException uploadErrorException = (UploadErrorException) dbxException;
                BBLogUtils.logException("Error uploading to Dropbox: ", uploadErrorException);

                // Only the path case is inspected; other upload error cases keep the OFFLINE
                // default.
                if (uploadErrorException.errorValue.isPath())
                {
                    final UploadWriteFailed uploadWriteFailed = uploadErrorException.errorValue.getPathValue();
                    // Running out of Dropbox storage becomes a SERVER error, and errorCode is what
                    // tells it apart from other server failures.
                    if (uploadWriteFailed.getReason().isInsufficientSpace())
                    {
                        errorCode = CNError.ACCOUNT_STORAGE_LIMIT_EXCEEDED_ERROR;
                        errorType = CNError.ErrorType.SERVER;
                    }
                    else if (uploadWriteFailed.getReason().isNoWritePermission())
                    {
                        errorType = CNError.ErrorType.NO_WRITE_PERMISSION;
                    }
                }
            }
            else if (dbxException instanceof DownloadErrorException)
            {
                final DownloadErrorException downloadErrorException = (DownloadErrorException) dbxException;
                BBLogUtils.logException("Error downloading from Dropbox: ", downloadErrorException);

                // Download, list-folder and share-link lookups are mapped the same way: restricted
                // content becomes ACCESS_DENIED, and a missing path becomes SERVER with
                // FILE_NOT_FOUND_ERROR.
                if (downloadErrorException.errorValue.isPath())
                {
                    final LookupError pathValue = downloadErrorException.errorValue.getPathValue();
                    if (pathValue.isRestrictedContent())
                    {
                        errorType = CNError.ErrorType.ACCESS_DENIED;
                    }
                    else if (pathValue.isNotFound())
                    {
                        errorCode = CNError.FILE_NOT_FOUND_ERROR;
                        errorType = CNError.ErrorType.SERVER;
                    }
                }
            }
            else if (dbxException instanceof ListFolderErrorException)
            {
                final ListFolderErrorException listFolderErrorException = (ListFolderErrorException) dbxException;
                BBLogUtils.logException("Error fetching file list from Dropbox: ", listFolderErrorException);

                if (listFolderErrorException.errorValue.isPath())
                {
                    final LookupError pathValue = listFolderErrorException.errorValue.getPathValue();
                    if (pathValue.isRestrictedContent())
                    {
                        errorType = CNError.ErrorType.ACCESS_DENIED;
                    }
                    else if (pathValue.isNotFound())
                    {
                        errorCode = CNError.FILE_NOT_FOUND_ERROR;
                        errorType = CNError.ErrorType.SERVER;
                    }
                }
            }
            else if (dbxException instanceof CreateSharedLinkWithSettingsErrorException)
            {
                final CreateSharedLinkWithSettingsErrorException shareLinkErrorException = (CreateSharedLinkWithSettingsErrorException) dbxException;
                BBLogUtils.logException("Error sharing file from Dropbox: ", shareLinkErrorException);

                // Share-link errors also check email verification and a direct access denial, but
                // only when the error is not a path case.
                if (shareLinkErrorException.errorValue.isPath())
                {
                    final LookupError pathValue = shareLinkErrorException.errorValue.getPathValue();
                    if (pathValue.isRestrictedContent())
                    {
                        errorType = CNError.ErrorType.ACCESS_DENIED;
                    }
                    else if (pathValue.isNotFound())
                    {
                        errorCode = CNError.FILE_NOT_FOUND_ERROR;
                        errorType = CNError.ErrorType.SERVER;
                    }
                }
                else if (shareLinkErrorException.errorValue.isEmailNotVerified())
                {
                    errorType = CNError.ErrorType.EMAIL_NOT_VERIFIED;
                }
                else if (shareLinkErrorException.errorValue.isAccessDenied())
                {
                    errorType = CNError.ErrorType.ACCESS_DENIED;
                }
            }
            else if (dbxException instanceof DeleteErrorException)
            {
                final DeleteErrorException deleteErrorException = (DeleteErrorException) dbxException;
                BBLogUtils.logException("Error deleting file from Dropbox: ", deleteErrorException);

                // Delete errors keep write and lookup failures in separate union cases, so each
                // test below rechecks the case before reading its value.
                if (deleteErrorException.errorValue.isPathWrite() || deleteErrorException.errorValue.isPathLookup())
                {
                    final DeleteError deleteError = deleteErrorException.errorValue;
                    if (deleteError.isPathWrite() && deleteError.getPathWriteValue().isNoWritePermission())
                    {
                        errorType = CNError.ErrorType.NO_WRITE_PERMISSION;
                    }
                    else if (deleteError.isPathLookup() && deleteError.getPathLookupValue().isRestrictedContent())
                    {
                        errorType = CNError.ErrorType.ACCESS_DENIED;
                    }
                    else if (deleteError.isPathLookup() && deleteError.getPathLookupValue().isNotFound())
                    {
                        errorCode = CNError.FILE_NOT_FOUND_ERROR;
                        errorType = CNError.ErrorType.SERVER;
                    }
                }
            }
            else if (dbxException instanceof InvalidAccessTokenException)
            {
                // An invalid access token maps to UNAUTHORIZED, the one type that
                // handleExecutionError acts on.
                errorType = CNError.ErrorType.UNAUTHORIZED;
            }
            else if (dbxException instanceof BadResponseCodeException)
            {
                final BadResponseCodeException quotaError = (BadResponseCodeException) dbxException;

                // HTTP 413 is read as a quota overrun; any other bad status code keeps OFFLINE.
                if (quotaError.getStatusCode() == HttpURLConnection.HTTP_ENTITY_TOO_LARGE)
                {
                    errorType = CNError.ErrorType.QUOTA_EXCEEDED;
                }
            }
            else if (dbxException instanceof NetworkIOException)
            {
                // default OFFLINE
            }
            else
            {
                // Any DbxException not matched by the branches above is reported as SPECIAL.
                errorType = CNError.ErrorType.SPECIAL;
            }

            // The original exception is kept inside the CNError together with the chosen type and
            // codes.
            error = new CNError(errorType, dbxException, errorCode, statusCode);
        }

        return error;
    }

    /**
     * Given a string representing Dropbox date, return the number of milliseconds from Coordinated Universal Time (UTC)
     *
     * @param dropboxDate string value of the Dropbox date
     * @return the number of milliseconds from Coordinated Universal Time (UTC)
     */
    public static long convertServerDateToEpoch(final String dropboxDate)
    {
        // 0 is returned for null, empty or unparseable input, so callers cannot tell those cases
        // apart from the epoch itself.
        long dateInLong = 0;

        if (!TextUtils.isEmpty(dropboxDate))
        {
            try
            {
                final Date date;
                // SimpleDateFormat keeps mutable parse state, so parses on the shared instance are
                // serialised here; getDateFormat locks the same monitor.
                synchronized (DROPBOX_DATE_FORMAT)
                {
                    // Example: "Sat, 21 Aug 2010 22:31:20 +0000" parses to 1282429880000 ms; the
                    // +0000 offset is applied, so the result does not depend on the device time
                    // zone.
                    date = DROPBOX_DATE_FORMAT.parse(dropboxDate);
                }
                if (date != null)
                {
                    dateInLong = date.getTime();
                }
            }
            catch (final ParseException ex)
            {
                // Parse failures are only logged; the method then returns 0.
                CNContext.logit("ParseException while parsing the date " + dropboxDate + " with exception " + ex.getMessage());
            }
        }
        return dateInLong;
    }

    /**
     * Hands out a copy of the shared instance, so that callers on other threads do not share it.
     */
    protected static SimpleDateFormat getDateFormat()
    {
        // Cloning under the lock keeps the copy from being taken in the middle of a parse; callers
        // can then use their copy without synchronising.
        synchronized (DROPBOX_DATE_FORMAT)
        {
            return (SimpleDateFormat) DROPBOX_DATE_FORMAT.clone();
        }
    }

    /**
     * Returns the remote path up to and including its last platform separator ("/" on Android), or
     * null when the path is null or has no separator. Examples: "/Docs/a.pdf" gives "/Docs/",
     * "/a.pdf" gives "/", and "a.pdf" gives null.
     */
    public static String getParentFolderFromRemotePath(final String remoteFilePath)
    {

        String parentFolder = null;

        if (remoteFilePath != null)
        {

            final int lastSlashIndex = remoteFilePath.lastIndexOf(File.separator);
            // lastIndexOf never returns an index at or past the length, so any found separator
            // passes this test.
            if (lastSlashIndex >= 0 && lastSlashIndex < remoteFilePath.length())
            {
                // The end index lastSlashIndex + 1 keeps the trailing separator in the result.
                parentFolder = remoteFilePath.substring(0, lastSlashIndex + 1);
            }
        }

        return parentFolder;
    }

    /**
     * Utility method to just print asset entries list
     *
     * @param assetEntries
     */
    public static void printDropboxAssetEntries(final List<CNAssetEntry> assetEntries)
    {
        // The list must be non-null, because isEmpty is called on it directly.
        if (!assetEntries.isEmpty())
        {
            CNContext.logit("\n------ Dropbox Asset Entry List ------\n");

            for (final CNAssetEntry assetEntry : assetEntries)
            {
                // Entries of other CNAssetEntry types are skipped without logging.
                if (assetEntry instanceof CNDropboxAssetEntry)
                {
                    final CNDropboxAssetEntry dropboxAssetEntry = (CNDropboxAssetEntry) assetEntry;

                    // Each Dropbox entry is logged on one line with its URI's user and asset IDs,
                    // file name, modification date and revision.
                    CNContext.logit("userID " + dropboxAssetEntry.getAssetURI().getUserID() + " " +
                            "assetID " + dropboxAssetEntry.getAssetURI().getAssetID() + " " +
                            "fileName " + dropboxAssetEntry.getFileName() + " " +
                            "lastModifiedDate " + dropboxAssetEntry.getLastModifiedDate() + " " +
                            "revisionID " + dropboxAssetEntry.getRevisionID());
                }
            }

            CNContext.logit("\n-------------------------\n");
        }
        else
        {
            CNContext.logit("\n empty list \n");
        }
    }
}
