package my.dialog;

class ImageRecycleViewHorizontal$DeleteCallback$DeleteCheckRunnable implements Runnable {
    final ImageRecycleViewHorizontal$DeleteCallback callback;

    ImageRecycleViewHorizontal$DeleteCallback$DeleteCheckRunnable(ImageRecycleViewHorizontal$DeleteCallback callback) {
        this.callback = callback;

    }

    @Override
    public void run() {
        // On success the host is flagged reserved and MainActivity busy before the uri is
        // reloaded; on failure only a toast is shown.
        if (AppUtils.removeBookmarksAndReport(this.callback.target, this.callback.host)) {
            this.callback.host.reserved = true;
            MainActivity.busy = true;
            this.callback.host.loadUri(this.callback.uri, true);
            return;
        }
        this.callback.host.runOnUiThread(new ImageRecycleViewHorizontal$DeleteCallback$DeleteFailedToast(this));
    }
}
