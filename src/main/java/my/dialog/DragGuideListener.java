/*
 * Handles the first button of a two-step guide sequence. It dismisses the current dialog and, if
 * asked, shows the drag-direction guide. That guide's OK button is a DragGuideOkListener, which
 * reads openVolumeWay back from this object. When showGuide is false, openVolumeWay has no effect.
 */
package my.dialog;

import android.content.DialogInterface;

import neo.maruglobal.R;

class DragGuideListener implements DialogInterface.OnClickListener {

	final PrefActivity activity;
	final boolean showGuide;
	final boolean openVolumeWay;

	DragGuideListener(PrefActivity activity, boolean showGuide, boolean openVolumeWay) {

		this.activity = activity;
		this.showGuide = showGuide;
		this.openVolumeWay = openVolumeWay;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {

		AppUtils.dismissSafely(dialog);

		// Skipping the builder while the activity is finishing avoids showing a dialog on a window
		// that is going away.
		if(showGuide && !activity.isFinishing()) {
			ActivityBinder.newCountedDialogBuilder(activity).setTitle(R.string.dragdirect).
					setMessage(R.string.ani_paging_drag_guide).setPositiveButton(R.string.ook, new DragGuideOkListener(this)).show();
		}
	}
}
