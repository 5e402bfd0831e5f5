package com.adobe.reader.config;

public class ARConstants
{
    /**
     * The native core reports a document's security handler as an index into this enum.
     */
    public enum SECURITY_HANDLER_TYPE
    {
        NONE,
        PASSWORD,
        CERTIFICATE,
        OTHER
    }
}
