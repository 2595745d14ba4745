/*
 * Handles the delete button of the group edit dialog by opening a second, confirming dialog. Its
 * OK button hands this object to ConfirmDeleteListener, which reads activity, listener and groupId
 * from these fields. The title field is that dialog's title, which showGroupEditDialog fills with
 * the group's current name; cancel only closes.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

 class GroupNeutralListener implements DialogInterface.OnClickListener {
    final Activity activity;
     final String title;
     final AppUtils.OnGroupCreateListener listener;
     final long groupId;

     GroupNeutralListener(Activity activity, String title, AppUtils.OnGroupCreateListener listener, long groupId) {
        this.activity = activity;
        this.title = title;
        this.listener = listener;
        this.groupId = groupId;
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setIcon(AppUtils.getAppIcon(activity))
                .setMessage(R.string.com_deleteRecord_2)
                .setPositiveButton(android.R.string.ok, new ConfirmDeleteListener(GroupNeutralListener.this))
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
