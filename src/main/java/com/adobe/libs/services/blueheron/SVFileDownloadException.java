package com.adobe.libs.services.blueheron;

/**
 * Exception thrown if file could not be downloaded because of any reason
 */
public class SVFileDownloadException extends Exception
{
    private static final String EXCEPTION_DESCRIPTION = "File could not be downloaded.";

    /**
     * Always carries the same fixed message, and no cause is attached.
     */
    public SVFileDownloadException()
    {
        super(EXCEPTION_DESCRIPTION);
    }
}
