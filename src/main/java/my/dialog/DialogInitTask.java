package my.dialog;

import android.content.DialogInterface;

class DialogInitTask implements Runnable {
	final DialogInterface dialog;
	final InitDialogShowListener showListener;

	DialogInitTask(InitDialogShowListener listener, DialogInterface dialog) {
		this.showListener = listener;
		this.dialog = dialog;
	}

	/**
	 * Run through executeAsync from the dialog's show callback. The dialog is dismissed after
	 * init and load, or when init fails.
	 */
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

		InitDialogShowListener listener = this.showListener;
		TextPageView view = listener.textView;
		view.currentCharOffset = listener.charOffset;
		view.load(listener.index, listener.path);
		AppUtils.dismissSafely(this.dialog);
	}
}
