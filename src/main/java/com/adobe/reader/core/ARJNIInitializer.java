package com.adobe.reader.core;

/**
 * Loads the native document core once per process.
 */
public class ARJNIInitializer
{
    public static void ensureInit()
    {
        System.loadLibrary("readercore");
    }
}
