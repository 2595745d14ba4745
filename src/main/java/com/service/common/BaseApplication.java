/*
 * Base class that an app extends to supply its database, preferences, headers and backup settings,
 * while this class runs the shared database startup work. Each database routine opens its own
 * adapter from openDatabase, calls reset or open hooks on it, and closes it in a finally block.
 * migratePasswordToPrefs copies stored password and salt rows into the security and reset
 * preferences, then starts PermissionCheckTask. That task reopens the database off the main thread
 * and, when it finishes, triggers the start callback and the authentication check. runStartupTask
 * starts a sync thread when shouldSync agrees.
 */
package com.service.common;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import app.share.ShareHelper;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.preferences.PreferenceBase;
import com.service.common.preferences.PreferenceFragmentBase;
import com.service.common.security.AuthenticationActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;

public abstract class BaseApplication extends Application {

	public abstract String getAppKey();

	/**
	 * Consulted by runStartupTask to decide whether a background sync thread starts.
	 */
	public abstract boolean shouldSync(Context context);

	/**
	 * Released by closeDatabase; the other routines open and close local adapters instead.
	 */
	private DatabaseAdapter database = null;

	/**
	 * Holds the activity and the callback weakly, so a pending task does not keep a finished
	 * activity alive; each step rereads the references and skips its work when they are gone.
	 */
	protected class PermissionCheckTask extends
			AsyncTask<Void, Void, Boolean> {

		private final WeakReference<Activity> activityRef;
		private final WeakReference<DatabaseAdapter.Callback> callbackRef;

		public PermissionCheckTask(Activity activity, DatabaseAdapter.Callback callback) {
			activityRef = new WeakReference<Activity>(activity);
			callbackRef = new WeakReference<DatabaseAdapter.Callback>(callback);
		}

		@Override
		protected Boolean doInBackground(Void... nothing) {
			// The result is true only when reopen succeeds; a missing activity, a failed reopen or
			// an SQLException leaves it false.
			boolean granted = false;

			Activity activity = null;
			if (activityRef != null) {
				activity = activityRef.get();
			}

			if (activity == null) {
				return granted;
			}

			DatabaseAdapter database = null;
			try {
				database = openDatabase(activity, false);
				if (database.reopen()) {
					granted = true;
				} else if (database.isSecured()) {
					AppUtils.requestPermissions(activity, 24219, Manifest.permission.READ_CONTACTS);
					granted = false;
				}

				// Both hooks run whether or not reopen succeeded, provided no SQLException was
				// thrown first.
				database.onDataReset();
				database.onOpened();
			} catch (SQLException e) {
				ShareHelper.reportActivityException(e, activity);
			} finally {
				if (database != null) {
					database.close();
				}
			}

			return granted;
		}

		@Override
		protected void onPostExecute(
				Boolean result) {

			DatabaseAdapter.Callback onStart = null;
			if (callbackRef != null) {
				onStart = callbackRef.get();
			}

			// The start callback fires only for a true result, but the authentication check below
			// runs whenever the activity still exists.
			if (onStart != null && result) {
				onStart.onStart();
			}

			Activity activity = null;
			if (activityRef != null) {
				activity = activityRef.get();
			}

			if (activity != null) {
				AuthenticationActivity.checkAuthentication(activity);
			}
		}
	}

	public abstract PreferenceBase createPreference(PreferenceActivity parent, String key);

	public abstract Field[] getPreferenceFields();

	/**
	 * Opens the application's database.
	 */
	public abstract DatabaseAdapter openDatabase(Context context,
			boolean readOnly);

	public abstract String getDatabaseName();

	public abstract String getPreferenceKey();

	/**
	 * Values are copied only when a cursor reports that it sits on its first row; commit writes
	 * synchronously, so both copies are stored before the task below starts.
	 */
	public void migratePasswordToPrefs(Activity activity, DatabaseAdapter.Callback callback) {
		DatabaseAdapter database = null;

		Cursor cursor = null;
		try {
			database = openDatabase(activity, true);
			cursor = database.querySecurity();
			if (cursor != null && cursor.isFirst()) {
				String salt = cursor.getString(cursor.getColumnIndex("Salt"));
				String password = cursor.getString(cursor
						.getColumnIndex("Password"));

				SharedPreferences auth = AuthenticationActivity.getSecurityPrefs(activity);
				SharedPreferences.Editor editor = auth.edit();
				editor.putString("password", password);
				editor.putString("salt", salt);
				editor.putBoolean("needFirstPin", true);
				editor.commit();
			}

			if (cursor != null) {
				cursor.close();
				// Nulling the cursor keeps the finally block from closing it a second time if
				// queryDataReset throws.
				cursor = null;
			}

			cursor = database.queryDataReset();
			if (cursor != null && cursor.isFirst()) {
				String salt = cursor.getString(cursor.getColumnIndex("Salt"));
				String password = cursor.getString(cursor
						.getColumnIndex("Password"));

				SharedPreferences auth = AuthenticationActivity.getResetPrefs(activity);
				SharedPreferences.Editor editor = auth.edit();
				editor.putString("password", password);
				editor.putString("salt", salt);
				editor.commit();
			}
		} catch (SQLException e) {
			ShareHelper.reportActivityException(e, activity);
		} finally {

			if (cursor != null) {
				cursor.close();
				cursor = null;
			}

			if (database != null) {
				database.close();
			}
		}

		// The task runs asynchronously, so onSuccess below is called without waiting for the
		// reopen check or the onStart callback.
		new PermissionCheckTask(activity, callback).execute();

		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * Opens the database read-only and runs only the data-reset hook; SQLException and any other
	 * Exception are both shown in a dialog, and the adapter is closed either way.
	 */
	public void runSyncTask(Context context) {
		DatabaseAdapter database = null;

		try {
			database = openDatabase(context, true);
			database.onDataReset();
		} catch (SQLException e) {
			ShareHelper.showExceptionDialog(e, context);
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	private Runnable createUpdateRunnable(final Context context) {
		return new Runnable() {
			public void run() {
				runSyncTask(context);
			}
		};
	}

	/**
	 * Does what runSyncTask does and also calls the onOpened hook, but catches only SQLException.
	 */
	public void syncDatabase(Context context) {
		DatabaseAdapter database = null;
		try {
			database = openDatabase(context, true);
			database.onDataReset();
			database.onOpened();
		} catch (SQLException e) {
			ShareHelper.showExceptionDialog(e, context);
		} finally {
			if (database != null) {
				database.close();
			}
		}
	}

	public abstract String transformKey(String key);

	public abstract int getBackupVersion();

	public abstract int getMinVersion();

	/**
	 * runSyncTask runs on a new plain thread, so this returns at once and reports no result.
	 */
	public void runStartupTask(Context context) {
		if (shouldSync(context)) {
			new Thread(createUpdateRunnable(context)).start();
		}
	}

	public void onAddPreferences(Context context, PreferenceCategory targetCategory,
									PreferenceScreen preferenceScreen) {

	}

	/**
	 * Startup hooks of AppUtils.showStartupPrompts: the first start after an update or an SDK
	 * change, and any other start.
	 */
	public void onNewVersion(Activity activity) {

	}

	public void onNormalStart(Activity activity) {

	}

	public abstract PreferenceFragmentBase createPreferenceFragment(String key);

	public abstract void addHeaderPreferences(PreferenceScreen topPreferenceScreen,
											Activity targetActivity,
											Class<?> fragmentClass,
											Preference.OnPreferenceClickListener listener);

	public abstract void addFooterPreferences(PreferenceScreen topPreferenceScreen,
											Activity targetActivity,
											Class<?> fragmentClass,
											Preference.OnPreferenceClickListener listener);

	public void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public void rateApp(Context context) {
		showRateAppDialog(context);
	}

	/**
	 * Shares a message built from the app label and a store link made from the package name; the
	 * label must be a string resource, because getString is given labelRes.
	 */
	public static void showRateAppDialog(Context context) {
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		int stringId = applicationInfo.labelRes;
		String appName = context.getString(stringId);
		ShareHelper.shareTextWithResource(context, ResourceIds.shareAppMessage, appName,
				"\nhttps://play.google.com/store/apps/details?id=" + context.getPackageName());
	}

	public abstract void loadHeaders(List<PreferenceActivity.Header> target, Context targetContext);

	public abstract void addHeaders(List<PreferenceActivity.Header> target);

	/**
	 * Returns false when isReady reports false, or when opening throws an SQLException, which is
	 * also shown in a dialog.
	 */
	public boolean hasStoredData(Context context) {
		DatabaseAdapter databaseAdapter = null;
		boolean hasStored = false;
		try {
			databaseAdapter = openDatabase(context, true);
			hasStored = databaseAdapter.isReady();
		} catch (SQLException e) {
			ShareHelper.showExceptionDialog(e, context);
		} finally {
			if (databaseAdapter != null) {
				databaseAdapter.close();
			}
		}
		return hasStored;
	}
}
