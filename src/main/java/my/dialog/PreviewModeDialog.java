/*
 * Applies the chosen preview mode by rewriting the top byte of MainActivity.previewFlagsV0 with a
 * mode value in bits 24-27. Items 2 to 4 call mainActivity.verifyPreview with the mode and flag
 * bits captured before the change, unless the current source is remote. Items 0 and 1 save
 * settings, and refresh the file list only if the mode changed. For remote sources, any non-zero
 * choice ends with a notice.
 */
package my.dialog;

import android.app.Activity;
import android.os.Build;

import my.dropbox.Entry;
import my.dropbox.StorageConstants;

import neo.maruglobal.R;

class PreviewModeDialog extends ChoiceDialog {
    final MainMenuAction menu;
    final int currentMode;
    final int flagBits;
    final int selectedMode;

    PreviewModeDialog(MainMenuAction menu, Activity activity, String title, String[] items, int selected, int currentMode, int flagBits, int selectedMode) {
        super(activity, title, items, selected);
        this.menu = menu;

        this.currentMode = currentMode;
        this.flagBits = flagBits;
        this.selectedMode = selectedMode;
    }

    @Override
    public void onItemSelected() {

        // A source can count as remote only on API levels above 20, and only when its type code is
        // above StorageConstants.flagCompressed.
        boolean isRemote = false;
        if(Build.VERSION.SDK_INT > 20) {
            Entry entry = MainActivity.currentSource;
            if(entry != null) {
                int type = entry.type();
                isRemote = type > StorageConstants.flagCompressed;
            }
        }

        if(selectedPosition==4) {
            // Masking with 0x00ffffff clears the mode and the upper flag bits before the new mode
            // is OR-ed in. Item 4 maps to mode 9, so for example 0x30000005 becomes 0x09000005.
            MainActivity.previewFlagsV0 &= 0x00ffffff;
            MainActivity.previewFlagsV0 |= 0x9000000;
            if(!isRemote)
                menu.mainActivity.verifyPreview(currentMode, flagBits);
        }
        else if(selectedPosition==3) {
            MainActivity.previewFlagsV0 &= 0x00ffffff;
            MainActivity.previewFlagsV0 |= 0x3000000;
            if(!isRemote)
                menu.mainActivity.verifyPreview(currentMode, flagBits);
        }
        else if(selectedPosition == 2) {
            MainActivity.previewFlagsV0 &= 0x00ffffff;
            MainActivity.previewFlagsV0 |= 0x2000000;
            if(!isRemote)
                menu.mainActivity.verifyPreview(currentMode, flagBits);
        }
        else if(selectedPosition == 1) {
            MainActivity.previewFlagsV0 &= 0x00ffffff;
            MainActivity.previewFlagsV0 |= 0x1000000;
            if(!isRemote)
                new MessageDialog(menu.mainActivity, menu.mainActivity.getString(R.string.guide), menu.mainActivity.getString(R.string.previewguide), false, false).getIndex();

            // selectedMode is the list index passed in, which equals the mode for items 0 and 1. A
            // previous mode 9, shown as index 4, therefore differs and triggers a refresh.
            int newMode = (MainActivity.previewFlagsV0 >>24) & 0xf;

            MainActivity.saveSettings(menu.mainActivity);
            if(selectedMode != newMode)
                MainActivity.fileList.refresh(true);
        }
        else {
            MainActivity.previewFlagsV0 &= 0x00ffffff;

            int newMode = (MainActivity.previewFlagsV0 >>24) & 0xf;

            MainActivity.saveSettings(menu.mainActivity);
            if(selectedMode != newMode)
                MainActivity.fileList.refresh(true);
        }

        if(selectedPosition > 0)
            if(isRemote)
                new MessageDialog(menu.mainActivity, menu.mainActivity.getString(R.string.preview), menu.mainActivity.getString(R.string.nopreviewinremote), false, false).getIndex();
    }
}
