/*
 * Tests online backup from the online-backup preference page, with a StandInServer keeping the
 * Drive app-data folder as plain files under appdata. Each backup there is a content file plus a
 * .json metadata file, so backups() counts the .json files. Setup points the app at the server and
 * opens the database once so a database file exists. Both tests sign in through signIn(). One then
 * backs up, prunes to eight backups, restores and deletes them all. The other backs up while
 * offline and lets UploadWorker upload the waiting copy.
 */
package com.service.common.drive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.LocalSignInActivity;
import com.google.standin.StandInServer;
import com.service.common.BaseApplication;
import com.service.common.TestSupport;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.PreferenceBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Online backup against the Drive stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailability.class)
public class OnlineBackupTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private StandInServer server;
    /**
     * This directory mirrors the server's app-data folder: each backup is a file named by its id,
     * next to an id.json metadata file.
     */
    private File appData;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.start(folder.getRoot(), 0);
        appData = new File(folder.getRoot(), "appdata");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("prefServerRootUrl", server.getRootUrl()).commit();
        ((BaseApplication) context).openDatabase(context, false).close();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signInBackUpKeepEightRestoreAndDeleteAll() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_ONLINEBD);
        signIn(page);
        // After sign-in, the account is saved as the one used for backups.
        assertEquals("owner@example.com", DriveBackup.getSavedAccountName(context));

        // backup now, then again in the same three-hour window: one file, replaced
        TestSupport.tap(page, "prefDBOnlineBackup");
        // Waits until the upload has landed and its toast has been shown.
        TestSupport.waitFor(() -> backups() == 1 && toastContains("Backup saved"));
        // Takes the name of the only content file, which is the backup's id.
        String first = appData.list((dir, name) -> !name.endsWith(".json"))[0];
        // Resetting the toasts means the next wait sees only the new backup's toast, not the
        // earlier one.
        org.robolectric.shadows.ShadowToast.reset();
        TestSupport.tap(page, "prefDBOnlineBackup");
        TestSupport.waitFor(() -> toastContains("Backup saved"));
        assertEquals(1, backups());
        // The same id is still there: the second backup replaced the first file instead of adding
        // another.
        assertTrue(new File(appData, first).exists());

        // nine older backups: after the next one only the newest 8 stay
        DatabaseAdapter adapter = ((BaseApplication) context).openDatabase(context, false);
        // Stores a row holding "marker", so a later restore can be recognized by hasMarker().
        adapter.storeSecurity("marker", "salt");
        adapter.close();
        for (int i = 0; i < 9; i++) seedOldBackup(i);
        // With the fresh backup removed, nine seeded backups remain; the next backup makes ten, so
        // keeping the newest 8 drops the two oldest seeds, old0 and old1.
        new File(appData, first + ".json").delete();
        new File(appData, first).delete();
        org.robolectric.shadows.ShadowToast.reset();
        TestSupport.tap(page, "prefDBOnlineBackup");
        TestSupport.waitFor(() -> backups() == 8 && toastContains("Backup saved"));

        // restore: the list of backups, pick the newest, OK writes it over the database
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                DatabaseAdapter.databaseFile(context).getPath(), null, 0);
        db.execSQL("CREATE TABLE later_change (x)");
        db.close();
        TestSupport.tap(page, "prefDBOnlineRestore");
        // Waits for the list dialog showing all 8 backups; getListView can be null before its
        // items are set.
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 8);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the newest backup, the one made after the marker was stored.
        shadowOf(picker).clickOnItem(0);
        AlertDialog progress = (AlertDialog) findProgressDialog();
        // The OK button becomes visible once the download is ready to be written.
        TestSupport.waitFor(() -> progress.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE);
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted restore work, so the toast and the file are in place before the
        // assertions.
        TestSupport.idle();
        // the newest backup (made before the change) is the database again
        assertEquals("Backup restored", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(hasTable("later_change"));
        // The marker stored before the newest backup is present, so that backup, and not a seeded
        // one, was restored.
        assertTrue(hasMarker());

        // the restore-menu entry is ticked only while a backup exists
        CheckBoxPreference restoreMenu = (CheckBoxPreference) page.findPreference("prefDBOnlineRestoreMenu");
        TestSupport.tap(page, "prefDBOnlineRestoreMenu");
        // Tapping makes the page query the server; the entry ends up checked because backups
        // exist.
        TestSupport.waitFor(restoreMenu::isChecked);

        // delete all
        TestSupport.tap(page, "prefDBOnlineClear");
        TestSupport.waitFor(() -> backups() == 0);
        // Reset to unchecked with a sentinel summary, so the wait below can tell when the new
        // query result has arrived.
        restoreMenu.setChecked(false);
        restoreMenu.setSummaryOff("checking");
        TestSupport.tap(page, "prefDBOnlineRestoreMenu");
        // The off-summary is replaced when the query completes; with no backups left, the entry
        // stays unchecked.
        TestSupport.waitFor(() -> !"checking".contentEquals(restoreMenu.getSummaryOff()));
        assertFalse(restoreMenu.isChecked());
    }

    @Test
    public void offlineBackupWaitsAndTheWorkerUploadsIt() throws Exception {
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_ONLINEBD);
        signIn(page);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // With no active network, the backup cannot be uploaded and is kept locally instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.tap(page, "prefDBOnlineBackup");
        // The waiting copy sits in the app files directory and is named after the account.
        File waiting = new File(context.getFilesDir(), "backup@owner@example.com");
        assertTrue(waiting.exists());
        // Exactly one work request tagged Backup was queued to upload it later.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosByTag("Backup").get();
        assertEquals(1, work.size());
        assertEquals(0, backups());

        // back online, the worker uploads it under the same account and removes the local copy
        shadowOf(connectivity).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
        // The worker is built directly, with a direct executor, and run synchronously instead of
        // through WorkManager, so doWork's effect can be checked at once.
        UploadWorker worker = new UploadWorker(context, new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singleton("Backup"), new WorkerParameters.RuntimeExtras(), 0, Runnable::run,
                null, null, null, null));
        assertTrue(worker.doWork() instanceof androidx.work.ListenableWorker.Result.Success);
        assertEquals(1, backups());
        // The local copy is removed once the upload has succeeded.
        assertFalse(waiting.exists());
    }

    /**
     * Taps the account preference, runs the sign-in activity it started, and returns that
     * activity's own result code and intent to the page.
     */
    private void signIn(PreferenceActivity page) {
        TestSupport.tap(page, "prefDBOnlineAccountDefault");
        Intent signIn = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(LocalSignInActivity.class.getName(), signIn.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(LocalSignInActivity.class, signIn).setup().get();
        shadowOf(page).receiveResult(signIn, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs the work posted from the result, so the preference is updated before it is checked.
        TestSupport.idle();
        assertTrue(((CheckBoxPreference) page.findPreference("prefDBOnlineAccountDefault")).isChecked());
    }

    /**
     * Writes a three-byte backup file plus metadata in the server's JSON form. Its modifiedTime is
     * i days (86,400,000 ms steps) after a fixed base, so a higher i means a newer backup.
     */
    private void seedOldBackup(int i) throws Exception {
        String id = "old" + i;
        Files.write(new File(appData, id).toPath(), new byte[] {1, 2, 3});
        // An RFC 3339 string, the format of the metadata's modifiedTime field.
        String time = new com.google.api.client.util.DateTime(1_600_000_000_000L + i * 86_400_000L).toStringRfc3339();
        Files.write(new File(appData, id + ".json").toPath(), ("{\"id\":\"" + id + "\",\"name\":\"bks\",\"description\":\"old\","
                + "\"size\":\"3\",\"modifiedTime\":\"" + time + "\",\"parents\":[\"appDataFolder\"]}").getBytes());
    }

    /**
     * Scans every cell of every table for the string marker, so the test does not depend on which
     * table storeSecurity writes to.
     */
    private boolean hasMarker() {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                DatabaseAdapter.databaseFile(context).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        try (android.database.Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (cursor.moveToNext()) {
                try (android.database.Cursor rows = db.rawQuery("SELECT * FROM " + cursor.getString(0), null)) {
                    while (rows.moveToNext())
                        for (int i = 0; i < rows.getColumnCount(); i++)
                            if (rows.getType(i) == android.database.Cursor.FIELD_TYPE_STRING && "marker".equals(rows.getString(i))) return true;
                }
            }
            return false;
        } finally {
            db.close();
        }
    }

    private boolean hasTable(String name) {
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openDatabase(
                DatabaseAdapter.databaseFile(context).getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
        // moveToFirst is true only when some schema object by that name exists.
        try (android.database.Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE name=?", new String[] {name})) {
            return cursor.moveToFirst();
        } finally {
            db.close();
        }
    }

    private int backups() {
        // File.list returns null while the directory does not exist, as before the first backup;
        // that counts as zero.
        String[] metas = appData.list((dir, name) -> name.endsWith(".json"));
        return metas == null ? 0 : metas.length;
    }

    private static android.app.Dialog findProgressDialog() {
        // Returns the first ProgressDialog that is still showing; the restore reports its progress
        // in one.
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            if (dialog instanceof android.app.ProgressDialog && dialog.isShowing()) return dialog;
        throw new AssertionError("no progress dialog");
    }

    private static boolean toastContains(String text) {
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        // The check uses contains rather than equals, so extra text around the message still
        // matches.
        return toast != null && toast.toString().contains(text);
    }
}
