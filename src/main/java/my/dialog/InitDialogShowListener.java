/*
 * When the dialog is shown, refreshes the side buttons and runs DialogInitTask in the background.
 * That task initialises the text source, applies charOffset, loads at index and path, then
 * dismisses the dialog.
 */
package my.dialog;

import android.content.DialogInterface;

class InitDialogShowListener implements DialogInterface.OnShowListener {

	final int charOffset;
	final int index;
	final TextPageView textView;
	final String path;

	InitDialogShowListener(TextPageView textView, int charOffset, int index, String path) {
		this.textView = textView;
		this.charOffset = charOffset;
		this.index = index;
		this.path = path;
	}

	@Override
	public void onShow(DialogInterface dialog) {
		this.textView.updateSideButtons();
		AppUtils.executeAsync(new DialogInitTask(this, dialog), this.textView.activity);
	}
}
