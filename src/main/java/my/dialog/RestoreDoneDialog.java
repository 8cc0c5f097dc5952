/*
 * Volume picker used when several SD-card directories exist. Choosing one runs CopyBackupRunnable
 * in the background with RestoreDoneRunnable as the follow-up.
 */
package my.dialog;

import android.app.Activity;

class RestoreDoneDialog extends ChoiceDialog {

	final RestoreStatusUpdater updater;
	
	RestoreDoneDialog(RestoreStatusUpdater statusUpdater, Activity context, String title,
                      String[] items,
                      int selected, String checked, boolean settings, boolean separators) {
		super(context, title, items, selected, checked, settings, separators);
		updater = statusUpdater;
	}

	@Override
	public void onItemSelected() {
		// A fresh array per choice keeps the copy's text apart from the main restore result.
		final String[] result2 = new String[1];
		AppUtils.runInBackground(new CopyBackupRunnable(this, result2), 
				new RestoreDoneRunnable(this, result2), updater.progress.confirm.listener.activity);
	}

}
