/*
 * Broadcast receiver that runs the app's database sync after a device boot and answers an import
 * request by packaging a backup for the requesting app. onReceive picks the path from the intent
 * action and ignores other actions; any Exception, including one from a null action, ends in a
 * toast. Static helpers schedule and cancel wake-up alarms.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.share.ShareHelper;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.file.FileUtils;

import java.io.File;
import java.util.Calendar;

/**
 * 1. Refresh the database when boot have finished
 * 
 * 2. Receive import data command
 * 
 */
public class BootReceiver extends BroadcastReceiver {

	/**
	 * Writes a backup into the cache file and grants read access on its content Uri to the package
	 * named in the fromPackage extra. The result data keeps its initial value when the backup
	 * reports failure or throws, and it reaches the sender only for an ordered broadcast.
	 */
	private void exportData(Context context, Intent intent) {
		String uri = "";
		try {
			File exportFile = new File(context.getCacheDir(), "ImportData.imp");
			if (DatabaseAdapter.backupToFile(context, false, false, exportFile)) {
				Uri uriForFile = FileUtils.getFileUri(context, exportFile);
				uri = uriForFile.toString();
				context.grantUriPermission(intent.getStringExtra("fromPackage"), uriForFile, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		} catch (Exception e) {
			ShareHelper.showExceptionToast(context, e);
		}

		setResult(Activity.RESULT_OK, uri, null);
	}

	public static void cancelAlarm(Context context, PendingIntent pendingIntent) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
		// The PendingIntent is cancelled too, so it cannot be fired after the alarm is removed.
		pendingIntent.cancel();
	}

	public static void setAlarm(Context context, long triggerAtMillis,
			PendingIntent pendingIntent) {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the alarm is due.
		alarmMgr.set(AlarmManager.RTC_WAKEUP, triggerAtMillis,
				pendingIntent);
	}

	public static void setAlarmAt(Context context, Calendar calendar, PendingIntent pendingIntent) {
		setAlarm(context, calendar.getTimeInMillis(), pendingIntent);
	}

	public void runSyncOnBoot(Context context) {
		// The cast needs the manifest's application class to extend BaseApplication; the sync runs
		// synchronously on the receiver's thread.
		BaseApplication app = (BaseApplication)context.getApplicationContext();
		app.runSyncTask(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			final String intentAction = intent.getAction();

			if (intentAction.equals(Intent.ACTION_REBOOT)
					|| intentAction.equals(Intent.ACTION_BOOT_COMPLETED)
					|| intentAction.equals("com.htc.intent.action.QUICKBOOT_POWERON") // HTC devices
			) {
				runSyncOnBoot(context);
			} else if (intentAction.equals("com.service.import")) {
				exportData(context, intent);
			}
		} catch (Exception e) {
			ShareHelper.showExceptionToast(context, e);
		}
	}

}
