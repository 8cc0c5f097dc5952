package my.dialog;

import android.app.Activity;
import android.net.Uri;

import java.io.File;

class ImageRecycleViewHorizontal$DeleteCallback extends FileDeleteHelper {
    final ImageRecycleViewHorizontal host;
    final File target;
    final Uri uri;
    final boolean closeAfter;

    /**
     * The superclass receives target, but the stored target field is the file argument, which
     * DeleteCheckRunnable uses.
     */
    ImageRecycleViewHorizontal$DeleteCallback(ImageRecycleViewHorizontal host, Activity activity, File target, boolean localHistory, Uri uri, File file, boolean closeAfter) {
        super(activity, target, localHistory);
        this.host = host;
        this.uri = uri;
        this.target = file;
        this.closeAfter = closeAfter;
    }

    @Override
    public void onDeleteConfirmed() {
        this.host.loadUri(this.uri, true);
    }

    @Override
    public void onCloseRequested(boolean deleted) {
        if (deleted) {
            FileDeleteHelper.showCloseOptions(this.host, this.closeAfter);
        }
        // Close, cancel and rewind all reset host.closing so another close can start.
        this.host.closing = false;
    }

    @Override
    public void onCancelled() {
        // Cancelling still runs the bookmark removal check behind a waiting dialog.
        AppUtils.runWithWaitingDialog(this.host, new ImageRecycleViewHorizontal$DeleteCallback$DeleteCheckRunnable(this));
        this.host.closing = false;
    }

    @Override
    public void onRewindRequested() {
        this.host.loadUri(this.uri, false);
        this.host.closing = false;
    }
}
