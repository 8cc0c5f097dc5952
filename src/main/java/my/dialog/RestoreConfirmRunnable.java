/*
 * Follow-up to LoadBackupRunnable that decides whether the backup can be restored. It dismisses
 * the shown dialog, then stops with a message if no metadata was read, if the backup needs a newer
 * API level on a pre-Lollipop device, or if its format version exceeds MainActivity.maxRecent.
 * Otherwise it opens RestoreProgressDialog, which keeps this runnable to reach the listener's
 * activity, file and versions.
 */
package my.dialog;

import android.content.DialogInterface;
import android.os.Build;

import neo.maruglobal.R;

class RestoreConfirmRunnable implements Runnable {

	final RestoreOnShowListener listener;
	final DialogInterface d;
	
	RestoreConfirmRunnable(RestoreOnShowListener listener, DialogInterface di) {
		this.listener = listener;
		d = di;
	}
	
	@Override
	public void run() {
		d.dismiss();
		if (listener.backupInfo == null) {
			new ShowAgainDialog(
					listener.activity, listener.activity.getString(R.string.restore), 
						listener.activity.getString(R.string.restore_fail2), 
						listener.activity.getString(R.string.closefile),
						false, false).getIndex();
			return;
		}
		// versions[0] is compared as an API level and only below Lollipop: an API 19 device with a
		// backup at 21 stops here, while an API 21 device with a backup at 23 goes on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < listener.versions[0]) {
			new ShowAgainDialog(
					listener.activity, listener.activity.getString(R.string.restore), 
						listener.activity.getString(R.string.restore_fail3), 
						listener.activity.getString(R.string.closefile),
						false, false).getIndex();
			return;
		}
		// versions[1] is the backup format version, shown as e.g. 3.0; the message puts it in {0}
		// and maxRecent in {1}.
		if (MainActivity.maxRecent < listener.versions[1]) {
			new ShowAgainDialog(
					listener.activity, listener.activity.getString(R.string.restore), 
						listener.activity.getString(R.string.restore_fail4)
								.replace("{0}", String.valueOf(listener.versions[1]))
								.replace("{1}", String.valueOf(MainActivity.maxRecent)), 
						listener.activity.getString(R.string.closefile),
						false, false).getIndex();
			return;
		}
		// The message lists backup type, format version and API level, then backupInfo; the last
		// argument keeps only bits 8 to 15 of showLast.
		final RestoreProgressDialog dialog = new RestoreProgressDialog(
				this, listener.activity,
				listener.title, AppUtils.formatParagraphs(listener.activity.getString(R.string.restorestart) + "\n\n"
									+ listener.activity.getString(R.string.backtype) + ": "
									+ (listener.settingsOnly ? listener.activity.getString(R.string.restore_settings) 
											: listener.activity.getString(R.string.restore_all)) 
									+ "\n" + listener.activity.getString(R.string.backuver) + ": " 
									+ listener.versions[1] + ".0" 
									+ "\nAOS: " + listener.versions[0]
									+ "\n" + listener.backupInfo), 
							listener.activity.getString(R.string.execute), 
							false, false, true, null, false, 
							MainActivity.showLast & 0xff00); 
		dialog.setContent(listener.activity.getString(R.string.restoresdcard), false);
		dialog.getIndex();
	}

}
