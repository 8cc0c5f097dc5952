/*
 * Creates ShowAgainDialog instances: the one- and two-argument constructors fix the title to the
 * info string and the message to needperm2 and choose the second button's label, while the
 * five-argument form passes the caller's title and message straight through.
 */
package my.dialog;

import android.app.Activity;

import neo.maruglobal.R;

/**
 * ShowAgainDialog asking for write access to a storage tree (its confirm hook opens the picker),
 * or with the five-argument form a plain message.
 */
public class MessageDialog extends ShowAgainDialog {

	public MessageDialog(Activity activity) {
		// The second button label defaults to the cnl string.
		this(activity, R.string.cnl);
	}

	/** noTextRes labels the second button. */
	public MessageDialog(Activity activity, int noTextRes) {
		super(activity, activity.getString(R.string.info), activity.getString(R.string.needperm2), null, false, true, false,
				activity.getString(noTextRes), false);
	}

	public MessageDialog(Activity activity, CharSequence title, CharSequence message, boolean hasNo, boolean blockVolumeKeys) {
		super(activity, title, message, hasNo, blockVolumeKeys);
	}
}
