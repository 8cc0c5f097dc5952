/*
 * Turns the eight checkboxes of the extension filter dialog into the shared
 * MainActivity.fileFilter bit mask. It then saves settings and refreshes the file list so the new
 * filter applies at once.
 */
package my.dialog;

import android.app.Activity;

class ExtFilterDialog extends MultiChoiceDialog {
    final MainMenuAction menu;

    ExtFilterDialog(MainMenuAction menu, Activity activity, String title, String[] items, boolean[] checked) {
        super(activity, title, items, checked);
        this.menu = menu;
    }

    @Override
    public void onConfirm(boolean[] checked) {

        // each checked extension group sets its own filter bit
        MainActivity.fileFilter = 0;
        // The index-to-bit mapping must match the initial checks built in MainMenuAction. Index 4
        // sets 0x20 and index 5 sets 0x10, so a saved mask reopens with the same boxes checked.
        if(checked[0])
            MainActivity.fileFilter |= 0x1;
        if(checked[1])
            MainActivity.fileFilter |= 0x2;
        if(checked[2])
            MainActivity.fileFilter |= 0x4;
        if(checked[3])
            MainActivity.fileFilter |= 0x8;
        if(checked[4])
            MainActivity.fileFilter |= 0x20;
        if(checked[5])
            MainActivity.fileFilter |= 0x10;

        if(checked[6])
            MainActivity.fileFilter |= 0x100000;
        if(checked[7])
          MainActivity.fileFilter |= 0x200000;

        MainActivity.saveSettings(menu.mainActivity);
        MainActivity.fileList.refresh(true);
    }
}
