/*
 * Boots the app under Robolectric as the manifest declares it, then checks the application class
 * and the version that PVApp reports. It then builds ARLauncherActivity and gathers the texts of
 * the visible TextViews with collectTexts. Finally it renders the decor view to a PNG file. The
 * texts and the file path go to standard output for inspection, and only the asserts decide
 * whether the test passes.
 */
package com.adobe.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.adobe.libs.pdfviewer.PVApp;
import com.adobe.reader.misc.ARApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (the README's start command): the manifest's ARApp boots, the launcher opens,
 * its texts are printed and a screenshot is written to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ARLauncherStartTest
{
    @Test
    public void startsFromTheManifestAndShowsTheLauncher() throws Exception
    {
        // Robolectric creates the Application class named in the manifest, so this checks that the
        // manifest points at ARApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof ARApp);
        assertEquals("17.3.1.176958", PVApp.getVersionName());
        // The version number is expected to match the last dotted part of the version name.
        assertEquals(176958, PVApp.getVersionNumber());

        // setupActivity takes the activity through create, start, resume and visible, so the decor
        // view has been laid out and has the width and height used for the bitmap.
        ARLauncherActivity activity = Robolectric.setupActivity(ARLauncherActivity.class);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Launcher shows: " + texts);
        assertTrue(texts.contains(activity.getString(R.string.app_name)));

        // createBitmap throws if the root view's width or height is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream creates
        // no parent folders, so a missing target folder makes it throw FileNotFoundException.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in pre-order and adds each TextView whose own visibility is
     * VISIBLE; an ancestor's visibility is not checked, so a visible TextView inside a GONE group
     * is still collected.
     */
    private static void collectTexts(View view, List<String> texts)
    {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
        {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
