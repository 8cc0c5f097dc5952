/*
 * OK handler of the drag guide: it dismisses the dialog, then opens the volume-way dialog only
 * when the parent listener's openVolumeWay flag is set.
 */
package my.dialog;

import android.content.DialogInterface;

class DragGuideOkListener implements DialogInterface.OnClickListener {

	final DragGuideListener listener;

	DragGuideOkListener(DragGuideListener listener) {

		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {

		AppUtils.dismissSafely(dialog);

		if(listener.openVolumeWay) {
			listener.activity.showVolumeWayDialog();
		}
	}
}
