/*
 * Runs on the UI thread after a successful fetch and passes the fetched version to the activity's
 * preference update.
 */
package my.dialog;

class VersionReadyRunnable implements Runnable {

	final VersionCheckTask task;
	final String version;

	VersionReadyRunnable(VersionCheckTask task, String version) {

		this.task = task;
		this.version = version;
	}

	@Override
	public void run() {

		task.activity.updateVersionPreference(task.preference, task.key, version);
	}
}
