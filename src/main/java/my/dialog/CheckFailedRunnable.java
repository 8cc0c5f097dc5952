/*
 * Runs on the UI thread when the version check fails: it sets the preference summary to the
 * check-failure text and installs a RetryClickListener on it.
 */
package my.dialog;

import neo.maruglobal.R;

class CheckFailedRunnable implements Runnable {

	final VersionCheckTask task;

	CheckFailedRunnable(VersionCheckTask task) {

		this.task = task;
	}

	@Override
	public void run() {

		task.preference.setSummary(task.activity.getString(R.string.checkfail));
		task.preference.setOnPreferenceClickListener(new RetryClickListener(this));
	}
}
