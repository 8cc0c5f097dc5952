/*
 * Reconfigure button of the paging guide: it reopens the page-option dialog with the key and
 * position held by the originating PagingConfirmListener.
 */
package my.dialog;

import android.content.DialogInterface;

class ReconfigureListener implements DialogInterface.OnClickListener {

	final PagingConfirmListener listener;

	ReconfigureListener(PagingConfirmListener listener) {

		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {

		listener.activity.showPageOptionDialog(listener.key, listener.position);
	}
}
