package com.service.common.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.widget.ListAdapter;

import com.service.common.BaseApplication;
import com.service.common.actionbar.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** J37: local backup and restore of the database (Android 11+: the backup lives in MediaStore). */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        // the app's database, created as on first start
        ((BaseApplication) context).openDatabase(context, false).close();
    }

    @Test
    public void backupNowThenRestoreReplacesTheDatabase() throws Exception {
        PreferenceActivity page = open();
        tap(page, "prefDBLocalBackup");
        byte[] saved = MediaFiles.content("dataMeeting.bks");
        assertArrayEquals(Files.readAllBytes(DatabaseAdapter.databaseFile(context).toPath()), saved);
        assertTrue(page.findPreference("prefDBLocalRestore").isEnabled());

        // the database changes, then the backup is restored over it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseAdapter.databaseFile(context).getPath(), null, 0);
        db.execSQL("CREATE TABLE later_change (x)");
        db.close();
        tap(page, "prefDBLocalRestore");
        confirm();
        assertArrayEquals(saved, Files.readAllBytes(DatabaseAdapter.databaseFile(context).toPath()));
    }

    @Test
    public void restoreFromPickedFileChecksTheFile() throws Exception {
        PreferenceActivity page = open();
        File good = new File(context.getCacheDir(), "picked.bks");
        Files.copy(DatabaseAdapter.databaseFile(context).toPath(), good.toPath());
        File bad = new File(context.getCacheDir(), "notes.txt");
        Files.write(bad.toPath(), "not a database".getBytes());

        tap(page, "prefDBLocalSelectFile");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        confirm();
        assertEquals(context.getString(com.service.common.ResourceIds.invalidBackupFile), ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseAdapter.databaseFile(context).getPath(), null, 0);
        db.execSQL("CREATE TABLE later_change (x)");
        db.close();
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(good)));
        confirm();
        assertArrayEquals(Files.readAllBytes(good.toPath()), Files.readAllBytes(DatabaseAdapter.databaseFile(context).toPath()));
    }

    @Test
    public void sendBackupSharesAFreshBackupAndAutoBackupFollowsChanges() throws Exception {
        PreferenceActivity page = open();
        tap(page, "prefDBLocalSend");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(MediaFiles.uriOf("dataMeeting.bks"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // auto backup: a change to the database is backed up shortly after
        MediaFiles.files.clear();
        tap(page, "prefDBLocalBackupAuto");
        assertTrue(((android.preference.CheckBoxPreference) page.findPreference("prefDBLocalBackupAuto")).isChecked());
        DatabaseAdapter db = ((BaseApplication) context).openDatabase(context, false);
        db.storeSecurity("password", "salt");
        db.close();
        assertTrue(MediaFiles.files.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(MediaFiles.files.isEmpty());
    }

    private static PreferenceActivity open() {
        Intent intent = PreferenceBase.getIntentPreference(PreferenceBase.ACTION_PREFS_LOCALBD,
                RuntimeEnvironment.getApplication(), MainPreferencesBase.class);
        return Robolectric.buildActivity(MainPreferencesBase.class, intent).setup().get();
    }

    @SuppressWarnings("deprecation")
    private static void tap(PreferenceActivity page, String key) {
        idle();
        PreferenceScreen screen = page.getPreferenceScreen();
        Preference preference = page.findPreference(key);
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                screen.onItemClick(null, null, i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no entry " + key);
    }

    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stand-in for the system's MediaStore Files collection (no media provider under Robolectric). */
    public static class MediaFiles extends ContentProvider {
        static final List<String[]> files = new ArrayList<>(); // id, name, relative path
        static File dir;

        static Uri uriOf(String name) {
            for (String[] file : files)
                if (file[1].equals(name)) return ContentUris.withAppendedId(com.service.common.file.FileUtils.getExternalFilesUri(), Long.parseLong(file[0]));
            return null;
        }

        static byte[] content(String name) throws Exception {
            return Files.readAllBytes(new File(dir, uriOf(name).getLastPathSegment()).toPath());
        }

        @Override
        public boolean onCreate() {
            files.clear();
            dir = new File(getContext().getCacheDir(), "media");
            dir.mkdirs();
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            String id = String.valueOf(files.size() + 1);
            files.add(new String[] {id, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME),
                    values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)});
            return ContentUris.withAppendedId(com.service.common.file.FileUtils.getExternalFilesUri(), Long.parseLong(id));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            if (projection == null) projection = new String[] {MediaStore.MediaColumns.DISPLAY_NAME};
            MatrixCursor cursor = new MatrixCursor(projection);
            String pattern = selection != null && selection.contains("'")
                    ? selection.substring(selection.indexOf('\'') + 1, selection.lastIndexOf('\'')).replace(".", "\\.").replace("%", ".*") : ".*";
            for (String[] file : files) {
                boolean item = !uri.getLastPathSegment().equals("file");
                if (item ? !uri.getLastPathSegment().equals(file[0]) : !file[1].matches(pattern)) continue;
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = Long.parseLong(file[0]); break;
                        case MediaStore.MediaColumns.RELATIVE_PATH: row[i] = file[2] + "/"; break;
                        case MediaStore.MediaColumns.DATE_MODIFIED: row[i] = new File(dir, file[0]).lastModified() / 1000; break;
                        case MediaStore.MediaColumns.SIZE: row[i] = new File(dir, file[0]).length(); break;
                        default: row[i] = file[1]; break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return "application/octet-stream";
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
