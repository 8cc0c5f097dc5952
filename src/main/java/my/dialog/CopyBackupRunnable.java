/*
 * Background step that restores the SD-card backup from the volume picked in RestoreDoneDialog,
 * passing the shared one-element result array that RestoreDoneRunnable later shows.
 */
package my.dialog;

class CopyBackupRunnable implements Runnable {

	final RestoreDoneDialog doneDialog;
	final String[] result;
	
	CopyBackupRunnable(RestoreDoneDialog doneDialog, String[] result) {
		this.doneDialog = doneDialog;
		this.result = result;
	}

	@Override
	public void run() {
		// selectedPosition indexes DriveChooser.sdCardDirs directly, because RestoreStatusUpdater
		// builds the picker items in that same order.
		ActivityBinder.restoreSdcardBackup(
				DriveChooser.sdCardDirs
						.get(doneDialog.selectedPosition).getAbsolutePath(),
						result, doneDialog.updater.progress.confirm.listener.activity);
	}

}
