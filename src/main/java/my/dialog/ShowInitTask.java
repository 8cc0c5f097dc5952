package my.dialog;

import android.content.DialogInterface;

class ShowInitTask implements Runnable {

	final ShowInitListener listener;
	final DialogInterface dialog;

	ShowInitTask(ShowInitListener listener, DialogInterface dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// If init throws, the task dismisses the dialog and returns with no reload.
		try {
			listener.activity.document.init();
		} catch (Exception ex) {
			AppUtils.dismissSafely(dialog);
			return;
		}
		// 문서를 열었으면 처음으로 이동한다.
		listener.activity.pageLevel = listener.resetPosition ? 0 : -1;
		if (listener.resetPosition) {
			listener.activity.scrollPending = true;
			if (listener.activity.ttsActive)
				listener.activity.speaking = false;
			listener.activity.slidePage = 0;
		}
		listener.activity.reloadPages(listener.resetPosition ? 0 : -1, null);
		AppUtils.dismissSafely(dialog);
	}

}
