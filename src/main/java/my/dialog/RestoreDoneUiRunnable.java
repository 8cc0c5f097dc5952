/*
 * Follow-up to CopyFromDefaultStorageRunnable that updates the existing progress dialog in place:
 * success text with result[0], highlight on, and the button relabelled restartme so getPosition
 * then restarts the app.
 */
package my.dialog;

import neo.maruglobal.R;

class RestoreDoneUiRunnable implements Runnable {

	final RestoreStatusUpdater updater;
	final String[] result;
	
	RestoreDoneUiRunnable(RestoreStatusUpdater updater, String[] result) {
		this.updater = updater;
		this.result = result;
	}
	
	@Override
	public void run() {
		updater.progress.messageView.setText(AppUtils.formatParagraphs
				(updater.progress.confirm.listener.activity.getString(R.string.restore_suc) + "\n\n" + result[0]));
		updater.progress.setHighlight(true, updater.progress.highlightColor);
		updater.progress.yesButton.setText(updater.progress.confirm.listener.activity.getString(R.string.restartme));
	}

}
