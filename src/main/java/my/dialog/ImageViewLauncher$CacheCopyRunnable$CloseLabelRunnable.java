package my.dialog;

import neo.maruglobal.R;

class ImageViewLauncher$CacheCopyRunnable$CloseLabelRunnable implements Runnable {
    final ImageViewLauncher$CacheCopyRunnable copier;

    ImageViewLauncher$CacheCopyRunnable$CloseLabelRunnable(ImageViewLauncher$CacheCopyRunnable copiver) {
        this.copier = copiver;
    }

    @Override
    public void run() {
        // With the close label set, the button's next click finishes the launcher.
        this.copier.button.setText(this.copier.activity.getString(R.string.closefile));
    }
}
