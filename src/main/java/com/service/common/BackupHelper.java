/*
 * Wraps the platform BackupManager so callers can signal that app data changed. create returns
 * null instead of throwing when construction fails, and isSupported answers true unconditionally.
 */
package com.service.common;

import android.annotation.TargetApi;
import android.app.backup.BackupManager;
import android.content.Context;

/** Helper class for backups. Only works on version 8+ */
@TargetApi(8)
public class BackupHelper {
	
	private BackupManager backupManager;
	private Context context;

	public BackupHelper(Context context) {
		this.context = context;
		backupManager = new BackupManager(context);
	}
	
	public static boolean isSupported() {
		return true;
	}
	
	public static BackupHelper create(Context context) {
		try {
			return new BackupHelper(context);
		} catch (Throwable t) {
			return null;
		}
	}

	public void notifyDataChanged() {
		if (backupManager != null) {
			backupManager.dataChanged();
		}
	}

}
