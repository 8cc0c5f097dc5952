package my.dialog;

import android.widget.Toast;

import neo.maruglobal.R;

/**
 * Tells the user the target was not deleted, using a long toast.
 */
class ImageRecycleViewActivity$DeleteHelper$Finish$Notify implements Runnable {
    final ImageRecycleViewActivity$DeleteHelper$Finish finish;

    ImageRecycleViewActivity$DeleteHelper$Finish$Notify(ImageRecycleViewActivity$DeleteHelper$Finish imagerecycleviewactivity_deletehelper_finish) {
        super();
        finish = imagerecycleviewactivity_deletehelper_finish;
    }

    @Override
    public void run() {
        Toast.makeText(finish.helper.owner, finish.helper.owner.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
    }
}
