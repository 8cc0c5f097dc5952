/*
 * Carries the activity and account link from DriveAuth.getDrive onto the UI thread, where run
 * builds a ReauthDialog with the invalid-token warning and calls getIndex.
 */
package my.dropbox;

import android.app.Activity;

import neo.maruglobal.R;

final class ReauthRunnable implements Runnable {
    final Activity activity;
    final String account;

    ReauthRunnable(Activity activity, String account) {
        this.activity = activity;
        this.account = account;
    }

    @Override
    public void run() {
        new ReauthDialog(this, activity, activity.getString(R.string.warning),
                activity.getString(R.string.tokeninvalid), activity.getString(R.string.reauth)).getIndex();
    }
}
