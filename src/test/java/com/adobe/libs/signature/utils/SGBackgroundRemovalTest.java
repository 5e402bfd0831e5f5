/*
 * Checks SGBackgroundRemoval on 200x100 ARGB bitmaps made by paperWith. After fixImage,
 * reduceImage gives the box around the ink, or null when there is none, and getProcessedImage
 * gives the picture with paper turned transparent. Both tests call fixImage before the other two
 * methods. Native graphics mode makes Canvas drawing produce real pixels that getPixel reads back.
 */
package com.adobe.libs.signature.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Background removal on drawn pictures: ink is found and kept, paper turns transparent, and a
 * picture without ink (blank or with only a faint smudge) gives no ink box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SGBackgroundRemovalTest
{
    /**
     * Opaque paper tone; the smudge colour below is sixteen units darker in each of its three
     * channels.
     */
    private static final int PAPER = 0xFFF4F0E6;

    @Test
    public void inkIsBoxedAndKeptWhilePaperBecomesTransparent()
    {
        Bitmap picture = paperWith(new Rect(30, 40, 130, 60), 0xFF1A237E);
        SGBackgroundRemoval removal = new SGBackgroundRemoval(picture);
        removal.fixImage();

        // A drawn Rect excludes its right and bottom edges, so the ink covers x 30..129 and y
        // 40..59, and the box must equal the Rect that was drawn.
        assertEquals(new Rect(30, 40, 130, 60), removal.reduceImage());
        Bitmap processed = removal.getProcessedImage();
        assertEquals(0xFF1A237E, processed.getPixel(80, 50));
        assertEquals(0, Color.alpha(processed.getPixel(10, 10)));
        // Row 61 is just below the ink's last row (59), so it is paper and must have alpha 0.
        assertEquals(0, Color.alpha(processed.getPixel(80, 61)));
    }

    @Test
    public void aPictureWithoutInkHasNoInkBox()
    {
        // An empty Rect draws nothing, so this picture is paper only.
        SGBackgroundRemoval blank = new SGBackgroundRemoval(paperWith(new Rect(), PAPER));
        blank.fixImage();
        assertNull(blank.reduceImage());

        // This mark is drawn only slightly darker than the paper and must count as paper: no box,
        // and alpha 0 at its centre.
        SGBackgroundRemoval smudge = new SGBackgroundRemoval(paperWith(new Rect(30, 40, 130, 60), 0xFFE4E0D6));
        smudge.fixImage();
        assertNull(smudge.reduceImage());
        assertEquals(0, Color.alpha(smudge.getProcessedImage().getPixel(80, 50)));
    }

    /**
     * Fills a fresh 200x100 bitmap with PAPER and then paints mark in color; the default Paint
     * style fills, so the rectangle is solid.
     */
    private static Bitmap paperWith(Rect mark, int color)
    {
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(PAPER);
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(mark, paint);
        return bitmap;
    }
}
