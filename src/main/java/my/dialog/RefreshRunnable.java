package my.dialog;

class RefreshRunnable implements Runnable {
    final RewindShowListener listener;

    RefreshRunnable(RewindShowListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // readableFiles are passed as shiftFiles, so their positions are reset to the start.
        listener.dialog.owner.onFilesChanged(null, listener.dialog.readableFiles);
    }
}
