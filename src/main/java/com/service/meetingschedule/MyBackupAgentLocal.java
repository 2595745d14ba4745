/*
 * Backs up the app's local shared-preference files under the helper key "prefLocal". After a
 * restore, it reschedules the reminder and clears stored export locations from the default
 * preferences. Those removals are batched in one editor and applied together at the end.
 */
package com.service.meetingschedule;

import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.service.common.BackupHelperAgent;
import com.service.common.file.FileUtils;
import com.service.meetingschedule.preferences.GeneralPreference;

public class MyBackupAgentLocal extends BackupHelperAgent {


    @Override
    public void onCreate() {
        super.onCreate();

        // Names of the shared-preference files passed to SharedPreferencesBackupHelper; any file
        // not listed is not backed up.
        String[] keys = { "meeting", "congregation", "publictalk", "publictalks",
                "publictalksAssign", "schedule", "speaker", "SpeakersList", "Chairman", "Speakers", "Symposium",
                "Visiting", "specialEvents", "student", "students", "studentsS89"};
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, keys);
        addHelper("prefLocal", helper);

    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        // Alarms are not part of a restore, so the reminder is scheduled again from the restored
        // settings.
        GeneralPreference.scheduleNotificationReminder(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        // When a document Uri was saved, both the name and the Uri are removed. Otherwise, on
        // Android 11 or later, the name and its File entry are removed, and older versions keep
        // them.
        if(preferences.contains("prefExportS89x1Uri")) {
            editor.remove("prefExportS89x1");
            editor.remove("prefExportS89x1Uri");
        } else {
            if (FileUtils.isAndroid11OrLater()) { // reset file name if restored on Android 11 or later
                editor.remove("prefExportS89x1");
                editor.remove("prefExportS89x1File");
            }
        }

        if(preferences.contains("prefExportS89x4Uri")) {
            editor.remove("prefExportS89x4");
            editor.remove("prefExportS89x4Uri");
        } else {
            if (FileUtils.isAndroid11OrLater()) { // reset file name if restored on Android 11 or later
                editor.remove("prefExportS89x4");
                editor.remove("prefExportS89x4File");
            }
        }

        // Folder Uris are removed in every case.
        editor.remove("prefExportS89FolderUri");
        editor.remove("prefExportS89ExcelFolderUri");

        if(preferences.contains("prefExportS99Uri")) {
            editor.remove("prefExportS99");
            editor.remove("prefExportS99Uri");
        } else {
            if (FileUtils.isAndroid11OrLater()) { // reset file name if restored on Android 11 or later
                editor.remove("prefExportS99");
                editor.remove("prefExportS99File");
            }
        }

        editor.remove("prefExportS99FolderUri");


        editor.remove("prefOutlinesUri");

        // apply writes asynchronously; the reminder was already scheduled before these edits.
        editor.apply();

    }
}
