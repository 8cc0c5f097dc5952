/*
 * When its dialog appears, refreshes the nav buttons and queues a ShowDialogTask carrying level,
 * page and text through AppUtils.executeAsync. That task reloads pages and dismisses the dialog.
 */
package my.dialog;

import android.content.DialogInterface;

class ShowDialogListener implements DialogInterface.OnShowListener {

	final TextRecycleViewActivity activity;
	final int level;
	final int page;
	final String text;

	ShowDialogListener(TextRecycleViewActivity activity, int level, int page, String text) {
		this.activity = activity;
		this.level = level;
		this.page = page;
		this.text = text;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		activity.updateNavButtons();
		AppUtils.executeAsync(new ShowDialogTask(this, dialog), activity);
	}

}
