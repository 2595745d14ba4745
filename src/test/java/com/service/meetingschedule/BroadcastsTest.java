/*
 * Registers AlarmReceiver at runtime for the one action a test sends, sends that broadcast to the
 * app's own package, and idles the main looper so delivery happens before the checks. The boot
 * case checks that an alarm was scheduled for a time in the future. The import case sends an
 * ordered broadcast whose final receiver captures the result data, a content URI. It then checks
 * that the cache file the URI names starts with the SQLite header.
 */
package com.service.meetingschedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The boot broadcast schedules the weekly reminder again; "com.service.import" hands out the
 * data. The receiver is registered with the manifest's filters, since Robolectric does not deliver
 * broadcasts to manifest receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastsTest {

    /**
     * Returns the application so the same context that registered the receiver also sends the
     * broadcast.
     */
    private static Application appWithReceiver(String action) {
        Application app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new AlarmReceiver(), new IntentFilter(action), Context.RECEIVER_EXPORTED);
        return app;
    }

    @Test
    public void bootSchedulesTheWeeklyReminderAgain() throws Exception {
        Application app = appWithReceiver(Intent.ACTION_BOOT_COMPLETED);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // No alarm exists before the broadcast, so the one found afterwards comes from the
        // receiver.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        // setPackage limits delivery to receivers in this app.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis());
    }

    @Test
    public void importBroadcastReturnsTheDatabaseFile() throws Exception {
        Application app = appWithReceiver("com.service.import");
        // Creating and closing the database first gives the receiver a database file to copy.
        new MeetingScheduleDatabase(app, false).withDefaultLimit().close();
        final String[] result = new String[1];
        // The ordered form lets the final receiver read what the app's receiver set as result
        // data; fromPackage names the asking app.
        app.sendOrderedBroadcast(new Intent("com.service.import").setPackage(app.getPackageName())
                        .putExtra("fromPackage", "com.other.app"), null,
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultData returns the value left by the receiver that ran earlier in
                        // the order.
                        result[0] = getResultData();
                    }
                }, null, 0, null, null);
        ShadowLooper.idleMainLooper();
        Uri uri = Uri.parse(result[0]);
        assertEquals("content", uri.getScheme());
        assertEquals("ImportData.imp", uri.getLastPathSegment());
        try (InputStream in = new FileInputStream(new File(app.getCacheDir(), "ImportData.imp"))) {
            // An SQLite file begins with the text "SQLite format 3" followed by a zero byte;
            // reading 15 bytes compares only the text.
            byte[] header = new byte[15];
            assertEquals(15, in.read(header));
            assertEquals("SQLite format 3", new String(header, "US-ASCII"));
        }
    }
}
