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
	 * Run through executeAsync from the dialog's show callback. The dialog is dismissed only after
	 * a successful init and load.
	 */
	@Override
	public void run() {
		try {
			this.showListener.textView.textSource.init();
		}
		catch (Exception e) {
			// A failing text source leaves the dialog showing and loads nothing.
			return;
		}

		InitDialogShowListener listener = this.showListener;
		TextPageView view = listener.textView;
		view.currentCharOffset = listener.charOffset;
		view.load(listener.index, listener.path);
		AppUtils.dismissSafely(this.dialog);
	}
}
