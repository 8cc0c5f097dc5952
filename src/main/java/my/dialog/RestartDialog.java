/*
 * Keeps the RestoreDoneRunnable that created it, so that getPosition can walk back through the
 * restore objects to the main activity and restart it.
 */
package my.dialog;

import android.app.Activity;

/**
 * Last restore dialog. Its button restarts the app regardless of anything else.
 */
class RestartDialog extends ShowAgainDialog {

	final RestoreDoneRunnable doneRunnable;
	
	RestartDialog(RestoreDoneRunnable runnable, Activity context, CharSequence url,
                  CharSequence msg,
                  CharSequence proceed, boolean withCamera, boolean withFile) {
		super(context, url, msg, proceed, withCamera, withFile);
		doneRunnable = runnable;
	}
	
	@Override
	public void getPosition() {
		listEntries();
		// Each restore object holds the one that created it, and this chain leads back to the
		// activity.
		doneRunnable.doneDialog.updater.progress
				.confirm.listener.activity.restartApp(null);
	}

}
