/*
 * Shows the not-Drive message in warning color when the replace-mode token request throws.
 */
package my.dropbox;

import neo.maruglobal.R;

class ShowNotGDriveError implements Runnable {
	final TokenAuthTask task;

	ShowNotGDriveError(TokenAuthTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.statusText.setTextColor(task.activity.getResources()
				.getColor(R.color.warn_text));
		task.activity.statusText.setText(R.string.addnotgdrive);
	}
}
