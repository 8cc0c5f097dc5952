/*
 * Rebuilds the owner fragment's list, passing the dialog's readable files as shiftFiles so their
 * saved records are rewritten.
 */
package my.dialog;

class RefreshRunnable implements Runnable {
    final RewindConfirmDialog.RewindShowListener listener;

    RefreshRunnable(RewindConfirmDialog.RewindShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.dialog.owner.onFilesChanged(null, listener.dialog.readableFiles);
    }
}
