/*
 * Presents a settings screen for several bits of the shared MainActivity.fileOpt2 flag word.
 * onCreate loads saved settings, sets each widget from its bits and sends every change to
 * onPreferenceChange, which edits the bits and saves at once. The image file list goes through
 * flagsToValue and applyImageFileOption, which sets at most one of three bits and may raise a
 * warning dialog from createAlertBuilder. An AdBanner controller starts on window focus and stops
 * on focus loss, and pendingDialogs holds back the restart while counted dialogs are open.
 */
package my.dialog;

import android.content.Context;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class FileOpt2Activity extends PreferenceActivity implements OnPreferenceChangeListener{
	/**
	 * Number of ad-mode dialogs created but not yet dismissed; createAlertBuilder raises it, the
	 * dismiss listener lowers it, and onWindowFocusChanged starts the ad only when it is zero or
	 * below.
	 */
	int pendingDialogs;
	String popupName;
	/**
	 * Set once the picker named by popupName has been opened, so later focus gains do not open it
	 * again.
	 */
	boolean focusHandled;
	ViewGroup adBox;
	boolean needsAdRefresh;
	AdBanner adController;
	
	// Maps the image file flags to the list preference value.
	private String flagsToValue(int flags){
		// Bits are tested in a fixed order, so when several are set the first match wins: flags
		// 0x406 give "4", flags 0x402 give "1024", and flags with none of the three bits give "2".
		if ((flags & 0x00000004) != 0){
			return "4";
		} else if ((flags & 0x00000400) != 0){
			return "1024";
		} else if ((flags & 0x00000002) != 0){
			return "0";
		} else {
			return "2";
		}
	}

	/**
	 * Clears the three image file bits, then sets the one matching newValue; "2" or any unknown
	 * string leaves all three clear, which flagsToValue reads back as "2".
	 */
	private void applyImageFileOption(String newValue, final MyListPreference pref){
		MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000400;
		MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000004;
		MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000002;
		if ("1024".equals(newValue)){
			MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000400;
		} else if ("4".equals(newValue)){
			MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000004;
		} else if ("0".equals(newValue)){
			MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000002;
		}
		// Fast open does not combine with this animation setting; warn and turn it off again.
		if ((MainActivity.fileOpt2 & 0x00000400) != 0 && (MainActivity.viewerMode&0x000000ff) == 255){
			createAlertBuilder().setTitle(R.string.fastopen).setMessage(R.string.fastopenwarn).setPositiveButton(R.string.ook, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// onPreferenceChange has already saved the bit and let the list keep "1024",
					// so here the bit is cleared and saved again, and the list value is recomputed
					// from the flags; for example, flags of just 0x400 become 0 and show "2".
					MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000400;
					MainActivity.saveSettings(FileOpt2Activity.this);
					String val = flagsToValue(MainActivity.fileOpt2);
					pref.setValue(val);
				}
			}).show();
		}
	}

    /**
     * In ad mode 1 the returned builder uses the ad layout as the dialog content and counts the
     * dialog in pendingDialogs; otherwise a plain builder is returned and nothing is counted.
     */
    public Builder createAlertBuilder() {
    	if (MainActivity.adMode == 1){
    		// Counts open dialogs so the ad restarts once the last one is dismissed.
    		Builder b = new Builder(this) {
				@Override
				public AlertDialog show() {
					AlertDialog dialog = super.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							pendingDialogs -= 1;
							if (pendingDialogs == 0){
								startAd();
							}
						}
					});
					return dialog;
				}
    		}.setView(ActivityBinder.createAdLayout(this));
    		// The count rises when the builder is made, not when it is shown, so each builder from
    		// this branch must be shown and dismissed for the count to return to zero.
    		pendingDialogs += 1;
    		return b;
		} else {
        	return new Builder(this);
        }
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		if (needsAdRefresh){
			// Deferred through AppUtils.runOnNextLayout on the decor view. The shared instance is
			// cleared before startAd runs.
			AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable() {
				public void run() {
					AdBanner.clearInstance();
					startAd();
				}
			});
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before content is set, so it comes ahead of
		// super.onCreate and setContentView.
		if (Build.VERSION.SDK_INT > 20){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		MainActivity.initScreenSize(this);
    	SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    	MainActivity.loadSettings(pref);
    	AppUtils.applyTheme(this, false);
        setContentView(R.layout.setuplayout);
        // Key of a preference to open automatically; onWindowFocusChanged acts on it only when it
        // names the image file list.
        popupName = getIntent().getStringExtra("popup");
        getIntent().getStringExtra("class");
		if (MainActivity.fullScreen > 0){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		this.addPreferencesFromResource(R.xml.pref_fileopt2);
	        
        OnPreferenceChangeListener listener = this;
        try{
	        MyListPreference imageFileOpt = (MyListPreference) this.findPreference( "dorvitra_fileopt2_imagefile");
	        String val = flagsToValue(MainActivity.fileOpt2);
	        imageFileOpt.setValue(val);
	        imageFileOpt.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference shortcut = (SwitchPreference) this.findPreference( "dorvitra_fileopt2_shortcut");
	        // The shortcut switch is inverted: it shows as checked when bit 0x8 is clear, matching
	        // onPreferenceChange, which clears the bit when the switch is turned on.
	        shortcut.setChecked((MainActivity.fileOpt2 & 0x00000008) == 0);
	        shortcut.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference nocheck = (SwitchPreference) this.findPreference( "dorvitra_fileopt2_nocheck");
	        nocheck.setChecked((MainActivity.fileOpt2 & 0x00000010) != 0);
	        nocheck.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference fastDown = (SwitchPreference) this.findPreference( "dorvitra_fileopt2_fastdown");
	        fastDown.setChecked((MainActivity.fileOpt2 & 0x00000200) != 0);
	        fastDown.setOnPreferenceChangeListener(listener);
	        
	        adBox = (ViewGroup) findViewById(R.id.adbox);
	        if (MainActivity.adMode == 1){
	        	adBox.setVisibility(View.VISIBLE);
	        }
        } catch (Throwable e){
			// Any failure while binding, such as a missing key or a wrong widget type, is reported
			// through AppUtils.sendErrorMail instead of ending the activity; widgets after the
			// failing one stay unbound.
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}
		
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adController != null){
			adController.stop();
		}
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// newValue is a String for the list and a Boolean for each switch, hence the cast in each
		// branch; the settings are saved after whichever branch runs.
		if (preference.getKey().equals("dorvitra_fileopt2_imagefile")){
			applyImageFileOption(String.valueOf(newValue), (MyListPreference) preference);
		} else if (preference.getKey().equals("dorvitra_fileopt2_shortcut")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000008;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000008;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_nocheck")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000010;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000010;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt2_fastdown")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000200;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000200;
			}
		}
		MainActivity.saveSettings(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		int orientation = MainActivity.orientation;
		// The stored sensor mode is applied as full sensor.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR){
			orientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
		}
		// Orientation and brightness come from the loaded MainActivity settings and are applied
		// again on each resume.
		setRequestedOrientation(orientation);
        AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus){
			// Resetting a negative count to zero lets the next create and dismiss pair bring it
			// back to exactly zero.
			if (pendingDialogs <= 0){
				pendingDialogs = 0;
				startAd();
			}
			// Opens the requested preference once when launched with a popup key.
			if (!focusHandled && popupName != null && "dorvitra_fileopt2_imagefile".equals(popupName)){
		        MyListPreference imageFileOpt = (MyListPreference) this.findPreference( "dorvitra_fileopt2_imagefile");
		        if (imageFileOpt != null){
		        	imageFileOpt.showPicker();
		        }
		        focusHandled = true;
			}
		} else if (adController != null){
			// Losing focus, for example to a dialog, stops the banner and drops the controller, so
			// startAd on the next focus gain obtains a new one.
			adController.stop();
			adController = null;
		}
	}


	/**
	 * Stops any current controller before obtaining a new one, so adController holds at most one;
	 * outside ad mode 1 the old controller is stopped but the field still refers to it.
	 */
	public void startAd() {
		if (adController != null){
			adController.stop();
		}
		if (MainActivity.adMode == 1){
			adController = AdBanner.obtainSized(adBox, this);
			adController.hide();
		}
	}
	
}
