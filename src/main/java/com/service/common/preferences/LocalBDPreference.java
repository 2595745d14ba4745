/*
 * Runs the local database backup settings screen: it wires preference clicks to backup, restore,
 * send-by-email, backup-folder choice and backup-file picking. Every lookup of the backup location
 * tries up to three storage routes in turn: a persisted document-tree URI on Lollipop and later,
 * MediaStore under Documents/backups on Android 11 and later, or a plain File in the configured or
 * default folder. BackupResult carries whichever route matched to the restore, share and summary
 * code. When an action needs a permission or another activity, the answer arrives in
 * onRequestPermissionsResult or onActivityResult, which re-run the action that asked. The field
 * data holds a contact URI across instance-state saves.
 */
package com.service.common.preferences;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.service.common.AppUtils;
import com.service.common.BaseApplication;
import com.service.common.DateUtil;
import com.service.common.ResourceIds;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.file.FileUtils;

import java.io.File;

/**
 * Implements OnTextEntered so the email prompt opened from the send-email preference reports the
 * typed address back through onOkClicked.
 */
public class LocalBDPreference extends PreferenceBase implements AppUtils.OnTextEntered {
	/**
	 * Folder name appended to the default storage roots and to the MediaStore relative path.
	 */
	private static final String Backups = "backups";
	public static final String KeyPrefDBLocalBackupAuto = "prefDBLocalBackupAuto";
	private static final String KeyPrefDBLocalSendEmail = "prefDBLocalSendEmail";
	
	/**
	 * GET_FILE shares the value 3 with PERMISSION_BACKUP_REQUEST, but one arrives through
	 * onActivityResult and the other through onRequestPermissionsResult, so the switches never see
	 * both.
	 */
	private static final int GET_FILE = 3;
	private static final int GET_FOLDER = 2;
	
	/**
	 * One backup location; at most one of backupFile and backupUri is set by the lookups here, and
	 * when neither is set the backup counts as missing.
	 */
	public static class BackupResult {
		public File backupFile;
		public Uri backupUri;
		/**
		 * Display path and last-modified time in milliseconds, used only when the backup is a URI
		 * rather than a File.
		 */
		String pathUri;
		long date;
		public boolean fromMediaStore;

		/**
		 * URI backups are read through the content resolver, so only File backups ask for
		 * READ_EXTERNAL_STORAGE under the caller's request code; URI results return true at once.
		 */
		public boolean CheckPermissionRead(Activity activity, int requestCode) {
			if (backupFile != null) {
				return AppUtils.requestPermissions(activity, requestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
			}
			return true;
		}

		/**
		 * Files report their filesystem timestamp; URI results use the stored date, which the
		 * lookups keep in milliseconds.
		 */
		public String GetDateTime() {
			return DateUtil.formatTimestamp(backupFile != null ? backupFile.lastModified() : date);
		}
		
		/**
		 * For URI results, existence is inferred from having a URI; the provider is not queried
		 * again.
		 */
		public boolean exists() {
		    if (backupFile != null) return backupFile.exists();
		    return backupUri != null;
        }

        /**
         * On failure shows a toast with the not-found text and the path on separate lines.
         */
        public boolean existsBackup(Context context) {
		    if (exists()) return true;
            ShareHelper.showLongToast(context, StringUtils.joinLines(context.getString(ResourceIds.fileNotFound), getPath()));
		    return false;
        }
		
		public String getPath() {
			if (backupFile != null) return backupFile.getAbsolutePath();
			return pathUri;
		}

        /**
         * File backups are turned into a shareable URI through FileUtils; URI backups are returned
         * as they are.
         */
        public Uri getUriFile(Context context) {
            if (backupFile != null) return FileUtils.getFileUri(context, backupFile);
            return backupUri;
        }

    }

    /**
     * MIME type given to created documents and offered as a filter in the file picker.
     */
    private static final String defaultBackupMimeType = "application/octet-stream";
    /**
     * Bundle key under which the contact URI in data is saved.
     */
    public static final String Key_Data = "data";
	/**
	 * Permission request codes; each one is matched in onRequestPermissionsResult to re-run the
	 * action that asked.
	 */
	public static final int PERMISSION_AUTOBACKUP_REQUEST = 6;
	public static final int PERMISSION_BACKUP_REQUEST = 3;

	public static final int PERMISSION_RESTORE_REQUEST = 4;
	public static final int PERMISSION_SEND_REQUEST = 5;
	/**
	 * Shared-preference keys holding the chosen tree URI string and the plain folder path.
	 */
	public static final String KeyPrefDBLocalUriTree = "prefDBLocalUriTree";
	public static final String KeyPrefDBLocalFolder = "prefDBLocalFolder";
	/**
	 * Contact URI received for request 30003; read by SaveSendEmail and kept through
	 * onSaveInstanceState.
	 */
	private Uri data;
	private PreferenceScreen prefBackupFolder;
	private PreferenceScreen prefDBLocalBackup;
	private CheckBoxPreference prefDBLocalBackupAuto;
	private PreferenceScreen prefDBLocalRestore;
	private PreferenceScreen prefDBLocalSendEmail;

	/**
	 * Both constructors load the preferences at once, so the preference XML must already define
	 * every key that LoadPreferences casts without a null check.
	 */
	public LocalBDPreference(PreferenceActivity context) {
		super(context);
		LoadPreferences();
	}

	public LocalBDPreference(PreferenceFragment context) {
		super(context);
		LoadPreferences();
	}
	
	/**
	 * Backs up with notification and refreshes the summaries only when backupWithPermission
	 * returns true; when permission is requested instead, PERMISSION_BACKUP_REQUEST calls this
	 * again once granted.
	 */
	private void BackupFile() {
		if (DatabaseAdapter.backupWithPermission(mActivity, PERMISSION_BACKUP_REQUEST, false, true))
			SetSummaryBackup();
	}

	/**
	 * Same backup, but the caller picks the request code and whether to notify.
	 */
	private boolean BackupFile(int requestCode, boolean notify) {
		return DatabaseAdapter.backupWithPermission(mActivity, requestCode, false, notify);
	}
	 
	/**
	 * Only before KitKat is the first SECONDARY_STORAGE entry tried; when that is null or on newer
	 * systems the external storage root plus backups is used.
	 */
	private static File GetBackupFolderDefault() {
		File result = AppUtils.getSdkVersion() < Build.VERSION_CODES.KITKAT ? GetBackupFolderDefaultSd() : null;
		if (result != null) return result;
		return GetBackupFolderDefaultExt();
	}

	private static File GetBackupFolderDefaultExt() {
		return new File(Environment.getExternalStorageDirectory(), Backups);
	}

	/**
	 * The variable holds a path-separator list; with ':' as the separator, a value "A:B" gives
	 * A/backups.
	 */
	private static File GetBackupFolderDefaultSd() {
		String secondaryStorage = System.getenv("SECONDARY_STORAGE");

		if (secondaryStorage != null) {
			String[] split = secondaryStorage.split(File.pathSeparator);
			if (split.length > 0) {
				return new File(split[0], Backups);
			}
		}
		return null;
	}

	/**
	 * An empty folder preference falls back to the default folder; the directories are created on
	 * every call, so the returned folder exists where creation succeeds.
	 */
	private static File GetBackupFolderFile(Context context) {
		String prefBackupFolder = getPrefBackupFolder(context);
		File result = StringUtils.isEmpty(prefBackupFolder) ? GetBackupFolderDefault() :
				new File(prefBackupFolder);
		FileUtils.makeDirectories(result);
		return result;
	}

	/**
	 * Path shown in the folder summary: the tree URI's name wins, then the MediaStore relative
	 * path on Android 11 and later, then the File folder.
	 */
	public static String GetBackupPath(Context context) {
		if (FileUtils.isLollipopOrLater()) {
			Uri uri = getPrefBackupTreeUri(context);
			if (uri != null) return FileUtils.getUriFileName(uri);
		}
		if (FileUtils.isAndroid11OrLater()) return getMediaStoreFolderBackup();
		return GetBackupFolderFile(context).getAbsolutePath();
	}

	/**
	 * Target for writing a backup: returns an existing backup if found; otherwise it creates a new
	 * document in the chosen tree or a new MediaStore entry. Before Android 11 with no tree, it
	 * returns the File result even if that file does not exist yet. Exceptions show a dialog and
	 * return the result as it stands.
	 */
	public static BackupResult GetBackupUri(Context context) {
		BackupResult result = GetBackupUri(context, false);
		try {
			if (result.exists()) return result;
			String fileName = GetDefaultBackupFileName(context);
			if (FileUtils.isLollipopOrLater()) {
				Uri uriTree = getPrefBackupTreeUri(context);
				if (uriTree != null) {
					// The tree's root document is the parent that createDocument needs.
					Uri folder = DocumentsContract.buildDocumentUriUsingTree(uriTree, DocumentsContract.getTreeDocumentId(uriTree));
					Uri newFile = DocumentsContract.createDocument(context.getContentResolver(), folder,
							defaultBackupMimeType, fileName);
					result.backupUri = newFile;
					result.pathUri = FileUtils.getUriFileName(newFile);
					result.date = System.currentTimeMillis();
					return result;
				}
			}
			if (FileUtils.isAndroid11OrLater()) {
				ContentValues values = FileUtils.buildMediaValues(context, fileName, StringUtils.joinResources(context, ResourceIds.backupDescription, ResourceIds.backupTitle), null);
				values.put(MediaStore.MediaColumns.MIME_TYPE, defaultBackupMimeType);
				// Size is filled in beforehand from the current database file.
				values.put(MediaStore.MediaColumns.SIZE, DatabaseAdapter.databaseFile(context).length());
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getMediaStoreFolderBackup());
				Uri newFile = context.getContentResolver().insert(FileUtils.getExternalFilesUri(), values);
				result.backupUri = newFile;
				result.pathUri = getMediaStoreFolderBackup() + File.separator + fileName;
				result.date = System.currentTimeMillis();
				result.fromMediaStore = true;
				return result;
			}
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, context);
		}
		return result;
	}

	/**
	 * Lookup only, no creation. With useDefault, a File backup missing from the configured folder
	 * is looked for again in the default external folder.
	 */
	private static BackupResult GetBackupUri(Context context,boolean useDefault) {
		BackupResult result = new BackupResult();
		String fileName = GetDefaultBackupFileName(context);
		if (FileUtils.isLollipopOrLater()) {
			Uri uriTree = getPrefBackupTreeUri(context);
			if (uriTree != null) {
				// Children URI lists the tree's documents so they can be matched by display name.
				Uri folder = DocumentsContract.buildChildDocumentsUriUsingTree(uriTree, DocumentsContract.getTreeDocumentId(uriTree));
				Cursor cursor = null;
				String[] projection = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED};
				String[] selectionArgs = new String[]{fileName};
				try {
					// The loop below compares each display name itself, so the result does not
					// depend on the provider applying the selection.
					cursor = context.getContentResolver().query(folder, projection, DocumentsContract.Document.COLUMN_DISPLAY_NAME + " = ? ", selectionArgs, null);
					if (cursor != null && cursor.moveToFirst()) {
						int columnID = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
						int columnName = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
						int indexModified = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
						do {
							if (fileName.equals(cursor.getString(columnName))) {
								Uri file = DocumentsContract.buildDocumentUriUsingTree(uriTree, cursor.getString(columnID));
								result.backupUri = file;
								result.pathUri = FileUtils.getUriFileName(file);
								result.date = cursor.getLong(indexModified);
								return result;
							}
						} while (cursor.moveToNext());
					}
					// A tree that lacks the file returns an empty result here; only an exception
					// lets the lookup fall through to MediaStore or File.
					return result;
				} catch (SecurityException ex) {
					ShareHelper.showExceptionDialog(ex, context);
				} catch (Exception ex) {
					ShareHelper.showExceptionDialog(ex, context);
				} finally {
					FileUtils.closeQuietly(cursor);
				}
			}
		}
		if (FileUtils.isAndroid11OrLater()) {
			// Each dot becomes "%." in the LIKE pattern, so "app.data" gives "app%.data", which
			// matches "app.data" and also names such as "app (1).data".
			String selection = MediaStore.Images.Media.DISPLAY_NAME + " Like '" + fileName.replace(".", "%.") + "'";
			String[] projection = new String[]{
					MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DISPLAY_NAME
			};

			Cursor cursor = null;

			try {
				cursor = context.getContentResolver().query(FileUtils.getExternalFilesUri(),
						projection,
						selection,
						null,
						null);
				if (cursor != null && cursor.moveToFirst()) {
					// Only the first matching row is used; column 0 is _ID in the projection
					// above.
					result.backupUri = ContentUris.withAppendedId(FileUtils.getExternalFilesUri(), cursor.getInt(0));
					// Display path is the relative path joined directly to the display name.
					result.pathUri = cursor.getString(1) + cursor.getString(3);
					// MediaStore DATE_MODIFIED is in seconds; multiplying by 1000 gives the
					// milliseconds that GetDateTime expects.
					result.date = cursor.getLong(2) * 1000;
					result.fromMediaStore = true;
				}
			} catch (SecurityException ex) {
				ShareHelper.showExceptionDialog(ex, context);
			} catch (Exception ex) {
				ShareHelper.showExceptionDialog(ex, context);
			} finally {
				FileUtils.closeQuietly(cursor);
			}
		} else {
			// Before Android 11 with no usable tree, the backup is a File named as in
			// GetDefaultBackupFileName inside the backup folder.
			File newFile = new File(GetBackupFolderFile(context), fileName);

			if (useDefault && !newFile.exists()) newFile = new File(GetBackupFolderDefaultExt(), fileName);
			result.backupFile = newFile;
		}
		return result;
	}

	/**
	 * Name is the app key and database name joined by a dot.
	 */
	private static String GetDefaultBackupFileName(Context context) {
		BaseApplication baseApplication = (BaseApplication) context.getApplicationContext();
		return baseApplication.getAppKey().concat(".").concat(baseApplication.getDatabaseName());
	}

	public static String GetDefaultEmailSending(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalSendEmail, "");
	}

	/**
	 * Restore looks in the fallback default folder as well and never creates a file.
	 */
	public static BackupResult GetRestoreUri(Context context) {
		return GetBackupUri(context, true);
	}
	
	/**
	 * Finds each preference by key and attaches its listener; prefDBLocalBackup and
	 * prefDBLocalRestore must be assigned before SetSummaryBackup, which sets both.
	 */
	private void LoadPreferences() {
		((PreferenceScreen) findPreference("prefDBLocalWarning")).setSummary(StringUtils.joinSpacedResources(mContext, ResourceIds.localBackupWarning, ResourceIds.localBackupWarningDetails, ResourceIds.localBackupWarningTip));
		
		prefDBLocalBackup = (PreferenceScreen) findPreference("prefDBLocalBackup");
		prefDBLocalBackup.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				BackupFile();
				return true;
			}
		});
		
		prefDBLocalRestore = (PreferenceScreen) findPreference("prefDBLocalRestore");
		prefDBLocalRestore.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				RestoreFile(mActivity, PERMISSION_RESTORE_REQUEST, GetRestoreUri(mActivity));
				return true;
			}
		});
		
		SetSummaryBackup();

		((PreferenceScreen) findPreference("prefDBLocalSend")).setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				SendBackup();
				return true;
			}
		}); 
		
		// The send-email preference is optional, unlike the others, which are used without a null
		// check.
		prefDBLocalSendEmail = (PreferenceScreen) findPreference(KeyPrefDBLocalSendEmail);
		if (prefDBLocalSendEmail != null) {
			SetSummarySendEmail();
			prefDBLocalSendEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AppUtils.showAutoCompleteDialogDefault(GetDefaultEmailSending(mContext),
							ResourceIds.backupTitle, ResourceIds.sendEmailPrompt, mActivity, LocalBDPreference.this);
					return true;
				}

			});
		}
		
		prefDBLocalBackupAuto = (CheckBoxPreference) findPreference(KeyPrefDBLocalBackupAuto);
		prefDBLocalBackupAuto.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Turning the option on needs storage permission; while the request is pending the
				// change is refused, and PERMISSION_AUTOBACKUP_REQUEST checks the box once
				// permission is granted.
				if (newValue.equals(true)) {
					if (!AppUtils.requestStoragePermission(mActivity, PERMISSION_AUTOBACKUP_REQUEST)) return false;
				}
				backupManagerDataChanged();

				return true;
			}
		});
		prefBackupFolder = (PreferenceScreen) findPreference(KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		prefBackupFolder.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				try {
					// FileUtils builds the folder chooser from both keys; the answer comes back as
					// GET_FOLDER and is stored by saveUriBackup.
					Intent intent = FileUtils.getCreateDirectoryIntent(mContext, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder, mContext.getString(ResourceIds.chooseBackupFolder));

					startActivityForResult(intent, GET_FOLDER);
				} catch (Exception e) {
					ShareHelper.reportActivityException(e, mActivity);
				}
				return true;
			}
		});

		PreferenceScreen prefDBLocalSelectFile = (PreferenceScreen) findPreference("prefDBLocalSelectFile");
		// ACTION_OPEN_DOCUMENT exists only from KitKat, so older systems drop the file-picking
		// option from the category.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			prefDBLocalSelectFile.setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
						intent.setType("*/*");
						intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/message", defaultBackupMimeType});
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
							intent.putExtra("android.provider.extra.PROMPT", mContext.getString(ResourceIds.backupTitle));
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(getPrefBackupTreeString(mContext)));

						startActivityForResult(intent, GET_FILE);
					} catch (Exception e) {
						ShareHelper.reportActivityException(e, mActivity);
					}
					return true;
				}
			});
		} else {
			((PreferenceCategory) findPreference("prefDBLocalMain")).removePreference(prefDBLocalSelectFile);
		}
	}


	/**
	 * Public entry, also used when the restore permission comes back granted.
	 */
	public static void RestoreBackupFile(Activity activity, int requestCode) {
		RestoreBackupFile(activity, requestCode, GetRestoreUri(activity));
	}

	/**
	 * Stops with a toast if the backup is missing, and stops if read permission has to be
	 * requested; PERMISSION_RESTORE_REQUEST then runs this again.
	 */
	private static void RestoreBackupFile(Activity activity, int requestCode, BackupResult result) {
		try {
			if (result.existsBackup(activity) && result.CheckPermissionRead(activity, requestCode)) {
				RestoreBackupFile(activity, result);
			}
		} catch (Exception e) {
			ShareHelper.reportActivityException(e, activity);
		}
	}

	/**
	 * URI backups are first turned into a File, then opened as SQLite to check for the expected
	 * table before restoring. The activity is passed as the restore callback only if it implements
	 * DatabaseAdapter.Callback. Returns true only when restoreFromFile does.
	 */
	private static boolean RestoreBackupFile(Activity activity, BackupResult result) {
        try {
			File file = result.backupFile;
            if (file == null) {
				Uri backupUri = result.backupUri;
				if (backupUri == null) return false;
				file = FileUtils.getFileFromUri(activity, backupUri);
			}
            if (file != null && verifyBackup(activity, file)) {
                return DatabaseAdapter.restoreFromFile(activity, (activity instanceof DatabaseAdapter.Callback ? (DatabaseAdapter.Callback) activity : null), file);
            }
            // Reached when no File could be obtained or the file failed verification.
            ShareHelper.showLongToast(activity, ResourceIds.invalidBackupFile);
        } catch (Exception e) {
            ShareHelper.reportActivityException(e, activity);
        }
        return false;
	}
	
	/**
	 * Confirms before restoring; the dialog cannot be dismissed by back or outside taps, and only
	 * OK starts the restore.
	 */
	public static void RestoreFile(final Activity mActivity, final int RequestPermission,
                                   final BackupResult backupResult) {
		if (!backupResult.exists()) ShareHelper.showShortToast(mActivity, ResourceIds.backupNotFound);
		else {
			new AlertDialog.Builder(mActivity)
			.setIcon(AppUtils.getAppIcon(mActivity))
			.setTitle(ResourceIds.restoreTitle)
			.setMessage(getMessageRestoring(mActivity, backupResult))
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
                public void onClick(DialogInterface dialog, int which) {
					RestoreBackupFile(mActivity, RequestPermission, backupResult);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.setCancelable(false)
			.show();
		}
	}

	/**
	 * Handles a picked document or an incoming intent URI; returns true only when a confirmation
	 * dialog was shown.
	 */
	public static boolean RestoringFile(final Activity activity, Intent intent) {
        if (intent != null && intent.getData() != null) {
            final BackupResult backupResult = new BackupResult();
            backupResult.backupUri = intent.getData();
            backupResult.pathUri = backupResult.backupUri.getPath();
            // A URI without a path is ignored, and the intent keeps its data.
            if (backupResult.pathUri == null) return false;
            // Clearing the data keeps the same intent from prompting a second time.
            intent.setData(null);
            new AlertDialog.Builder(activity)
                    .setIcon(AppUtils.getAppIcon(activity))
                    .setTitle(ResourceIds.restoreTitle)
                    .setMessage(getMessageRestoring(activity, backupResult))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores directly, skipping the existence and permission checks that
                            // RestoreFile's path makes.
                            RestoreBackupFile(activity, backupResult);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show();
            return true;
        }
        return false;
    }

	/**
	 * Reads the address from the contact URI in data; an empty result leaves the saved address
	 * unchanged.
	 */
	private void SaveSendEmail() {
		String email = AppUtils.readContactPhone(mActivity, data);
		if (!StringUtils.isEmpty(email)) SaveSendEmail(email);
	}
	
	private void SaveSendEmail(String email) {
		SetSummarySendEmail(email);
		saveSettings(KeyPrefDBLocalSendEmail, email);
	}
	
	/**
	 * Writes a fresh backup without notification, then shares it to the saved address only if the
	 * backup succeeded and the file is found. A needed permission re-runs this through
	 * PERMISSION_SEND_REQUEST.
	 */
	private void SendBackup() {
		try {
			if (BackupFile(PERMISSION_SEND_REQUEST, false)) {
				BackupResult backupResult = GetRestoreUri(mContext);
				if (backupResult.existsBackup(mContext))
					ShareHelper.shareFile(mContext, ResourceIds.sendBackupSubject, mActivity.getText(mActivity.getApplicationInfo().labelRes).toString(), "",
							backupResult.getUriFile(mContext), LocalBDPreference.GetDefaultEmailSending(mContext));
			}
		} catch (Exception e) {
			ShareHelper.showExceptionDialog(e, mContext);
		}
	}
	
	/**
	 * With a backup, the backup summary shows the last-backup time and restore shows the path and
	 * is enabled; without one, both show the no-backup text and restore is disabled.
	 */
	private void SetSummaryBackup() {
		String backupStatus;
		String backupDate;
		BackupResult backupResult = GetRestoreUri(mContext);
		if (backupResult.exists()) {
			backupStatus = StringUtils.joinSpaced(mContext.getString(ResourceIds.lastBackup), backupResult.GetDateTime());
            backupDate = backupResult.getPath();
			prefDBLocalRestore.setEnabled(true);
		} else {
			backupDate = backupStatus = mContext.getString(ResourceIds.noBackup);
			prefDBLocalRestore.setEnabled(false);
		}
			
		prefDBLocalBackup.setSummary(backupStatus);
		prefDBLocalRestore.setSummary(backupDate);
	}

	private void SetSummaryBackupFolder() {
		prefBackupFolder.setSummary(getSummaryTip(GetBackupPath(mContext), mContext.getString(ResourceIds.backupFolderTip)));
	}

	private void SetSummarySendEmail() {
		SetSummarySendEmail(GetDefaultEmailSending(mContext));
	}
	
	private void SetSummarySendEmail(String email) {
		if (StringUtils.isEmpty(email)) prefDBLocalSendEmail.setSummary(ResourceIds.sendEmailSummary);
		else prefDBLocalSendEmail.setSummary(email);
	}

	@TargetApi(Build.VERSION_CODES.Q)
	private static String getMediaStoreFolderBackup() {
		// Relative MediaStore path, Documents followed by backups.
		return Environment.DIRECTORY_DOCUMENTS + File.separator + Backups;
	}

	private static String getMessageRestoring(Context context, BackupResult backupResult) {
		// Message is the confirmation text, the path indented by two spaces, and the warning.
		return StringUtils.joinLinesWithExtra(context.getString(ResourceIds.restoreConfirmation), "  ".concat(backupResult.getPath()), " ", context.getString(ResourceIds.restoreWarning));
	}

	private static String getPrefBackupFolder(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(
				KeyPrefDBLocalFolder, "");
	}

	/**
	 * Empty string when no tree has been chosen.
	 */
	private static String getPrefBackupTreeString(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KeyPrefDBLocalUriTree, "");
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static Uri getPrefBackupTreeUri(Context context) {
		return FileUtils.getPersistedUri(context, getPrefBackupTreeString(context));
	}

	/**
	 * A new folder can change where a backup is found, so both the folder and backup summaries are
	 * refreshed after saving.
	 */
	private void saveUriBackup(Intent data) {
		saveSettingsFolderWrite(data, KeyPrefDBLocalUriTree, KeyPrefDBLocalFolder);
		SetSummaryBackupFolder();
		SetSummaryBackup();
	}

	/**
	 * Opening read-only fails when the file is missing or not a database; any exception leaves the
	 * result false. The table checked is the application's preference key, and the database is
	 * always closed.
	 */
	private static boolean verifyBackup(Context context, File file) {
		boolean okay = false;
		SQLiteDatabase db = null;
		try {
			String table = ((BaseApplication) context.getApplicationContext()).getPreferenceKey();
			// open read-only so this fails if the file doesn't already exist
			db = SQLiteDatabase.openDatabase(file.toString(), null, SQLiteDatabase.OPEN_READONLY);
			// Limit "1": a non-null cursor is enough to prove the table with its _id column
			// exists.
			Cursor cursor = db.query(table, new String[] { "_id" }, null, null, null, null, null, "1");
			okay = cursor != null;
			if (cursor != null) {
				cursor.close();
			}
		} catch (Exception ex) {
			// can't open the file
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return okay;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			try {
				switch (requestCode) {
					case GET_FOLDER:
						saveUriBackup(data);
						break;
					case 30003:
						// Request 30003 stores the returned contact URI before reading an address
						// from it.
						this.data = data.getData();
						SaveSendEmail();
						break;
					case GET_FILE:
						RestoringFile(mActivity, data);
						break;
				}
			} catch (Exception e) {
				ShareHelper.reportActivityException(e, mActivity);
			}
		}
	}
	
	@Override
	public void onOkClicked(int reqId, String text) {
		SaveSendEmail(text);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (AppUtils.checkPermissionResult(mActivity, grantResults)) {
			switch (requestCode) {
				case PERMISSION_SEND_REQUEST:
					SendBackup();
					break;
				case PERMISSION_AUTOBACKUP_REQUEST:
					prefDBLocalBackupAuto.setChecked(true);
					break;
				case 30003:
					SaveSendEmail();
					break;
				case PERMISSION_RESTORE_REQUEST:
					RestoreBackupFile(mActivity, requestCode);
					break;
				// Request 24219 has the application sync the database.
				case 24219:
					((BaseApplication) mContext.getApplicationContext()).syncDatabase(mContext);
					break;
				case PERMISSION_BACKUP_REQUEST:
					BackupFile();
					break;
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle state) {
		String stringData = state.getString(Key_Data);
		if (!StringUtils.isEmpty(stringData)) data = Uri.parse(stringData);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Only a non-null URI is saved, as its string form.
		if (data != null) outState.putString(Key_Data, data.toString());
	}
}
