package com.adobe.reader.core;

/**
 * Loads the native document core once per process.
 */
public class ARJNIInitializer
{
    private static boolean sInitialized = false;

    public static synchronized void ensureInit()
    {
        if (!sInitialized)
        {
            System.loadLibrary("readercore");
            sInitialized = true;
        }
    }
}
