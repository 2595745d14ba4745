package com.service.meetingschedule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.CursorListFragment;
import com.service.common.file.FileUtils;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.Callable;

/** Shared steps of the schedule area's tests. */
final class ScheduleTests {
    private ScheduleTests() {}

    /** Lets loaders, background threads and posted work finish. */
    static void settle() {
        for (int i = 0; i < 15; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        ShadowLooper.idleMainLooper();
    }

    static <T> T waitFor(Callable<T> found) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /** The export folder (the app's folder in the export directory), emptied. */
    static File exportFolder(Context context) {
        File folder = FileUtils.getExportXlsFile(context).getFile();
        folder.mkdirs();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) f.delete();
        }
        return folder;
    }

    /** The rows the list fragment's own adapter holds (header views left out). */
    static ListAdapter rows(CursorListFragment fragment) {
        return fragment.getListAdapter();
    }

    static View row(CursorListFragment fragment, int position) {
        return fragment.getListAdapter().getView(position, null, fragment.getListView());
    }

    static String rowText(CursorListFragment fragment, int position, int id) {
        return ((TextView) row(fragment, position).findViewById(id)).getText().toString();
    }

    static void clickRow(CursorListFragment fragment, int position) {
        ListView list = fragment.getListView();
        int at = position + list.getHeaderViewsCount();
        list.performItemClick(row(fragment, position), at, list.getAdapter().getItemId(at));
    }

    /** The first file of the folder whose name ends with the extension, or null. */
    static File fileIn(File folder, String extension) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(extension) && f.length() > 0) return f;
            }
        }
        return null;
    }

    static MeetingScheduleDatabase database(Activity activity) {
        MeetingScheduleDatabase db = new MeetingScheduleDatabase(activity, false);
        db.withDefaultLimit();
        return db;
    }
}
