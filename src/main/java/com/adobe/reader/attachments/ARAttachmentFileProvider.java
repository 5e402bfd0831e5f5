package com.adobe.reader.attachments;

import android.support.v4.content.FileProvider;

/**
 * Serves the attachments copied to the portfolio data folder to the app that opens them; a class
 * of its own so that it sits beside any other FileProvider of the app.
 */
public class ARAttachmentFileProvider extends FileProvider
{
}
