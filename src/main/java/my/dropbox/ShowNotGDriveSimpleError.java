/*
 * Shows the not-Drive message in warning color when the add-mode token request throws.
 */
package my.dropbox;

import neo.maruglobal.R;

class ShowNotGDriveSimpleError implements Runnable {
	final TokenAuthSimpleTask task;

	ShowNotGDriveSimpleError(TokenAuthSimpleTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		task.activity.statusText.setTextColor(task.activity.getResources()
				.getColor(R.color.warn_text));
		task.activity.statusText.setText(R.string.addnotgdrive);
	}
}
