package my.dialog;

import android.content.DialogInterface;

class DialogConfirmTask implements Runnable {

	final DialogInterface dialog;
	final ConfirmDialogShowListener showListener;

	DialogConfirmTask(ConfirmDialogShowListener listener, DialogInterface dialog) {
		this.showListener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		try {
			this.showListener.textView.textSource.init();
		}
		catch (Exception e) {
			// A failing text source loads nothing and closes the dialog.
			AppUtils.dismissSafely(this.dialog);
			return;
		}

		ConfirmDialogShowListener listener = this.showListener;
		TextPageView view = listener.textView;
		int offset;
		// toStart loads from offset 0 and clears the activity's rewindPending. Otherwise -1 goes to
		// both currentCharOffset and load, and rewindPending stays as it was.
		if (listener.toStart) {
			offset = 0;
			view.currentCharOffset = 0;
			view.activity.rewindPending = false;
		} else {
			offset = -1;
			view.currentCharOffset = -1;
		}
		view.load(offset, null);
		AppUtils.dismissSafely(this.dialog);
	}
}
