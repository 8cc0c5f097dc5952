/*
 * Background step used when exactly one SD-card directory exists: restores the SD-card backup from
 * DriveChooser.sdCardDirs index 0, sharing its result array with RestoreDoneUiRunnable.
 */
package my.dialog;

class CopyFromDefaultStorageRunnable implements Runnable {

	final RestoreStatusUpdater updater;
	final String[] result;
	
	CopyFromDefaultStorageRunnable(RestoreStatusUpdater updater, String[] result) {
		this.updater = updater;
		this.result = result;
	}
	
	@Override
	public void run() {
		ActivityBinder.restoreSdcardBackup(
				DriveChooser.sdCardDirs.get(0).getAbsolutePath(), result,
				updater.progress.confirm.listener.activity);
	}

}
