/*
 * Position choice for ArrowMenuDialog that stores the picked index in MainActivity.arrowType and
 * lays out its parent's buttons again.
 */
package my.dialog;

import android.app.Activity;

class ArrowPositionDialog extends ChoiceDialog{
	ArrowMenuDialog parent;
	ArrowPositionDialog(ArrowMenuDialog parent,Activity activity,String title,String[] items,int selectedPosition) {
		super(activity,title,items,selectedPosition);
		this.parent=parent;
	}
	@Override
	public void onItemSelected() {
		// the arrow position is kept in bits 16-23
		MainActivity.arrowType=(MainActivity.arrowType&0xff00ffff)|(selectedPosition<<16);
		// The mask above keeps every other byte, so 0x00020001 with position 3 becomes 0x00030001
		// before the buttons are placed.
		ImageViewView.layoutArrows(selectedPosition, parent.leftButton, parent.rightButton, parent.thirdButton, parent.activity);
		if(parent.activity instanceof TextViewActivity) ((TextViewActivity)parent.activity).layoutButtons();
	}
}
