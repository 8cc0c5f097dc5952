/*
 * First step of choosing a sort order from the main menu. While the activity is not finishing, the
 * choice opens SortOptionsDialog, which reads this dialog's selectedPosition to compute the mode;
 * otherwise the mode is set here directly.
 */
package my.dialog;

import android.app.Activity;

import neo.maruglobal.R;

class SortDialog extends ChoiceDialog {

	final MainMenuAction menuAction;
	
	SortDialog(final MainMenuAction action, final Activity context,
			final String title, final String[] items,
			final int selected) {
		super(context, title, items, selected);
		menuAction = action;
	}

	@Override
	public void onItemSelected() {
		if (!menuAction.mainActivity.isFinishing()) {
			final ShowAgainDialog ascdesc = new SortOptionsDialog(
					this, menuAction.mainActivity, menuAction.mainActivity.getString(R.string.selectsort3),
							menuAction.mainActivity.getString(R.string.selectsort3_desc),
							menuAction.mainActivity.getString(R.string.selectsort3_dir), 
							menuAction.mainActivity.getString(R.string.selectsort3_file));
			ascdesc.markDestructive();
			ascdesc.getIndex();
		} else {
			// Positions 0 and 1 map to 6 and 7 and higher ones shift by 8, e.g. position 2 gives
			// 10.
			menuAction.mainActivity.setSortMode(
					selectedPosition < 2 ? (selectedPosition + 6)
							: (selectedPosition + 8));
        }
	}

}
