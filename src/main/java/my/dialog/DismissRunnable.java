/*
 * Passed with RefreshRunnable to AppUtils.runInBackground; when run, it ends action mode on the
 * activity reached through listener.dialog.owner, then dismisses the waiting dialog it holds.
 */
package my.dialog;

import android.content.DialogInterface;

class DismissRunnable implements Runnable {
    final RewindConfirmDialog.RewindShowListener listener;
    final DialogInterface dialogInterface;

    DismissRunnable(RewindConfirmDialog.RewindShowListener rewindShowListener, DialogInterface dialogInterface) {
        this.listener = rewindShowListener;
        this.dialogInterface = dialogInterface;
    }

    @Override
    public void run() {
        listener.dialog.owner.activity.endActionMode();
        AppUtils.dismissSafely(dialogInterface);
    }
}
