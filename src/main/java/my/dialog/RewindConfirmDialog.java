package my.dialog;

import android.app.Activity;

import java.util.List;

/**
 * Confirmation for rewinding readableFiles. Accepting it runs the rewind behind a waiting dialog.
 */
class RewindConfirmDialog extends ShowAgainDialog {
    final RecentFilesFragment owner;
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
}
