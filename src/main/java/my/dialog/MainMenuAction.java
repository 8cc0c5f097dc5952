/*
 * Dispatches the main menu choice to one of three follow-up dialogs: sort order, extension filter
 * or preview mode. Each branch decodes the current setting from the shared
 * MainActivity.previewFlagsV0 or fileFilter fields to preselect the matching entry. It then hands
 * control to SortDialog, ExtFilterDialog or PreviewModeDialog, which receive this object so they
 * can reach mainActivity.
 */
package my.dialog;

import android.app.Activity;

import neo.maruglobal.R;

class MainMenuAction extends ChoiceDialog {
    final MainActivity mainActivity;
    MainMenuAction(MainActivity mainActivity, Activity activity, String title, String[] items, int selected) {
        super(activity, title, items, selected);
        this.mainActivity = mainActivity;
    }

    @Override
    public void onItemSelected() {

        if(selectedPosition==0) {

            // The low byte holds the sort code, which is mapped to one of the eight list
            // positions. For example 8 gives 6, 15 gives 7, 7 gives 1, and 3 gives 3 through sort
            // % 8.
            int sort = MainActivity.previewFlagsV0 & 0x000000ff;

            int defSel = 0;
            if(sort == 8 || sort == 9)
                defSel = sort - 2;
            else if(sort == 14 || sort == 15)
                defSel = sort - 8;
            else if(sort == 0 || sort == 1 || sort == 6 || sort == 7)
                defSel = sort % 6;
            else
                defSel = sort % 8;

            String[] sorts = new String[]{mainActivity.getString(R.string.sort_name_up), mainActivity.getString(R.string.sort_name_dw), mainActivity.getString(R.string.sort_date_up), mainActivity.getString(R.string.sort_date_dw), mainActivity.getString(R.string.sort_size_up), mainActivity.getString(R.string.sort_size_dw), mainActivity.getString(R.string.sort_ext_up), mainActivity.getString(R.string.sort_ext_dw)};
            new SortDialog(this, mainActivity, mainActivity.getString(R.string.selectsort2), sorts, defSel).show();
        }
        else if(selectedPosition==1) {

            // The boolean order mirrors ExtFilterDialog.onConfirm, including 0x20 before 0x10 at
            // indexes 4 and 5.
            MultiChoiceDialog dialog = new ExtFilterDialog(this, mainActivity, mainActivity.getString(R.string.extfilter), mainActivity.getResources().getStringArray(R.array.file_ext), new boolean[]{
                    (MainActivity.fileFilter & 0x1) != 0, (MainActivity.fileFilter & 0x2) != 0, (MainActivity.fileFilter & 0x4) != 0, (MainActivity.fileFilter & 0x8) != 0,
                    (MainActivity.fileFilter & 0x20) != 0, (MainActivity.fileFilter & 0x10) != 0, (MainActivity.fileFilter & 0x100000) != 0, (MainActivity.fileFilter & 0x200000) != 0
            });
            dialog.show();
        }
        else if(selectedPosition==2) {

            // Bits 24-27 hold the mode, and the top four bits are captured separately.
            // PreviewModeDialog can then pass these old values to verifyPreview after it rewrites
            // the top byte.
            int currentMode = (MainActivity.previewFlagsV0 >>24) & 0xf;
            int flagBits = MainActivity.previewFlagsV0 & 0xf0000000;

            int selected = currentMode;
            // Mode 9 is shown as list item 4. Any other mode is used directly as the item index,
            // for example 2 gives 2.
            if(currentMode==9)
                selected = 4;

            new PreviewModeDialog(this, mainActivity, mainActivity.getString(R.string.preview), new String[]{mainActivity.getString(R.string.preview_simple), mainActivity.getString(R.string.preview_simple_tile), mainActivity.getString(R.string.preview_simple_tile2), mainActivity.getString(R.string.preview_simple_tile3), mainActivity.getString(R.string.preview_detail)}, selected, currentMode, flagBits, selected).show();
        }
    }
}
