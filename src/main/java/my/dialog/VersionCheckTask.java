/*
 * Fetches "/ver.txt" through fetchRemoteConfig and stores MainActivity.latestVersion as the
 * current date in yyyyMMdd form, a slash, and the fetched text. The preference update is then
 * posted to the UI thread with VersionReadyRunnable. On IOException, CheckFailedRunnable is posted
 * instead; no other exception is caught.
 */
package my.dialog;

import android.preference.Preference;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

class VersionCheckTask implements Runnable {

	final PrefActivity activity;
	final Preference preference;
	final String key;

	VersionCheckTask(PrefActivity activity, Preference preference, String key) {

		this.activity = activity;
		this.preference = preference;
		this.key = key;
	}

	@Override
	public void run() {

		try {
			String version = PrefActivity.fetchRemoteConfig(activity, "/ver.txt");
			// The date prefix is set only after a successful fetch, so a failure leaves
			// latestVersion as it was.
			MainActivity.latestVersion = new SimpleDateFormat("yyyyMMdd").format(new Date())+"/"+version;
			activity.runOnUiThread(new VersionReadyRunnable(this, version));
		}
		catch(IOException ignored) {
			activity.runOnUiThread(new CheckFailedRunnable(this));
		}
	}
}
