/*
 * A preference row that controls screen brightness, kept in MainActivity.brightness, where bit
 * 0x100 means follow the system brightness and the low 8 bits hold the level. onCreateView
 * rebuilds the default row into a title, a summary and a line holding a sync check box and a 0–100
 * seek bar. onBindView then calls bindBrightness to set their state and hook up the bar.
 * onSetInitialValue reads nothing, so the value lives only in MainActivity.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import neo.maruglobal.R;

public class SeekbarPreference extends Preference {

	TextView titleView;
	SeekBar brightnessBar;
	CheckBox syncCheck;
	Activity activity;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekbarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return 0;
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
	}

	/**
	 * Sets the check box from bit 0x100 and applies the stored level. After that, only drags made
	 * by the user change brightness, so progress set by code does not loop back.
	 */
	static void bindBrightness(final Activity activity, final CheckBox syncBox, final SeekBar brightness, final TextView title) {
		boolean sync = (MainActivity.brightness & 0x100) != 0;
		if(sync) {
			syncBox.setChecked(true);
			SeekbarPreference.applyBrightness(activity, brightness, title, true);
		}
		else {
			SeekbarPreference.applyBrightness(activity, brightness, title, false);
			syncBox.setChecked(false);
		}
		brightness.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) SeekbarPreference.applyBrightnessValue(activity, title, progress, syncBox.isChecked());
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
	}

	/**
	 * Sets bit 0x100 for sync, or masks to the low byte otherwise, then applies the value to the
	 * window and shows the percentage returned. For 0x132 with sync off the value becomes 0x32,
	 * which is 50. The bar is disabled while syncing.
	 */
	static void applyBrightness(Activity activity, SeekBar bar, TextView title, boolean sync) {
		Window win = activity.getWindow();
		MainActivity.brightness = sync ? MainActivity.brightness | 0x100 : MainActivity.brightness & 0xFF;
		int brightness = AppUtils.setBrightnessSetting(win, MainActivity.brightness);
		title.setText(activity.getString(R.string.bright)+" "+brightness+"%");
		if(bar != null) {
			bar.setEnabled(!sync);
			bar.setProgress(brightness);
		}
	}

	static void applyBrightnessValue(Activity activity, TextView title, int brightness, boolean sync) {
		// Stores the raw progress, then re-applies with a null bar so the bar the user is dragging
		// is not reset.
		MainActivity.brightness = brightness;
		applyBrightness(activity, null, title, sync);
	}

	/**
	 * Refreshes only when sync is checked and the views from onCreateView exist; the system
	 * brightness fraction becomes a percent, so 0.42 shows as 42.
	 */
	void syncFromWindow(Window win) {
		if(win != null && syncCheck != null && brightnessBar != null && titleView != null && syncCheck.isChecked()) {
			int brightness = (int)(AppUtils.getSystemBrightness(win) * 100);
			brightnessBar.setProgress(brightness);
			titleView.setText(activity.getString(R.string.bright)+" "+brightness+"%");
		}
	}

	@Override
	public CharSequence getTitle() {
		return getContext().getString(R.string.bright);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		this.activity = (Activity)getContext();
		LinearLayout layout = (LinearLayout)super.onCreateView(parent);
		titleView = (TextView)layout.findViewById(android.R.id.title);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		RelativeLayout wrap = (RelativeLayout)titleView.getParent();
		// Hides every child except the one holding the title, so only the title block stays
		// visible.
		for(int i = 0; i < layout.getChildCount(); i++) if(titleView.getParent() != layout.getChildAt(i)) layout.getChildAt(i).setVisibility(View.GONE);
		Context context = getContext();
		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		// Converts 17 dp to pixels for the seek bar's side padding.
		int pad = AppUtils.dpToPx(this.activity, 17);
		layout2.setPadding(0, 0, 0, 0);
		TextView summary = (TextView)layout.findViewById(android.R.id.summary);
		summary.setText(context.getString(R.string.bright_desc));
		syncCheck = new CheckBox(context);
		syncCheck.setText(context.getString(R.string.syncbright));
		// getTextSize returns pixels, so the summary's size is copied with a pixel unit.
		syncCheck.setTextSize(TypedValue.COMPLEX_UNIT_PX, summary.getTextSize());
		syncCheck.setTextColor(summary.getTextColors());
		LinearLayout.LayoutParams lprams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lprams.gravity = Gravity.CENTER;
		layout2.addView(syncCheck, lprams);
		brightnessBar = new SeekBar(context);
		brightnessBar.setMax(100);
		brightnessBar.setPadding(pad, 0, pad, 0);
		syncCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Seeds the level from the current system brightness first, so turning sync off
				// starts the bar where the screen already is.
				MainActivity.brightness = (int)(AppUtils.getSystemBrightness(activity.getWindow()) * 100);
				applyBrightness(activity, brightnessBar, titleView, isChecked);
			}
		});
		lprams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lprams.gravity = Gravity.CENTER;
		layout2.addView(brightnessBar, lprams);
		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Places the new row below the summary inside the title's RelativeLayout.
		lparam.addRule(RelativeLayout.BELOW, android.R.id.summary);
		wrap.addView(layout2, lparam);
		return layout;
	}

	@Override
	public void onBindView(View view) {
		bindBrightness(activity, syncCheck, brightnessBar, titleView);
	}
}
