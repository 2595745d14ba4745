package com.service.common.drive;

import b.b.b.a.b.e.b_2;

import com.google.api.services.drive.model.File;

/**
 * Download events come from the download thread, so the UI handling is posted to the activity's UI
 * thread.
 */
class DownloadProgressListener implements b_2 {
    final DriveBackup backup;
    final File file;

    DownloadProgressListener(DriveBackup backup, File file) {
        this.backup = backup;
        this.file = file;
    }

    @Override
    public void a(b.b.b.a.b.e.a_2 downloadEvent) {
        backup.activity.runOnUiThread(new ProgressUpdater(this, downloadEvent));
    }
}
