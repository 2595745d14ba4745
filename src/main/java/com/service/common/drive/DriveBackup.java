/*
 * Backs up the app's database to the Google Drive app data folder, restores it from there, and
 * lists ordinary Drive folders page by page for a file browser. Public entry points first check
 * Play Services and the network, then build a Drive client into the shared drive field with the
 * scope they need. The Drive calls run as Tasks on one single-thread executor, and their success
 * and failure listeners update toasts, dialogs and preferences. An upload overwrites a backup
 * already modified in the current three-hour window instead of adding one, and the oldest beyond
 * eight are pruned; offline uploads go to a local file handed to WorkManager. Restore lists recent
 * backups, lets the user pick one, downloads it into memory with progress shown through
 * DownloadProgressListener, and writes it back through DatabaseAdapter.
 */
package com.service.common.drive;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.util.DateTime;

import app.share.ShareHelper;
import app.share.StringUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.service.common.AppUtils;
import com.service.common.BaseApplication;
import com.service.common.DateUtil;
import com.service.common.FileListFragment;
import com.service.common.R;
import com.service.common.actionbar.DatabaseAdapter;
import com.service.common.file.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackup {
    Context context;
    /**
     * Null when built through a Context constructor; auth resolution, progress updates and writing
     * a restored backup all use it, so those paths need one of the Activity constructors.
     */
    Activity activity;
    /**
     * Description value that ProgressUpdater leaves out of the download summary when a backup
     * carries it.
     */
    static String backupTag = "Backup";
    /**
     * Every Drive Task of this instance runs here one at a time in submission order, so the
     * pruning started after an upload cannot overlap another task of this instance.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private String accountName;
    /**
     * Replaced by each initDriveService call, so the scope in force is whichever of app data or
     * read-only was built last; executor tasks read it when they run.
     */
    private Drive drive;
    /**
     * Also the page size of listBackups, so the picker offers at most as many backups as pruning
     * keeps.
     */
    private final int keepCount = 8;    // to keep recent backup in drive

    /**
     * Kept in a field because the upload listeners run later and read it to decide whether to show
     * the done toast and whether to launch auth resolution.
     */
    private boolean autoMode;
    private DatabaseAdapter.Callback backupLocation;
    /**
     * Only set in restore, yet formatDate, the backup picker rows and the download summary all
     * read them, so those paths need restore to have run first.
     */
    private DateFormat dateFormat, timeFormat;

    /**
     * Assigned only by showProgressDialog, which only restore(true) calls; package-visible so
     * ProgressUpdater and ProgressRunnable can drive its bar and message.
     */
    ProgressDialog progressDialog;
     /**
      * Null until setMimeFilter runs; while null or empty, buildQuery adds no type filter.
      */
     private List<String> mimeTypes;

    /**
     * Counts for one delete-all run; total is the listed file count, and each loop pass raises
     * exactly one of deleted or failed, so they add up to total.
     */
    private class DeleteResult {
        int deleted;
        int failed;
        int total;
    }

    /**
     * Chains to the Activity and account-name constructor with the name from getSavedAccountName,
     * so activity and context both point at the given Activity.
     */
    public DriveBackup(Activity activity) {
        this(activity, getSavedAccountName(activity));
    }

    /**
     * backupLocation is only passed on to DatabaseAdapter when a downloaded backup is written.
     */
    public DriveBackup(Activity activity, DatabaseAdapter.Callback backupLocation) {
        this(activity);
        this.backupLocation = backupLocation;
    }

    public DriveBackup(Activity activity, String accountName) {
        this.activity = activity;
        this.context = activity;
        this.accountName = accountName;
    }

    /**
     * Context-only instances leave activity null; they suit upload paths, while anything that
     * calls startResolution or posts to the UI thread needs an Activity.
     */
    public DriveBackup(Context context) {
        this(context, getSavedAccountName(context));
    }

    public DriveBackup(Context context, String accountName) {
        this.context = context;
        this.accountName = accountName;
    }

    /**
     * Passes activity for the resolution dialog; with a Context-only instance activity is null, so
     * only the toast can appear.
     */
    private boolean hasPlayServices() {
        return checkPlayServices(context, activity);
    }

    /**
     * For callers holding only an Activity, which serves both for the status check and for the
     * dialog.
     */
    public static boolean isPlayServicesAvailable(Activity activity) {
        return checkPlayServices(activity, activity);
    }

    /**
     * Returns true only for the success status 0. Otherwise, given an Activity and a
     * user-resolvable status, it shows the Play Services error dialog with request code 1010 and
     * returns false; in every other case, including an exception while showing that dialog, it
     * shows a toast and returns false.
     */
    private static boolean checkPlayServices(Context context, Activity activityForDialog) {
        // check for Google Play availability
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        if( googleApiAvailability != null) {
            int status = googleApiAvailability.isGooglePlayServicesAvailable(context);
            if (status == 0) return true;

            try {
                if ((activityForDialog != null) && googleApiAvailability.isUserResolvableError(status)) {
                    googleApiAvailability.getErrorDialog(activityForDialog, status, 1010).show();
                    return false;
                }
            } catch (Exception ignore) {
            }
        }

        ShareHelper.showLongToast(context, "Latest version of Google Play Service not found!");
        return false;
    }

    /**
     * Removes the oldest app data files so that only keepCount remain, returning how many were
     * deleted.
     */
    private Task<Integer> deleteOldBackups() {
        return Tasks.call(executor, new Callable<Integer>() {
            @Override
            public Integer call() throws IOException {
                FileList list = listAppDataFiles();

                int count = 0;
                // listAppDataFiles orders by modifiedTime ascending, so the first entries are the
                // oldest; with 11 files this is 3 and files 0 to 2 are deleted, and with 8 or
                // fewer it is zero or negative and nothing is deleted. A failed delete throws,
                // ends the loop and fails the Task.
                int keptCount = list.getFiles().size() - keepCount;
                for (int i = 0; i < keptCount; i++) {
                    com.google.api.services.drive.model.File file = list.getFiles().get(i);
                    DriveBackup.this.drive.files().delete(file.getId()).execute();
                    count++;
                }

                return count;
            }
        });
    }

    /**
     * Builds a Drive client whose credential covers only the given scope and stores it in drive;
     * building sends no request, so true only means construction succeeded, not that the account
     * granted the scope. On any exception it shows a dialog, returns false and leaves the previous
     * client in place.
     */
    private boolean initDriveService(Account account, String scope) {
        try {
            Drive.Builder builder = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(),
                    new com.google.api.client.extensions.android.json.AndroidJsonFactory(), createCredential(account, scope));
            // Requests go to the root URL AppUtils supplies rather than the library default.
            builder.setRootUrl(AppUtils.getServerRootUrl(context));
            // The application name sent with requests is the app's label string.
            this.drive = builder.setApplicationName(context.getString(context.getApplicationInfo().labelRes)).build();
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
            return false;
        }

        return true;
    }

    private boolean initDriveAppData(Account account) {
        return initDriveService(account, DriveScopes.DRIVE_APPDATA);
    }

    private boolean initDriveReadOnly(Account account) {
        return initDriveService(account, DriveScopes.DRIVE_READONLY);
    }

    /**
     * Deletes every app data file one at a time; a failing delete is logged and counted rather
     * than thrown, so the Task fails only when the listing itself fails.
     */
    private Task<DeleteResult> deleteAppDataFiles() {
        return Tasks.call(executor, new Callable<DeleteResult>() {
            @Override
            public DeleteResult call() throws IOException {
                DeleteResult result = new DeleteResult();
                result.deleted = result.failed = result.total = 0;

                FileList list = listAppDataFiles();
                // An empty listing leaves all counts at 0, which deleteAllBackups reports as no
                // backups found.
                if (list != null && list.getFiles().size() > 0) {
                    result.total = list.getFiles().size();
                    for (com.google.api.services.drive.model.File file : list.getFiles()) {
                        try {
                            drive.files().delete(file.getId()).execute();
                            result.deleted++;
                        } catch (Exception ex) {
                            ShareHelper.logException(ex);
                            result.failed++;
                        }
                    }
                }
                return result;
            }
        });
    }

    /**
     * Downloads the whole file into memory on the executor thread; a progress listener on the
     * request's downloader is called from that thread, which is why DownloadProgressListener posts
     * to the UI thread.
     */
    private Task<java.io.ByteArrayOutputStream> downloadMedia(final Drive.Files.Get request) {
        return Tasks.call(executor, new Callable<java.io.ByteArrayOutputStream>() {
            @Override
            public java.io.ByteArrayOutputStream call() throws IOException {
                java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
                request.executeMediaAndDownloadTo(outputStream);
                return outputStream;
            }
        });
    }

    /**
     * Downloads one backup and writes it to the database: at once when there is no progress
     * dialog, otherwise only after the user presses OK on it.
     */
    private void restoreBackup(com.google.api.services.drive.model.File file) {
        // The listener reads progressDialog whenever it fires, so one is only created when a
        // dialog exists to update.
        DownloadProgressListener progressListener = (progressDialog != null) ? new DownloadProgressListener(this, file) : null;

        try {
            // When the network is unavailable nothing in this method runs and the progress dialog
            // is left as it is.
            if (AppUtils.isNetworkAvailable(context, true)) {
    // begin restore
                Drive.Files.Get get = drive.files().get(file.getId());
                // With chunkSize, a file of 200,000 bytes is fetched in two chunks of up to
                // 100,001 bytes, each completed chunk firing the progress listener.
                get.getMediaHttpDownloader()
                        .setChunkSize(chunkSize(file))
                        .setProgressListener(progressListener);

                downloadMedia(get)
                       .addOnSuccessListener(new OnSuccessListener<ByteArrayOutputStream> () {
                   @Override
                   public void onSuccess(final ByteArrayOutputStream outputStream) {
    // Data in the output stream
                       if (progressDialog == null) {
                           writeDownloadedBackup(outputStream);

                       } else {
                           // OK was created hidden in showProgressDialog and is revealed only now
                           // that the data is in memory.
                           Button okBtn = progressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                           okBtn.setVisibility(View.VISIBLE);
                           // Setting the button's View listener replaces the dialog's own click
                           // handling, so the write happens before dismissProgress and the dialog
                           // does not close by itself.
                           okBtn.setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   writeDownloadedBackup(outputStream);
                                   dismissProgress();
                               }
                           });

                           // Replaces the Cancel handler from showProgressDialog so the downloaded
                           // stream is also closed without being written.
                           progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                               @Override
                               public void onClick(View v) {
                                   FileUtils.closeQuietly(outputStream);
                                   dismissProgress();
                               }
                           });
                       }
                   }
               }).addOnFailureListener(new OnFailureListener() {
                   public void onFailure(Exception ex) {
                       dismissProgress();
                       ShareHelper.showExceptionDialog(ex, context);
                   }
               });
            }
        } catch (Exception ex) {
            // Catches exceptions raised while building the request on the calling thread; failures
            // during the download itself arrive in onFailure instead.
            dismissProgress();
            ShareHelper.showExceptionDialog(ex, context);
        }
    }

    /**
     * Existence check only: asks for at most one app data file and only its id.
     */
    private Task<FileList> findAnyBackup() {
        return Tasks.call(executor, new Callable<FileList>() {
            @Override
            public FileList call() throws IOException {
                return drive.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("files(id)")
                        .setPageSize(1).execute();
            }
        });
    }

    /**
     *  execute must call with in background thread
     */
    private Task<FileList> listBackups() {
       // Newest first and capped at keepCount, with the description, size and modifiedTime that
       // the picker rows and download summary display.
       return Tasks.call(executor, new Callable<FileList>() {
            @Override
            public FileList call() throws IOException {
                return drive.files().list()
                        .setSpaces("appDataFolder")
                        .setFields("files(id, description,size,modifiedTime)")
                        .setPageSize(keepCount)
                        .setOrderBy("modifiedTime desc")
                        .execute();
            }
        });
    }

    /**
     * Picks the download chunk size from the file size in bytes. Files up to 104857.6 bytes get
     * 33554432, larger than the file; up to 256 KiB the size is split in 2, then 3 up to 512 KiB,
     * 4 up to 1 MiB and 6 up to 2 MiB, adding 1 so the parts always cover the whole file; anything
     * bigger uses 419430. For example 600,000 bytes falls in the 1 MiB band and gets 150001.
     */
    private int chunkSize(com.google.api.services.drive.model.File file) {
        long fileSize = file.getSize();
        if (fileSize <= 104857.6) return 33554432;
        if (fileSize <= 256 * 1024) return (int) (fileSize / 2) + 1;
        else if (fileSize <= 512 * 1024) return (int) (fileSize / 3) + 1;
        else if (fileSize <= 1024 * 1024) return (int) (fileSize / 4) + 1;
        else if (fileSize <= 2048 * 1024) return (int) (fileSize / 6) + 1;
        else return 419430;
    }

    /**
     * The OAuth2 credential asks only for the one scope and is tied to the given account.
     */
    private GoogleAccountCredential createCredential(Account account, String scope) {
        GoogleAccountCredential credential = GoogleAccountCredential
                .usingOAuth2(context, Collections.singleton(scope));

        credential.setSelectedAccount(account);
        return credential;
    }

    /**
     * Wraps accountName as an account of type com.google; no lookup happens here.
     */
    private Account getAccount() {
        return new Account(accountName, "com.google");
    }

    /**
     * get logged in account name from Default Preference setting
     * @return default account email
     */
    public static String getSavedAccountName(Context context) {
        // Returns the saved account only when prefDBOnlineAccountDefault is true, otherwise an
        // empty string, which is also what a missing prefAccounDefault yields.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return (settings.getBoolean("prefDBOnlineAccountDefault", false)) ?
                 settings.getString("prefAccounDefault", ""): "";
    }

    /**
     * One page for the file browser: items may start with a parent entry and end with a more
     * entry, and nextPageToken is set only for scrolling loads.
     */
    public class FileListPage {
        public List<FileListFragment.FileEntry> items;
        public String nextPageToken;
    }

    /**
     * use when need list child files
     * @param parent parent folder if known
     * @param folderId   id to query
     * @param pageToken token of the scrolled page
     * @param scrolling true if called from scrolling
     * @return page of data
     */
    private Task<FileListPage> loadFileList(final FileListFragment.FileEntry parent, final String folderId, final String pageToken, final boolean scrolling) {
        // A full page of this size is taken as a sign that more may follow, which adds the more
        // entry below.
        final int pageSize = 100;
        return Tasks.call(executor, new Callable<FileListPage>() {
            @Override
            public FileListPage call() throws IOException {
                final Drive.Files.List query = drive.files().list()
                        .setSpaces("drive")
                        .setFields("nextPageToken, files(id, name, size, modifiedTime, mimeType, parents)")
                        .setQ(buildQuery(folderId))
                        .setOrderBy("folder, name");

                // Without scrolling no page size or token is set, so the server's default page
                // size applies and no next token is kept.
                if (scrolling) {
                    query.setPageSize(pageSize);
                    if (pageToken != null) {
                        query.setPageToken(pageToken);
                    }
                }

                FileList result = query.execute();

                FileListPage page = new FileListPage();
                page.items = new ArrayList<FileListFragment.FileEntry>();

                // The parent entry goes on the first page of any folder except root, so later
                // scrolled pages do not repeat it.
                if (!scrolling || pageToken == null) {
                    // first page
                    if (!StringUtils.equalsNullSafe(folderId, "root")) {
                        // add .. for parent folder
                        page.items.add(new FileListFragment.FileEntry(parent));
                    }
                }

                if (scrolling) {
                    // Update the next page token
                    page.nextPageToken = result.getNextPageToken();
                }

                // Folders are recognised by the Drive folder MIME type, and a missing size is
                // stored as 0.
                for (com.google.api.services.drive.model.File driveFile : result.getFiles()) {
                    long size = 0;

                    if (driveFile.getSize() != null)
                        size = driveFile.getSize();

                    FileListFragment.FileEntry fileItem = new FileListFragment.FileEntry(driveFile.getId(), driveFile.getName(),
                            driveFile.getModifiedTime().getValue(), size,
                            StringUtils.equalsNullSafe(driveFile.getMimeType(), "application/vnd.google-apps.folder"),
                            parent);

                    page.items.add(fileItem);
                }

                // For example 100 results add a more entry, while 37 results mark the last page.
                if (scrolling && result.getFiles().size() == pageSize) {
                    // scrolling and possibility next page available, add more button
                    page.items.add(new FileListFragment.FileEntry(parent, true));
                }

                return page;
            }
        });
    }

    /**
     * Lists app data files oldest first with ids only, which is all deleteOldBackups and
     * deleteAppDataFiles need.
     */
    private FileList listAppDataFiles() throws IOException {
        return drive.files().list().setSpaces("appDataFolder")
                .setFields("files(id)")
                .setOrderBy("modifiedTime")
                .execute();
    }

    /**
     * Builds the Drive search string for non-trashed children of folderId. With folderId abc and a
     * filter of only application/pdf it reads trashed=false and 'abc' in parents and
     * (mimeType='application/vnd.google-apps.folder' or mimeType = 'application/pdf'), so folders
     * stay visible for navigation whatever the filter.
     */
    private String buildQuery(String folderId) {
        StringBuilder sb = new StringBuilder();
        sb.append(" trashed=false ");
        sb.append(" and '").append(folderId).append("' in parents");

        if (mimeTypes != null && mimeTypes.size() > 0) {
            // if filter set
            sb.append(" and (mimeType='").append("application/vnd.google-apps.folder").append("'");

            for (String mime : mimeTypes) {
                sb.append(" or mimeType = '").append(mime).append("'");
            }
            sb.append(")");
        }

        return sb.toString();
    }

    /**
     * Package-visible for ProgressUpdater; needs dateFormat and timeFormat from restore, and the
     * flag only picks the separator in formatDateTime.
     */
    final String formatDate(DateTime dateTime, boolean time) {
        return formatDateTime(new Date(dateTime.getValue()), time);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing() && !isActivityAlive())
            progressDialog.dismiss();
    }

    /**
     * Both branches print date and time: true joins them with a bullet, false with a comma.
     */
    private String formatDateTime(Date date, boolean dateOnly) {
        return (dateOnly ? dateFormat.format(date) + "  \u2022  " +
                timeFormat.format(date)
                : dateFormat.format(date) + ",  " +
                timeFormat.format(date));
    }

    /**
     * Hands the downloaded bytes and backupLocation to DatabaseAdapter.writeExcelFile, closing the
     * stream after a successful write; any exception is shown as a dialog.
     */
    private void writeDownloadedBackup(ByteArrayOutputStream outputStream) {
        try {
    // Write output stream to database
            DatabaseAdapter.writeExcelFile(activity, backupLocation, outputStream);
            FileUtils.closeQuietly(outputStream);
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        }
    }

    /**
     * Requests the given Drive scope plus the email, which getAccountNameFromIntent later reads
     * back; the client is signed out before its sign-in intent is taken.
     */
    private static Intent createSignInIntent(Context context, String scope) {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                       .requestScopes(new Scope(scope))
                       .requestEmail().build();

        GoogleSignInClient client = GoogleSignIn.getClient(context, signInOptions);

        client.signOut();
        return client.getSignInIntent();
    }

    public static Intent createSignInIntentAppData(Context context) {
        return createSignInIntent(context, DriveScopes.DRIVE_APPDATA);
    }

    public static Intent createSignInIntentReadOnly(Context context) {
        return createSignInIntent(context, DriveScopes.DRIVE_READONLY);
    }

    /**
     * Builds a read-only client for the current account; true only reflects that the client was
     * built.
     */
    public boolean canReadDrive() {
         return initDriveReadOnly(getAccount());
    }

    /**
     * Also replaces the stored client with a read-only one; the public backup methods each rebuild
     * an app data client before their own calls.
     */
    public boolean setAccountName(String accountName) {
        this.accountName = accountName;
        return canReadDrive();
    }

    /**
     * Deletes every app data backup after the Play Services, network and client checks, and
     * reports the outcome by toast.
     */
    public void deleteAllBackups() {
        try {
            if (hasPlayServices() &&
                  AppUtils.isNetworkAvailable(context, true) &&
                  initDriveAppData(getAccount())) {

                // This toast appears before any deletion, since the deletions run later on the
                // executor.
                ShareHelper.showShortToast(context, R.string.driveCheckMessage);

                deleteAppDataFiles()
                        .addOnSuccessListener(new OnSuccessListener<DeleteResult>() {
                            @Override
                            public void onSuccess(DeleteResult result) {
                                // Example: total 5 with 3 deleted and 2 failed matches none of the
                                // first three cases, so the toast joins the failure format line
                                // with the plural text for 2.
                                if (result.total == 0) {
                                    ShareHelper.showShortToast(context,
                                            R.string.noBackupsFound);

                                } else if (result.deleted == result.total) {
                                    ShareHelper.showShortToast(context,
                                            R.string.allBackupsDeleted);

                                } else if (result.failed == result.total) {
                                    ShareHelper.showShortToast(context,
                                            R.string.allDeleteFailed);

                                } else {
                                    ShareHelper.showShortToast(context,
                                            StringUtils.joinLines(context.getString(R.string.deleteFailedFormat),
                                                    context.getResources().getQuantityString(R.plurals.failedPlurals, result.failed, result.failed)));
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception ex) {
                                ShareHelper.showExceptionDialog(ex, DriveBackup.this.context);
                            }
                        });
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        }
    }

  /**
   * Enables the preference and turns it on when a backup exists in the app data folder.
   */
    public void checkBackupPreference(final CheckBoxPreference preference) {
        try {
            // Each check short-circuits; once the lookup starts, its listeners set the preference
            // and the method returns before the fallback below.
            if ((hasPlayServices()) &&
                   (AppUtils.isNetworkAvailable(context, true)) &&
                   (initDriveAppData(getAccount()))) {

                findAnyBackup()
                       .addOnSuccessListener(new OnSuccessListener<FileList>() {
                         @Override
                         public void onSuccess(FileList files) {
                            // Existing backups switch the box on; setPreferenceOff only enables it
                            // and sets the summary, so an already checked box stays checked.
                            if (files.getFiles() != null && files.getFiles().size() > 0)
                                setPreferenceOn(preference);
                            else
                                setPreferenceOff(preference);
                         }
                     })
                     .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(Exception ex) {
                                setPreferenceOff(preference);
                                // Request code 1009 identifies this auth resolution in the
                                // Activity's result.
                                handleAuthException(ex, 1009);
                            }
                      });

                return;
            }

        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        }

        // Reached when Play Services, the network or client setup fails, or after an exception.
        setPreferenceOff(preference);
    }

    /**
     * Per-account file in the app's private files directory, named backup@ followed by the account
     * name; scheduleLocalBackup writes it and a successful upload deletes it.
     */
    public java.io.File getLocalBackupFile() {
        final String filename = "backup@" + accountName;
        return new java.io.File(context.getFilesDir(), filename);
    }

    /**
     * Builds no client itself, so canReadDrive or setAccountName must run first to give drive a
     * read-only scope that covers ordinary folders.
     */
    public Task<FileListPage> loadFileListPage(final FileListFragment.FileEntry parent, final String nodeId, final String pageToken, final boolean scrolling) {
        return loadFileList(parent, nodeId, pageToken, scrolling);
    }

    /**
     * Recoverable auth errors launch the consent screen from activity with the given request code;
     * anything else is shown as a dialog.
     */
    public void handleAuthException(final Exception ex, final int authRequest) {
        if (ex instanceof UserRecoverableAuthIOException) {
            startResolution((UserRecoverableAuthIOException) ex, authRequest);
        } else {
            ShareHelper.showExceptionDialog(ex, context);
        }
    }

    public void restoreLatest() {
        restore(true);
    }

    /**
     * Rebuilds the filter from scratch on each call, one bit per media group. For example 10 sets
     * bits 2 and 8, giving the six image types plus application/pdf; 0 leaves an empty list, which
     * buildQuery treats as no filter.
     */
    public void setMimeFilter(int mediaOption) {
        mimeTypes = new ArrayList<>();

        if ((mediaOption & 2) == 2) {
            mimeTypes.add("image/jpeg");
            mimeTypes.add("image/png");
            mimeTypes.add("image/gif");
            mimeTypes.add("image/bmp");
            mimeTypes.add("image/jpg");
            mimeTypes.add("image/webp");
        }
        if ((mediaOption & 64) ==  64) {
            mimeTypes.add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        if ((mediaOption & 4) ==  4) {
            mimeTypes.add("application/vnd.ms-excel");
        }
        if ((mediaOption & 8) ==  8) {
            mimeTypes.add("application/pdf");
        }
        if ((mediaOption & 16) ==  16) {
            mimeTypes.add("application/vnd.google-earth.kml+xml");
        }
        if ((mediaOption & 32) ==  32) {
            mimeTypes.add("text/dat");
            mimeTypes.add("application/octet-stream");
        }
    }

    /**
     * Checks for existing Drive File in user's account.
     */
    public void restore(final boolean withUI) {
        try {
            if ((hasPlayServices()) && (AppUtils.isNetworkAvailable(context, true))) {
               if (withUI) showProgressDialog();
                if (initDriveAppData(getAccount())) {
                    // Loaded here because the picker rows and the download summary need them.
                    dateFormat = DateUtil.getDateFormat(context);
                    timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                    listBackups()
                            .addOnSuccessListener(new OnSuccessListener<FileList>() {
                                @Override
                                public void onSuccess(FileList files) {
                                    // No backups shows a hint and closes the dialog, exactly one
                                    // is restored at once, and two or more open the picker.
                                    if (files == null || (files.getFiles().size() == 0)) {
                                        ShareHelper.showLongToast(context, StringUtils.joinLinesWithExtra(
                                                context.getString(R.string.noBackupMessage),
                                                backupTitle(),
                                                context.getString(R.string.restoreHint)));

                                        dismissProgress();

                                    } else if (files.getFiles().size() > 1) // show list of backup to restore from
                                        showBackupPicker(files.getFiles());

                                    else // direct restore
                                        restoreBackup(files.getFiles().get(0));
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception ex) {
                                    dismissProgress();
                                    // Request code 1007 tags this auth resolution for the
                                    // Activity's result handling.
                                    handleAuthException(ex, 1007);
                                }
                            });
                }
            }
        } catch (Exception ex) {
            ShareHelper.showExceptionDialog(ex, context);
        }
    }

    /**
     * Uploads the local database to Drive, or writes a local backup and schedules its upload when offline.
     */
    public void uploadBackup(boolean autoMode) {
        // Without Play Services nothing is uploaded or scheduled.
        if (hasPlayServices()) {
            this.autoMode = autoMode;

            // Online uploads go straight to Drive; offline, the database is copied to a local file
            // and WorkManager uploads it once connected.
            if (AppUtils.isNetworkAvailable(context, false)) {
                if (initDriveAppData(getAccount())) {
                    uploadLocalBackup()
                            .addOnSuccessListener(new OnSuccessListener<com.google.api.services.drive.model.File>() {
                                @Override
                                public void onSuccess(File file) {
                                    android.util.Log.i("ContentValues", "Backup drive Success!");
                                    // delete local backup file
                                    FileUtils.deleteLocalFile(context, getLocalBackupFile());
                                    // show backup done info
                                    if (!DriveBackup.this.autoMode) {
                                        ShareHelper.showShortToast(context, StringUtils.joinLines(
                                                        context.getString(R.string.backupDoneMessage),
                                                        backupTitle()));
                                    }

                                    // Pruning runs after the upload on the same executor; its
                                    // result and any failure are ignored.
                                    deleteOldBackups();
                                }
                            })
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(Exception ex) {
                                    // Interactive runs open the consent screen with request code
                                    // 1006; automatic runs only show a toast and switch off
                                    // prefDBOnlineBackupAuto instead.
                                    if (ex instanceof UserRecoverableAuthIOException) {
                                        if (!DriveBackup.this.autoMode) {
                                            startResolution((UserRecoverableAuthIOException) ex, 1006);
                                        } else {
                                            ShareHelper.showShortToast(context, StringUtils.joinLines(
                                                          context.getString(R.string.backupFailedMessage),
                                                          ex.getMessage()));

                                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                                            editor.putBoolean("prefDBOnlineBackupAuto", false); // disable auto backup
                                            editor.commit();
                                        }
                                    } else {
                                        // Other errors are logged and shown through showError,
                                        // which recognises a full Drive quota.
                                        ShareHelper.logException(ex);
                                        showError(ex);
                                    }
                                }
                            });
                }
            } else {
                scheduleLocalBackup();
            }
        }
    }

    /**
     * Synchronous upload of a given file that makes network calls on the calling thread, so it
     * must not run on the main thread; returns false when Play Services or client setup fails or
     * the upload throws.
     */
    public boolean uploadLocalFile(java.io.File localFile) {
        try {
            if (hasPlayServices() && (initDriveAppData(getAccount()))) {
                // A missing file is not an error: nothing is uploaded and true is still returned.
                if (localFile.exists()) {
                    uploadFile(localFile);
                    // delete local backup file
                    FileUtils.deleteLocalFile(context, localFile);
                }

                return true;
            }
        } catch (IOException ex) {
            ShareHelper.logException(ex);
        }

        return false;
    }

    /**
     * Uploads localFile as the app data backup, reusing a recent one instead of adding another. It
     * asks for the newest app data file modified since the start of the current three-hour window;
     * with none, a new file is created with the local name and the device as description,
     * otherwise that file's content is replaced and its modifiedTime set to now.
     */
    public com.google.api.services.drive.model.File uploadFile(java.io.File localFile) throws IOException {
        final long windowMillis = 3*60*60*1000;
        // Rounds now down to a multiple of three hours since the epoch. With now at 25,000,000 ms
        // and a window of 10,800,000 ms, the quotient is 2, so windowStart is 21,600,000 and any
        // backup modified from then on is overwritten.
        long windowStart = (System.currentTimeMillis()/windowMillis)*windowMillis;

        com.google.api.services.drive.model.FileList fileList = drive.files().list()
                    .setSpaces("appDataFolder")
                    .setFields("files(id, description,size,modifiedTime)")
                    .setPageSize(1)
                    .setQ("modifiedTime >= '" + (new DateTime(windowStart)).toStringRfc3339() + "'")
                    .setOrderBy("modifiedTime desc")
                    .execute();

                BaseApplication application = (BaseApplication) context.getApplicationContext();
                // The content type is application/ followed by the database name from
                // BaseApplication.
                String contentType = "application/" + application.getDatabaseName();
                FileContent file = new FileContent(contentType, localFile);

                com.google.api.client.googleapis.services.AbstractGoogleClientRequest insert;

                if (fileList.getFiles().size() == 0) {
                    com.google.api.services.drive.model.File fileMeta = new com.google.api.services.drive.model.File();
                    fileMeta.setParents(Collections.singletonList("appDataFolder"));
                    fileMeta.setName(localFile.getName());
                    fileMeta.setDescription(deviceName());

                    insert = drive.files().create(fileMeta, file);

                } else { // update
                    // file update
                    com.google.api.services.drive.model.File mappingFile = fileList.getFiles().get(0);
                    // The metadata sent holds only a new modifiedTime, so the existing backup
                    // keeps its name and description.
                    insert = drive.files().update(mappingFile.getId(), new com.google.api.services.drive.model.File()
                            .setModifiedTime(new DateTime(System.currentTimeMillis())), file);
                }

                // Both request kinds share AbstractGoogleClientRequest, so the result is cast back
                // to a Drive file.
                return (com.google.api.services.drive.model.File) insert.execute();
    }

    private Task<com.google.api.services.drive.model.File> uploadLocalBackup() {
        return Tasks.call(executor, new Callable<com.google.api.services.drive.model.File>() {
            @Override
            public com.google.api.services.drive.model.File call() throws IOException {
                // Uploads the live database file itself, not the local backup copy.
                java.io.File localFile = DatabaseAdapter.databaseFile(context);
                return uploadFile(localFile);
            }
        });
    }

    /**
     * Needs a non-null activity; the consent intent comes from the exception.
     */
    private void startResolution(UserRecoverableAuthIOException ex, int requestCode) {
        activity.startActivityForResult(ex.getIntent(), requestCode);
    }

    /**
     * Stored as the description of new backups, which the picker shows as each row's title.
     */
    private String deviceName() {
        return Build.BRAND + " - " + Build.MODEL;
    }

    private boolean isActivityAlive() {
        return AppUtils.isActivityDead(activity);
    }

    /**
     * Shown in the backup-done and no-backup messages.
     */
    private String backupTitle() {
        return "My App Drive (" + accountName  + ")";
    }

    private void setPreferenceOff(CheckBoxPreference preference) {
        preference.setEnabled(true);
        preference.setSummaryOff(R.string.backupSummaryOff);
    }

    /**
     * Unlike setPreferenceOff this also checks the box.
     */
    private void setPreferenceOn(CheckBoxPreference preference) {
        preference.setEnabled(true);
        preference.setChecked(true);
        preference.setSummaryOff(R.string.backupSummaryOff);
    }

    /**
     * Cancels pending work tagged Backup first, so only one upload request stays queued.
     */
    private void scheduleUploadWork() {
        WorkManager workManager;
        try {
            workManager = WorkManager.getInstance(context);
        } catch (IllegalStateException notInitialized) {
            // No manifest merge brings WorkManager's own initializer, so it starts here.
            WorkManager.initialize(context, new androidx.work.Configuration.Builder().build());
            workManager = WorkManager.getInstance(context);
        }
        workManager.cancelAllWorkByTag("Backup");

        // The request waits until a connected network is available.
        Constraints constraints =  new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        OneTimeWorkRequest workRequest =
                new OneTimeWorkRequest.Builder(UploadWorker.class)
                        .setConstraints(constraints)
                        .addTag("Backup")
                        .build();

        workManager.enqueue(workRequest);
    }

    /**
     * Reads the signed-in email from the sign-in result Intent. The Task is checked immediately,
     * so the email comes back only if it has already succeeded, otherwise null; a failure also
     * shows a dialog through the listener.
     */
    public static String getAccountNameFromIntent(final Context context, Intent intent) {
        GoogleSignIn.getLastSignedInAccount(context);
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception ex) {
                Log.e("ContentValues", "Unable to sign in.", ex);
                ShareHelper.showExceptionDialog(ex, context);
            }
        });

        GoogleSignInAccount signInAccount = task.isSuccessful() ? task.getResult() : null;
        return (signInAccount == null) ? null : signInAccount.getEmail();
    }

    /**
     * The local file must be written before the worker is queued to upload it.
     */
    private void scheduleLocalBackup() {
        // write backup to local file
        DatabaseAdapter.backupToFile(context, true, false, getLocalBackupFile());
        // schedule upload local backup to drive
        scheduleUploadWork();
    }

    /**
     * Bar runs 0 to 100 to match ProgressRunnable's percentage; OK starts with no listener and is
     * hidden right after show, since getButton has no button before show, and restoreBackup
     * reveals it when the download ends.
     */
    private void showProgressDialog() {
        dismissProgress();

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false);

        progressDialog.setIcon(AppUtils.getInfoIcon(context));

        progressDialog.setTitle(R.string.backupDialogTitle);
        progressDialog.setMessage(context.getString(R.string.progressMessage));

        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);

        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dismissProgress();
                   }
                });

        progressDialog.show();
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    /**
     * Builds one toast line for an upload error: a Drive JSON error whose first reason is
     * storageQuotaExceeded maps to the quota title and message, other JSON errors use their
     * message detail, and anything still empty falls back to ex.getMessage().
     */
    private void showError(final Exception ex) {
        String exceptionMessage = null;
        
         if (ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails() != null) {
            GoogleJsonResponseException gex = (GoogleJsonResponseException) ex;
           List<GoogleJsonError.ErrorInfo> errorList = gex.getDetails().getErrors();
            if (errorList.size() > 0 && errorList.get(0).get("reason").equals("storageQuotaExceeded")) {
                // quota exceeded
                exceptionMessage = StringUtils.joinLinesResources(context,
                        R.string.quotaExceededTitle, R.string.quotaExceededMessage);

            } else {
                Object object =  gex.getDetails().get("message");
                if (object instanceof String) {
                    exceptionMessage = (String) object;
                }
            }
        }

        if (StringUtils.isEmpty(exceptionMessage)) exceptionMessage = ex.getMessage();

        ShareHelper.showLongToast(context, StringUtils.joinLines(StringUtils.appendSuffix(
                context, R.string.errorPrefix), exceptionMessage));
    }

    /**
     * Lists backups as rows with the description above date, bullet, time and formatted size;
     * choosing a row restores that backup and Cancel only closes the progress dialog.
     */
    private void showBackupPicker(final List<File> files) {
        ArrayAdapter adapter = new ArrayAdapter<File>(context, R.layout.simple_list_item2, android.R.id.text1, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView tv1 = (TextView) view.findViewById(android.R.id.text1);
                TextView tv2 = (TextView) view.findViewById(android.R.id.text2);

                File file = files.get(position);
                tv1.setText(file.getDescription());

                StringBuilder sb = new StringBuilder(
                        formatDate(file.getModifiedTime(), true));

                sb.append("   (");
                sb.append(FileUtils.formatFileSize(file.getSize().longValue(), true));
                sb.append(")");

                tv2.setText(sb);

                return view;
            }
        };

        if (!isActivityAlive()) {
            new AlertDialog.Builder(context)
                    .setIcon(AppUtils.getInfoIcon(context))
                    .setTitle(R.string.backupDialogTitle)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        // id is the clicked position, which is the index into files.
                        public void onClick(DialogInterface dialog, int id) {
                            // begin restore
                            restoreBackup(files.get(id));
                        }
                    })
                    .setCancelable(false)
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dismissProgress();
                        }
                    }).show();
        }
    }
}
