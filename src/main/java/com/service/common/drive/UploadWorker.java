/*
 * When run by WorkManager, uploads every file in the app's files directory whose name starts with
 * "backup@" through DriveBackup. The run succeeds only if every such upload succeeded. A failed
 * upload does not stop the loop, so the remaining files are still tried. An exception shows a
 * dialog and ends the run as a failure.
 */
package com.service.common.drive;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.share.ShareHelper;

import java.io.File;

public class UploadWorker extends Worker {

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        if (allBackupsUploaded(getApplicationContext())) {
            return Result.success();
        } else {
            return Result.failure();
        }
    }

    /**
     * A file deleted after the listing counts as uploaded. For example, "backup@abc" gives "abc".
     */
    private static boolean uploadBackupFile(Context context, File file) {
        if (!file.exists()) return true;

        // the part of the file name after "backup@" is the account name
        DriveBackup backup = new DriveBackup(context, file.getName().substring("backup@".length()));
        return backup.uploadLocalFile(file);
    }

    public boolean allBackupsUploaded(Context context) {
        try {
            File dir = context.getFilesDir();

            if (dir != null) {
                boolean uploaded = true;

                File[] files = dir.listFiles();

                if (files != null) {
                    for (File file : files) {
                        if (file.getName().startsWith("backup@") && !uploadBackupFile(context, file)) {
                            uploaded = false;
                        }
                    }
                }

                return uploaded;
            }
        }
        catch (Exception e) {
            ShareHelper.showExceptionDialog(e, context);
            return false;
        }

        // Reached only when getFilesDir returned null, which counts as nothing to upload.
        return true;
    }

}
