/*
 * Click handler that finishes the activity reached through ready.task.activity, and holds no state
 * beyond that reference.
 */
package my.dropbox;

import android.view.View;
import android.view.View.OnClickListener;

/**
 * In replace mode the close button cancels: it finishes without saving or setting a result.
 */
class CloseClickListener implements OnClickListener {
	final OnTokenReady ready;

	CloseClickListener(OnTokenReady ready) {
		this.ready = ready;
	}

	@Override
	public void onClick(View v) {
		ready.task.activity.finish();
	}
}
