/*
 * Handles a three-item arrow menu for a page view and its navigation buttons, all driven by the
 * packed static MainActivity.arrowType. Item 0 flags the view for arrow moving and calls getIndex
 * on a ShowAgainDialog whose callbacks end the move and repaint the left and right buttons for the
 * current arrow type. Item 1 opens ArrowPositionDialog, which writes bits 16-23; item 2 opens a
 * type choice that writes the low byte.
 */
package my.dialog;

import android.app.Activity;
import android.view.View;

import neo.maruglobal.R;

final class ArrowMenuDialog extends ChoiceDialog {
	final View target;
	final Activity activity;
	final View leftButton, rightButton, thirdButton;
	/**
	 * The first activity goes to ChoiceDialog, while owner is the one kept in the activity field
	 * and used by every callback, including ArrowPositionDialog through its parent.
	 */
	ArrowMenuDialog(Activity activity,String title,String[] items,int selectedPosition,View v,Activity owner, View left, View right, View third) {
		super(activity,title,items,selectedPosition);
		target=v;
		this.activity=owner;
		leftButton=left;
		rightButton=right;
		thirdButton=third;
	}
	@Override
	public void onItemSelected() {
		if(selectedPosition==0){
			// Only ImageViewView and TextPageView are handled; any other target gets no flag but
			// the dialog below still runs.
			if(target instanceof ImageViewView)((ImageViewView) target).movingArrows=true;
			else if(target instanceof TextPageView)((TextPageView) target).adjustingArrows=true;
			new ShowAgainDialog(activity,activity.getString(R.string.movearrow),activity.getString(R.string.movearrow_desc),false,false){
				@Override
				public void getUri() {
					if(target instanceof ImageViewView)((ImageViewView) target).finishMovingArrows();
					else if(target instanceof TextPageView)((TextPageView) target).endArrowAdjust();
				}
				@Override
				public void getCurrentPath() {
					// the arrow type is kept in the lowest byte
					switch(MainActivity.arrowType&0xff){
					case 1:
						leftButton.setBackgroundResource(R.drawable.bearfoot_m);
						rightButton.setBackgroundResource(R.drawable.bearfoot_r_m);
						break;
					case 2:
						leftButton.setBackgroundResource(R.drawable.clover_m);
						rightButton.setBackgroundResource(R.drawable.clover_r_m);
						break;
					case 3:
						leftButton.setBackgroundResource(R.drawable.circle2_m);
						rightButton.setBackgroundResource(R.drawable.circle2_r_m);
						break;
					// Type 0 and any low byte above 3 fall here; an invertMode low byte of 1 picks
					// the prev2/next2 pair, anything else the plain pair.
					default:
						int t=MainActivity.invertMode&0xff;
						if(t==1){
							leftButton.setBackgroundResource(R.drawable.prev2_m);
							rightButton.setBackgroundResource(R.drawable.next2_m);
						}else{
							leftButton.setBackgroundResource(R.drawable.prev_m);
							rightButton.setBackgroundResource(R.drawable.next_m);
						}
					}
					if(activity instanceof TextViewActivity)((TextViewActivity)activity).showControls(true);
					else if(activity instanceof ImageViewActivity)((ImageViewActivity)activity).setButtonsVisible(true);
				}
			}.getIndex();
		}else if(selectedPosition==1){
			// Seeds the position choice with bits 16-23, e.g. arrowType 0x00020001 starts at
			// position 2.
			int i=(MainActivity.arrowType>>16)&0xff;
			new ArrowPositionDialog(this,activity,activity.getString(R.string.arrowpos),
					new String[]{activity.getString(R.string.arrowpos1),activity.getString(R.string.arrowpos2),
					activity.getString(R.string.arrowpos3),activity.getString(R.string.arrowpos4)},i).show();
		}else if(selectedPosition==2){
			final int ii=MainActivity.arrowType&0xff;
			new ChoiceDialog(activity,activity.getString(R.string.arrowtype),
					new String[]{activity.getString(R.string.arrow1),activity.getString(R.string.arrow_leaf),
					activity.getString(R.string.arrow_clover),activity.getString(R.string.arrow_circle)},ii){
				
				@Override
				public void onItemSelected() {
					// Keeps the upper three bytes and replaces only the low byte, e.g. 0x00020001
					// with item 3 chosen becomes 0x00020003.
					MainActivity.arrowType=(MainActivity.arrowType&0xffffff00)|selectedPosition;
					if(target instanceof ImageViewView)((ImageViewView) target).finishMovingArrows();
					else if(target instanceof TextPageView)((TextPageView) target).endArrowAdjust();
				}
			}.show();
		}
	}

}
