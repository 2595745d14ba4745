/*
 * Gathers the helpers that the Robolectric tests share: running the main looper, opening and
 * tapping preference pages, filling alert dialogs, finding views, and answering MediaStore
 * requests from files in the cache folder. settle and waitFor both alternate idling the main
 * looper with short sleeps, so work on other threads can post back. MediaFiles keeps static lists
 * shared by every test in the process, so install must run first to clear them and register the
 * provider. Its ids are positions in files plus one; the resolver streams, insert, openFile and
 * query all rely on that mapping.
 */
package com.service.common;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.service.common.file.FileUtils;
import com.service.common.preferences.MainPreferencesBase;
import com.service.common.preferences.PreferenceBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/** Steps the tests share: settings pages, dialogs, waiting for the app's work, a MediaStore stand-in. */
public final class TestSupport {
    /**
     * No instances; every member is static.
     */
    private TestSupport() {}

    public static void idle() {
        // Runs the tasks already due on the main looper without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets loaders, background threads and posted work finish. */
    public static void settle() {
        // Twenty rounds of idling plus a 20 ms sleep give other threads about 400 ms to post
        // results. An interrupt ends the loop at once and skips the final idle.
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        idle();
    }

    /** Idles the main looper until found gives a value other than null or false (60 s at most). */
    public static <T> T waitFor(Callable<T> found) {
        // The deadline is checked only after a miss, so a value found past 60 s is still returned.
        long end = System.currentTimeMillis() + 60_000;
        try {
            while (true) {
                idle();
                T value = found.call();
                // Boolean.FALSE counts as not found, so a Callable<Boolean> can be polled until it
                // gives true.
                if (value != null && !Boolean.FALSE.equals(value)) return value;
                if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
                Thread.sleep(25);
            }
        } catch (Exception e) {
            // The timeout's AssertionError is an Error, so it passes this catch unchanged;
            // exceptions from found and from an interrupted sleep are wrapped.
            throw new AssertionError(e);
        }
    }

    /** Opens a settings page the way the settings list does. */
    public static PreferenceActivity open(String action) {
        // Builds the intent from PreferenceBase for the given action, aimed at
        // MainPreferencesBase.
        Intent intent = PreferenceBase.getIntentPreference(action, RuntimeEnvironment.getApplication(),
                MainPreferencesBase.class);
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    /** Taps the entry as its list row would (PreferenceScreen.onItemClick). */
    @SuppressWarnings("deprecation")
    public static void tap(PreferenceActivity page, String key) {
        // Pending main-looper work runs first, so the screen is settled before the search.
        idle();
        PreferenceScreen screen = page.getPreferenceScreen();
        Preference preference = page.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Items are matched by identity, so the position is the one the row list uses;
            // onItemClick gets null views and that position.
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        // A key with no row fails the test instead of doing nothing.
        throw new AssertionError("no entry " + key);
    }

    public static AlertDialog dialog() {
        // Returns the most recently shown dialog, which the helpers below act on, so it must
        // already be showing.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Types into the first text field of the latest dialog and presses OK. */
    public static void enter(String text) {
        ((EditText) find(dialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText(text);
        // press idles after the click, so the dialog's listener has run by the time enter returns.
        press(AlertDialog.BUTTON_POSITIVE);
    }

    public static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** The first view of the tree that matches, or null. */
    public static View find(View view, Predicate<View> match) {
        // Depth-first, testing the view before its children, so the first match in pre-order wins.
        if (match.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Stand-in for the system's MediaStore (Android 11 and later; no media provider under
     * Robolectric): each inserted or added file lives in the cache folder, its id is its place + 1.
     */
    public static class MediaFiles extends ContentProvider {
        /**
         * Index i holds the file whose id is i + 1. The list is static and shared by all tests,
         * and install clears it.
         */
        public static final List<File> files = Collections.synchronizedList(new ArrayList<>());
        /**
         * Relative paths given at insert, keyed by file and reported back by query.
         */
        private static final Map<File, String> paths = new ConcurrentHashMap<>();

        /** Registers an empty stand-in; returns a way to the last file written (null while empty). */
        public static Callable<File> install() {
            // Clearing first keeps ids left by earlier tests out. The provider is then registered
            // under MediaStore.AUTHORITY.
            files.clear();
            paths.clear();
            Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
            // The Callable gives null until the newest file has content, which suits polling with
            // waitFor; a newest file of length 0 counts as not yet written.
            return () -> files.isEmpty() || files.get(files.size() - 1).length() == 0
                    ? null : files.get(files.size() - 1);
        }

        public static String name(File file) {
            // Drops everything up to the first underscore, the id prefix that insert adds:
            // "3_a.xlsx" gives "a.xlsx". A name with no underscore comes back whole, since indexOf
            // gives -1.
            return file.getName().substring(file.getName().indexOf('_') + 1);
        }

        /** The file stored under the display name, or null. */
        public static File file(String name) {
            // Linear scan; if two files share a display name, the first one wins.
            for (File file : files) if (name(file).equals(name)) return file;
            return null;
        }

        public static Uri uriOf(String name) {
            // An unknown name gives indexOf -1 and so id 0, appended to
            // FileUtils.getExternalFilesUri.
            return ContentUris.withAppendedId(FileUtils.getExternalFilesUri(), files.indexOf(file(name)) + 1);
        }

        /** Places a file as one the user picked; the resolver's streams for its Uri go to the file. */
        public static Uri add(File file) {
            // The id is files.size() + 1, the place the file takes once added, which fits the
            // numbering that query and openFile use.
            return add(file, Uri.parse("content://media/external/file/" + (files.size() + 1)));
        }

        private static Uri add(File file, Uri uri) {
            // Suppliers registered on the shadow resolver serve streams for this exact Uri; each
            // call opens a new stream, and FileOutputStream replaces the file's content.
            files.add(file);
            ShadowContentResolver resolver = shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
            resolver.registerOutputStreamSupplier(uri, () -> {
                try {
                    return new FileOutputStream(file);
                } catch (FileNotFoundException e) {
                    // The supplier lambda rethrows it unchecked.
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
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The size is read before add, so the prefix equals the new id: a third insert of
            // "a.xlsx" creates cache file "3_a.xlsx".
            File file = new File(getContext().getCacheDir(), (files.size() + 1) + "_" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            String path = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (path != null) paths.put(file, path);
            // The id is appended to the caller's Uri, not to a fixed base.
            return add(file, ContentUris.withAppendedId(uri, files.size() + 1));
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            File file = files.get((int) ContentUris.parseId(uri) - 1);
            // MODE_CREATE is added to every mode, so opening a file that insert only named creates
            // it on disk.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
        }

        /** One row for a file's own Uri; for the collection, the files whose name is LIKE args[0] or the quoted pattern. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Without a projection, each row carries only the display name.
            if (projection == null) projection = new String[] {MediaStore.MediaColumns.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(projection);
            // The pattern comes from the first argument, else from the text between the first and
            // last quote of selection, else "%", which matches every name.
            String like = args != null && args.length > 0 ? args[0] : selection != null && selection.contains("'")
                    ? selection.substring(selection.indexOf('\'') + 1, selection.lastIndexOf('\'')) : "%";
            // Turns LIKE into a regex by escaping dots and mapping % to ".*", so "%.xlsx" becomes
            // ".*\.xlsx"; "_" is left as it is.
            String pattern = like.replace(".", "\\.").replace("%", ".*");
            String last = uri.getLastPathSegment();
            // A numeric last segment marks a single-item Uri, matched by id alone; otherwise the
            // name pattern filters the whole list.
            boolean item = last.matches("\\d+");
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                if (item ? !last.equals(String.valueOf(i + 1)) : !name(file).matches(pattern)) continue;
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case MediaStore.MediaColumns._ID: row[c] = i + 1; break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: row[c] = name(file); break;
                        case MediaStore.MediaColumns.SIZE: row[c] = file.length(); break;
                        // MediaStore dates are in seconds, so lastModified's milliseconds are
                        // divided by 1000.
                        case MediaStore.MediaColumns.DATE_MODIFIED: row[c] = file.lastModified() / 1000; break;
                        case MediaStore.MediaColumns.RELATIVE_PATH:
                            // The path stored at insert plus "/", else the second argument, else
                            // "".
                            row[c] = paths.containsKey(file) ? paths.get(file) + "/" : args != null && args.length > 1 ? args[1] : "";
                            break;
                        default: row[c] = i + 1; // e.g. document_id, which DocumentFile.exists() asks for
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the same generic binary type.
            return "application/octet-stream";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is removed; 0 rows are reported. update below reports 1 row and changes
            // nothing.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }
    }
}
