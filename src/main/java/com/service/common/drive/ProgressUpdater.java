/*
 * Reacts to one download progress callback on the UI thread. While media is still arriving it
 * posts a ProgressRunnable to move the bar; when the download completes it sets the bar to 100 and
 * replaces the dialog message with a summary of the backup: description, date and time, and size.
 * It reads progressDialog and the date formats from DriveBackup, so it relies on restore having
 * opened the dialog and loaded those formats.
 */
package com.service.common.drive;

import app.share.StringUtils;

import com.service.common.R;
import com.service.common.file.FileUtils;

class ProgressUpdater implements Runnable {
    final DownloadProgressListener listener;
    final  com.google.api.client.googleapis.media.MediaHttpDownloader event;

    ProgressUpdater(DownloadProgressListener listener, com.google.api.client.googleapis.media.MediaHttpDownloader event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        // Download states other than these two change nothing.
        switch (event.getDownloadState()) {
            case MEDIA_IN_PROGRESS:
                listener.backup.activity.runOnUiThread(new ProgressRunnable(this));
                break;
            case MEDIA_COMPLETE:
                StringBuilder sb = new StringBuilder(listener.backup.context.getString(R.string.downloadCompleteTitle));
                sb.append(listener.backup.context.getString(R.string.downloadCompleteDetail));
                // The description line is left out when it equals backupTag.
                if (! StringUtils.equalsNullSafe(listener.file.getDescription(), DriveBackup.backupTag))
                    sb.append("\n   \u2022 ").append(listener.file.getDescription());

                sb.append("\n   \u2022 ")
                        .append(listener.backup.formatDate(listener.file.getModifiedTime(), false))
                        .append("\n   \u2022 ")
                        .append(FileUtils.formatFileSize(listener.file.getSize().longValue(), true));

                // download compleate, set progress 100%
                listener.backup.progressDialog.setProgress(100);
                listener.backup.progressDialog.setMessage(sb.toString());
                break;
        }
    }
}
