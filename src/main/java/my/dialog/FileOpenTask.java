/*
 * Finds the file after source, possibly a remote one, and opens it, or reports that there is none.
 * run calls findNextFileOrRemote on the current thread, then posts OpenFileRunnable or
 * NoNextToastRunnable to the UI thread, and both read this task's fields. When
 * MainActivity.showDelete is non-negative, the user is asked before opening and the not-found
 * toast is skipped. openMode may be copied into activity.currentPosition before the next file
 * opens.
 */
package my.dialog;

import android.os.Build;

import java.io.File;

import neo.maruglobal.R;

class FileOpenTask implements Runnable {

	final boolean useFileOperation;
	final MainActivity activity;
	final File source;
	final String extension;
	final String category;
	final int openMode;
	
	FileOpenTask(MainActivity context, File src, String ext, String cat, 
			boolean fileOperation, int mode) {
		activity = context;
		source = src;
		extension = ext;
		category = cat;
		useFileOperation = fileOperation;
		openMode = mode;
	}
	
	@Override
	public void run() {
		final File next = activity
				.findNextFileOrRemote(source, extension, category, false, useFileOperation);
		// isDestroyed exists only from API 17, hence the version guard; a destroyed activity gets
		// no follow-up.
		if (Build.VERSION.SDK_INT > 16 && activity.isDestroyed())
			return;
		if (next != null) {
			if (MainActivity.showDelete >= 0) {
				ProgressHelper.dismissAll();
				// A NullPointerException from openQuestion is swallowed so that busy is still set
				// afterwards.
				try {
					activity.openQuestion(next, null, activity.getString(R.string.nextopen), true);
				} catch (NullPointerException ignored) {
					
				}
				MainActivity.busy = true;
			} else {
                // set current position, then open the next file
                final String nextExtension = AppUtils.getFileExtensionLower(next.getName());
                final boolean nextIsText = AppUtils.isTextExt(nextExtension);
                // Modes 2 and 6 carry over only when a text file (by category or extension) moves
                // to text or epub, e.g. a txt followed by an epub keeps mode 2; mode 4 carries
                // over only when neither file is text.
                if (openMode == 2) {
                    if (("text".equals(category) || AppUtils.isTextExt(extension))
                            && (nextIsText || "epub".equals(nextExtension))) {
                        activity.currentPosition = 2;
                    }
                } else if (openMode == 6) {
                    if (("text".equals(category) || AppUtils.isTextExt(extension))
                            && (nextIsText || "epub".equals(nextExtension))) {
                        activity.currentPosition = 6;
                    }
                } else if (openMode == 4 && !AppUtils.isTextExt(extension) && !nextIsText) {
                    activity.currentPosition = 4;
                }
				activity.runOnUiThread(new OpenFileRunnable(this, next));
			}
		} else {
			// With no next file, page 0 with a file list gets openFile(null); on any other page
			// busy is set and the progress dialogs are dismissed.
			if (MainActivity.pager.getCurrentItem() == 0 && MainActivity.fileList != null)
				MainActivity.fileList.openFile(null);
			else {
				MainActivity.busy = true;
				ProgressHelper.dismissAll();
			}
			if (MainActivity.showDelete < 0) {
				activity.runOnUiThread(new NoNextToastRunnable(this));
				// TTS is stopped so speech does not run on past the last file.
				if (TextPageView.tts != null)
					TextPageView.tts.stop();
			}
		}
	}
}
