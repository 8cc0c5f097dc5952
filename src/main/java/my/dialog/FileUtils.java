/*
 * Copies a storage's remote file into its local copy, first asking the user through a
 * ShowAgainDialog unless the call is silent or preset, and reports the outcome in result[0] before
 * done runs. It also throttles the viewers' next/previous shortcut keys by remembering when the
 * last one arrived.
 */
package my.dialog;

import android.app.Activity;

import java.io.File;

import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import neo.maruglobal.R;

/**
 * Opening files of saved storages through their local copies, and the viewers' shortcut guard.
 */
class FileUtils {
	/** The copy is done and the file can be opened. */
	static int RESULT_ACCEPT = StorageRegistry.RESULT_SUCCESS;
	/** Set by the caller before askBeforeOpen: copy without asking. */
	static int RESULT_PRESET = 4;

	/**
	 * Uptime in ms of the last shortcut seen by consumeShortcut, read and written only under the
	 * class lock that method holds.
	 */
	private static long lastShortcut;

	/**
	 * Asks whether to copy remote to file (unless result[0] is RESULT_PRESET), copies it and runs
	 * done with result[0] RESULT_ACCEPT on success.
	 */
	static void askBeforeOpen(final MainActivity activity, final RemoteFile remote, final File file, final int[] result,
							  final Runnable done, boolean silent) {
		// A silent call or a preset answer skips the question and goes straight to the copy.
		if (silent || result[0] == RESULT_PRESET) {
			StorageRegistry.syncRemoteFile(activity, remote, file, result, done, silent);
			return;
		}
		new ShowAgainDialog(activity, activity.getString(R.string.confirmexecute),
				AppUtils.formatSize(remote.size()) + "\n\n" + remote.name()) {
			@Override
			public void getCurrentPath() {
				StorageRegistry.syncRemoteFile(activity, remote, file, result, done, false);
			}

			@Override
			public void getUri() {
				// The cancel path marks result[0] as RESULT_CANCELLED before done runs, so done
				// can tell a refusal from a copy.
				result[0] = StorageRegistry.RESULT_CANCELLED;
				done.run();
			}
		}.getIndex();
	}

	/** True when the last next/previous shortcut came less than delayShort ms ago; the key is then dropped. */
	static synchronized boolean consumeShortcut(Activity activity) {
		long now = android.os.SystemClock.uptimeMillis();
		boolean tooSoon = now - lastShortcut < StorageConstants.delayShort;
		// The time is updated even when the key is dropped. Keys arriving closer together than
		// delayShort therefore keep being dropped until a gap longer than delayShort occurs.
		lastShortcut = now;
		return tooSoon;
	}
}
