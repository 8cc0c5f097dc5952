/*
 * Lets the user pick the background and text colors of the view held in TextViewActivity.instance,
 * on a page flipper with a preset grid, a background panel and a text panel. Each slider move,
 * preset tap or checkbox change writes a color into that view, and the panel is then refreshed by
 * updateBackgroundPanel or updateTextPanel, which read the color back. Modes and the current page
 * live in static MainActivity fields: recentFile bits for HSV and gray modes, the low four bits of
 * colorIdx for the page, and showLast for the label palette. Those fields are saved on back and on
 * pause. onCreate finishes at once when no text view exists; otherwise it looks up every view
 * before the first panel refresh, because the refresh methods use those fields.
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
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class ColorSetupActivity extends Activity {
	/**
	 * Cached in onCreate and used for every label string the panels build.
	 */
	Resources resources;
	/**
	 * The unsuffixed labels, sliders and rows belong to the background panel; the copies ending in
	 * 2 belong to the text panel.
	 */
	TextView redLabel;
	TextView greenLabel;
	TextView blueLabel;
	/**
	 * Set only when the layout's flipper view really is a ViewFlipper; whether it is set is also
	 * passed into each preset button.
	 */
	ViewFlipper flipper;
	
	SeekBar redSeek;
	SeekBar greenSeek;
	SeekBar blueSeek;
	
	/**
	 * Rows swapped by setBackgroundRowsVisible: the three channel rows in normal mode, bwRow alone
	 * in gray mode.
	 */
	View redRow;
	View greenRow;
	View blueRow;
	View bwRow;
	
	TextView redLabel2;
	TextView greenLabel2;
	TextView blueLabel2;
	
	SeekBar redSeek2;
	SeekBar greenSeek2;
	SeekBar blueSeek2;
	/**
	 * The gray sliders always run 0 to 255, whatever mode the other sliders are in.
	 */
	SeekBar bwSeek;
	SeekBar bwSeek2;
	
	View redRow2;
	View greenRow2;
	View blueRow2;
	
	View bwRow2;
	/**
	 * hsvCheck and hsvCheck2 choose HSV editing for background and text; bwCheck and bwCheck2 turn
	 * on gray-only mode.
	 */
	CheckBox hsvCheck;
	CheckBox hsvCheck2;
	CheckBox bwCheck;
	CheckBox bwCheck2;
	/**
	 * Black and white labels both show the color's HSV value scaled to 0..255, the same number the
	 * gray slider holds.
	 */
	TextView blackLabel;
	TextView whiteLabel;
	TextView blackLabel2;
	TextView whiteLabel2;
	ViewGroup adBox;
	/**
	 * The running banner; it is dropped when the window loses focus and made again when focus
	 * returns.
	 */
	AdBanner adBanner;
	/**
	 * Kept so onResume and the visibility listener can reapply the immersive flags.
	 */
	View decorView;
	
	/**
	 * Supplies the preset grid; entry i pairs backgroundColors[i] with textColors[i], so both
	 * arrays must keep the same length because getCount reads only the first.
	 */
	class ColorAdapter extends BaseAdapter
	{
		/**
		 * Twelve preset fill colors, one per grid cell, in grid order.
		 */
		private int [] backgroundColors = new int [] {
			0xff000000, 0xffffffff, 0xffffffff, 0xff000000, 
			0xff000032, 0xffd9d9db, 0xffebf3f6, 0xff323232, 
			0xff003200, 0xffa4c6cf, 0xfffeeaf3, 0xff320032
		};
		/**
		 * Text color shown on each preset, matched by index to the fill color above.
		 */
		private int [] textColors = new int [] {
			0xffffffff, 0xff000000, 0xff444444, 0xffcccccc,
			0xffdddddd, 0xff444444, 0xff444444, 0xffdddddd,
			0xffdddddd, 0xff444444,0xff444444, 0xffdddddd
		};
				
		public ColorAdapter()
		{
		}
		
		@Override
		public int getCount() {
			// Twelve cells, one per preset.
			return backgroundColors.length;
		}

		@Override
		public Object getItem(int pos) {
			// Items are reached only by position through getView, so no item object or id is
			// given.
			return null;
		}

		@Override
		public long getItemId(int pos) {
			return 0;
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			// A recycled view is reused as is; only a newly made button gets the click handler
			// below.
			RoundButtonView gsv;
			if (v == null) {
				gsv = new RoundButtonView(ColorSetupActivity.this,
						flipper != null, true) {
					@Override
					public void onClick(View v) {
						// The tapped fill color is split into channels and applied to the view,
						// through the HSV path when hsvCheck is on and as a "#ff" RGB spec
						// otherwise.
						if (TextViewActivity.instance != null) {
							int r = Color.red(fillColor);
							int g = Color.green(fillColor);
							int b = Color.blue(fillColor);
							if (hsvCheck.isChecked())
								TextViewActivity.instance.textView.applyHsvColor(
										textColor, r, g, b, true, true);
							else {
								// Spec is "#ff" followed by toHexByte of red, green and blue, in
								// that order.
								StringBuilder sb = new StringBuilder("#ff");
								sb.append(AppUtils.toHexByte(r));
								sb.append(AppUtils.toHexByte(g));
								sb.append(AppUtils.toHexByte(b));
								TextViewActivity.instance.textView.applyColorSpec(
										textColor, sb.toString(), true);
							}
							// A colored preset ends background gray mode (bit 8 of recentFile)
							// with a toast; e.g. 0xff000032 has r=0, g=0, b=50, so it clears the
							// mode, while 0xff323232 keeps it.
							if ((MainActivity.recentFile&8) != 0 && (
								r != g ||
								g != b ||
								r != b)) {
								bwCheck.setChecked(false);
								setBackgroundRowsVisible(false);
								MainActivity.recentFile &= ~8;
								Toast.makeText(ColorSetupActivity.this,
									R.string.bgiscolor, Toast.LENGTH_SHORT).show();
							}
						}
						// Both panels are refreshed with their sliders so the other pages match
						// the new colors.
						if (!large) {
							updateBackgroundPanel(hsvCheck.isChecked(), true);
							updateTextPanel(hsvCheck2.isChecked(), true);
						}
					}
				};
			} else
				gsv = (RoundButtonView)v;
			// Run for new and recycled views alike, so a reused button shows the preset of its
			// current position.
			gsv.setColors(
				backgroundColors[pos],
				textColors[pos]);
			return gsv;
		}
	}
	
	/**
	 * Fills the background panel from the view's background color. HSV mode puts hue on a 0..360
	 * slider and saturation and value on 0..100 sliders; RGB mode puts each channel on 0..255.
	 * Slider listeners pass updateSeek false so the slider being dragged keeps the user's position
	 * instead of a value recomputed from the color.
	 */
	void updateBackgroundPanel(boolean hsv, boolean updateSeek)
	{
		int col = TextViewActivity.instance.textView.getBGColor();
    	if (hsv) {
    		float[] hsv3 = new float[3];
    		Color.colorToHSV(col, hsv3);
            // Example: 0xff336699 (51,102,153) converts to hue 210, saturation 0.667 and value
            // 0.6, giving progress 210, 66 and 60, and 153 on the gray slider.
            if (updateSeek) {
            	redSeek.setMax(360);
        		redSeek.setProgress((int)hsv3[0]);
            	greenSeek.setMax(100);
        		greenSeek.setProgress((int)(hsv3[1]*100));
            	blueSeek.setMax(100);
        		blueSeek.setProgress((int)(hsv3[2]*100));
        		// The gray slider tracks HSV value times 255 even in HSV mode, so it stays in step
        		// when gray mode is turned on.
        		bwSeek.setProgress((int)(hsv3[2]*255));
            }
    		
    		String str;
			int color, labelbg;
			// When the second byte of showLast is 1, labels get dark text on light backgrounds;
			// any other value gives light text on dark backgrounds.
			if ((MainActivity.showLast&0xff00) == 256) {
				color = 0xff3f3f3f;
				labelbg = 0xffe5e5e5;
			}
			else {
				color = 0xffffffff;
				labelbg = 0xff333333;
			}
			redLabel.setTextColor(color);
			greenLabel.setTextColor(color);
			blueLabel.setTextColor(color);
    		// Each label is the resource text, a newline, ":#" and the number, passed to
    		// highlightAfterColon with the label's own text color.
    		str = resources.getString(R.string.hsv1)
    				+ "\n:#" + String.valueOf((int)hsv3[0]);
    		redLabel.setText(AppUtils.highlightAfterColon(str, color));
    		str = resources.getString(R.string.hsv2)
    				+ "\n:#" + String.valueOf((int)(hsv3[1]*100));
    		greenLabel.setText(AppUtils.highlightAfterColon(str, color));
    		str = resources.getString(R.string.hsv3)
    				+ "\n:#" + String.valueOf((int)(hsv3[2]*100));
    		blueLabel.setText(AppUtils.highlightAfterColon(str, color));
    		redLabel.setBackgroundColor(labelbg);
    		greenLabel.setBackgroundColor(labelbg);
    		blueLabel.setBackgroundColor(labelbg);
    		// Black and white labels get the same number, V times 255, each highlighted in its own
    		// color.
    		str = resources.getString(R.string.black)
    			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
    		blackLabel.setText(AppUtils.highlightAfterColon(str, 0xff000000));
    		str = resources.getString(R.string.white)
    			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
    		whiteLabel.setText(AppUtils.highlightAfterColon(str, 0xffffffff));
    	}
    	else {
    		// HSV is still computed in RGB mode, because the gray slider and the black and white
    		// labels need the value.
    		float[] hsv3 = new float[3];
    		Color.colorToHSV(col, hsv3);
            if (updateSeek) {
            	redSeek.setMax(255);
            	greenSeek.setMax(255);
            	blueSeek.setMax(255);
            	redSeek.setProgress(Color.red(col));
            	greenSeek.setProgress(Color.green(col));
            	blueSeek.setProgress(Color.blue(col));
            	bwSeek.setProgress((int)(hsv3[2]*255));
            }
     		
    		String str;
			int redBG, greenBG, blueBG;
			int red, green, blue;
			// Same palette test as the HSV branch: light mode uses dark channel tints on pale
			// backgrounds, other modes use pure channels on near-black backgrounds.
			if ((MainActivity.showLast&0xff00) == 256) {
				red = 0xffa00000;
				green = 0xff00a000;
				blue = 0xff0000a0;
				
				redBG = 0xffffe5e5;
				greenBG = 0xffe5ffe5;
				blueBG = 0xffe5e5ff;
			}
			else {
				red = 0xffff0000;
				green = 0xff00ff00;
				blue = 0xff0000ff;
				
				redBG = 0xff330000;
				greenBG = 0xff003300;
				blueBG = 0xff000033;
			}
			redLabel.setTextColor(red);
			greenLabel.setTextColor(green);
			blueLabel.setTextColor(blue);
    		str = resources.getString(R.string.red)
    				+ "\n:#" + String.valueOf(Color.red(col));
    		redLabel.setText(AppUtils.highlightAfterColon(str, red));
    		str = resources.getString(R.string.green)
    				+ "\n:#" + String.valueOf(Color.green(col));
    		greenLabel.setText(AppUtils.highlightAfterColon(str, green));
    		str = resources.getString(R.string.blue)
    				+ "\n:#" + String.valueOf(Color.blue(col));
    		blueLabel.setText(AppUtils.highlightAfterColon(str, blue));
    		redLabel.setBackgroundColor(redBG);
    		greenLabel.setBackgroundColor(greenBG);
    		blueLabel.setBackgroundColor(blueBG);
    		str = resources.getString(R.string.black)
        			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
        	blackLabel.setText(AppUtils.highlightAfterColon(str, 0xff000000));
        	str = resources.getString(R.string.white)
        			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
        	whiteLabel.setText(AppUtils.highlightAfterColon(str, 0xffffffff));
    	}
	}
	/**
	 * Mirrors updateBackgroundPanel for the text color, writing to the second set of sliders and
	 * labels; the same ranges, example numbers and palette rules apply.
	 */
	void updateTextPanel(boolean hsv, boolean updateSeek)
	{
		int col = TextViewActivity.instance.textView.getColor();
    	if (hsv) {
    		float[] hsv3 = new float[3];
    		Color.colorToHSV(col, hsv3);
            if (updateSeek) {
            	redSeek2.setMax(360);
        		redSeek2.setProgress((int)hsv3[0]);
            	greenSeek2.setMax(100);
        		greenSeek2.setProgress((int)(hsv3[1]*100));
            	blueSeek2.setMax(100);
        		blueSeek2.setProgress((int)(hsv3[2]*100));
        		bwSeek2.setProgress((int)(hsv3[2]*255));
            }
    		
    		String str;
			int color, labelbg;
			if ((MainActivity.showLast&0xff00) == 256) {
				color = 0xff3f3f3f;
				labelbg = 0xffe5e5e5;
			}
			else {
				color = 0xffffffff;
				labelbg = 0xff333333;
			}
			redLabel2.setTextColor(color);
			greenLabel2.setTextColor(color);
			blueLabel2.setTextColor(color);
    		str = resources.getString(R.string.hsv1)
    				+ "\n:#" + String.valueOf((int)hsv3[0]);
    		redLabel2.setText(AppUtils.highlightAfterColon(str, color));
    		str = resources.getString(R.string.hsv2)
    				+ "\n:#" + String.valueOf((int)(hsv3[1]*100));
    		greenLabel2.setText(AppUtils.highlightAfterColon(str, color));
    		str = resources.getString(R.string.hsv3)
    				+ "\n:#" + String.valueOf((int)(hsv3[2]*100));
    		blueLabel2.setText(AppUtils.highlightAfterColon(str, color));
    		redLabel2.setBackgroundColor(labelbg);
    		greenLabel2.setBackgroundColor(labelbg);
    		blueLabel2.setBackgroundColor(labelbg);
    		str = resources.getString(R.string.black)
    			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
    		blackLabel2.setText(AppUtils.highlightAfterColon(str, 0xff000000));
    		str = resources.getString(R.string.white)
    			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
    		whiteLabel2.setText(AppUtils.highlightAfterColon(str, 0xffffffff));
    	}
    	else {
    		float[] hsv3 = new float[3];
    		Color.colorToHSV(col, hsv3);
            if (updateSeek) {
            	redSeek2.setMax(255);
            	greenSeek2.setMax(255);
            	blueSeek2.setMax(255);
            	redSeek2.setProgress(Color.red(col));
            	greenSeek2.setProgress(Color.green(col));
            	blueSeek2.setProgress(Color.blue(col));
            	bwSeek2.setProgress((int)(hsv3[2]*255));
            }
     		
    		String str;
			int redBG, greenBG, blueBG;
			int red, green, blue;
			if ((MainActivity.showLast&0xff00) == 256) {
				red = 0xffa00000;
				green = 0xff00a000;
				blue = 0xff0000a0;
				
				redBG = 0xffffe5e5;
				greenBG = 0xffe5ffe5;
				blueBG = 0xffe5e5ff;
			}
			else {
				red = 0xffff0000;
				green = 0xff00ff00;
				blue = 0xff0000ff;
				
				redBG = 0xff330000;
				greenBG = 0xff003300;
				blueBG = 0xff000033;
			}
			redLabel2.setTextColor(red);
			greenLabel2.setTextColor(green);
			blueLabel2.setTextColor(blue);
    		str = resources.getString(R.string.red)
    				+ "\n:#" + String.valueOf(Color.red(col));
    		redLabel2.setText(AppUtils.highlightAfterColon(str, red));
    		str = resources.getString(R.string.green)
    				+ "\n:#" + String.valueOf(Color.green(col));
    		greenLabel2.setText(AppUtils.highlightAfterColon(str, green));
    		str = resources.getString(R.string.blue)
    				+ "\n:#" + String.valueOf(Color.blue(col));
    		blueLabel2.setText(AppUtils.highlightAfterColon(str, blue));
    		redLabel2.setBackgroundColor(redBG);
    		greenLabel2.setBackgroundColor(greenBG);
    		blueLabel2.setBackgroundColor(blueBG);
    		str = resources.getString(R.string.black)
        			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
        	blackLabel2.setText(AppUtils.highlightAfterColon(str, 0xff000000));
        	str = resources.getString(R.string.white)
        			+ "\n:#" + String.valueOf((int)(hsv3[2]*255));
        	whiteLabel2.setText(AppUtils.highlightAfterColon(str, 0xffffffff));
    	}
	}
	
	/**
	 * Saves the static mode and page fields before leaving, so the next visit reopens in the same
	 * state.
	 */
	@Override
	public void onBackPressed() {
		MainActivity.saveSettings((Context) this);
		super.onBackPressed();
	}
		
	/**
	 * Opens the background page. The mode comes from the "hsv#" prefix of colorSpec, and the panel
	 * is refreshed first so it appears with current values. The page is then stored as 1 in
	 * colorIdx's low four bits, e.g. 0x23 becomes 0x20 and then 0x21.
	 */
	public void adv(View v) {
		String spec = TextViewActivity.instance.textView.colorSpec;
		if (spec.startsWith("hsv#"))
			updateBackgroundPanel(true, true);
		else
			updateBackgroundPanel(false, true);
		flipNext();
		MainActivity.colorIdx &= ~15;
		MainActivity.colorIdx |= 1;
	}
	/**
	 * Returns to the preset page, stored as 0.
	 */
	public void prev(View v) {
		flipPrevious();
		MainActivity.colorIdx &= ~15;
	}
	/**
	 * Opens the text page; its mode comes from bit 4 of recentFile rather than a spec prefix, and
	 * the page is stored as 2.
	 */
	public void adv2(View v) {
		if ((MainActivity.recentFile&4) != 0)
			updateTextPanel(true, true);
		else
			updateTextPanel(false, true);
		flipNext();
		MainActivity.colorIdx &= ~15;
		MainActivity.colorIdx |= 2;
	}
	/**
	 * Goes back from the text page to the background page, stored as 1.
	 */
	public void prev2(View v) {
		flipPrevious();
		MainActivity.colorIdx &= ~15;
		MainActivity.colorIdx |= 1;
	}
	/**
	 * Settings are still saved, because finishing runs onPause.
	 */
	public void cls(View v) {
		finish();
	}
	public void goHelp(View v)
	{
		// Opens the help page in a browser or other VIEW handler.
		Intent intent = new Intent("android.intent.action.VIEW",
	    		Uri.parse("https://help.example/colorsetup"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every panel and listener dereferences this view, so the screen closes with a toast when
        // it is absent.
        if (TextViewActivity.instance == null || TextViewActivity.instance.textView == null) {
        	Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
        	finish();
        	return;
        }
    	// Theme goes on before setContentView, so the inflated views use it.
    	AppUtils.applyTheme(this, true);
        int size = MainActivity.screenSize;
        // Chooses the layout by screen size: 10 or more uses sw720dp, 7 to 9 uses sw600dp, smaller
        // uses the base layout; e.g. 8 gives sw600dp.
        setContentView(size >= 10? R.layout.colorsheme_sw720dp:
        	(size >= 7? R.layout.colorsheme_sw600dp:
        			R.layout.colorsheme));
		resources = getResources();
		
		// Background mode is read from the spec prefix and text mode from a recentFile bit; both
		// set the slider ranges and the checkboxes below.
		boolean bgHsv = TextViewActivity.instance.textView.colorSpec
				.startsWith("hsv#");
		// bit 4 of recentFile: text color edited as HSV
		boolean textHsv = (MainActivity.recentFile&4) != 0 ? true : false;
		decorView = getWindow().getDecorView();
		// Any positive fullScreen value hides the status bar.
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Mode 2 also hides the navigation bar in sticky immersive mode. This listener hides
			// it again whenever the system shows it, and onResume reapplies it.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18)	{
		    	decorView.setOnSystemUiVisibilityChangeListener
		    								(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0)
						    decorView.setSystemUiVisibility(
						    		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
					}
		    	});
			 }
		}
		GridView gv = findViewById(R.id.gridview);
        gv.setAdapter(new ColorAdapter());
        
        // Initial ranges follow the saved mode: 360 for hue, 100 for saturation and value, 255 for
        // RGB channels.
        redSeek = (SeekBar)findViewById(R.id.redsk);
        if (bgHsv) redSeek.setMax(360);
        else redSeek.setMax(255);
        redSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser skips the setProgress calls made by the update methods, so refreshing a
				// panel does not write the color back again.
				if (fromUser && TextViewActivity.instance != null) {
					int col = TextViewActivity.instance.textView.getColor(); 
					// In HSV mode this slider is hue and the other two supply saturation and
					// value; the panel is then relabeled without moving any slider.
					if (hsvCheck.isChecked()) {
				    	TextViewActivity.instance.textView.applyHsvColor(
				    				col,
									progress, greenSeek.getProgress(),
									blueSeek.getProgress(),
									true, false);
    					updateBackgroundPanel(true, false);
					}
					else {
						// In RGB mode the spec is built from this slider's new progress and the
						// other two sliders' current positions.
						StringBuilder sb = new StringBuilder("#ff");
						sb.append(AppUtils.toHexByte(progress));
						sb.append(AppUtils.toHexByte(greenSeek.getProgress()));
						sb.append(AppUtils.toHexByte(blueSeek.getProgress()));
						TextViewActivity.instance.textView.applyColorSpec(col, 
								sb.toString(), true);
						updateBackgroundPanel(false, false);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        // Same pattern as the red slider, with this slider as saturation or green.
        greenSeek = (SeekBar)findViewById(R.id.greensk);
        if (bgHsv) greenSeek.setMax(100);
        else greenSeek.setMax(255);
        greenSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
					int col = TextViewActivity.instance.textView.getColor(); 
					if (hsvCheck.isChecked()) {
				    	TextViewActivity.instance.textView.applyHsvColor(
				    				col,
									redSeek.getProgress(), progress,
									blueSeek.getProgress(),
									true, false);
    					updateBackgroundPanel(true, false);
					}
					else {
						StringBuilder sb = new StringBuilder("#ff");
						sb.append(AppUtils.toHexByte(redSeek.getProgress()));
						sb.append(AppUtils.toHexByte(progress));
						sb.append(AppUtils.toHexByte(blueSeek.getProgress()));
						TextViewActivity.instance.textView.applyColorSpec(col, 
									sb.toString(), true);
						updateBackgroundPanel(false, false);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        // Same pattern, with this slider as value or blue.
        blueSeek = (SeekBar)findViewById(R.id.bluesk);
        if (bgHsv) blueSeek.setMax(100);
        else blueSeek.setMax(255);
        blueSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
					int col = TextViewActivity.instance.textView.getColor(); 
					if (hsvCheck.isChecked()) {
				    	TextViewActivity.instance.textView.applyHsvColor(
				    				col,
									redSeek.getProgress(),
									greenSeek.getProgress(), progress,
									true, false);
    					updateBackgroundPanel(true, false);
					}
					else {
						StringBuilder sb = new StringBuilder("#ff");
						sb.append(AppUtils.toHexByte(redSeek.getProgress()));
						sb.append(AppUtils.toHexByte(greenSeek.getProgress()));
						sb.append(AppUtils.toHexByte(progress));
						TextViewActivity.instance.textView.applyColorSpec(col, 
									sb.toString(), true);
						updateBackgroundPanel(false, false);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });

        // Writes the same byte into all three channels, giving a gray background spec, and always
        // relabels the panel in RGB form.
        bwSeek = (SeekBar)findViewById(R.id.bwsk);
    	bwSeek.setMax(255);
    	bwSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
					int col = TextViewActivity.instance.textView.getColor(); 
					StringBuilder sb = new StringBuilder("#ff");
					sb.append(AppUtils.toHexByte(progress));
					sb.append(AppUtils.toHexByte(progress));
					sb.append(AppUtils.toHexByte(progress));
					TextViewActivity.instance.textView.applyColorSpec(col, 
							sb.toString(), true);
					updateBackgroundPanel(false, false);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
    	// The text sliders call applyColorValues in HSV mode and applyRgbColor otherwise, instead
    	// of building a spec string.
    	redSeek2 = (SeekBar)findViewById(R.id.redsk2);
        if (textHsv) redSeek2.setMax(360);
        else redSeek2.setMax(255);
        redSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
					if (hsvCheck2.isChecked()) {
				    	TextViewActivity.instance.textView.applyColorValues(
									progress, greenSeek2.getProgress(),
											blueSeek2.getProgress(),
											true, false);
    					updateTextPanel(true, false);
					}
					else {
				    	TextViewActivity.instance.textView.applyRgbColor(
									progress, greenSeek2.getProgress(),
											blueSeek2.getProgress(),
											true);
    					updateTextPanel(false, false);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        greenSeek2 = (SeekBar)findViewById(R.id.greensk2);
        if (textHsv) greenSeek2.setMax(100);
        else greenSeek2.setMax(255);
        greenSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
					if (hsvCheck2.isChecked()) {
				    	TextViewActivity.instance.textView.applyColorValues(
									redSeek2.getProgress(), progress,
											blueSeek2.getProgress(),
											true, false);
    					updateTextPanel(true, false);
					}
					else {
				    	TextViewActivity.instance.textView.applyRgbColor(
									redSeek2.getProgress(), progress,
											blueSeek2.getProgress(),
											true);
    					updateTextPanel(false, false);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        blueSeek2 = (SeekBar)findViewById(R.id.bluesk2);
        if (textHsv) blueSeek2.setMax(100);
        else blueSeek2.setMax(255);
        blueSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
					if (hsvCheck2.isChecked()) {
				    	TextViewActivity.instance.textView.applyColorValues(
									redSeek2.getProgress(),
											greenSeek2.getProgress(), progress,
											true, false);
    					updateTextPanel(true, false);
					}
					else {
				    	TextViewActivity.instance.textView.applyRgbColor(
									redSeek2.getProgress(),
											greenSeek2.getProgress(), progress,
											true);
    					updateTextPanel(false, false);
					}
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
        // Sets the text color to gray by repeating the progress in all three channels.
        bwSeek2 = (SeekBar)findViewById(R.id.bwsk2);
    	bwSeek2.setMax(255);
    	bwSeek2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && TextViewActivity.instance != null) {
			    	TextViewActivity.instance.textView.applyRgbColor(
				    				progress, progress, progress,
				    				true);
					updateTextPanel(false, false);
				}
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
        });
    	
    	// Rows looked up here are swapped by the visibility helpers when gray mode changes.
    	redRow = findViewById(R.id.redll);
    	redRow2 = findViewById(R.id.redll2);
    	greenRow = findViewById(R.id.greenll);
    	greenRow2 = findViewById(R.id.greenll2);
    	blueRow = findViewById(R.id.bluell);
    	blueRow2 = findViewById(R.id.bluell2);
    	bwRow = findViewById(R.id.bwll);
    	bwRow2 = findViewById(R.id.bwll2);
    
        redLabel = (TextView)findViewById(R.id.redn);
        greenLabel = (TextView)findViewById(R.id.greenn);
        blueLabel = (TextView)findViewById(R.id.bluen);
        hsvCheck = (CheckBox)findViewById(R.id.hsvck);
        
        redLabel2 = (TextView)findViewById(R.id.redn2);
        greenLabel2 = (TextView)findViewById(R.id.greenn2);
        blueLabel2 = (TextView)findViewById(R.id.bluen2);
        hsvCheck2 = (CheckBox)findViewById(R.id.hsvck2);
        
        bwCheck = (CheckBox)findViewById(R.id.bwck);
        bwCheck2 = (CheckBox)findViewById(R.id.bwck2);
        blackLabel = (TextView)findViewById(R.id.blackLabel);
        blackLabel2 = (TextView)findViewById(R.id.blackLabel2);
        whiteLabel = (TextView)findViewById(R.id.whiteLabel);
        whiteLabel2 = (TextView)findViewById(R.id.whiteLabel2);
        // Below API 17 the checkboxes get 35dp of left padding, keeping their text clear of the
        // box.
        if (Build.VERSION.SDK_INT < 17) {
        	int padding = AppUtils.dpToPx(this, 35.0F);
        	hsvCheck.setPadding(padding, hsvCheck.getPaddingTop(),
        			hsvCheck.getPaddingRight(), hsvCheck.getPaddingBottom());
        	hsvCheck2.setPadding(padding, hsvCheck2.getPaddingTop(),
        			hsvCheck2.getPaddingRight(), hsvCheck2.getPaddingBottom());
        	bwCheck.setPadding(padding, bwCheck.getPaddingTop(),
        			bwCheck.getPaddingRight(), bwCheck.getPaddingBottom());
        	bwCheck2.setPadding(padding, bwCheck2.getPaddingTop(),
        			bwCheck2.getPaddingRight(), bwCheck2.getPaddingBottom());
        }
        
        // Checked before the listener is attached, so restoring the saved state does not run the
        // listener.
        hsvCheck.setChecked(bgHsv);
        // Refreshes the panel with the new slider ranges, then adds or strips "hsv" on colorSpec,
        // e.g. "#ff336699" becomes "hsv#ff336699" and back; a null spec, or one already in the
        // wanted form, is left unchanged.
        hsvCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean hsv) {
				updateBackgroundPanel(hsv, true);
				if (TextViewActivity.instance != null) {
					String spec = TextViewActivity.instance.textView.colorSpec;
					if (hsv) {
						if (spec == null || spec.startsWith("hsv#"))
							return;
						TextViewActivity.instance.textView.colorSpec = "hsv"+spec;
					}
					else {
						if (spec == null || !spec.startsWith("hsv#"))
							return;
						TextViewActivity.instance.textView.colorSpec = 
								spec.substring(3);
					}
				}
			}
		});
        // The text panel's HSV choice is kept in bit 4 of recentFile, which adv2 and onCreate
        // read.
        hsvCheck2.setChecked(textHsv);
        hsvCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean hsv) {
				updateTextPanel(hsv, true);
				if (hsv)
					MainActivity.recentFile |= 4;
				else
					MainActivity.recentFile &= ~4;
			}
		});
        // bits 8 and 16 of recentFile: background / text in gray-only mode
        if ((MainActivity.recentFile&8) != 0) {
	        // Restored before its listener is attached at the next block, so no gray color is
	        // applied on start; the HSV box is hidden because gray mode uses one slider.
	        bwCheck.setChecked(true);
	        hsvCheck.setVisibility(View.INVISIBLE);
        	setBackgroundRowsVisible(true);
        }
        else
        	setBackgroundRowsVisible(false);
        // Same restore for text gray mode, bit 16.
        if ((MainActivity.recentFile&16) != 0) {
	        bwCheck2.setChecked(true);
	        hsvCheck2.setVisibility(View.INVISIBLE);
        	setTextRowsVisible(true);
        }
        else
        	setTextRowsVisible(false);
        // Turning gray on uses the largest channel as the gray level, e.g. 0xff336699 gives 153,
        // with a toast unless red and green both equal that maximum. Turning it off restores the
        // HSV box and channel rows, refreshes the panel and clears bit 8.
        bwCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean bw) {
				if (bw) {
					int col = TextViewActivity.instance.textView.getBGColor(); 
					int r = Color.red(col);
					int g = Color.green(col);
					int b = Color.blue(col);
					int max = Math.max(Math.max(r, g), b);
					if (r != g || r != max || g != max) {
						Toast.makeText(ColorSetupActivity.this,
							R.string.bgisbw, Toast.LENGTH_SHORT).show();
					}
					setBackgroundGray(max);
				}
				else {
					hsvCheck.setVisibility(View.VISIBLE);
        			setBackgroundRowsVisible(false);
        			updateBackgroundPanel(hsvCheck.isChecked(), true);
					MainActivity.recentFile &= ~8;
				}
			}
		});
        // Same as bwCheck for the text color, using bit 16 and the text rows.
        bwCheck2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton cb, boolean bw) {
				setTextRowsVisible(bw);
				if (bw) {
					int col = TextViewActivity.instance.textView.getColor(); 
					int r = Color.red(col);
					int g = Color.green(col);
					int b = Color.blue(col);
					int max = Math.max(Math.max(r, g), b);
					if (r != g || r != max || g != max) {
						Toast.makeText(ColorSetupActivity.this,
							R.string.textisbw, Toast.LENGTH_SHORT).show();
					}
					setTextGray(max);
				}
				else {
					hsvCheck2.setVisibility(View.VISIBLE);
        			setTextRowsVisible(false);
        			updateTextPanel(hsvCheck2.isChecked(), true);
        			MainActivity.recentFile &= ~16;
				}
			}
		});
        
        // Reopens the page stored in colorIdx's low four bits.
        View flp = findViewById(R.id.flipper);
    	if (flp instanceof ViewFlipper) {
    		flipper = (ViewFlipper)flp;
    		flipper.setDisplayedChild(MainActivity.colorIdx&15);
    		// From API 24, in portrait multi-window mode, the flipper height is fixed at 150dp.
    		if (Build.VERSION.SDK_INT > 23 && isInMultiWindowMode()
    				&& getResources().getConfiguration().orientation
    				!= Configuration.ORIENTATION_LANDSCAPE) {
    			ViewGroup.LayoutParams lp = flp.getLayoutParams();
    			lp.height = AppUtils.dpToPx(this, 150.0F);
    			flp.setLayoutParams(lp);
    		}
    	}               
    	// Runs only after every view lookup above, because both methods write to those views.
    	updateBackgroundPanel(bgHsv, true);
    	updateTextPanel(textHsv, true);
    	// Light palette: the move views, where the layout has them, get the light background; each
    	// lookup is null-checked.
    	if ((MainActivity.showLast&0xff00) == 256) {
    		View moveView = findViewById(R.id.move);
    		if (moveView != null)
    			moveView.setBackgroundResource(R.drawable.greyb6_w);
    		moveView = findViewById(R.id.move2);
    		if (moveView != null)
    			moveView.setBackgroundResource(R.drawable.greyb6_w);
    		moveView = findViewById(R.id.move3);
    		if (moveView != null)
    			moveView.setBackgroundResource(R.drawable.greyb6_w);
    		moveView = findViewById(R.id.move4);
    		if (moveView != null)
    			moveView.setBackgroundResource(R.drawable.greyb6_w);
    	}
    	// adBox is looked up and shown only in ad mode 1, the same condition startAd checks before
    	// using it.
    	if (MainActivity.adMode == 1) {
    		adBox = (ViewGroup)findViewById(R.id.adbox);
    		adBox.setVisibility(View.VISIBLE);
    	}
    }
    /**
     * Landscape uses the y-axis flip animations, other orientations the default ones; flipper is
     * used without a null check.
     */
    private void flipNext() {
        Animation animInto;
        Animation animOut;
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            animInto = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
            animOut = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
        }
        else
        {
            animInto = AnimationUtils.loadAnimation(this, R.anim.flipin);
            animOut = AnimationUtils.loadAnimation(this, R.anim.flipout);
        }

        flipper.setInAnimation(animInto);
        flipper.setOutAnimation(animOut);

        flipper.showNext();
    }
	/**
	 * true shows only the gray row; false shows the three channel rows and hides the gray row.
	 */
	private void setBackgroundRowsVisible(boolean bw)
	{
		if (bw) {
			redRow.setVisibility(View.GONE);
			greenRow.setVisibility(View.GONE);
			blueRow.setVisibility(View.GONE);
			bwRow.setVisibility(View.VISIBLE);
		}
		else {
			redRow.setVisibility(View.VISIBLE);
			greenRow.setVisibility(View.VISIBLE);
			blueRow.setVisibility(View.VISIBLE);
			bwRow.setVisibility(View.GONE);
		}
	}
	/**
	 * Applies v as the background through the HSV or RGB path, matching hsvCheck, and refreshes
	 * with sliders. It then hides the HSV box, shows only the gray row and sets bit 8, so the mode
	 * survives a restart.
	 */
	private void setBackgroundGray(int v)
	{
		int col = TextViewActivity.instance.textView.getColor(); 
		if (hsvCheck.isChecked()) {
			TextViewActivity.instance.textView.applyHsvColor(col, v, v, v,
					true, true);
			updateBackgroundPanel(true, true);
		}
		else {
			StringBuilder sb = new StringBuilder("#ff");
			sb.append(AppUtils.toHexByte(v));
			sb.append(AppUtils.toHexByte(v));
			sb.append(AppUtils.toHexByte(v));
			TextViewActivity.instance.textView.applyColorSpec(col, 
					sb.toString(), true);
			updateBackgroundPanel(false, true);
		}
		hsvCheck.setVisibility(View.INVISIBLE);
		setBackgroundRowsVisible(true);
		MainActivity.recentFile |= 8;
	}
	private void setTextRowsVisible(boolean bw)
	{
		if (bw) {
			redRow2.setVisibility(View.GONE);
			greenRow2.setVisibility(View.GONE);
			blueRow2.setVisibility(View.GONE);
			bwRow2.setVisibility(View.VISIBLE);
		}
		else {
			redRow2.setVisibility(View.VISIBLE);
			greenRow2.setVisibility(View.VISIBLE);
			blueRow2.setVisibility(View.VISIBLE);
			bwRow2.setVisibility(View.GONE);
		}
	}
	/**
	 * Text counterpart of setBackgroundGray, using applyColorValues or applyRgbColor and setting
	 * bit 16.
	 */
	private void setTextGray(int v)
	{
		if (hsvCheck2.isChecked()) {
    		TextViewActivity.instance.textView.applyColorValues(
							v, v,
									v,
									true, true);
			updateTextPanel(true, true);
		}
		else {
	    	TextViewActivity.instance.textView.applyRgbColor(
							v, v,
									v,
									true);
			updateTextPanel(false, true);
		}
		hsvCheck2.setVisibility(View.INVISIBLE);
		setTextRowsVisible(true);
		MainActivity.recentFile |= 16;
	}
    /**
     * Reverse animations, so going back runs opposite to flipNext.
     */
    private void flipPrevious() {
        Animation animInto;
        Animation animOut;
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            animInto = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
            animOut = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
        }
        else
        {
            animInto = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
            animOut = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
        }

        flipper.setInAnimation(animInto);
        flipper.setOutAnimation(animOut);

        flipper.showPrevious();
    }
    
	@Override
	public void onPause() {
        super.onPause();
    	// Saves on every pause, which covers finish() and leaving the screen by other routes.
    	MainActivity.saveSettings((Context) this);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Follows the orientation of the text activity and applies the saved brightness on each
        // resume.
        ActivityBinder.applyOrientation(this, TextViewActivity.instance);
    	AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		// Reapplies the immersive flags, which can be lost while the screen is paused.
		if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18)	{
		    decorView.setSystemUiVisibility(
		    		View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		    		| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	// An ad runs only while the window has focus; on focus loss it is stopped and the
    	// reference cleared.
    	if (hasFocus) {
    		startAd();
    	}
    	else if (adBanner != null) {
    		adBanner.stop();
    		adBanner = null;
    	}
    }

	public void startAd() {
		// Any existing banner is stopped first, so only one runs at a time.
		if (adBanner != null) {
			adBanner.stop();
		}
    	if (MainActivity.adMode == 1) {
    		adBanner = AdBanner.obtain(this, adBox, true);
       		adBanner.hide();
    	}
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A banner still held at destroy is stopped here.
    	if (adBanner != null) {
    		adBanner.stop();
    	}
    }
}
