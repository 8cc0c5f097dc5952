package my.dialog;

import android.content.DialogInterface;

/**
 * Like InitDialogShowListener, except toStart picks offset 0 or -1 instead of a stored position.
 */
class ConfirmDialogShowListener implements DialogInterface.OnShowListener {

	final boolean toStart;
	final BaseTextView textView;

	ConfirmDialogShowListener(BaseTextView textView, boolean toStart) {
		this.textView = textView;
		this.toStart = toStart;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		this.textView.updateHeaderFooter();
		AppUtils.executeAsync(new DialogConfirmTask(this, dialog), this.textView.activity);
	}
}
