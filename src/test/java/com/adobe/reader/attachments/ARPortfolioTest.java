/*
 * Drives portfolio browsing from the launcher's attachments button: a folder is picked in a
 * dialog, ARPortfolio is built from the intent the launcher started, and its list is checked
 * through rows(). rows() renders each adapter row as text: the name, the icon's resource name, and
 * the content description when there is one. Other tests cover the failure paths: no folder, an
 * empty folder and a missing folder each give a status text or finish with a toast. They also
 * check that ARPortfolioViewManager refuses calls after release and that the icon follows the file
 * extension.
 */
package com.adobe.reader.attachments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.reader.ARLauncherActivity;
import com.adobe.reader.R;
import com.adobe.reader.core.ARDocumentLoader;
import com.adobe.reader.filebrowser.ARFileBrowserUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARPortfolioTest
{
    @Test
    public void browsesAPortfolioFromTheLauncherAndOpensAnAttachment() throws Exception
    {
        // Portfolio folders are looked for under the app's external files folder. FileUtils.write
        // creates missing parent folders, so this also makes Trip and Trip/Photos.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Trip");
        FileUtils.write(new File(folder, "Plan.pdf"), "plan", StandardCharsets.UTF_8);
        FileUtils.write(new File(folder, "notes.txt"), "notes", StandardCharsets.UTF_8);
        FileUtils.write(new File(folder, "Photos/beach.png"), "png", StandardCharsets.UTF_8);

        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        // The click opens a dialog of folders; item 0 is Trip, the only folder there.
        launcher.findViewById(R.id.launcher_attachments).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ActivityController<ARPortfolio> controller =
                Robolectric.buildActivity(ARPortfolio.class, shadowOf(launcher).getNextStartedActivity()).setup();
        ARPortfolio portfolio = controller.get();
        // The list is the first child of the activity's content frame.
        ListView list = (ListView) ((ViewGroup) portfolio.findViewById(android.R.id.content)).getChildAt(0);
        // Folders come before files. notes.txt precedes Plan.pdf, an order a plain case-sensitive
        // comparison would reverse.
        List<String> root = Arrays.asList("Photos h_folder_small", "notes.txt file_icon_text", "Plan.pdf file_icon_pdf");
        assertEquals(root, rows(list));

        list.performItemClick(null, 0, 0);
        // Inside Photos, row 0 is a back row with an empty name and a content description;
        // clicking it returns to the root rows.
        assertEquals(Arrays.asList(" a12_folder_back Back to the parent folder", "beach.png file_icon_image"), rows(list));
        list.performItemClick(null, 0, 0);
        assertEquals(root, rows(list));

        list.performItemClick(null, 2, 0);
        // Opening Plan.pdf starts an intent that wraps an ACTION_VIEW intent in EXTRA_INTENT; its
        // content Uri points at a copy under the cache folder's portfolio path.
        Intent view = shadowOf(portfolio).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("content://com.adobe.reader.fileprovider/portfolio/Plan.pdf"), view.getData());
        File copy = new File(portfolio.getCacheDir(), "portfolio/Plan.pdf");
        assertEquals("plan", FileUtils.readFileToString(copy, StandardCharsets.UTF_8));
        // Destroying the activity must delete the cached copy.
        controller.pause().stop().destroy();
        assertFalse(copy.exists());
    }

    @Test
    public void portfoliosThatCannotBeShownCloseWithAMessage()
    {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ARLauncherActivity launcher = Robolectric.setupActivity(ARLauncherActivity.class);
        launcher.findViewById(R.id.launcher_attachments).performClick();
        // With no folder under external files, the launcher reports this in its status text,
        // naming the folder it searched.
        assertEquals("No portfolio folder in " + files.getPath(),
                ((TextView) launcher.findViewById(R.id.launcher_status)).getText().toString());

        // mkdirs makes both levels, so Empty holds only an empty folder and counts as having no
        // attachments.
        new File(files, "Empty/Folder").mkdirs();
        launcher.findViewById(R.id.launcher_attachments).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent open = shadowOf(launcher).getNextStartedActivity();
        // setup runs onCreate, which finishes the activity and shows a toast instead of a list.
        assertTrue(Robolectric.buildActivity(ARPortfolio.class, open).setup().get().isFinishing());
        assertEquals("Empty holds no attachments", ShadowToast.getTextOfLatestToast());

        // The same intent, now pointing at a folder that does not exist.
        open.putExtra(ARPortfolio.EXTRA_PORTFOLIO_PATH, new File(files, "Gone").getPath());
        assertTrue(Robolectric.buildActivity(ARPortfolio.class, open).setup().get().isFinishing());
        assertEquals("Cannot open Gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReleasedViewManagerRefusesCalls() throws Exception
    {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Portfolio");
        FileUtils.write(new File(folder, "a.pdf"), "a", StandardCharsets.UTF_8);
        // The manager is given a path in the internal files folder, and the folder path with a
        // trailing separator.
        ARPortfolioViewManager manager = new ARPortfolioViewManager(ARDocumentLoader.openDocument(folder.getPath()),
                folder.getPath() + File.separator);
        assertTrue(manager.hasAttachments());
        // After release, each of the three calls below must throw IllegalStateException.
        manager.release();
        assertThrows(IllegalStateException.class, manager::hasAttachments);
        assertThrows(IllegalStateException.class, () -> manager.changeDirectory(".."));
        assertThrows(IllegalStateException.class, () -> manager.openFile("a.pdf"));
    }

    @Test
    public void iconsFollowTheFileTypeInAnyCase()
    {
        // Each case pairs a file name with the expected icon. Case is ignored (a.PDF, photo.JPEG),
        // only the last dot counts (report.v2.docx), and a name with no extension or nothing after
        // its dot gets the generic icon.
        String[][] cases = {{"a.PDF", "file_icon_pdf"}, {"report.v2.docx", "file_icon_document"},
                {"sheet.csv", "file_icon_spreadsheet"}, {"deck.pptx", "file_icon_presentation"},
                {"photo.JPEG", "file_icon_image"}, {"readme.txt", "file_icon_text"},
                {"archive.zip", "file_icon_other"}, {"README", "file_icon_other"}, {"name.", "file_icon_other"}};
        for (String[] c : cases)
        {
            int icon = ARFileBrowserUtils.getFileBrowserDrawableIconForFile(c[0]);
            // The file name is the assert message, so a failure shows which case broke.
            assertEquals(c[0], c[1], RuntimeEnvironment.getApplication().getResources().getResourceEntryName(icon));
        }
    }

    /**
     * Passing a null convertView makes the adapter create a new row each time. The icon's resource
     * name comes from the shadow drawable's source resource id. The description is added only when
     * set, giving "Photos h_folder_small" for a plain row but " a12_folder_back Back to the parent
     * folder" for the back row, whose name text is empty.
     */
    private static List<String> rows(ListView list)
    {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++)
        {
            View row = adapter.getView(i, null, list);
            ImageView icon = row.findViewById(R.id.childIcon);
            String name = row.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
            CharSequence label = icon.getContentDescription();
            rows.add(((TextView) row.findViewById(R.id.childName)).getText() + " " + name + (label != null ? " " + label : ""));
        }
        return rows;
    }
}
