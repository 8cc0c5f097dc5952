/*
 * Starts the restore flow once the confirmation dialog is shown and holds the state the later
 * steps share. onShow runs LoadBackupRunnable in the background with RestoreConfirmRunnable as the
 * follow-up. RestoreWorkerRunnable later reads versions[1] from here.
 */
package my.dialog;

import android.content.DialogInterface;

import java.io.File;

class RestoreOnShowListener implements DialogInterface.OnShowListener {

	final MainActivity activity;
	final File backupFile;
	final String title;
	final boolean settingsOnly;
	int[] versions;
	String backupInfo;
	
	RestoreOnShowListener(MainActivity context, File file, boolean settings, String dialogTitle) {
		activity = context;
		backupFile = file;
		settingsOnly = settings;
		title = dialogTitle;
		versions = new int[3];
	}
	
	@Override
	public void onShow(DialogInterface d) {
		AppUtils.runInBackground(new LoadBackupRunnable(this), 
				new RestoreConfirmRunnable(this, d), activity);
	}

}
