package com.adobe.dcmscan;

import android.content.Context;
import android.net.Uri;

import com.adobe.dcmscan.document.Page;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/** Class that supports writing PDF files compatible with PDF 1.3 standard.
 *
 * This is done in a stream-friendly way, so it supports writing the pages one at a time if desired.
 * This helps limit memory usage if many high-resolution pages are being added to the PDF.
 *
 * Each page is embedded as a JPEG image.
 **/
public class PDFCreation {

    // Page size constants in points
    private final static double PORTRAIT_MEDIA_WIDTH_LETTER = 612.0;      // = 8.5in * 72 points/in
    /**
     * Letter is 11in * 72 points/in.
     */
    private final static double PORTRAIT_MEDIA_HEIGHT_LETTER = 792.0;
    private final static double PORTRAIT_MEDIA_WIDTH_A4 = 595.2755905511812;      // = 210mm * 72 points/in / 25.4mm/in
    /**
     * = 297mm * 72 / 25.4.
     */
    private final static double PORTRAIT_MEDIA_HEIGHT_A4 = 841.8897637795276;

    // Country code (ISO3166 two digit alpha-2 codes)
    private static final String COUNTRY_CODE_CANADA = "CA";
    private static final String COUNTRY_CODE_US = "US";
    private static final String COUNTRY_CODE_MEXICO = "MX";

    // Useful constants
    private static String HEADER = "%PDF-1.3\r\n%âãÏÓ\r\n";  // Bytes greater than 127 so that the file shows as binary (\r\n = return + newline)
    private static String CATALOG = "1 0 obj\r\n<</Pages 2 0 R /Type/Catalog>>\r\nendobj\r\n";
    private static String END_STREAM = "\r\nendstream\r\nendobj\r\n";

    // Page objects
    private static String PAGES_FORMAT = "2 0 obj\r\n<</Count %1$d/Kids[%2$s]/Type/Pages>>\r\nendobj\r\n";  // 1: Number of pages, 2: PageObjRefs (space separated "3 0 R" etc. list)
    /**
     * The MediaBox is written with integer width and height, so the page size is the rounded
     * fitted image size.
     */
    private static String PAGE_FORMAT = "%1$d 0 obj\r\n<</Contents %2$d 0 R/MediaBox[0.0 0.0 %4$d.0 %5$d.0]/Parent 2 0 R/Resources<</XObject<</Im0 %3$d 0 R>>>>/Rotate %6$d/Type/Page>>\r\nendobj\r\n";  // 1: PageObj #, 2:PageContentsObj#, 3:#ImageObjNum, 4 | 5: pageWidth | pageHeight, 6: rotation
    private static String PAGE_CONTENTS_DICT_START_FORMAT = "%1$d 0 obj<</Length %2$d>>stream\r\n";  // 1: page contents obj number, 2: object length in bytes
    /**
     * The cm matrix stretches the unit-square image to width x height points, placed at x, y.
     */
    private static String PAGE_CONTENTS_FORMAT = "q\r\n%1$d 0 0 %2$d %3$d %4$d cm\r\n/Im0 Do\r\nQ\r\n"; // 1 | 2: width | height (suffices for scale), 3 | 4: cm x | y

    // Image objects
    private static String IMAGE_OBJ_START_FORMAT = "%1$d 0 obj\r\n<</BitsPerComponent 8/ColorSpace/DeviceRGB/Filter/DCTDecode/Width %2$d/Height %3$d/Length %4$d/Type/XObject/Subtype/Image>>stream\r\n";  // 1: obj #, 2: image width, 3: image height, 4: length in bytes

    // Document Info object (producer name and version)
    private static String DOCUMENT_INFO_FORMAT = "%1$d 0 obj\n<</Producer (%2$s %3$s)>>\r\nendobj\r\n"; // 1: dict PDF object #, 2: product name, 3: version of product

    // XRef Table
    private static String XREF_START_FORMAT = "xref\r\n0 %1$d\r\n0000000000 65535 f\r\n";  // 1: number of objects in xref table
    /**
     * Each entry is exactly 20 bytes: a 10-digit offset, space, generation, space, "n", CRLF.
     */
    private static String XREF_ENTRY_FORMAT = "%1$010d 00000 n\r\n";  // 1: byte offset of the object

    // Trailer
    private static String TRAILER_BEGIN_FORMAT = "trailer\r\n<</Size %1$d/Root 1 0 R";  // 1: number of objects in the table
    private static String TRAILER_DOC_INFO_FORMAT = "/Info %1$d 0 R";   // 1: doc info PDF object #

    // End of File
    private static String TRAILER_END_FORMAT = ">>\r\nstartxref\r\n%1$d\r\n%%%%EOF\r\n";  // 1: byte offset of the xref table

    // Class variables
    private Context mContext = null;
    private Uri mOutputUri = null;
    /**
     * Offsets are kept in write order, and index i is taken as object i + 1. Objects must
     * therefore be started in ascending object-number order.
     */
    private ArrayList<Integer> mObjectOffsets = new ArrayList<Integer>();
    /**
     * Byte count across the separate opens of writeStart, writePage and writeFinish. One instance
     * must write exactly one file.
     */
    private int mCurrentPosition = 0;
    private String mProductName;
    private String mProductVersion;

    /** Constructor **/
    public PDFCreation(Context context, Uri outputUri, String productName, String productVersion) {
        mContext = context;
        mOutputUri = outputUri;
        mProductName = productName;
        mProductVersion = productVersion;
    }

    /** Formats with Locale.US so that numbers are written with ASCII digits.
     */
    private String format(String format, Object... args) {
        return String.format(Locale.US, format, args);  // Locale.US uses ASCII numbers like "1234.56" vs "1234,56"
    }

    /** Helper to write the ASCII into the file, tracking the current byte position
     * so can write the XREF section.
     ** @throws Exception
     */
    private void write(OutputStream outputStream, String entry) throws Exception {
        // Do the actual write, then increment the expected location of the next object which the os normally doesn't report
        byte[] data = entry.getBytes();
        outputStream.write(data);
        mCurrentPosition += data.length;
    }

    /** Method that permits writing PDF objects to the end of the file by adding the location to a list
     * (to be later used for the XREF) then writing the object to the file.
     ** @throws Exception
     */
    private void writeStartObj(OutputStream outputStream, String entry) throws Exception {
        mObjectOffsets.add(mCurrentPosition);
        write(outputStream, entry);
    }

    // Helper method to write out the PDF object with the page references as all page objects are written to the file.
    private void writePageRefs(OutputStream outputStream, Integer pageCount) throws Exception {

        // Page objects contain the reference to the contents object, which refers to the image object: 3 objects / page so far
        // Note that these will need to be written *AFTER* the pages objects are written
        // Page stride of 3 so far:  pageObjNum = pageCount * 3 + 3, page contents obj number = pageCount * 3 + 4, JPEG image obj number = pageCount * 3 + 5
        String pageList = "3 0 R";  // First page is always 3
        // Example: pageCount 3 gives "3 0 R 6 0 R 9 0 R".
        for (int i = 1; i < pageCount; ++i) {
            pageList += " " + Integer.toString(3 + 3 * i) + " 0 R";
        }
        writeStartObj(outputStream, format(PAGES_FORMAT, pageCount, pageList));
    }

    /** Write out the start of the PDF: header, catalog and the pages object.**/
    public boolean writeStart(int pageCount) {
        boolean success = true;

        OutputStream outputStream = null;

        try {
            // Write the things that just use page count (which is already known now).
            outputStream = mContext.getContentResolver().openOutputStream(mOutputUri);

            write(outputStream, HEADER);

            // Write catalog, pages, and pages Objects with object reference locations in the catalog
            writeStartObj(outputStream, CATALOG);
            writePageRefs(outputStream, pageCount);

            // Cleanup
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

        return success;
    }

    /** Method that will write the page object, then the page contents, then the image object
     * to the end of the file, so each page is written only once.
     */
    public boolean writePage(Context context, Integer pageNumber, Page page) {
        boolean success = true;
        OutputStream outputStream = null;

        try {
            outputStream = mContext.getContentResolver().openOutputStream(mOutputUri, "wa");  // "wa" opens for writing in append mode
            Page.ImageRendition finalImageRendition = page.getFinalImageRendition(context, null);

            // Figure out the page width, height, orientation, and total image length
            long imageLengthBytes = finalImageRendition.file.length();

            // Find the page dimensions, and rotate if width is larger to match image
            boolean isLandscape = finalImageRendition.width > finalImageRendition.height;
            String currentCountry = Locale.getDefault().getCountry();
            double pageWidth;
            double pageHeight;

            if (currentCountry.equals(COUNTRY_CODE_US) || currentCountry.equals(COUNTRY_CODE_CANADA) || currentCountry.equals(COUNTRY_CODE_MEXICO)) {
                // US, Canada, and Mexico use Letter
                pageWidth = isLandscape ? PORTRAIT_MEDIA_HEIGHT_LETTER : PORTRAIT_MEDIA_WIDTH_LETTER;
                pageHeight = isLandscape ? PORTRAIT_MEDIA_WIDTH_LETTER : PORTRAIT_MEDIA_HEIGHT_LETTER;
            }
            else {
                // All other countries use A4
                pageWidth = isLandscape ? PORTRAIT_MEDIA_HEIGHT_A4 : PORTRAIT_MEDIA_WIDTH_A4;
                pageHeight = isLandscape ? PORTRAIT_MEDIA_WIDTH_A4 : PORTRAIT_MEDIA_HEIGHT_A4;
            }

            // Scale the image so it fits the page, keeping the w/h proportion
            double pageScale = Math.min(pageWidth / finalImageRendition.width, pageHeight / finalImageRendition.height);
            int thisPageWidth = (int)Math.round(finalImageRendition.width * pageScale);
            int thisPageHeight = (int)Math.round(finalImageRendition.height * pageScale);

            // Page objects contain the reference to the contents object, which refers to the image object: 3 objects / page so far
            // Note that these will need to be written *AFTER* the pages objects are written
            // Page object stride of 3 so far:  pageObjNum = pageCount * 3 + 3, page contents obj number = pageCount * 3 + 4, JPEG image obj number = pageCount * 3 + 5
            int pageObjNum = pageNumber * 3 + 3;
            int pageContentsObjNum = pageObjNum + 1;
            int imageObjNum = pageObjNum + 2;
            writeStartObj(outputStream, format(PAGE_FORMAT, pageObjNum, pageContentsObjNum, imageObjNum, thisPageWidth, thisPageHeight, page.getRotation()));

            // Write out the contents and get the contents length (all values are in bytes), then write out the image
            String pageContentsString = format(PAGE_CONTENTS_FORMAT, thisPageWidth, thisPageHeight, 0, 0);
            // String length equals byte length here because the contents are ASCII digits
            // formatted with Locale.US.
            String contentsObjString = format(PAGE_CONTENTS_DICT_START_FORMAT, pageContentsObjNum, pageContentsString.length());
            writeStartObj(outputStream, contentsObjString);
            write(outputStream, pageContentsString);
            write(outputStream, END_STREAM);

            // The stream Length is the file size and must match the bytes copied below.
            writeStartObj(outputStream, format(IMAGE_OBJ_START_FORMAT, imageObjNum, finalImageRendition.width, finalImageRendition.height, imageLengthBytes));
            InputStream finalImage = new FileInputStream(finalImageRendition.file);
            // The image bytes bypass write(), so the copied count is added by hand to keep the
            // offsets correct.
            try {
                mCurrentPosition += IOUtils.copy(finalImage, outputStream);
            } finally {
                IOUtils.closeQuietly(finalImage);
            }
            write(outputStream, END_STREAM);

            // Cleanup
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

        return success;
    }

    /** Write out the Document Info dictionary object.
     ** @throws Exception
     */
    private boolean writeDocInfo(OutputStream outputStream, int docInfoObjectNum) throws Exception {

        // Make sure the productName and productVersion are non-null because will be writing a PDF document that has this stuff in it.
        boolean didWriteDocInfo = false;
        if (null != mProductName && null != mProductVersion) {
            writeStartObj(outputStream, format(DOCUMENT_INFO_FORMAT, docInfoObjectNum, mProductName, mProductVersion));
            didWriteDocInfo = true;
        }

        return didWriteDocInfo;
    }

    /** Write out the XREF: object byte offsets, and the trailer, so that the file is complete and ready to use.**/
    public boolean writeFinish() {
        boolean success = true;
        OutputStream outputStream = null;

        try {
            outputStream = mContext.getContentResolver().openOutputStream(mOutputUri, "wa");  // "wa" opens for writing in append mode

            // The doc info object, if written, follows all objects written so far.
            int dictReferenceObjNum = mObjectOffsets.size() + 1;
            boolean didWriteDocInfo = writeDocInfo(outputStream, dictReferenceObjNum);

            // XREF Table, noting where it starts for the trailer
            int xrefOffset = mCurrentPosition;
            // Read after writeDocInfo, so the doc info object is counted if it was written.
            int numObjects = mObjectOffsets.size() + 1;
            write(outputStream, format(XREF_START_FORMAT, numObjects));
            for (Integer offset : mObjectOffsets) {
                write(outputStream, format(XREF_ENTRY_FORMAT, offset));
            }

            // The trailer
            write(outputStream, format(TRAILER_BEGIN_FORMAT, numObjects));
            if (didWriteDocInfo) {
                // Info is referenced only when the object was actually written.
                write(outputStream, format(TRAILER_DOC_INFO_FORMAT, dictReferenceObjNum));
            }
            write(outputStream, format(TRAILER_END_FORMAT, xrefOffset));

            // Cleanup
            outputStream.flush();
            outputStream.close();
        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }

        return success;
    }
}
