package my.dialog;

import android.app.Activity;
import android.widget.Toast;

import neo.maruglobal.R;

class ImageRecycleViewHorizontal$DeleteCallback$DeleteFailedToast implements Runnable {
    final ImageRecycleViewHorizontal$DeleteCallback$DeleteCheckRunnable check;

    ImageRecycleViewHorizontal$DeleteCallback$DeleteFailedToast(ImageRecycleViewHorizontal$DeleteCallback$DeleteCheckRunnable check) {
        super();
        this.check = check;
    }

    @Override
    public void run() {
        // Posted with runOnUiThread by DeleteCheckRunnable; Toast duration 1 is LENGTH_LONG.
        Activity activity = this.check.callback.host;
        Toast.makeText(activity, activity.getString(R.string.notdeleted), 1).show();
    }
}
