package com.adobe.reader.attachments;

/**
 * One row of a portfolio folder: a folder or an attachment, by name.
 */
public class ARChildEntry
{
    private final String mFileName;
    private final boolean mIsDirectory;

    public ARChildEntry(String fileName, boolean isDirectory)
    {
        mFileName = fileName;
        mIsDirectory = isDirectory;
    }

    public String getFileName()
    {
        return mFileName;
    }

    public boolean isDirectory()
    {
        return mIsDirectory;
    }
}
