/*
 * Registers the app's backup helpers with the Android backup framework and tidies preferences
 * after a restore. onCreate adds a helper for the default shared preferences file, plus the
 * database file and two security preference files when isDatabaseBackupEnabled allows it. All of
 * this happens only when BackupHelper.isSupported reports support. After a restore,
 * onRestoreFinished drops two stored URI preferences.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import app.share.ShareHelper;

@TargetApi(8)
public class BackupHelperAgent extends BackupAgentHelper {

	/**
	 * From API 24 the platform supplies the default preferences name; older releases fall back to
	 * the package name plus "_preferences".
	 */
	private String getPreferencesName() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return PreferenceManager.getDefaultSharedPreferencesName(this);
		}
	
		return getPackageName() + "_preferences";
	}


	private boolean isDatabaseBackupEnabled() {
		return false;
	}

	@Override
	public void onCreate() {
		try {
			if (BackupHelper.isSupported()) {
				final boolean databaseEnabled = isDatabaseBackupEnabled();
				if (databaseEnabled) {
					// FileBackupHelper resolves names under the files directory, so the path
					// climbs up into the databases directory.
					FileBackupHelper dbs = new FileBackupHelper(this,
							"../databases/datas");
					addHelper("dbs", dbs);
					SharedPreferencesBackupHelper prefSecurity = new SharedPreferencesBackupHelper(this, "PREF_SECURITY",
							"PREF_DATARESET");

					addHelper("prefSecurity", prefSecurity);
				}

				// The concatenations produce names such as "files2x0", "files2x-1" and
				// "files2x72".
				SharedPreferencesBackupHelper prefhelper = new SharedPreferencesBackupHelper(this, getPreferencesName(),
						"",
						"files2x",
						"files2x" + 0,
						"files2x" + (-1),
						"files2x" + 2,
						"files2x" + 4,
						"files2x" + 8,
						"files2x" + 16,
						"files2x" + 32,
						"files2x" + 64,
						"files2x" + 72);
				addHelper("prefhelper", prefhelper);
			}
		} catch (Exception e) {
			// Exceptions raised while registering helpers are shown in a dialog, while Errors are
			// sent to reportError.
			ShareHelper.showExceptionDialog(e, this);
		} catch (Error e) {
			ShareHelper.reportError(e, this);
		}
	}

	@Override
	public void onRestoreFinished() {
		try {
			super.onRestoreFinished();
			Log.w("TAG **************", "onRestoreFinished: ");

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = preferences.edit();
			// Both stored URIs must be chosen again after a restore; apply writes the change
			// asynchronously.
			edit.remove("prefDBLocalUriTree");
			edit.remove("prefExportXlsUri");
			edit.apply();

			isDatabaseBackupEnabled();
		} catch (Error e) {
			ShareHelper.reportError(e, this);
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, this);
		}
	}

}
