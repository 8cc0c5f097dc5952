/*
 * Runs a menu screen whose layout comes from the "layout" intent extra and is then swapped for a
 * compact variant in multi-window mode or for the top or bottom variant picked by
 * MainActivity.menuButton. Button handlers either put an "action" integer in a result Intent and
 * finish, or finish and call a method on a static instance of the viewer named by the "class"
 * extra. Brightness controls act on a target viewer's window. The ad banner is started on each
 * focus gain and stopped on focus loss and on destroy. A static helper shows the orientation
 * choice dialog for any activity.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class V14MenuActivity extends Activity {

	CheckBox brightCheck;
	SeekBar brightSeek;
	TextView brightTitle;
	AdBanner adController;
	ViewGroup adBox;
	/**
	 * windowReady is set by onResume and cleared on focus loss; onWindowFocusChanged uses it to
	 * tell a plain focus return from a resume.
	 */
	boolean isTextMenu, isImageMenu, windowReady;
	String className;
	int layoutRes;
	View decorView;
	/**
	 * Viewer whose window receives brightness and orientation changes; null when the matching
	 * static instance is null.
	 */
	Activity targetActivity;

	// List positions map to screen orientation constants; position 0 means no fixed orientation.
	static void showOrientationDialog(final Activity ctx, Runnable doAfterClick) {
		final String[] array=ctx.getResources().getStringArray(R.array.orient);
		// Example: a stored SCREEN_ORIENTATION_LANDSCAPE preselects position 3; any value other
		// than the five listed, including UNSPECIFIED, preselects 0.
		int oresId=MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR?1:MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT?2:
					MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE?3:MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT?4:
					MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE?5:0;
		ChoiceDialog dialog=new ChoiceDialog(ctx, ctx.getString(R.string.orientation), array, oresId) {
			@Override
			public void onItemSelected() {
				// Inverse of the mapping above; any position outside 1 to 5 becomes UNSPECIFIED.
				MainActivity.orientation=selectedPosition==1?ActivityInfo.SCREEN_ORIENTATION_SENSOR:selectedPosition==2?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
				    		selectedPosition==3?ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:selectedPosition==4?ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
				    			selectedPosition==5?ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
				
				// Choosing sensor mode also asks a live text viewer for FULL_SENSOR right away;
				// other choices only change the stored field.
				if(MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR && TextViewActivity.instance!=null) {
	    			TextViewActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	    		}
				
    			// Settings are saved before doAfterClick runs, and doAfterClick may be null.
    			MainActivity.saveSettings(ctx);
    			if(doAfterClick!=null) doAfterClick.run();
			}
		};
		dialog.showLink("https://help.example/orientation-guide");
	    dialog.show();
	}

	/**
	 * Hands orientation handling back through the result as action 5 instead of opening the dialog
	 * here.
	 */
	void returnOrientationAction() {
		Intent intent=new Intent();
		intent.putExtra("action", 5);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void closeMe(View v) {
    	finish();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The theme is applied before setContentView so the inflated menu picks it up.
    	AppUtils.applyTheme(this, true);

    	layoutRes=getIntent().getIntExtra("layout", R.layout.mainmenu_bottom);
    	className=getIntent().getStringExtra("class");
    	// Menu type is decided from the requested layout before any substitution below, so the
    	// flags stay true for the compact and top/bottom variants.
    	isTextMenu=(layoutRes==R.layout.textmenu) || (layoutRes==R.layout.textmenu_bottom);
    	isImageMenu=(layoutRes==R.layout.imagemenu) ||(layoutRes==R.layout.imagemenu_bottom);
    	// Multi-window on API above 23 swaps only the three top-style layouts for compact ones,
    	// landscape or portrait; bottom layouts stay as requested and menuButton is not consulted.
    	if(Build.VERSION.SDK_INT>23 && isInMultiWindowMode()) {
    		int orientation=getResources().getConfiguration().orientation;
    		if(orientation==Configuration.ORIENTATION_LANDSCAPE) {
    			if(layoutRes==R.layout.imagemenu) {
    				layoutRes=R.layout.imagemenu_min;
    			} else if(layoutRes==R.layout.textmenu) {
    				layoutRes=R.layout.textmenu_min;
    			} else if(layoutRes==R.layout.mainmenu) {
    				layoutRes=R.layout.mainmenu_min;
    			}
    		} else {
    			if(layoutRes==R.layout.imagemenu) {
    				layoutRes=R.layout.imagemenu_min_port;
    			} else if(layoutRes==R.layout.textmenu) {
    				layoutRes=R.layout.textmenu_min_port;
    			} else if(layoutRes==R.layout.mainmenu) {
    				layoutRes=R.layout.mainmenu_min_port;
    			}
    		}
    	} else {
	    	// third byte of menuButton: 1 = top menu, 2 = bottom menu
	    	int menuMode=(MainActivity.menuButton>>16)&0xff;
	    	// Example: menuButton 0x020200 gives mode 2 and a bottom layout for text or image
	    	// menus; main menu layouts and other modes keep the requested layout.
	    	if(menuMode==1) {
	    		if(isTextMenu) {
	    			layoutRes=R.layout.textmenu;
	    		} else if(isImageMenu) {
	    			layoutRes=R.layout.imagemenu;
	    		}
	    	} else if(menuMode==2) {
	    		if(isTextMenu) {
	    			layoutRes=R.layout.textmenu_bottom;
	    		} else if(isImageMenu) {
	    			layoutRes=R.layout.imagemenu_bottom;
	    		}
	    	}
    	}

    	decorView = getWindow().getDecorView();
		// Any nonzero fullScreen hides the status bar; mode 2 on API above 18 also re-hides the
		// navigation bar in text and image menus whenever the system shows it again.
		if(MainActivity.fullScreen>0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

			if((isTextMenu || isImageMenu) && MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if((visibility&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
		            }
		        });
			}
		}
    	
    	setContentView(layoutRes);

    	// These button changes need the inflated layout, so they follow setContentView.
    	if(Build.VERSION.SDK_INT<20) {
    		if(isImageMenu) {
    			Button cropButton=(Button) findViewById(R.id.cropId);
    			cropButton.setText(R.string.autocrop);
    		}
    	} else {
	    	// Second byte of menuButton: mode 2 hides font, colours and charset in favour of text
	    	// search, tts and slide in text menus, and invert in favour of slide in image menus;
	    	// 0x020200 gives 2 here.
	    	int actionMethod=(MainActivity.menuButton>>8)&0xff;
	    	if(actionMethod==2) {
	    		if(isTextMenu) {
	    			findViewById(R.id.fontId).setVisibility(View.GONE);
	    			findViewById(R.id.colorsId).setVisibility(View.GONE);
	    			findViewById(R.id.charsetId).setVisibility(View.GONE);
	    			findViewById(R.id.textSearchId).setVisibility(View.VISIBLE);
	    			findViewById(R.id.ttsId).setVisibility(View.VISIBLE);
	    			findViewById(R.id.slideId).setVisibility(View.VISIBLE);
	    		} else if(isImageMenu) {
	    			findViewById(R.id.invertId).setVisibility(View.GONE);
	    			findViewById(R.id.slideId).setVisibility(View.VISIBLE);
	    		}
	    	}
    	}
		brightSeek=(SeekBar) findViewById(R.id.bright_seek);
    	// Only layouts with a brightness slider get these controls; others skip the brightness
    	// setup entirely.
    	if(brightSeek!=null) {
    		brightCheck=(CheckBox) findViewById(R.id.bright_check);
    		brightTitle=(TextView) findViewById(R.id.bright_title);
    		// The "class" extra and menu type pick which static viewer instance is the target;
    		// main menus target MainActivity.instance.
    		if(isTextMenu) targetActivity="TextRecycleViewActivity".equals(className) ? TextRecycleViewActivity.instance : TextViewActivity.instance;
    		else if(isImageMenu) targetActivity="ImageRecycleViewActivity".equals(className) ? ImageRecycleViewActivity.instance : "ImageRecycleViewHorizontal".equals(className)?ImageRecycleViewHorizontal.currentInstance:ImageViewActivity.instance;
    		else targetActivity=MainActivity.instance;
    		brightCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton v, boolean isChecked) {
					// Reads this window's current brightness as a percent (0.42 becomes 42),
					// applies it to the target window, then updates the slider for the new
					// checkbox state.
					MainActivity.brightness=(int)(AppUtils.getSystemBrightness(getWindow()) * 100);
					if(targetActivity!=null) AppUtils.setBrightness(targetActivity.getWindow(), MainActivity.brightness, isChecked);
					SeekbarPreference.applyBrightness(V14MenuActivity.this, brightSeek, brightTitle, isChecked);
				}
    		});

    		SeekbarPreference.bindBrightness(this, brightCheck, brightSeek, brightTitle);
    	}

		Button orientButton=(Button) findViewById(R.id.orient);
    	if(orientButton!=null) {
    		orientButton.setBackgroundResource(AppUtils.getThemeDrawable());
    		orientButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					returnOrientationAction();
				}
			});
    	}
    	
    	// adBox is looked up on every layout but shown only when adMode is 1; startAd uses it only
    	// in that mode.
    	adBox=(ViewGroup) findViewById(R.id.adbox);
		if(MainActivity.adMode==1) adBox.setVisibility(View.VISIBLE);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		if(adController!=null) {
			adController.stop();
			adController=null;
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	// The menu key closes this menu, so pressing it again toggles the menu off.
    	if(keyCode==KeyEvent.KEYCODE_MENU) {
            finish();
        	return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
	public void onResume() {
    	super.onResume();
    	// Each resume re-applies orientation and brightness and marks the window ready, so the
    	// following focus gain does not resync the slider.
    	ActivityBinder.applyOrientation(this, targetActivity);
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		windowReady=true;
    	// Same immersive flags the visibility listener restores, applied again on every resume.
    	if((isTextMenu||isImageMenu) && MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18) decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
		// Focus gain restarts the banner; focus loss stops and drops it.
		if(hasFocus) {
			startAd();
			// windowReady is false only when focus was lost and regained without a resume in
			// between; then, if the checkbox is checked, the slider and title resync to the
			// window's current brightness, e.g. 0.75 shows 75%.
			if(!windowReady) {
				if(brightCheck!=null && brightCheck.isChecked()) {
					int currentBright=(int)(AppUtils.getSystemBrightness(getWindow()) * 100);
					brightSeek.setProgress(currentBright);
					brightTitle.setText(getString(R.string.bright)+" "+currentBright+"%");
				}
				windowReady=true;
			}
		} else {
			windowReady=false;
			if(adController!=null) {
				adController.stop();
				adController=null;
			}
		}
    }

    /**
     * Action codes put in the result Intent: 1 image search, 2 crop, 3 invert, 4 page order, 5
     * orientation, 6 backup, 7 theme, 9 help, 10 more, 11 tts, 12 slide, 13 text search.
     */
    public void showBackup(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 6);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * This and the other direct handlers finish first, then call the matching method on the viewer
	 * named by className, falling back to TextViewActivity.instance only when that is not null.
	 */
	public void showCharset(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openFileOptions();
		else if(TextViewActivity.instance!=null) TextViewActivity.instance.openCharsetMenu();
	}

	public void showColor(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openColorSetup();
			else if(TextViewActivity.instance!=null) TextViewActivity.instance.showColorSetup();
	}

	public void showCropImage(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 2);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showDrives(View v) {
		finish();
		if(MainActivity.instance!=null) MainActivity.instance.showAddOtherMenu();
	}

	public void showFonts(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openFontSetup(false);
			else if(TextViewActivity.instance!=null) TextViewActivity.instance.showFontSetup();
	}

	public void showHelp(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 9);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showImageSearch(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 1);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showInvert(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 3);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showMore(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 10);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showPageOrder(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 4);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showSearch(View v) {
		finish();
		if("TextRecycleViewActivity".equals(className)) TextRecycleViewActivity.instance.openFullscreenActivity();
		else if(TextViewActivity.instance!=null) TextViewActivity.instance.openFullScreenText();
	}

	/**
	 * Finishes and opens the preference screen, passing className on.
	 */
	public void showSettings(View v) {
		finish();
		MainActivity.startPrefActivity(this, className);
	}

	public void showSlide(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 12);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showTextSearch(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 13);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showTheme(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 7);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void showTts(View v) {
		Intent intent=new Intent();
		intent.putExtra("action", 11);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Any existing banner is stopped before a new sized one replaces it, so repeated focus gains
	 * do not stack banners; with adMode other than 1 no new banner is made.
	 */
	public void startAd() {
		if(adController!=null) adController.stop();
		if(MainActivity.adMode==1) {
			adController=AdBanner.obtainSized(adBox, this);
			adController.hide();
		}
	}
}
