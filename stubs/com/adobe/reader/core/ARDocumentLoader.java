// Stand-in for the absent viewer's document loading, on the native document core stand-in.
/*
 * Stand-in for the absent viewer's document loading: opens a portfolio, given as a folder on disk,
 * in the native document core stand-in (stubs/native/readercore.c) and hands out its document
 * handle for ARPortfolioViewManager.
 */
package com.adobe.reader.core;

import java.io.FileNotFoundException;

public final class ARDocumentLoader
{
    static
    {
        ARJNIInitializer.ensureInit();
    }

    private ARDocumentLoader()
    {
    }

    public static native long openDocument(String folderPath) throws FileNotFoundException;

    public static native void closeDocument(long document);
}
