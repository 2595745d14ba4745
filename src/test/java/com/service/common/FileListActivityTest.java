/*
 * Drives the file picker activity on a storage volume rooted above the app's external files
 * folder: browsing, type filtering, sorting, the grid view, creating a folder and returning the
 * chosen path. Setup grants read permission, registers that root as a mounted primary volume, and
 * fills a docs folder with one subfolder and three files. Each test starts the picker with the
 * "FilterTypeFile" and "DefaultFolder" extras. It then reads entry names from the fragment's grid
 * adapter and clicks rows of its list view.
 */
package com.service.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The file picker on local storage: browse, filter, sort, list/grid, new folder, pick. */
@RunWith(RobolectricTestRunner.class)
public class FileListActivityTest {
    /**
     * The folder both tests browse, filled by setUp before each test.
     */
    private File docs;

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // the storage volume the picker finds above the app's external files folder
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Climbs to the folder named "Android" and then one level above it, and registers the
        // volume at that root.
        File root = context.getExternalFilesDirs(null)[0];
        while (!root.getName().equals("Android")) root = root.getParentFile();
        root = root.getParentFile();
        org.robolectric.shadows.ShadowStorageManager storage = org.robolectric.shadow.api.Shadow.extract(
                context.getSystemService(android.os.storage.StorageManager.class));
        storage.addStorageVolume(new org.robolectric.shadows.StorageVolumeBuilder("primary", root, "Internal storage",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        docs = new File(root, "docs");
        new File(docs, "sub").mkdirs();
        // The sizes, 3000 against 10 bytes, give sorting by size a definite order; the pdf shows
        // that non-matching files are dropped.
        write(new File(docs, "big.xlsx"), 3000);
        write(new File(docs, "small.xlsx"), 10);
        write(new File(docs, "notes.pdf"), 10);
    }

    @Test
    public void pickAFileBrowsingSortingAndSwitchingToGrid() throws Exception {
        // Started with filter 64 and a default file, so the picker opens that file's folder.
        FileListActivity picker = start(64, new File(docs, "big.xlsx"));
        FileListFragment list = fragment(picker);
        // the folder of the default file, filtered to xlsx, folders first
        assertEquals(List.of("..", "sub", "big.xlsx", "small.xlsx"), names(list));

        // sort by size (smallest first), then the same key again flips the order
        picker.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(names(list).indexOf("small.xlsx") < names(list).indexOf("big.xlsx"));
        // Selecting the same item again reverses the order, while ".." stays at position 0.
        picker.onOptionsItemSelected(new RoboMenuItem(3));
        assertTrue(names(list).indexOf("big.xlsx") < names(list).indexOf("small.xlsx"));
        assertEquals("..", names(list).get(0));

        // list/grid toggle
        assertTrue(list.isShowingList());
        // names() still reads the grid adapter here, as it does in list mode.
        picker.onOptionsItemSelected(new RoboMenuItem(IdRes.viewToggleMenu));
        assertFalse(list.isShowingList());
        assertEquals(View.VISIBLE, list.gridView.getVisibility());

        // into a folder and back up
        click(list, "sub");
        // "sub" is empty, so only ".." remains.
        assertEquals(List.of(".."), names(list));
        click(list, "..");
        // Picking a file finishes the picker with RESULT_OK and the file's path in the "FileName"
        // extra.
        click(list, "small.xlsx");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result is compared as a canonical path, so the expected value is canonicalised too.
        assertEquals(new File(docs, "small.xlsx").getCanonicalPath(), shadowOf(picker).getResultIntent().getStringExtra("FileName"));
    }

    @Test
    public void pickAFolderAfterCreatingIt() throws Exception {
        // With filter -1 only folders are listed, as the next assertion shows.
        FileListActivity picker = start(-1, new File(docs, "big.xlsx"));
        FileListFragment list = fragment(picker);
        // picking a folder lists folders only
        assertEquals(List.of("..", "sub"), names(list));

        picker.onOptionsItemSelected(new RoboMenuItem(IdRes.newFolderItem));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) TestSupport.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText("backups");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the folder creation and the reload that follows finish on the main looper.
        settle();
        assertTrue(new File(docs, "backups").isDirectory());
        // Only ".." is listed, so creating the folder also moved the picker into it.
        assertEquals(List.of(".."), names(list));

        // The floating button returns the current folder, the new one, as the result.
        picker.findViewById(IdRes.fabButton).performClick();
        assertEquals(new File(docs, "backups").getCanonicalPath(), shadowOf(picker).getResultIntent().getStringExtra("FileName"));
    }

    /**
     * setup() runs create, start and resume; settle then lets the first listing load.
     */
    private static FileListActivity start(int filter, File defaultFile) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileListActivity.class)
                .putExtra("FilterTypeFile", filter).putExtra("DefaultFolder", defaultFile.getPath());
        FileListActivity picker = Robolectric.buildActivity(FileListActivity.class, intent).setup().get();
        settle();
        return picker;
    }

    private static FileListFragment fragment(FileListActivity picker) {
        // The cast fails if some other fragment sits in primaryFragmentContainer.
        return (FileListFragment) picker.getSupportFragmentManager().findFragmentById(IdRes.primaryFragmentContainer);
    }

    private static List<String> names(FileListFragment list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.gridView.getAdapter().getCount(); i++)
            names.add(((FileListFragment.FileEntry) list.gridView.getAdapter().getItem(i)).name);
        return names;
    }

    private static void click(FileListFragment list, String name) {
        List<String> names = names(list);
        // The position comes from the grid adapter but is clicked on the list view, so both must
        // hold the same order.
        list.listView.performItemClick(null, names.indexOf(name), 0);
        settle();
    }

    private static void settle() {
        // Advances the main looper clock by 500 ms, running posted and delayed work that falls due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void write(File file, int size) throws Exception {
        // Writes size zero bytes, which is enough to give each file its own length.
        java.nio.file.Files.write(file.toPath(), new byte[size]);
    }
}
