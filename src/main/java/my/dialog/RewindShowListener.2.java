package my.dialog;

import android.content.DialogInterface;

class RewindShowListener implements DialogInterface.OnShowListener {
    final RewindConfirmDialog dialog;

    RewindShowListener(RewindConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface di) {
        // The refresh is the background work; dismissing the dialog is passed as the follow-up
        // runnable.
        AppUtils.runInBackground(new RefreshRunnable(this), new DismissRunnable(this, di), dialog.owner.activity);
    }
}
