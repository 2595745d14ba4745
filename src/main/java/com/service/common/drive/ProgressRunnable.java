/*
 * Moves the progress bar to the downloader's progress as a truncated percentage, so 0.375 shows as
 * 37.
 */
package com.service.common.drive;

class ProgressRunnable implements Runnable {
    final ProgressUpdater updater;

    ProgressRunnable(ProgressUpdater updater) {
        this.updater = updater;
    }

    @Override
    public void run() {
        updater.listener.backup.progressDialog.setProgress((int) (updater.event.getProgress() * 100));
    }
}
