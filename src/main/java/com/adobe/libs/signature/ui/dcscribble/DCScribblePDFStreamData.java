/*
 * Plain holder pairing a PDF stream string with its width and height.
 */
package com.adobe.libs.signature.ui.dcscribble;

public class DCScribblePDFStreamData {
    public String pdfStream;
    public int width;
    public int height;
}
