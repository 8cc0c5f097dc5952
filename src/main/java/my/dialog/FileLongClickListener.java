/*
 * Long-press handler for one entry in a storage list of count entries. It vibrates, builds the
 * action labels that apply, and then either confirms removal at once or opens ItemActionDialog
 * with those labels. Entries whose type is StorageConstants.none get the other-app delete label
 * and no modify option.
 */
package my.dialog;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import my.dropbox.Entry;
import my.dropbox.StorageConstants;

import neo.maruglobal.R;

class FileLongClickListener implements View.OnLongClickListener {

	final MainActivity activity;
	final Entry entry;
	final int index;
	final int count;
	final String path;
	
	FileLongClickListener(MainActivity context, Entry e, int cnt, int idx,
			String p) {
		activity = context;
		entry = e;
		count = cnt;
		index = idx;
		path = p;
	}

	@Override
	public boolean onLongClick(View v) {
		final boolean otherApp = entry.type() == StorageConstants.none;
		AppUtils.vibrateShort(activity);
		final List<String> optTmp = new ArrayList<>();
		if (!otherApp)
			optTmp.add(activity.getString(R.string.modstorage3));
		String tmp = activity.getString(otherApp ? R.string.delotherapp : R.string.delstorage3);
		// del is kept so ItemActionDialog can recognise the delete choice by its text.
		final String del = tmp;
		optTmp.add(tmp);
		// Move options appear only with more than one entry: the first entry gets move-right, the
		// last gets move-left, and a middle entry gets both, right before left.
		if (count > 1) {
			if (index == 0) {
				tmp = activity.getString(R.string.moveright);
			} else {
				if (index != count - 1)
					optTmp.add(activity.getString(R.string.moveright));
				tmp = activity.getString(R.string.moveleft);
			}
			optTmp.add(tmp);
		}
		// One option can only be the delete label (an other-app entry alone in the list), so
		// removal is confirmed without a menu.
		if (optTmp.size() == 1)
			activity.confirmRemove(path, otherApp);
		else {
			final String[] opts = optTmp.toArray(new String[optTmp.size()]);
			// -1 means no preselected item; opts serves both as the shown items and as the lookup
			// array.
			new ItemActionDialog(this, activity, activity.getString(R.string.selectact), opts, -1, opts, del, otherApp).show();
		}
        return true;
	}
	
}
