/*
 * Robolectric tests covering Document's page lookup, the page box written into a generated PDF
 * under different locales, and the retry of a page whose screen bitmap could not be made. photo
 * writes a blank JPEG of a given size to a fresh image file. mediaBox renders one such picture
 * into a one-page PDF under a locale qualifier and reads the box out of the raw PDF bytes.
 */
package com.adobe.dcmscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.adobe.dcmscan.document.Document;
import com.adobe.dcmscan.document.Page;
import com.adobe.dcmscan.util.ImageFileHelper;
import com.adobe.reader.services.auth.SignInFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The rules that the scan's jobs rest on: finding a page by its identifier, the paper size of
 * the PDF's pages, and the answer to every wait for a page's processed picture.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanRulesTest
{
    @Test
    public void pagesAreFoundByTheirIdentifier() throws Exception
    {
        Document document = new Document();
        for (int i = 0; i < 3; i++)
        {
            document.pages.add(new Page(photo(600, 800)));
        }
        // Lookup returns list position, so the third page is found at 2.
        assertEquals(2, document.getPageNumForId(document.pages.get(2).getIdentifier()));
        assertEquals(0, document.getPageNumForId(document.pages.get(0).getIdentifier()));
        // Removing the first page shifts the rest down, so lookup follows the current list and not
        // the order in which pages were made.
        document.pages.remove(0);
        assertEquals(1, document.getPageNumForId(document.pages.get(1).getIdentifier()));
        // An identifier that no page holds yields -1.
        assertEquals(-1, document.getPageNumForId(document.pages.get(1).getIdentifier() + 1));
    }

    @Test
    public void pagesAreLetterInNorthAmericaAndA4Elsewhere() throws Exception
    {
        // A 600x800 picture fits 612x792 (Letter) at 594x792 and 595x842 (A4) at 595x794.
        assertEquals("0.0 0.0 594.0 792.0", mediaBox("en-rUS", 600, 800));
        // Canada gets the same Letter box as the US.
        assertEquals("0.0 0.0 594.0 792.0", mediaBox("fr-rCA", 600, 800));
        assertEquals("0.0 0.0 595.0 794.0", mediaBox("de-rDE", 600, 800));
        // A landscape picture gets a landscape box with the fitted width and height swapped: 792
        // by 594 on Letter here, and 794 by 595 on A4 below.
        assertEquals("0.0 0.0 792.0 594.0", mediaBox("es-rMX", 800, 600));
        assertEquals("0.0 0.0 794.0 595.0", mediaBox("ja-rJP", 800, 600));
    }

    @Test
    public void aPageWhoseProcessingFailsAnswersItsWaitersAndProcessesAgainOnTheNextRequest() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        File original = photo(600, 800);
        byte[] content = Files.readAllBytes(original.toPath());
        Page page = new Page(original);
        List<Bitmap> answers = new ArrayList<>();
        // Deleting the picture file after the Page exists makes its processing fail.
        assertTrue(original.delete());
        // The callback only appends, and waitUntil blocks until one answer arrives, so a failed
        // page must still call back, here with null.
        page.getProcessedScreenResBitmapAsync(context, ScanConfiguration.standardConfig().build(), answers::add);
        SignInFlow.waitUntil(() -> answers.size() == 1);
        assertNull(answers.get(0));

        // Putting the same bytes back lets the next request succeed, which shows the failure was
        // not remembered for the page.
        Files.write(original.toPath(), content);
        page.getProcessedScreenResBitmapAsync(context, ScanConfiguration.standardConfig().build(), answers::add);
        SignInFlow.waitUntil(() -> answers.size() == 2);
        assertNotNull(answers.get(1));
    }

    /** The MediaBox of a one-page PDF of a width x height picture, made in the given locale. */
    private static String mediaBox(String locale, int width, int height) throws Exception
    {
        // Switches the configuration's locale and region before the render, since the region
        // decides the paper size.
        RuntimeEnvironment.setQualifiers(locale);
        Context context = RuntimeEnvironment.getApplication();
        // One file per locale in the cache directory, so renders for different locales do not
        // overwrite each other.
        File pdf = new File(context.getCacheDir(), locale + ".pdf");
        PDFCreation creation = new PDFCreation(context, Uri.fromFile(pdf), "Scan", "1");
        assertTrue(creation.writeStart(1));
        assertTrue(creation.writePage(context, 0, new Page(photo(width, height))));
        assertTrue(creation.writeFinish());
        // ISO-8859-1 maps each byte to one char, so binary streams decode without error and string
        // indexes equal byte offsets.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // 10 is the length of "/MediaBox[", so at points at the first number. The box must be
        // written with no space before its bracket.
        int at = text.indexOf("/MediaBox[") + 10;
        return text.substring(at, text.indexOf(']', at));
    }

    private static File photo(int width, int height) throws Exception
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        File file = ImageFileHelper.newImageFile(RuntimeEnvironment.getApplication());
        // A new TYPE_INT_RGB image is all black; only its size matters to these tests.
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
