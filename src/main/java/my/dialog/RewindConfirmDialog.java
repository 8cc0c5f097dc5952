/*
 * Confirms rewinding the selected readable files; its getCurrentPath override, called from
 * ShowAgainDialog, opens a waiting dialog whose RewindShowListener hands a refresh task and a
 * dismiss task to AppUtils.runInBackground.
 */
package my.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.List;

class RewindConfirmDialog extends ShowAgainDialog {
    final RecentFilesFragment owner;
    /**
     * readableFiles holds the File objects collected in RecentFilesFragment.onFinish, which
     * RefreshRunnable passes on as shiftFiles.
     */
    final List readableFiles;

    RewindConfirmDialog(RecentFilesFragment owner, Activity activity, CharSequence title,
                                         CharSequence message, List readableFiles) {
        super(activity, title, message);
        this.owner = owner;
        this.readableFiles = readableFiles;
    }

    @Override
    public void getCurrentPath() {
        AppUtils.showWaitingDialog(owner.activity, new RewindShowListener(this));
    }

    static class RewindShowListener implements DialogInterface.OnShowListener {
        final RewindConfirmDialog dialog;

        RewindShowListener(RewindConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onShow(final DialogInterface di) {
            AppUtils.runInBackground(new RefreshRunnable(this), new DismissRunnable(this, di), dialog.owner.activity);
        }
    }
}
