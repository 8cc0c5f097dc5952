/*
 * Background step that reads the backup's metadata, passing listener.versions along and storing
 * the returned description in listener.backupInfo for RestoreConfirmRunnable.
 */
package my.dialog;

class LoadBackupRunnable implements Runnable {

	final RestoreOnShowListener listener;
	
	LoadBackupRunnable(RestoreOnShowListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void run() {
		listener.backupInfo = listener.activity.readBackupMeta(listener.backupFile, true, 
				listener.versions, listener.settingsOnly);
	}

}
