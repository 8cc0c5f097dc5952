/*
 * Follow-up to RestoreWorkerRunnable that reports the outcome in the progress dialog. Non-null
 * result[0] is shown after the failure text with an ook button. On success with the checkbox
 * unticked and SD-card directories present, the SD-card backup is restored too: from the only
 * directory directly, or from one picked in RestoreDoneDialog when there are several. Otherwise
 * success is shown with a restart button.
 */
package my.dialog;

import neo.maruglobal.R;

class RestoreStatusUpdater implements Runnable {

	final RestoreProgressDialog progress;
	final String[] result;
	
	RestoreStatusUpdater(RestoreProgressDialog progress, String[] result) {
		this.progress = progress;
		this.result = result;				
	}
	
	@Override
	public void run() {
		if (result[0] == null) {
			if (!progress.isChecked() && DriveChooser.sdCardDirs.size() > 0) {
				if (DriveChooser.sdCardDirs.size() > 1) {
					progress.listEntries();
					final String[] items = PathUtils
							.getVolumeDescriptions(progress.confirm.listener.activity, DriveChooser.sdCardDirs);
					// Each item becomes path, tab, description, keeping item i aligned with
					// sdCardDirs index i, which CopyBackupRunnable relies on.
					for (int i = 0; i < items.length; i += 1) {
						items[i] = DriveChooser.sdCardDirs.get(i).getAbsolutePath()
								+ "\t" + items[i];
					}
					new RestoreDoneDialog(this, 
							progress.confirm.listener.activity, progress.confirm.listener.activity.getString(R.string.selectsdcard), 
							items, -1, null, false, true).show();
				} else {
					final String[] result2 = new String[1];
					AppUtils.runInBackground(new CopyFromDefaultStorageRunnable(this, result2), 
							new RestoreDoneUiRunnable(this, result2), progress.confirm.listener.activity);
				}
			} else {
				progress.messageView.setText(progress.confirm.listener.activity.getString(R.string.restore_suc));
				progress.setHighlight(true, progress.highlightColor);
				progress.yesButton.setText(progress.confirm.listener.activity.getString(R.string.restartme));
			}
		} else {
			progress.messageView.setText(AppUtils.formatParagraphs
					(progress.confirm.listener.activity.getString(R.string.restore_fail) + "\n\n" + result[0]));
			progress.setHighlight(true, progress.highlightColor);
			progress.yesButton.setText(progress.confirm.listener.activity.getString(R.string.ook));
		}
		// The show-again checkbox is hidden in every branch once the restore has run.
		progress.setShowAgainVisible(false);
	}
	
}
