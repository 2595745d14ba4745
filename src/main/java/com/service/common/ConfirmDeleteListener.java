/*
 * Runs the confirmed group delete: the owner's listener, cast to OnGroupEditListener, deletes
 * owner.groupId, and the owner's activity refreshes only when that returns true.
 */
package com.service.common;

import android.content.DialogInterface;

 class ConfirmDeleteListener implements DialogInterface.OnClickListener {
     final GroupNeutralListener owner;

     ConfirmDeleteListener(GroupNeutralListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        boolean ok = ((AppUtils.OnGroupEditListener) owner.listener).onDeleteGroup(owner.groupId);
        if (ok) {
            AppUtils.refreshIfNeeded(owner.activity);
        }
    }
}
