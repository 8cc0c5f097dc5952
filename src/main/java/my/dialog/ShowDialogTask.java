package my.dialog;

import android.content.DialogInterface;

class ShowDialogTask implements Runnable {

	final ShowDialogListener listener;
	final DialogInterface dialog;

	ShowDialogTask(ShowDialogListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// If init throws, the dialog is dismissed. Otherwise scrolling is marked pending and pages
		// reload at the given page.
		try {
			listener.activity.document.init();
		} catch (Exception ex) {
			AppUtils.dismissSafely(dialog);
			return;
		}
		listener.activity.scrollPending = true;
		listener.activity.pageLevel = listener.level;
		listener.activity.reloadPages(listener.page, listener.text);
		AppUtils.dismissSafely(dialog);
	}

}
