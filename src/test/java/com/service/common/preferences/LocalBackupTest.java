/*
 * Covers local backup and restore from the local-backup preference page, with MediaStore files
 * captured by TestSupport.MediaFiles. Setup installs that capture and creates the database. The
 * tests restore a backup over a changed database, and restore a picked file after rejecting one
 * that is not a database. They also share a fresh backup and watch the automatic backup fire after
 * a change.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceActivity;

import com.service.common.BaseApplication;
import com.service.common.TestSupport;
import com.service.common.TestSupport.MediaFiles;
import com.service.common.actionbar.DatabaseAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** Local backup and restore of the database (Android 11+: the backup lives in MediaStore). */
@RunWith(RobolectricTestRunner.class)
public class LocalBackupTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Installed before anything backs up, so the MediaStore writes land in MediaFiles.
        MediaFiles.install();
        // the app's database, created as on first start
        ((BaseApplication) context).openDatabase(context, false).close();
    }

    @Test
    public void backupNowThenRestoreReplacesTheDatabase() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_LOCALBD);
        TestSupport.tap(page, "prefDBLocalBackup");
        // The backup is stored under the display name dataMeeting.bks.
        byte[] saved = Files.readAllBytes(MediaFiles.file("dataMeeting.bks").toPath());
        assertArrayEquals(Files.readAllBytes(DatabaseAdapter.databaseFile(context).toPath()), saved);
        // Restore becomes available once a backup exists.
        assertTrue(page.findPreference("prefDBLocalRestore").isEnabled());

        // the database changes, then the backup is restored over it
        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseAdapter.databaseFile(context).getPath(), null, 0);
        // A new table makes the file differ, so the byte comparison below proves the file was
        // replaced.
        db.execSQL("CREATE TABLE later_change (x)");
        db.close();
        TestSupport.tap(page, "prefDBLocalRestore");
        // Confirms the restore dialog.
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(saved, Files.readAllBytes(DatabaseAdapter.databaseFile(context).toPath()));
    }

    @Test
    public void restoreFromPickedFileChecksTheFile() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_LOCALBD);
        File good = new File(context.getCacheDir(), "picked.bks");
        // A copy of the current database serves as a valid backup to pick.
        Files.copy(DatabaseAdapter.databaseFile(context).toPath(), good.toPath());
        File bad = new File(context.getCacheDir(), "notes.txt");
        // Plain text, which the restore check must reject.
        Files.write(bad.toPath(), "not a database".getBytes());

        TestSupport.tap(page, "prefDBLocalSelectFile");
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(bad)));
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(com.service.common.ResourceIds.invalidBackupFile), ShadowToast.getTextOfLatestToast());

        SQLiteDatabase db = SQLiteDatabase.openDatabase(DatabaseAdapter.databaseFile(context).getPath(), null, 0);
        db.execSQL("CREATE TABLE later_change (x)");
        db.close();
        // The same request is answered again, this time with the valid file.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(good)));
        TestSupport.press(AlertDialog.BUTTON_POSITIVE);
        // After confirmation the database bytes equal the picked file, so the later_change table
        // is gone.
        assertArrayEquals(Files.readAllBytes(good.toPath()), Files.readAllBytes(DatabaseAdapter.databaseFile(context).toPath()));
    }

    @Test
    public void sendBackupSharesAFreshBackupAndAutoBackupFollowsChanges() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_LOCALBD);
        TestSupport.tap(page, "prefDBLocalSend");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Sending first writes a fresh backup, which is then shared by its MediaStore URI.
        assertEquals(MediaFiles.uriOf("dataMeeting.bks"), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // auto backup: a change to the database is backed up shortly after
        MediaFiles.files.clear();
        TestSupport.tap(page, "prefDBLocalBackupAuto");
        assertTrue(((android.preference.CheckBoxPreference) page.findPreference("prefDBLocalBackupAuto")).isChecked());
        DatabaseAdapter db = ((BaseApplication) context).openDatabase(context, false);
        db.storeSecurity("password", "salt");
        db.close();
        // Right after close nothing has been written, because the backup is delayed on the main
        // looper.
        assertTrue(MediaFiles.files.isEmpty());
        // Advancing the main looper by 3 seconds runs the delayed backup.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertFalse(MediaFiles.files.isEmpty());
    }
}
