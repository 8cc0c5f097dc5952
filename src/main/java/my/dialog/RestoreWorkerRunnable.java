/*
 * Background step that performs the restore: readBackupMeta is called with false and no versions
 * array, and a non-null return is taken as an error message. On success it marks the activity
 * dirty, sets a bit in backupFlags, saves settings, restores remote folders for older backups, and
 * from API 21 reloads read state unless only settings were restored.
 */
package my.dialog;

import android.os.Build;

import neo.maruglobal.R;

class RestoreWorkerRunnable implements Runnable {

	final RestoreProgressDialog progress;
	final String[] result;
	
	RestoreWorkerRunnable(RestoreProgressDialog progress, String[] result) {
		this.progress = progress;
		this.result = result;
	}
	
	@Override
	public void run() {
		result[0] = progress.confirm.listener.activity.readBackupMeta(progress.confirm.listener.backupFile, false, null, 
				progress.confirm.listener.settingsOnly);
		if (result[0] == null) {
			progress.confirm.listener.activity.dirty = true;
			MainActivity.backupFlags |= 0x40000000;
			MainActivity.saveSettings(progress.confirm.listener.activity);
			// E.g. a version 2 backup restored where maxRecent is 3 triggers restoreRemoteFolders;
			// a version 3 backup does not.
			if (MainActivity.maxRecent >= 3 
					&& progress.confirm.listener.versions[1] < 3) {
				ActivityBinder.restoreRemoteFolders(progress.confirm.listener.activity);
			}
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH 
					&& !progress.confirm.listener.settingsOnly) {
				// showStatus gets the yes button and the showing label, which getPosition ignores
				// while read state reloads.
				ReadStateManager.showStatus(progress.confirm.listener.activity, progress.yesButton, 
						progress.confirm.listener.activity.getString(R.string.showing));
				ReadStateManager.reloadReadState(progress.confirm.listener.activity);
			}
		}
	}

}
