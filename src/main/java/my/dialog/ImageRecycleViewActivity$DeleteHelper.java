package my.dialog;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

/**
 * Routes FileDeleteHelper callbacks back to the owning activity. Every path except a confirmed
 * delete clears owner.deleting.
 */
class ImageRecycleViewActivity$DeleteHelper extends FileDeleteHelper {

    final ImageRecycleViewActivity owner;
    final Uri uri;
    final java.io.File target;
    final boolean closeOnly;

    ImageRecycleViewActivity$DeleteHelper(ImageRecycleViewActivity owner, Activity ctx, File archiveFile, boolean deletePhysical, Uri uri, File target, boolean closeOnly) {
        super(ctx, archiveFile, deletePhysical);
        this.owner = owner;
        this.uri = uri;
        this.target = target;
        this.closeOnly = closeOnly;
    }

    @Override
    public void onDeleteConfirmed() {
        this.owner.openUri(this.uri, true);
    }

    @Override
    public void onCloseRequested(boolean isArchived) {
        if (isArchived) FileDeleteHelper.showCloseOptions(this.owner, this.closeOnly);
        this.owner.deleting = false;
    }

    @Override
    public void onCancelled() {
        // Bookmark removal runs under a waiting dialog. deleting is cleared here, without waiting
        // for it.
        AppUtils.runWithWaitingDialog(this.owner, new ImageRecycleViewActivity$DeleteHelper$Finish(this));
        this.owner.deleting = false;
    }

    @Override
    public void onRewindRequested() {
        this.owner.openUri(this.uri, false);
        this.owner.deleting = false;
    }
}
