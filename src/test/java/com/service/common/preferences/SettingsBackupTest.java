/*
 * Drives one security setting change through its listener and checks that the shadow BackupManager
 * records a data change, then builds the backup agent and reads its private helper map by
 * reflection to see which preference files each helper covers. It then seeds two folder-grant URIs
 * and a reminder day into the default preferences and calls onRestoreFinished directly. Finally it
 * checks the alarm scheduled afterwards, the removed keys and the stored timeout index. All three
 * phases share the application context and its default preferences, so the restore checks also see
 * the timeout chosen in the first phase.
 */
package com.service.common.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.service.common.TestSupport;
import com.service.meetingschedule.MyBackupAgentLocal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * A changed setting asks the system for a backup; the backup agent covers the settings files
 * and, after a restore, drops the folder grants that do not carry over to a new install and
 * schedules the weekly reminder again.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsBackupTest {

    @Test
    public void settingChangeRequestsBackupAndAgentCoversAndRestoresSettings() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceActivity page = TestSupport.open(PreferenceBase.ACTION_PREFS_SECURITY);
        ShadowBackupManager backupManager = shadowOf(new BackupManager(context));
        ListPreference timeout = (ListPreference) page.findPreference("prefSecurityTimeout");
        // Calls the page's change listener directly instead of opening the list dialog, so only
        // the listener's own work is exercised.
        timeout.getOnPreferenceChangeListener().onPreferenceChange(timeout, "60");
        // Idling lets any work the listener posted run before the backup flag is read.
        TestSupport.idle();
        assertTrue(backupManager.isDataChanged());

        MyBackupAgentLocal agent = Robolectric.buildBackupAgent(MyBackupAgentLocal.class).create().get();
        // mDispatcher and mHelpers are private fields of the framework's backup helper classes;
        // the map is keyed by the names the agent registered its helpers under, here prefhelper
        // and prefLocal.
        Map<String, Object> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        List<String> settingsFiles = Arrays.asList((String[]) ReflectionHelpers.getField(
                (SharedPreferencesBackupHelper) helpers.get("prefhelper"), "mPrefGroups"));
        // The default preferences file name is looked up from the context rather than written out,
        // so the check follows the package the test runs under.
        assertTrue(settingsFiles.contains(PreferenceManager.getDefaultSharedPreferencesName(context)));
        assertTrue(settingsFiles.contains("files2x64"));
        assertTrue(Arrays.asList((String[]) ReflectionHelpers.getField(helpers.get("prefLocal"), "mPrefGroups")).contains("speaker"));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // the restored reminder day (position 2: Wednesday) is scheduled again, at noon
        settings.edit().putString("prefDBLocalUriTree", "content://tree/x").putString("prefExportXlsUri", "content://tree/y")
                .putInt("prefGeralPublictalkReminder1Day", 2).commit();
        // Called directly, with no restore data, so only the cleanup and rescheduling done after a
        // restore run.
        agent.onRestoreFinished();
        Calendar reminder = Calendar.getInstance();
        reminder.setTimeInMillis(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(Calendar.WEDNESDAY, reminder.get(Calendar.DAY_OF_WEEK));
        assertEquals(12, reminder.get(Calendar.HOUR_OF_DAY));
        assertFalse(settings.contains("prefDBLocalUriTree"));
        assertFalse(settings.contains("prefExportXlsUri"));
        // The timeout picked in the first phase ("60") is expected under the index key as 3, so
        // the listener's stored position is checked here as well.
        assertEquals(3, settings.getInt(SecurityPreference.Key_prefSecurityTimeoutIndex, -1));
    }
}
