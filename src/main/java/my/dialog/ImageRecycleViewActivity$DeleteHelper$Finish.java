package my.dialog;

/**
 * Removes bookmarks for the target. On success, it marks the owner deleted and reopens the uri.
 */
class ImageRecycleViewActivity$DeleteHelper$Finish implements Runnable {
    final ImageRecycleViewActivity$DeleteHelper helper;

    ImageRecycleViewActivity$DeleteHelper$Finish(ImageRecycleViewActivity$DeleteHelper imagerecycleviewactivity_deletehelper) {
        super();
        helper = imagerecycleviewactivity_deletehelper;
    }

    @Override
    public void run() {
        if (AppUtils.removeBookmarksAndReport(helper.target, helper.owner)) {
            helper.owner.deleted = true;
            MainActivity.busy = true;
            helper.owner.openUri(helper.uri, true);
        } else {
            // Posted with runOnUiThread so the toast shows on the UI thread, whichever thread runs
            // this.
            helper.owner.runOnUiThread(new ImageRecycleViewActivity$DeleteHelper$Finish$Notify(this));
        }
    }
}
