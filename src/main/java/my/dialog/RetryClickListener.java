package my.dialog;

import android.preference.Preference;

class RetryClickListener implements Preference.OnPreferenceClickListener {

	final CheckFailedRunnable runnable;

	RetryClickListener(CheckFailedRunnable runnable) {

		this.runnable = runnable;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Marks ratingDone and saves before leaving for the store. Returning false keeps default
		// click handling.
		MainActivity.ratingDone = true;
		MainActivity.saveSettings(runnable.task.activity);
		AppUtils.openMaruglobalStore(runnable.task.activity);
		return false;
	}
}
