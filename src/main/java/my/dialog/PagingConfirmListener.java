/*
 * Confirm button of the paging-options dialog, working on a shared boolean array. If flags[1] is
 * false, it shows a guide whose reconfigure button reopens the option dialog, and paging is left
 * unchanged. Otherwise flags[0] sets bit 2 of MainActivity.paging and flags[2] sets bit 8. The
 * list preference is then refreshed and the multi-paging dialog is shown.
 */
package my.dialog;

import android.content.DialogInterface;
import android.preference.ListPreference;

import neo.maruglobal.R;

class PagingConfirmListener
		implements DialogInterface.OnClickListener {

	final PrefActivity activity;
	final boolean[] flags;
	final String key;
	final int position;

	PagingConfirmListener(PrefActivity activity, boolean[] flags, String key, int position) {

		this.activity = activity;
		this.flags = flags;
		this.key = key;
		this.position = position;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		AppUtils.dismissSafely(dialog);

		// Returning here leaves MainActivity.paging untouched.
		if(!flags[1]) {
			if(!activity.isFinishing())
				ActivityBinder.newCountedDialogBuilder(activity).setTitle(key+activity.getString(R.string.guide)).
						setMessage(R.string.notexcludedrag3).setPositiveButton(R.string.reconf, new ReconfigureListener(this)).show();

			return;
		}

		// Both branches apply bit 8 the same way. For example, paging 0x0A with flags {false,
		// true, false} becomes 0x0A & ~2 & ~8 = 0.
		if(flags[0]) {
			MainActivity.paging |= 2;
			MainActivity.paging = !flags[2] ? MainActivity.paging & ~8 : MainActivity.paging | 8;
		}
		else {
			MainActivity.paging &= ~2;
			MainActivity.paging = !flags[2] ? MainActivity.paging & ~8 : MainActivity.paging | 8;
		}

		ListPreference prefPaging = (ListPreference) activity.findPreference("dorvitra_paging3");
		// The list value is rebuilt from the updated paging bits together with leftRight3.
		prefPaging.setValue(activity.buildPageTurnSummary(MainActivity.paging, MainActivity.leftRight3));

		activity.showMultiPagingDialog(key, position);
	}
}
