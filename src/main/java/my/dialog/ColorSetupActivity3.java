/*
 * Lets the user edit the reading screen's background and text colours while that screen stays
 * open, writing every change straight into the shared TextRecycleViewActivity.instance. A
 * ViewFlipper holds a preset grid, a background editor and a text editor. The low four bits of
 * MainActivity.colorIdx record which page is showing, so reopening lands on the same page. Each
 * editor runs in one of three modes: RGB sliders (0 to 255), HSV sliders (hue 0 to 360, saturation
 * and value 0 to 100), or a single gray brightness slider. The modes persist in
 * MainActivity.recentFile bits 4, 8 and 16 and in a "hsv" prefix on backgroundColorText, and
 * settings are saved on pause and on back.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import neo.maruglobal.R;

/**
 * Lint's new-API warning is switched off for the whole class; the calls that need newer platforms
 * (immersive flags, isInMultiWindowMode) are each guarded by an SDK_INT check further down.
 */
@SuppressLint("NewApi")
public class ColorSetupActivity3 extends Activity {
	/**
	 * Only assigned in onCreate when MainActivity.adMode is 1, which is also the only case in
	 * which startAd passes it to AdBanner.obtain.
	 */
	ViewGroup adContainer;
	/**
	 * Replaced or cleared on every window focus change, so at most one loader is active at a time.
	 */
	AdBanner adLoader;
	/**
	 * Stays null when the inflated layout's flipper view is not a ViewFlipper; page-turning
	 * methods then dereference it unchecked.
	 */
	ViewFlipper flipper;
	TextView bgBlackLabel, bgWhiteLabel;
	TextView fgBlackLabel, fgWhiteLabel;
	/**
	 * Rows are swapped by setBgControlsVisible: either the three channel rows show, or only the
	 * brightness row does.
	 */
	View bgRedRow, bgGreenRow, bgBlueRow, bgBrightRow;
	View fgRedRow, fgGreenRow, fgBlueRow, fgBrightRow;
	Resources resources;
	View decorView;
	CheckBox bgHsvCheck, fgHsvCheck, bgBwCheck, fgBwCheck;
	/**
	 * In HSV mode the red, green and blue bars carry hue, saturation and value instead, with their
	 * maxima reset to 360, 100 and 100.
	 */
	SeekBar bgRedSeek, bgGreenSeek, bgBlueSeek, bgBrightSeek;
	SeekBar fgRedSeek, fgGreenSeek, fgBlueSeek, fgBrightSeek;
	/**
	 * Show either the red, green and blue components or hue, saturation and value, depending on
	 * the mode refreshBgEditor is called with.
	 */
	TextView bgLabelA, bgLabelB, bgLabelC;
	TextView fgRedLabel, fgGreenLabel, fgBlueLabel;
	
	/**
	 * Supplies twelve preset background and text pairs; entry i of bgColors is paired with entry i
	 * of fgColors, so both arrays must stay the same length, because getCount reads only bgColors
	 * and getView indexes both.
	 */
	class ColorAdapter extends BaseAdapter {
		private int bgColors[] = {0xff000000, 0xffffffff, 0xffffffff, 0xff000000, 0xff000032, 0xffd9d9db, 0xffebf3f6, 0xff323232, 0xff003200, 0xffa4c6cf, 0xfffeeaf3, 0xff320032 };
		private int fgColors[] = {0xffffffff, 0xff000000, 0xff444444, 0xffcccccc, 0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd, 0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd };

		@Override
		public int getCount() {
			return bgColors.length;
		}

		@Override
		public Object getItem(int pos) {
			return null;
		}
 
		@Override
		public long getItemId(int pos) {
			return 0;
		}
 
		@Override
		public View getView(int pos, View convView, ViewGroup parent) {
			RoundButtonView roundButtonView;
			if(convView == null) {
				// The click handler takes the button's own colours and applies them to the reading
				// screen.
				roundButtonView = new RoundButtonView(ColorSetupActivity3.this, flipper != null, true) {
					@Override
					public void onClick(View v) {
						if (TextRecycleViewActivity.instance != null) {
							int r = android.graphics.Color.red(fillColor),
								g = android.graphics.Color.green(fillColor),
								b = android.graphics.Color.blue(fillColor);
							// In HSV mode the RGB components of the preset are passed with a final
							// true; otherwise a string made of "#ff" and AppUtils.toHexByte of
							// each component is applied.
							if (bgHsvCheck.isChecked())
								TextRecycleViewActivity.instance.applyColorScheme(textColor, r, g, b, true);
							else 
								TextRecycleViewActivity.instance.applyColorString(textColor, "#ff" + AppUtils.toHexByte(r) + AppUtils.toHexByte(g) + AppUtils.toHexByte(b));
							// If background gray mode (bit 8) is on and the preset is not a pure
							// gray, gray mode is dropped. For example the 0xff000032 preset has
							// r=0, g=0, b=0x32, so it leaves gray mode and shows a toast, while
							// the 0xff000000 preset keeps gray mode.
							if ((MainActivity.recentFile & 8) != 0) 
							if (r != g || g != b || r != b) {
								// Unchecking fires the bgBwCheck listener registered in onCreate,
								// whose unchecked branch also restores the HSV checkbox and
								// refreshes the editor.
								bgBwCheck.setChecked(false);
								setBgControlsVisible(false);
								MainActivity.recentFile &= ~8;
								Toast.makeText(ColorSetupActivity3.this, R.string.bgiscolor, Toast.LENGTH_SHORT).show();
							}
						}
						// When large is false, both editors' sliders and labels are reloaded from
						// the colours just applied.
						if (!large) {
							refreshBgEditor(bgHsvCheck.isChecked(), true);
							refreshTextEditor(fgHsvCheck.isChecked(), true);
						}
					}
				};
			} else roundButtonView = (RoundButtonView)convView;
			roundButtonView.setColors(bgColors[pos], fgColors[pos]);
			return roundButtonView;
		}
		
	}
	
	/**
	 * Landscape and portrait load different animation pairs; the reverse pair is used by
	 * showPreviousPage.
	 */
	private void showNextPage() {
		Animation inAnim, outAnim;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
		} else {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout);
		}
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		flipper.showNext();
	}
	/**
	 * bw=true hides the three channel rows and shows only the brightness row; false does the
	 * reverse.
	 */
	private void setBgControlsVisible(boolean bw) {
		if (bw) {
			bgRedRow.setVisibility(View.GONE);
			bgGreenRow.setVisibility(View.GONE);
			bgBlueRow.setVisibility(View.GONE);
			bgBrightRow.setVisibility(View.VISIBLE);
		} else {
			bgRedRow.setVisibility(View.VISIBLE);
			bgGreenRow.setVisibility(View.VISIBLE);
			bgBlueRow.setVisibility(View.VISIBLE);
			bgBrightRow.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Sets the background to the gray (brightness, brightness, brightness) and switches the
	 * background editor to gray mode. It goes through the HSV or RGB path according to the current
	 * HSV check, hides the HSV checkbox so the mode cannot change while gray, and sets bit 8 so
	 * gray mode is restored next time.
	 */
	private void applyBgGray(int brightness) {
		int r, g, b;
		int textColor = TextRecycleViewActivity.instance.textColor;

		r = g = b = brightness;

		if (bgHsvCheck.isChecked()) {
			TextRecycleViewActivity.instance.applyColorScheme(textColor, r, g, b, true);
			refreshBgEditor(true, true);
		} else {
			String bgstr = "#ff" + AppUtils.toHexByte(r) + AppUtils.toHexByte(g) + AppUtils.toHexByte(b);
			TextRecycleViewActivity.instance.applyColorString(textColor, bgstr);
			refreshBgEditor(false, true);
		}
		bgHsvCheck.setVisibility(View.INVISIBLE);
		setBgControlsVisible(true);
		MainActivity.recentFile |= 8;
	}
	
	private void showPreviousPage() {
		Animation inAnim, outAnim;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
		} else {
			inAnim = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			outAnim = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
		}
		flipper.setInAnimation(inAnim);
		flipper.setOutAnimation(outAnim);
		flipper.showPrevious();
	}
	
	/**
	 * Text-colour counterpart of applyBgGray. It writes the gray through setTextColorHsv or
	 * setTextColorRgb, hides the text HSV checkbox, and sets bit 16 of MainActivity.recentFile.
	 */
	private void applyTextGray(int brightness) {
		if (fgHsvCheck.isChecked()) {
			TextRecycleViewActivity.instance.setTextColorHsv(brightness, brightness, brightness, true);
			refreshTextEditor(true, true);
		} else {
			TextRecycleViewActivity.instance.setTextColorRgb(brightness, brightness, brightness);
			refreshTextEditor(false, true);
		}
		fgHsvCheck.setVisibility(View.INVISIBLE);
		setTextControlsVisible(true);
		MainActivity.recentFile |= 16;		
	}
	
	/**
	 * Same row swap as setBgControlsVisible, applied to the text editor's rows.
	 */
	private void setTextControlsVisible(boolean bw) {
		if (bw) {
			fgRedRow.setVisibility(View.GONE);
			fgGreenRow.setVisibility(View.GONE);
			fgBlueRow.setVisibility(View.GONE);
			fgBrightRow.setVisibility(View.VISIBLE);
		} else {
			fgRedRow.setVisibility(View.VISIBLE);
			fgGreenRow.setVisibility(View.VISIBLE);
			fgBlueRow.setVisibility(View.VISIBLE);
			fgBrightRow.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Reads the current background colour and rewrites the labels for either HSV or RGB. Seek-bar
	 * positions and maxima are reset only when refresh is true. Slider listeners pass false, so
	 * the bar being dragged is not snapped to a value that went through the HSV conversion and
	 * integer truncation.
	 */
	void refreshBgEditor(boolean hsvnow, boolean refresh) {
		int backgroundColor = TextRecycleViewActivity.instance.backgroundColor;
		if (hsvnow) {
			float hsv[] = new float[3];
			
			// Example: 0xff336699 converts to about (210, 0.667, 0.6), giving progress 210, 66 and
			// 60, and a brightness of 153.
			Color.colorToHSV(backgroundColor, hsv);
			if (refresh) {
				bgRedSeek.setMax(360);
				bgRedSeek.setProgress((int)hsv[0]);
				bgGreenSeek.setMax(100);
				bgGreenSeek.setProgress((int)(hsv[1] * 100));
				bgBlueSeek.setMax(100);
				bgBlueSeek.setProgress((int)(hsv[2] * 100));
				
				// The brightness bar always uses a 0 to 255 scale, so value is scaled by 255
				// rather than 100.
				bgBrightSeek.setProgress((int)(hsv[2] * 255));
			}

			int txtColor, bgColor;
			
			// When the second byte of MainActivity.showLast equals 1, labels get dark text on pale
			// backgrounds; otherwise they get light text on dark backgrounds.
			if ((MainActivity.showLast & 0xff00) == 0x100) {
				txtColor = 0xff3f3f3f;
				bgColor = 0xffe5e5e5;
			} else {
				txtColor = 0xffffffff;
				bgColor = 0xff333333;
			}
			bgLabelA.setTextColor(txtColor);
			bgLabelB.setTextColor(txtColor);
			bgLabelC.setTextColor(txtColor);
			// Each label is the string resource, a newline, then ":#" and the number;
			// AppUtils.highlightAfterColon is given the label's text colour.
			bgLabelA.setText(AppUtils.highlightAfterColon(resources.getString(R.string.hsv1) + "\n:#" + String.valueOf((int)hsv[0]), txtColor));
			bgLabelB.setText(AppUtils.highlightAfterColon(resources.getString(R.string.hsv2) + "\n:#" + String.valueOf((int)(hsv[1] * 100)), txtColor));
			bgLabelC.setText(AppUtils.highlightAfterColon(resources.getString(R.string.hsv3) + "\n:#" + String.valueOf((int)(hsv[2] * 100)), txtColor));
			bgLabelA.setBackgroundColor(bgColor);
			bgLabelB.setBackgroundColor(bgColor);
			bgLabelC.setBackgroundColor(bgColor);
			// Both the black and white labels show the same brightness figure, value times 255;
			// only their highlight colour differs.
			bgBlackLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.black) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xff000000));
			bgWhiteLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.white) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xffffffff));
		} else {
			// HSV is still computed in RGB mode because the brightness bar and the black and white
			// labels use its value component.
			float hsv[] = new float[3];
			Color.colorToHSV(backgroundColor, hsv);

			if (refresh) {
				bgRedSeek.setMax(255);
				bgGreenSeek.setMax(255);
				bgBlueSeek.setMax(255);

				bgRedSeek.setProgress(Color.red(backgroundColor));
				bgGreenSeek.setProgress(Color.green(backgroundColor));
				bgBlueSeek.setProgress(Color.blue(backgroundColor));	
						
				bgBrightSeek.setProgress((int)(hsv[2] * 255));
			}			
			
			int colorA, colorB, colorC, bgA, bgB, bgC;
			
			// Same theme test as the HSV branch, but each channel gets its own tinted text and
			// background.
			if ((MainActivity.showLast & 0xff00) == 0x100) {
				colorA = 0xffa00000;				
				colorB = 0xff00a000;
				colorC = 0xff0000a0;
				bgA = 0xffffe5e5;
				bgB = 0xffe5ffe5;
				bgC = 0xffe5e5ff;
			} else {
				colorA = 0xffff0000;				
				colorB = 0xff00ff00;
				colorC = 0xff0000ff;
				bgA = 0xff330000;
				bgB = 0xff003300;
				bgC = 0xff000033;
			}		
			bgLabelA.setTextColor(colorA);
			bgLabelB.setTextColor(colorB);
			bgLabelC.setTextColor(colorC);

			bgLabelA.setText(AppUtils.highlightAfterColon(resources.getString(R.string.red) + "\n:#" + String.valueOf(Color.red(backgroundColor)), colorA));
			bgLabelB.setText(AppUtils.highlightAfterColon(resources.getString(R.string.green) + "\n:#" + String.valueOf(Color.green(backgroundColor)), colorB));
			bgLabelC.setText(AppUtils.highlightAfterColon(resources.getString(R.string.blue) + "\n:#" + String.valueOf(Color.blue(backgroundColor)), colorC));
			
			bgLabelA.setBackgroundColor(bgA);
			bgLabelB.setBackgroundColor(bgB);
			bgLabelC.setBackgroundColor(bgC);
			
			bgBlackLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.black) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xff000000));
			bgWhiteLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.white) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xffffffff));			
		}

	}
	
	/**
	 * Opens the background editor. The mode is taken from the "hsv#" prefix that the bgHsvCheck
	 * listener keeps on backgroundColorText, and the low nibble of colorIdx is set to 1 so
	 * onCreate can reopen this page.
	 */
	public void adv(View v) {
		if (TextRecycleViewActivity.instance.backgroundColorText.startsWith("hsv#"))
			refreshBgEditor(true, true);
		else refreshBgEditor(false, true);
		showNextPage();
		
		MainActivity.colorIdx &= ~0xf;
		MainActivity.colorIdx |= 1;
	}
	
	/**
	 * Opens the text editor in the mode stored in bit 4 of MainActivity.recentFile and records
	 * page 2 in the low nibble of colorIdx.
	 */
	public void adv2(View v) {
		if ((MainActivity.recentFile & 4) != 0)
			refreshTextEditor(true, true);
		else refreshTextEditor(false, true);
		showNextPage();
		MainActivity.colorIdx &= ~0xf;
		MainActivity.colorIdx |= 2;
	}	
	
	/**
	 * Text-colour twin of refreshBgEditor. It reads TextRecycleViewActivity.instance.textColor and
	 * drives the fg seek bars and labels with the same scales, theme test and refresh rule.
	 */
	void refreshTextEditor(boolean hsvnow, boolean refresh) {
		int textColor = TextRecycleViewActivity.instance.textColor;
		if (hsvnow) {
			float hsv[] = new float[3];
			// Example: a text colour of 0xffcccccc gives hue 0, saturation 0 and value 0.8, so the
			// bars read 0, 0 and 80, and brightness reads 204.
			Color.colorToHSV(textColor, hsv);
			if (refresh) {
				fgRedSeek.setMax(360);
				fgRedSeek.setProgress((int)hsv[0]);
				fgGreenSeek.setMax(100);
				fgGreenSeek.setProgress((int)(hsv[1] * 100));
				fgBlueSeek.setMax(100);
				fgBlueSeek.setProgress((int)(hsv[2] * 100));
				
				fgBrightSeek.setProgress((int)(hsv[2] * 255));
			}

			int txtColor, bgColor;
			
			if ((MainActivity.showLast & 0xff00) == 0x100) {
				txtColor = 0xff3f3f3f;
				bgColor = 0xffe5e5e5;
			} else {
				txtColor = 0xffffffff;
				bgColor = 0xff333333;
			}			
			fgRedLabel.setTextColor(txtColor);
			fgGreenLabel.setTextColor(txtColor);
			fgBlueLabel.setTextColor(txtColor);
			fgRedLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.hsv1) + "\n:#" + String.valueOf((int)hsv[0]), txtColor));
			fgGreenLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.hsv2) + "\n:#" + String.valueOf((int)(hsv[1] * 100)), txtColor));
			fgBlueLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.hsv3) + "\n:#" + String.valueOf((int)(hsv[2] * 100)), txtColor));
			fgRedLabel.setBackgroundColor(bgColor);
			fgGreenLabel.setBackgroundColor(bgColor);
			fgBlueLabel.setBackgroundColor(bgColor);
			fgBlackLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.black) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xff000000));
			fgWhiteLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.white) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xffffffff));	
		} else {
			float hsv[] = new float[3];
			Color.colorToHSV(textColor, hsv);
			// RGB scales are 0 to 255, and the bars are set to the raw components of textColor.
			if (refresh) {
				fgRedSeek.setMax(255);
				fgGreenSeek.setMax(255);
				fgBlueSeek.setMax(255);

				fgRedSeek.setProgress(Color.red(textColor));
				fgGreenSeek.setProgress(Color.green(textColor));
				fgBlueSeek.setProgress(Color.blue(textColor));					
				
				fgBrightSeek.setProgress((int)(hsv[2] * 255));
			}

			int colorA, colorB, colorC, bgA, bgB, bgC;
			
			if ((MainActivity.showLast & 0xff00) == 0x100) {
				colorA = 0xffa00000;				
				colorB = 0xff00a000;
				colorC = 0xff0000a0;
				bgA = 0xffffe5e5;
				bgB = 0xffe5ffe5;
				bgC = 0xffe5e5ff;
			} else {
				colorA = 0xffff0000;				
				colorB = 0xff00ff00;
				colorC = 0xff0000ff;
				bgA = 0xff330000;
				bgB = 0xff003300;
				bgC = 0xff000033;
			}
			
			fgRedLabel.setTextColor(colorA);
			fgGreenLabel.setTextColor(colorB);
			fgBlueLabel.setTextColor(colorC);

			fgRedLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.red) + "\n:#" + String.valueOf(Color.red(textColor)), colorA));
			fgGreenLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.green) + "\n:#" + String.valueOf(Color.green(textColor)), colorB));
			fgBlueLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.blue) + "\n:#" + String.valueOf(Color.blue(textColor)), colorC));
			
			fgRedLabel.setBackgroundColor(bgA);
			fgGreenLabel.setBackgroundColor(bgB);
			fgBlueLabel.setBackgroundColor(bgC);
			
			fgBlackLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.black) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xff000000));
			fgWhiteLabel.setText(AppUtils.highlightAfterColon(resources.getString(R.string.white) + "\n:#" + String.valueOf((int)(hsv[2] * 255)), 0xffffffff));
		}
	}
	
	/**
	 * Closes the screen; settings are still written because onPause runs on the way out.
	 */
	public void cls(View v) {
		finish();	
	}

	/**
	 * Opens the help page in an external viewer, with flags to clear the top of the task and skip
	 * the transition animation.
	 */
	public void goHelp(View v) {
		Intent runIntent = new Intent(Intent.ACTION_VIEW,
			Uri.parse("https://help.example/colorscheme"));
		final int fl = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		runIntent.setFlags(fl);
		startActivity(runIntent);
	}
	
	/**
	 * Settings are saved before the default back handling finishes the activity.
	 */
	@Override
	public void onBackPressed() {
		MainActivity.saveSettings((Context) this);
		super.onBackPressed();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every editor path reads or writes TextRecycleViewActivity.instance, so without it the
		// screen shows a notice and closes before inflating any layout.
		if (TextRecycleViewActivity.instance == null) {
			Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		AppUtils.applyTheme(this, true);
		// A screenSize of 10 or more picks the largest layout, 7 to 9 the middle one, and anything
		// smaller the default.
		if (MainActivity.screenSize >= 10)
			setContentView(R.layout.colorsheme_sw720dp);
		else if (MainActivity.screenSize >= 7)
			setContentView(R.layout.colorsheme_sw600dp);
		else setContentView(R.layout.colorsheme);
		resources = getResources();
		// Initial modes: the background is HSV when its colour text carries the "hsv#" prefix, and
		// the text is HSV when bit 4 of MainActivity.recentFile is set.
		final boolean bgHSV = TextRecycleViewActivity.instance.backgroundColorText.startsWith("hsv#"), 
			fgHSV = (MainActivity.recentFile & 4) != 0;
		
		decorView = getWindow().getDecorView();
		
		// With fullScreen 2 on API 19 and above, the listener re-hides the navigation bar whenever
		// the system shows it again.
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (( MainActivity.fullScreen == 2) && (Build.VERSION.SDK_INT > 18)) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
					}
				});
			}
		}
		
		GridView gridview = (GridView) findViewById(R.id.gridview);
		gridview.setAdapter(new ColorAdapter());
		bgRedSeek = (SeekBar) findViewById(R.id.redsk);
		// The maximum is chosen from the starting mode, before refreshBgEditor(bgHSV, true) at the
		// end of onCreate sets the positions.
		if (bgHSV) bgRedSeek.setMax(360); else bgRedSeek.setMax(255);
		bgRedSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only touch-driven changes are applied; programmatic setProgress calls from
				// refreshBgEditor report fromUser false, so they do not loop back into a colour
				// change.
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	int textColor = TextRecycleViewActivity.instance.textColor;
                	if (bgHsvCheck.isChecked()) {
                		// With the HSV check on, the three bar positions are passed as hue,
                		// saturation and value with a final false. Otherwise they form a
                		// "#ff"-prefixed hex string of red, green and blue.
                		TextRecycleViewActivity.instance.applyColorScheme(textColor, progress, bgGreenSeek.getProgress(), bgBlueSeek.getProgress(), false);
                		// Refresh is false so the labels update without moving the bars under the
                		// user's finger.
                		refreshBgEditor(true, false);
                	} else {
	                    String bgstr = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(bgGreenSeek.getProgress()) + AppUtils.toHexByte(bgBlueSeek.getProgress());
    	                TextRecycleViewActivity.instance.applyColorString(textColor, bgstr);
        	            refreshBgEditor(false, false);
        	        }
				}
			}
		});
		bgGreenSeek = (SeekBar) findViewById(R.id.greensk);
		if (bgHSV) bgGreenSeek.setMax(100); else bgGreenSeek.setMax(255);
		bgGreenSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	int textColor = TextRecycleViewActivity.instance.textColor;
                	if (bgHsvCheck.isChecked()) {
                		// Same scheme as the red bar, with this bar's new position in the second
                		// slot.
                		TextRecycleViewActivity.instance.applyColorScheme(textColor, bgRedSeek.getProgress(), progress, bgBlueSeek.getProgress(), false);
                		refreshBgEditor(true, false);
                	} else {
	                    String bgstr = "#ff" + AppUtils.toHexByte(bgRedSeek.getProgress()) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(bgBlueSeek.getProgress());
    	                TextRecycleViewActivity.instance.applyColorString(textColor, bgstr);
        	            refreshBgEditor(false, false);
        	        }
				}
			}
		});
		bgBlueSeek = (SeekBar) findViewById(R.id.bluesk);
		if (bgHSV) bgBlueSeek.setMax(100); else bgBlueSeek.setMax(255);
		bgBlueSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	int textColor = TextRecycleViewActivity.instance.textColor;
                	if (bgHsvCheck.isChecked()) {
                		// Same scheme as the red bar, with this bar's new position in the third
                		// slot.
                		TextRecycleViewActivity.instance.applyColorScheme(textColor, bgRedSeek.getProgress(), bgGreenSeek.getProgress(), progress, false);
                		refreshBgEditor(true, false);
                	} else {
	                    String bgstr = "#ff" + AppUtils.toHexByte(bgRedSeek.getProgress()) + AppUtils.toHexByte(bgGreenSeek.getProgress()) + AppUtils.toHexByte(progress);
		                TextRecycleViewActivity.instance.applyColorString(textColor, bgstr);
    	                refreshBgEditor(false, false);
        	        }
				}
			}
		});
		
		// The gray bar is fixed at 0 to 255 in every mode.
		bgBrightSeek = (SeekBar) findViewById(R.id.bwsk);
		bgBrightSeek.setMax(255);
		bgBrightSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	int textColor = TextRecycleViewActivity.instance.textColor;
                    // Writes equal red, green and blue through the RGB string path whatever the
                    // HSV check says, then refreshes in RGB mode.
                    String bgstr = "#ff" + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress) + AppUtils.toHexByte(progress);
		            TextRecycleViewActivity.instance.applyColorString(textColor, bgstr);
    	            refreshBgEditor(false, false);
				}
			}
		});

		// fg color
		fgRedSeek = (SeekBar) findViewById(R.id.redsk2);
		if (fgHSV) fgRedSeek.setMax(360); else fgRedSeek.setMax(255);
		fgRedSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	if (fgHsvCheck.isChecked()) {
						// The text colour uses dedicated setters instead of a string: HSV
						// positions with a final false, or RGB components directly.
						TextRecycleViewActivity.instance.setTextColorHsv(progress, fgGreenSeek.getProgress(), fgBlueSeek.getProgress(), false);
                		refreshTextEditor(true, false);
					} else {
						TextRecycleViewActivity.instance.setTextColorRgb(progress, fgGreenSeek.getProgress(), fgBlueSeek.getProgress());
                		refreshTextEditor(false, false);
					}
				}
			}
		});
		fgGreenSeek = (SeekBar) findViewById(R.id.greensk2);
		if (fgHSV) fgGreenSeek.setMax(100); else fgGreenSeek.setMax(255);
		fgGreenSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	if (fgHsvCheck.isChecked()) {
						TextRecycleViewActivity.instance.setTextColorHsv(fgRedSeek.getProgress(), progress, fgBlueSeek.getProgress(), false);
                		refreshTextEditor(true, false);
					} else {
						TextRecycleViewActivity.instance.setTextColorRgb(fgRedSeek.getProgress(), progress, fgBlueSeek.getProgress());
    	            	refreshTextEditor(false, false);
					}
				}
			}
		});
		fgBlueSeek = (SeekBar) findViewById(R.id.bluesk2);
		if (fgHSV) fgBlueSeek.setMax(100); else fgBlueSeek.setMax(255);
		fgBlueSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                	if (fgHsvCheck.isChecked()) {
						TextRecycleViewActivity.instance.setTextColorHsv(fgRedSeek.getProgress(), fgGreenSeek.getProgress(), progress, false);
                		refreshTextEditor(true, false);
					} else {
						TextRecycleViewActivity.instance.setTextColorRgb(fgRedSeek.getProgress(), fgGreenSeek.getProgress(), progress);
						refreshTextEditor(false, false);
					}
				}
			}
		});
		
		fgBrightSeek = (SeekBar) findViewById(R.id.bwsk2);
		fgBrightSeek.setMax(255);
		fgBrightSeek.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) { 
                	if (TextRecycleViewActivity.instance == null) return;
                    // Gray text uses the same value for all three channels, so progress 200 gives
                    // 0xffc8c8c8.
                    TextRecycleViewActivity.instance.setTextColorRgb(progress, progress, progress);
    	            refreshTextEditor(false, false);
				}
			}
		});
		
		bgRedRow = findViewById(R.id.redll);
		fgRedRow = findViewById(R.id.redll2);
		bgGreenRow = findViewById(R.id.greenll);
		fgGreenRow = findViewById(R.id.greenll2);
		bgBlueRow = findViewById(R.id.bluell);
		fgBlueRow = findViewById(R.id.bluell2);
		bgBrightRow = findViewById(R.id.bwll);
		fgBrightRow = findViewById(R.id.bwll2);
		
		bgLabelA = (TextView) findViewById(R.id.redn);
		bgLabelB = (TextView) findViewById(R.id.greenn);
		bgLabelC = (TextView) findViewById(R.id.bluen);
		bgHsvCheck = (CheckBox) findViewById(R.id.hsvck);
		fgRedLabel = (TextView) findViewById(R.id.redn2);
		fgGreenLabel = (TextView) findViewById(R.id.greenn2);
		fgBlueLabel = (TextView) findViewById(R.id.bluen2);
		fgHsvCheck = (CheckBox) findViewById(R.id.hsvck2);
		bgBwCheck = (CheckBox) findViewById(R.id.bwck);
		fgBwCheck = (CheckBox) findViewById(R.id.bwck2);
		bgBlackLabel = (TextView) findViewById(R.id.blackLabel);
		fgBlackLabel = (TextView) findViewById(R.id.blackLabel2);
		bgWhiteLabel = (TextView) findViewById(R.id.whiteLabel);
		fgWhiteLabel = (TextView) findViewById(R.id.whiteLabel2);
		
		// Below API 17 the four checkboxes get a 35 dp left padding; other padding values are
		// kept.
		int minFinishSdkVersion = 17;
		if (Build.VERSION.SDK_INT < minFinishSdkVersion) {
			int indentation = AppUtils.dpToPx(this, 35.0f);
			bgHsvCheck.setPadding(indentation, bgHsvCheck.getPaddingTop(), bgHsvCheck.getPaddingRight(), bgHsvCheck.getPaddingBottom());
			fgHsvCheck.setPadding(indentation, fgHsvCheck.getPaddingTop(), fgHsvCheck.getPaddingRight(), fgHsvCheck.getPaddingBottom());
			bgBwCheck.setPadding(indentation, bgBwCheck.getPaddingTop(), bgBwCheck.getPaddingRight(), bgBwCheck.getPaddingBottom());
			fgBwCheck.setPadding(indentation, fgBwCheck.getPaddingTop(), fgBwCheck.getPaddingRight(), fgBwCheck.getPaddingBottom());
		}
		
		// The state is set before the listener is attached, so restoring it does not rewrite
		// backgroundColorText or refresh early.
		bgHsvCheck.setChecked(bgHSV);
		bgHsvCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	// The editor is refreshed before the null check, so the labels switch scales even
            	// when the reading screen is gone.
            	refreshBgEditor(isChecked, true);
            	if (TextRecycleViewActivity.instance == null) return;
            	String bg = TextRecycleViewActivity.instance.backgroundColorText;
            	if (isChecked) {
            		// The mode is stored in the colour text itself: turning HSV on prefixes "hsv"
            		// (for example "#ff336699" becomes "hsv#ff336699"), and turning it off strips
            		// those three characters again.
            		if (bg != null)
            		if (!bg.startsWith("hsv#")) TextRecycleViewActivity.instance.backgroundColorText = "hsv" + bg;
            	} else {
            		if (bg != null)
            		if (bg.startsWith("hsv#")) TextRecycleViewActivity.instance.backgroundColorText = bg.substring(3);
            	}
			}
		});
		// Set before its listener is attached, so bit 4 is not touched during setup.
		fgHsvCheck.setChecked(fgHSV);
		fgHsvCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	refreshTextEditor(isChecked, true);
				// Bit 4 of MainActivity.recentFile is the persisted text HSV flag read by onCreate
				// and adv2.
				if (isChecked) MainActivity.recentFile |= 4;
				else MainActivity.recentFile &= ~4;
			}
		});
		
		// Gray mode is restored before the bw listeners are attached, so checking the boxes here
		// does not re-apply a gray colour.
		if ((MainActivity.recentFile & 8) != 0) {
			bgBwCheck.setChecked(true);
			bgHsvCheck.setVisibility(View.INVISIBLE);
			setBgControlsVisible(true);
		} else setBgControlsVisible(false);
				
		
		if ((MainActivity.recentFile & 16) != 0) {
			fgBwCheck.setChecked(true);
			fgHsvCheck.setVisibility(View.INVISIBLE);
			setTextControlsVisible(true);
		} else {
			setTextControlsVisible(false);
		}
		
		bgBwCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checking converts the background to the gray at its brightest channel. For
				// example 0xff204080 has r=32, g=64 and b=128, so it becomes 0xff808080 and a
				// toast reports the change; a colour that is already gray gets no toast.
				if (isChecked) {
                	int bg = TextRecycleViewActivity.instance.backgroundColor;
                	int bgr = Color.red(bg);
                	int bgg = Color.green(bg);
                	int bgb = Color.blue(bg);
                	int maxBright = Math.max(Math.max(bgr, bgg), bgb);
                	if (bgr != bgg || bgr != maxBright || bgb != maxBright) Toast.makeText(ColorSetupActivity3.this, R.string.bgisbw, Toast.LENGTH_SHORT).show();
					applyBgGray(maxBright);
					//Disable all color text, seekbar and enable only brightness
				} else {
					// Unchecking restores the HSV checkbox and the three channel rows, reloads the
					// sliders, and clears bit 8; the colour itself is left unchanged.
					bgHsvCheck.setVisibility(View.VISIBLE);
					setBgControlsVisible(false);
					refreshBgEditor(bgHsvCheck.isChecked(), true);
					MainActivity.recentFile &= ~8;
				}
			}
		});
		// Mirrors the background bw listener, using the text colour, applyTextGray and bit 16.
		fgBwCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	setTextControlsVisible(isChecked);
				if (isChecked) {
                	int fg = TextRecycleViewActivity.instance.textColor;
                	int fgr = Color.red(fg);
                	int fgg = Color.green(fg);
                	int fgb = Color.blue(fg);
                	// Example: a text colour of 0xff44aa22 gives a max of 0xaa, so the text
                	// becomes 0xffaaaaaa and a toast is shown.
                	int maxBright = Math.max(Math.max(fgr, fgg), fgb);
                	if (fgr != fgg || fgr != maxBright || fgb != maxBright) Toast.makeText(ColorSetupActivity3.this, R.string.textisbw, Toast.LENGTH_SHORT).show();
					applyTextGray(maxBright);
					//Disable all color text, seekbar and enable only brightness
				} else {
					fgHsvCheck.setVisibility(View.VISIBLE);
					setTextControlsVisible(false);
					refreshTextEditor(fgHsvCheck.isChecked(), true);
					MainActivity.recentFile &= ~16;
				}
			}
		});		
		
		View v = findViewById(R.id.flipper);
        if (v instanceof ViewFlipper) {
        	flipper = (ViewFlipper)v;
        	// The low nibble of colorIdx restores the page last opened by adv, adv2, prev or
        	// prev2.
        	flipper.setDisplayedChild(MainActivity.colorIdx & 0xf);
			// In multi-window portrait on API 24 and above the flipper height is fixed at 150 dp.
			if ((Build.VERSION.SDK_INT > 23) && isInMultiWindowMode()) {
				int orientation = getResources().getConfiguration().orientation;
				if (orientation != Configuration.ORIENTATION_LANDSCAPE) {
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = AppUtils.dpToPx(this, 150.0f);
					v.setLayoutParams(params);
				}
			}		
		}
        
        // This first full refresh sets every bar position and label from the reading screen's
        // current colours.
        refreshBgEditor(bgHSV, true);
        refreshTextEditor(fgHSV, true);
        
		// Under the pale theme the move views get a different background; each is null-checked
		// because the inflated layout may not contain them.
		if ((MainActivity.showLast & 0xff00) == 0x100) {
			View moveView = findViewById(R.id.move);
			if (moveView != null) moveView.setBackgroundResource(R.drawable.greyb6_w);
			moveView = findViewById(R.id.move2);
			if (moveView != null) moveView.setBackgroundResource(R.drawable.greyb6_w);
			moveView = findViewById(R.id.move3);
			if (moveView != null) moveView.setBackgroundResource(R.drawable.greyb6_w);
			moveView = findViewById(R.id.move4);
			if (moveView != null) moveView.setBackgroundResource(R.drawable.greyb6_w);
		}

        if (MainActivity.adMode == 1) {
			adContainer = (ViewGroup)findViewById(R.id.adbox);
        	adContainer.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Stops any ad loader still running when the activity is torn down.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adLoader != null) adLoader.stop();
	}
	
	/**
	 * Settings are saved here too, so changes survive leaving the screen by any route, not just
	 * the back key.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MainActivity.saveSettings((Context) this);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
    	// Orientation and brightness are re-applied on every resume, so changes made elsewhere
    	// take effect on return.
    	ActivityBinder.applyOrientation(this, TextRecycleViewActivity.instance);    	
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		// The immersive flags are reset here because the system can clear them while the activity
		// is paused.
		if ((MainActivity.fullScreen == 2) && (Build.VERSION.SDK_INT > 18)) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
	
	/**
	 * The ad runs only while the window has focus; losing focus stops it and drops the reference
	 * so startAd begins afresh.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
		} else { 
			if (adLoader != null) {
				adLoader.stop();
				adLoader = null;
			}
		}
	}
	
	/**
	 * Steps back from the background editor to the preset grid and records page 0.
	 */
	public void prev(View v) {
		showPreviousPage();
		MainActivity.colorIdx &= ~0xf;
	}
	
	/**
	 * Steps back from the text editor to the background editor and records page 1.
	 */
	public void prev2(View v) {
		showPreviousPage();
		MainActivity.colorIdx &= ~0xf;
		MainActivity.colorIdx |= 1;
	}
	
    /**
     * Any existing loader is stopped first so repeated focus gains do not leave two running; the
     * new banner is created hidden.
     */
    public void startAd() {
		if (adLoader != null) adLoader.stop();
		if (MainActivity.adMode == 1) {
	        adLoader = AdBanner.obtain(this, adContainer, true);
			adLoader.hide();
		}
	}
}
