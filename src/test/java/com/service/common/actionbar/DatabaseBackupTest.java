/*
 * Checks that an automatic local backup is held until close() when the database adapter is built
 * on a thread with no Looper. The test switches the auto-backup preference on and primes the
 * shadow content resolver so the MediaStore insert gets a known URI whose output stream is
 * captured. It then adds a student and checks that the capture stays empty until close() writes
 * the whole database file into it.
 */
package com.service.common.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.service.meetingschedule.MeetingScheduleDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DatabaseBackupTest {

    @Test
    public void automaticBackupMadeOffTheMainThreadRunsWhenTheDatabaseCloses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is already stored before the adapter below
        // can read it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefDBLocalBackupAuto", true).commit();
        // The backup becomes a MediaStore entry (API 30+); its bytes land in this stream.
        ShadowContentResolver resolver = shadowOf(context.getContentResolver());
        // With next insert id 1, the inserted row's URI ends in /file/1, which matches the stream
        // registered on the next lines.
        resolver.setNextDatabaseIdForInserts(1);
        ByteArrayOutputStream backup = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.parse("content://media/external_primary/file/1"), backup);

        // Made on a thread without a Looper, the adapter has no Handler, so the backup waits for close().
        MeetingScheduleDatabase[] db = new MeetingScheduleDatabase[1];
        Thread thread = new Thread(() -> db[0] = new MeetingScheduleDatabase(context, false));
        thread.start();
        thread.join();
        db[0].withDefaultLimit();
        db[0].addStudent("Ana Costa");
        // Nothing has been written yet: the change only queued the backup.
        assertEquals(0, backup.size());

        db[0].close();
        assertEquals("dataMeeting.bks", resolver.getInsertStatements().get(0).getContentValues().get("_display_name"));
        // The byte count equals the database file's size, so the whole file was copied.
        assertEquals(DatabaseAdapter.databaseFile(context).length(), backup.size());
        assertTrue(new String(backup.toByteArray(), 0, 15, StandardCharsets.US_ASCII).startsWith("SQLite format 3"));
    }
}
