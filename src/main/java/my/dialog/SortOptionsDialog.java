/*
 * Second sort dialog shown after SortDialog's choice; each of its buttons computes a sort mode
 * from sortDialog.selectedPosition.
 */
package my.dialog;

import android.app.Activity;

class SortOptionsDialog extends ShowAgainDialog {

	final SortDialog sortDialog;
	
	SortOptionsDialog(SortDialog dialog, final Activity context,
                      final CharSequence title,
                      final CharSequence msg, final CharSequence ok,
                      final CharSequence close) {
		super(context, title, msg, ok, close);
		sortDialog = dialog;
	}

	@Override
	public void getUri() {
		// With noClicked, positions up to 5 stay as they are and higher ones gain 2, e.g. 6 gives
		// 8; otherwise SortDialog's mapping applies, e.g. 1 gives 7 and 3 gives 11.
		if (noClicked)
			sortDialog.menuAction.mainActivity
					.setSortMode(sortDialog.selectedPosition > 5 ? sortDialog.selectedPosition + 2
							: sortDialog.selectedPosition);
		else
			sortDialog.menuAction.mainActivity
					.setSortMode(sortDialog.selectedPosition < 2 ? sortDialog.selectedPosition + 6
                            : sortDialog.selectedPosition + 8);
	}

	@Override
	public void getCurrentPath() {
		// Uses the same mapping as the non-no branch of getUri.
		sortDialog.menuAction.mainActivity.setSortMode(
				sortDialog.selectedPosition < 2 ? (sortDialog.selectedPosition + 6)
						: (sortDialog.selectedPosition + 8));
	}
	
}
