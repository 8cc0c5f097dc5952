/*
 * Final step after an SD-card copy picked in RestoreDoneDialog: opens a RestartDialog with the
 * success text, result[0] and a restart button, reaching the activity and title through the
 * updater, progress, confirm and listener chain.
 */
package my.dialog;

import neo.maruglobal.R;

class RestoreDoneRunnable implements Runnable {

	final RestoreDoneDialog doneDialog;
	final String[] result;
	
	RestoreDoneRunnable(RestoreDoneDialog doneDialog, String[] result) {
		this.doneDialog = doneDialog;
		this.result = result;
	}

	@Override
	public void run() {
		new RestartDialog(
				this, doneDialog.updater.progress.confirm.listener.activity,
					doneDialog.updater.progress.confirm.listener.title, 
						AppUtils.formatParagraphs(doneDialog.updater.progress.confirm
									.listener.activity.getString(R.string.restore_suc)
									+ "\n\n" + result[0]), 
						doneDialog.updater.progress.confirm.listener.activity.getString(R.string.restartme), 
							false, false).getIndex();
	}

}
