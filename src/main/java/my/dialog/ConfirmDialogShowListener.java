/*
 * When the dialog is shown, refreshes the side buttons and runs DialogConfirmTask in the
 * background, which loads from offset 0 when toStart is set and from -1 otherwise.
 */
package my.dialog;

import android.content.DialogInterface;

class ConfirmDialogShowListener implements DialogInterface.OnShowListener {

	final boolean toStart;
	final TextPageView textView;

	ConfirmDialogShowListener(TextPageView textView, boolean toStart) {
		this.textView = textView;
		this.toStart = toStart;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		this.textView.updateSideButtons();
		AppUtils.executeAsync(new DialogConfirmTask(this, dialog), this.textView.activity);
	}
}
