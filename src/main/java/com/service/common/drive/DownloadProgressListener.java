/*
 * Receives download progress callbacks, which arrive on the thread doing the download, and hands
 * each one to a ProgressUpdater run on the UI thread of the DriveBackup's activity, together with
 * the Drive file being restored.
 */
package com.service.common.drive;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;

import com.google.api.services.drive.model.File;

class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
    final DriveBackup backup;
    final File file;

    DownloadProgressListener(DriveBackup backup, File file) {
        this.backup = backup;
        this.file = file;
    }

    @Override
    public void progressChanged(MediaHttpDownloader downloadEvent) {
        backup.activity.runOnUiThread(new ProgressUpdater(this, downloadEvent));
    }
}
