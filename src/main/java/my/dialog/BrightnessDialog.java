/*
 * Shows a dark AlertDialog that lets the user turn a day/night brightness pair on or off and pick
 * the two levels, storing the result in MainActivity's static brightSet and brightness fields. The
 * constructor builds the inner DayNightDialog, whose constructor inflates the layout, fills the
 * outer class's view fields and then calls initControls to load the stored values and attach
 * listeners. Moving either slider previews the level on the host activity's window at once.
 * Tapping the detail row runs saveSettings, which stores the values and dismisses the dialog.
 * Dismissal stops any ad banner and opens a follow-up screen chosen by the host activity's type.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import neo.maruglobal.R;

public class BrightnessDialog {

	/**
	 * View references assigned inside the DayNightDialog constructor; they stay null until that
	 * constructor has run, which happens within this class's constructor.
	 */
	CheckBox enableCheck;
	SeekBar daytimeSeek, nighttimeSeek;
	TextView daytimeText, nighttimeText;
	Activity activity;
	/**
	 * Set in DayNightDialog.onCreate: true only when MainActivity.fullScreen is 2 and the API
	 * level is above 18.
	 */
	boolean fullscreen;
	Dialog dialog;
    View detailView;
    /**
     * Ad banner for the dialog, created lazily by startAd and stopped and cleared on every focus
     * gain and on dismissal; adBox stays null unless MainActivity.adMode is 1.
     */
    AdBanner adController;
    ViewGroup adBox;

    public BrightnessDialog(Activity activity, int offset) {
		// Must be assigned before the dialog is built, because DayNightDialog's constructor
		// inflates its views with this activity.
		this.activity=activity;
		String m=MainActivity.brightSet;
    	activity.getWindowManager().getDefaultDisplay();
    	dialog=new DayNightDialog();
    	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface v) {
				// Stops the banner first so it does not outlive the dialog, then opens the next
				// screen for the three listed host types; any other activity gets no follow-up.
				if(adController!=null) {
					adController.stop();
					adController=null;
				}
				if(activity instanceof ImageViewActivity) {
					((ImageViewActivity)activity).showLayoutMenu();
				} else if(activity instanceof ImageRecycleViewActivity) {
					((ImageRecycleViewActivity)activity).showModeDialog();
				} else if(activity instanceof TextViewActivity) {
					((TextViewActivity)activity).showGuideDialog();
				}
			}
    	});
    }

	/**
	 * Only dismisses the dialog through AppUtils.dismissSafely, since the window brightness was
	 * already previewed while the sliders moved; dismissing fires the listener set in the
	 * constructor.
	 */
	private void applyBrightness() {
		AppUtils.dismissSafely(dialog);
	}

	/**
	 * Previews a level on the given window and relabels the slider. Progress is a percent floored
	 * at 0.009: progress 0 gives screenBrightness 0.009 rather than 0, progress 55 gives 0.55 and
	 * the label title plus "55%".
	 */
	static void updateBrightnessLabel(Window window, TextView textView, String title, int progress) {
		WindowManager.LayoutParams params=window.getAttributes();
		params.screenBrightness=Math.max(0.009f, progress/100f);
		window.setAttributes(params);
		textView.setText(title+" "+progress+"%");
	}

    class DayNightDialog extends AlertDialog {
		View dialogView;

		@SuppressLint("InlinedApi")
		public DayNightDialog() {
			// Holo dark theme with a custom layout; setView receives the inflated dialogView
			// before any of its children are filled in.
			super(activity, THEME_HOLO_DARK);
			setCancelable(true);
			dialogView=View.inflate(activity, R.layout.mydialog_layout, null);
			setView(dialogView);
			int color=AppUtils.getThemeTextColor();
			dialogView.findViewById(R.id.titleDivider).setBackgroundColor(color);
			TextView alertTitle=(TextView)dialogView.findViewById(R.id.alertTitle);
			alertTitle.setTextColor(color);
			alertTitle.setText(R.string.daynight);
			ViewGroup content=(ViewGroup)dialogView.findViewById(R.id.customPanel);
            View brightnessView=View.inflate(activity, R.layout.brightness_daynight, null);
            content.addView(brightnessView);
            enableCheck=(CheckBox)brightnessView.findViewById(R.id.use);
            daytimeSeek=(SeekBar)brightnessView.findViewById(R.id.sb1);
            daytimeText=(TextView)brightnessView.findViewById(R.id.lvl1);
            nighttimeSeek=(SeekBar)brightnessView.findViewById(R.id.sb2);
            nighttimeText=(TextView)brightnessView.findViewById(R.id.lvl2);
    		// Below API 17 the checkbox gets a 35 dp left padding, keeping its other three
    		// paddings unchanged.
    		if(Build.VERSION.SDK_INT<17) enableCheck.setPadding(AppUtils.dpToPx(activity, 35.0f), enableCheck.getPaddingTop(), enableCheck.getPaddingRight(), enableCheck.getPaddingBottom());
    		View detailView1=brightnessView.findViewById(R.id.bg3);
    		// Kept in the outer field because onWindowFocusChanged and the multi-window resize
    		// below both use it.
    		detailView=detailView1;
    		detailView1.setBackgroundResource(AppUtils.getThemeDrawable());
    		TextView detailText=(TextView)detailView1.findViewById(R.id.detail3);
    		detailText.setTextColor(AppUtils.getAccentColor());
    		// Tapping the detail row is the only save path in this dialog; saveSettings also
    		// dismisses it.
    		detailView1.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveSettings();
				}
			});
    		// Runs only after every view field above is assigned, since it reads and wires all
    		// five controls.
    		initControls();
    		if(MainActivity.adMode==1) {
    			adBox=(ViewGroup)brightnessView.findViewById(R.id.adbox);
    			adBox.setVisibility(View.VISIBLE);
    		}
    		// In multi-window mode on API above 23 the title is fixed at 50 dp high and the detail
    		// row at 40 dp.
    		if(Build.VERSION.SDK_INT>23 && activity.isInMultiWindowMode()) {
    			int textHeight=AppUtils.dpToPx(activity, 40.0f);
    			ViewGroup.LayoutParams layoutParams=alertTitle.getLayoutParams();
    			layoutParams.height=AppUtils.dpToPx(activity, 50.0f);
    			alertTitle.setLayoutParams(layoutParams);
    			layoutParams=detailView.getLayoutParams();
    			layoutParams.height=textHeight;
    			detailView.setLayoutParams(layoutParams);
    		}
		}

		@Override
		@SuppressLint("NewApi")
		public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // FLAG_NOT_FOCUSABLE keeps the dialog window from taking input focus, and copying the
            // activity's system UI visibility onto the dialog's decor view gives it the same
            // system bar state as the activity behind it.
            fullscreen=MainActivity.fullScreen==2&&Build.VERSION.SDK_INT>18;
            if(fullscreen) {
            	 dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            	 dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            }
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
        	// On each focus gain the detail row takes focus and any running banner is stopped and
        	// dropped, so startAd always builds a fresh one.
        	if(hasFocus) {
        		detailView.requestFocus();
        		if(adController!=null) {
    				adController.stop();
				    adController=null;
    			}
        		startAd();
        	}
        }
	}
    
    // brightSet is "enabled,daytime,nighttime"; enabled is 0 or 1
    private void initControls() {
    	// A null setting or one starting with "0," shows the disabled state: sliders greyed,
    	// labels skewed and without a percent. With no stored string both sliders start from the
    	// low byte of MainActivity.brightness, which strips the 0x100 mark saveSettings adds; for
    	// example 0x100|40 = 296 gives 40.
    	if(MainActivity.brightSet==null || MainActivity.brightSet.startsWith("0,")) {
    		enableCheck.setChecked(false);
    		daytimeSeek.setEnabled(false);
    		nighttimeSeek.setEnabled(false);
    		if(MainActivity.brightSet!=null) {
    			String[] values=MainActivity.brightSet.split(",");
    			daytimeSeek.setProgress(Integer.parseInt(values[1]));
    			nighttimeSeek.setProgress(Integer.parseInt(values[2]));
    		} else {
	    		daytimeSeek.setProgress(MainActivity.brightness&0xff);
	    		nighttimeSeek.setProgress(MainActivity.brightness&0xff);
    		}
    		daytimeText.getPaint().setTextSkewX(-0.25f);
    		daytimeText.setText(activity.getString(R.string.daytime_bright));
    		nighttimeText.getPaint().setTextSkewX(-0.25f);
    		nighttimeText.setText(activity.getString(R.string.nighttime_bright));
    	} else {
    		enableCheck.setChecked(true);
    		// Enabled form: values[1] is the daytime percent and values[2] the nighttime percent.
    		String[] values=MainActivity.brightSet.split(",");
    		daytimeSeek.setProgress(Integer.parseInt(values[1]));
    		nighttimeSeek.setProgress(Integer.parseInt(values[2]));
    		daytimeText.setText(activity.getString(R.string.daytime_bright)+" "+daytimeSeek.getProgress()+"%");
    		nighttimeText.setText(activity.getString(R.string.nighttime_bright)+" "+nighttimeSeek.getProgress()+"%");
    	}
    	// Listeners are attached after the initial setChecked and setProgress calls, so loading
    	// the stored values neither toggles the labels nor changes the window brightness.
    	enableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking re-enables both sliders and shows their current percent; unchecking
				// returns to the greyed, skewed, percent-free form of the disabled branch above.
				if(isChecked) {
					daytimeSeek.setEnabled(true);
					nighttimeSeek.setEnabled(true);
					daytimeText.getPaint().setTextSkewX(0);
					daytimeText.setText(activity.getString(R.string.daytime_bright)+" "+daytimeSeek.getProgress()+"%");
					nighttimeText.getPaint().setTextSkewX(0);
					nighttimeText.setText(activity.getString(R.string.nighttime_bright)+" "+nighttimeSeek.getProgress()+"%");
				} else {
					daytimeSeek.setEnabled(false);
					nighttimeSeek.setEnabled(false);
					daytimeText.getPaint().setTextSkewX(-0.25f);
					daytimeText.setText(activity.getString(R.string.daytime_bright));
					nighttimeText.getPaint().setTextSkewX(-0.25f);
					nighttimeText.setText(activity.getString(R.string.nighttime_bright));
				}
			}
    	});

        // The activity's window, not the dialog's, receives the preview brightness, and both label
        // titles are read once here for the two slider listeners.
        Window window=activity.getWindow();
        final String daytime=activity.getString(R.string.daytime_bright), nighttime=activity.getString(R.string.nighttime_bright);
		daytimeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		    	updateBrightnessLabel(window, daytimeText, daytime, value);
		    }
			public void onStartTrackingTouch(SeekBar seek) {}
			public void onStopTrackingTouch(SeekBar seek) {}
		});
		nighttimeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		    public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		    	updateBrightnessLabel(window, nighttimeText, nighttime, value);
		    }
			public void onStartTrackingTouch(SeekBar seek) {}
			public void onStopTrackingTouch(SeekBar seek) {}
		});
    }
    
    /**
     * Enabled stores brightness as the daytime percent and brightSet as "1,day,night"; disabled
     * ORs 0x100 into brightness and stores "0,day,night". Example: disabled with day 40 and night
     * 20 gives brightness 296 and brightSet "0,40,20". Both fields are set and handed to
     * MainActivity.saveSettings before the dismiss listener runs.
     */
    public void saveSettings() {
    	if(enableCheck.isChecked()) {
    		MainActivity.brightness=daytimeSeek.getProgress();
    		MainActivity.brightSet="1,"+MainActivity.brightness+","+nighttimeSeek.getProgress();
    	} else {
    		// 0x100 marks the day/night brightness as disabled
    		MainActivity.brightness=0x100|daytimeSeek.getProgress();
    		MainActivity.brightSet="0,"+daytimeSeek.getProgress()+","+nighttimeSeek.getProgress();
    	}
    	MainActivity.saveSettings(activity);
    	applyBrightness();
    }

    public void closeDialog() {
		ActivityBinder.resizeDialog(dialog, activity);
	}

	/**
	 * Reuses an existing controller and creates one only when adMode is 1, the same condition
	 * under which adBox was looked up and shown; hide() is then called on it.
	 */
	public void startAd() {
		if(MainActivity.adMode==1) {
			if(adController==null) adController=AdBanner.obtain(activity, adBox, true);
			adController.hide();
		}
	}
}
