package com.service.meetingschedule;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.content.Context;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.service.common.CursorListFragment;
import app.data.XlsxWorkbook;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;

import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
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
        for (int i = 0; i < 2400; i++) {
            ShadowLooper.idleMainLooper();
            T value = found.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A stand-in for the media store the exports write to (Android 11 and later): each inserted
     * file lives in the cache folder. Returns a way to the last file written.
     */
    static Callable<File> exports() {
        MediaFiles.files.clear();
        Robolectric.setupContentProvider(MediaFiles.class, "media");
        return () -> MediaFiles.files.isEmpty() || MediaFiles.files.get(MediaFiles.files.size() - 1).length() == 0
                ? null : MediaFiles.files.get(MediaFiles.files.size() - 1);
    }

    public static class MediaFiles extends ContentProvider {
        static final List<File> files = java.util.Collections.synchronizedList(new ArrayList<>());

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File file = new File(getContext().getCacheDir(), (files.size() + 1) + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            return add(file, ContentUris.withAppendedId(uri, files.size() + 1));
        }

        /** The resolver's streams for the Uri go to the file. */
        static Uri add(File file, Uri uri) {
            files.add(file);
            ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            resolver.registerOutputStreamSupplier(uri, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            resolver.registerInputStreamSupplier(uri, () -> {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            return uri;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get((int) ContentUris.parseId(uri) - 1);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /** One row for a file's own Uri; for the collection, the files whose name is like args[0]. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < files.size(); i++) {
                String name = files.get(i).getName().substring(files.get(i).getName().indexOf('_') + 1);
                boolean own = uri.getLastPathSegment().equals(String.valueOf(i + 1));
                if (own || args != null && args.length > 0 && name.matches(args[0].replace(".", "\\.").replace("%", ".*"))) {
                    Object[] row = new Object[projection.length];
                    for (int c = 0; c < projection.length; c++) {
                        row[c] = projection[c].contains("name") ? name : projection[c].contains("size") ? files.get(i).length()
                                : projection[c].contains("path") ? (args != null && args.length > 1 ? args[1] : "") : i + 1;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The text of the workbook once it is written whole. */
    static String awaitSheet(Callable<File> file) throws Exception {
        return waitFor(() -> {
            try {
                File f = file.call();
                return f == null ? null : sheetText(f);
            } catch (Throwable writing) {
                return null;
            }
        });
    }

    /** All text of the first sheet of an exported workbook. */
    static String sheetText(File file) throws Exception {
        XlsxWorkbook book = new XlsxWorkbook();
        book.loadFile(file.getPath());
        StringBuilder text = new StringBuilder();
        for (XlsxWorkbook.Sheet.Row row : book.getSheet(0).getRows()) {
            for (int col = 0; col < 12; col++) text.append(row.getString(col, "")).append('|');
            text.append('\n');
        }
        return text.toString();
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
