/*
 * On show, refreshes the nav buttons and queues a ShowInitTask through AppUtils.executeAsync.
 * resetPosition decides whether that task reloads from page 0 or from -1.
 */
package my.dialog;

import android.content.DialogInterface;

class ShowInitListener implements DialogInterface.OnShowListener {

	final TextRecycleViewActivity activity;
	final boolean resetPosition;

	ShowInitListener(TextRecycleViewActivity activity, boolean resetPosition) {
		this.activity = activity;
		this.resetPosition = resetPosition;
	}

	@Override
	public void onShow(final DialogInterface dialog) {
		activity.updateNavButtons();
		AppUtils.executeAsync(new ShowInitTask(this, dialog), activity);
	}

}
