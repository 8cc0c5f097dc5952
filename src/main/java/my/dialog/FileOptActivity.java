/*
 * Presents a settings screen for many bits of the shared MainActivity.fileOpt and fileOpt2 flag
 * words. onCreate loads saved settings, sets each switch and the viewer list from their bits, and
 * sends every change to onPreferenceChange. That method flips the matching bit and compares the
 * old and new flags. On a real change it marks the lists and any open viewer activities for
 * refresh through their static instances, and it saves at once. The banner starts on window focus
 * and stops on focus loss, with no dialog counting.
 */
package my.dialog;

import android.content.Context;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class FileOptActivity extends PreferenceActivity implements OnPreferenceChangeListener{
	/**
	 * Container for the banner, looked up in onCreate and made visible only in ad mode 1; startAd
	 * passes it to AdBanner.obtainSized.
	 */
	ViewGroup adBox;
	boolean needsAdRefresh;
	AdBanner adController;
	
	/**
	 * Bit 0x100 takes precedence over 0x80. The result is the decimal form of the set bit, 256 or
	 * 128, or 0 when neither is set, so String.valueOf gives the list value directly.
	 */
	private int getViewerMode(){
		if ((MainActivity.fileOpt & 0x00000100) != 0){
			return 256;
		} else if ((MainActivity.fileOpt & 0x00000080) != 0){
			return 128;
		} else {
			return 0;
		}
	}
	
	/**
	 * "256" or "128" leaves exactly one of the two viewer bits set, and any other string clears
	 * both, so stale combinations are removed; for example, "128" on flags 0x180 leaves 0x080.
	 */
	private void applyViewerMode(String newValue){
		if ("256".equals(newValue)){
			MainActivity.fileOpt = MainActivity.fileOpt | 0x00000100;
			MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000080;
		} else if ("128".equals(newValue)){
			MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000100;
			MainActivity.fileOpt = MainActivity.fileOpt | 0x00000080;
		} else {
			MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000100;
			MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000080;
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
		// requestWindowFeature has to precede setContentView, hence its place ahead of
		// super.onCreate.
		if (Build.VERSION.SDK_INT > 20){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		super.onCreate(savedInstanceState);
		MainActivity.initScreenSize(this);
    	// Settings are loaded into MainActivity statics before any switch below reads fileOpt or
    	// fileOpt2.
    	SharedPreferences pref = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
    	MainActivity.loadSettings(pref);
    	AppUtils.applyTheme(this, false);
        setContentView(R.layout.setuplayout);
        
		if (MainActivity.fullScreen > 0){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		this.addPreferencesFromResource(R.xml.pref_fileopt);
	        
        OnPreferenceChangeListener listener = this;
        try{
	        // Each widget is checked from its bit and given this activity as its listener; each
	        // key here needs a matching branch in onPreferenceChange for its changes to reach the
	        // flags.
	        SwitchPreference icon = (SwitchPreference) this.findPreference( "dorvitra_fileopt_iconcolor");
	        icon.setChecked((MainActivity.fileOpt & 0x00000001) != 0);
	        icon.setOnPreferenceChangeListener(listener);

	        SwitchPreference multi = (SwitchPreference) this.findPreference( "dorvitra_fileopt_multiselect");
	        multi.setChecked((MainActivity.fileOpt & 0x00000004) != 0);
	        multi.setOnPreferenceChangeListener(listener);

	        SwitchPreference morehistory = (SwitchPreference) this.findPreference( "dorvitra_fileopt_morehistory");
	        morehistory.setChecked((MainActivity.fileOpt & 0x00000010) != 0);
	        morehistory.setOnPreferenceChangeListener(listener);

	        ListPreference viewer = (ListPreference) this.findPreference( "dorvitra_fileopt_selectviewer2");
	        viewer.setValue(String.valueOf(getViewerMode()));
	        viewer.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference newfile = (SwitchPreference) this.findPreference( "dorvitra_fileopt_newfile");
	        newfile.setChecked((MainActivity.fileOpt & 0x00004000) != 0);
	        newfile.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference vibrate = (SwitchPreference) this.findPreference( "dorvitra_fileopt_vibrate");
	        // The vibrate switch is inverted: checked means bit 0x10000 is clear, since
	        // onPreferenceChange clears that bit when the switch is turned on.
	        vibrate.setChecked((MainActivity.fileOpt & 0x00010000) == 0);
	        vibrate.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference previewCenter = (SwitchPreference) this.findPreference( "dorvitra_fileopt_previewcenter");
	        previewCenter.setChecked((MainActivity.fileOpt & 0x00400000) != 0);
	        previewCenter.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference lastOpen = (SwitchPreference) this.findPreference( "dorvitra_fileopt_lastopen");
	        lastOpen.setChecked((MainActivity.fileOpt & 0x02000000) != 0);
	        lastOpen.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference fileInfo = (SwitchPreference) this.findPreference( "dorvitra_fileopt_fileinfo");
	        fileInfo.setChecked((MainActivity.fileOpt & 0x10000000) != 0);
	        fileInfo.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference autoBackup = (SwitchPreference) this.findPreference( "dorvitra_fileopt_autobackup");
	        // From here on, the switches read fileOpt2 instead of fileOpt.
	        autoBackup.setChecked((MainActivity.fileOpt2 & 0x00000080) != 0);
	        autoBackup.setOnPreferenceChangeListener(listener);
	        
	        SwitchPreference receiver = (SwitchPreference) this.findPreference( "dorvitra_fileopt_scrollbar");
	        receiver.setChecked((MainActivity.fileOpt2 & 0x00000100) != 0);
	        receiver.setOnPreferenceChangeListener(listener);

	        SwitchPreference absoluteSort = (SwitchPreference) this.findPreference( "dorvitra_fileopt_winsort");
	        absoluteSort.setChecked((MainActivity.fileOpt2 & 0x00001000) != 0);
	        absoluteSort.setOnPreferenceChangeListener(listener);

	        SwitchPreference noCap = (SwitchPreference) this.findPreference( "dorvitra_fileopt_nocap");
	        noCap.setChecked((MainActivity.fileOpt2 & 0x00002000) != 0);
	        noCap.setOnPreferenceChangeListener(listener);

	        SwitchPreference slash = (SwitchPreference) this.findPreference( "dorvitra_fileopt_slash");
	        slash.setChecked((MainActivity.fileOpt2 & 0x00100000) != 0);
	        slash.setOnPreferenceChangeListener(listener);

	        // Options not available on older platform versions are hidden.
	        if (Build.VERSION.SDK_INT < 20){
	        	// Below version 20 the preview-center switch is dropped, and below 19 the
	        	// scrollbar switch held in receiver is dropped as well; both were already set and
	        	// bound above.
	        	PreferenceCategory cate = (PreferenceCategory) this.findPreference("dorvitra_fileopt_group");
	        	cate.removePreference(previewCenter);
	        	if (Build.VERSION.SDK_INT < 19){
	        		cate.removePreference(receiver);
	        	}
	        }
	        
	        adBox = (ViewGroup) findViewById(R.id.adbox);
	        if (MainActivity.adMode == 1){
	        	adBox.setVisibility(View.VISIBLE);
	        }
        } catch (Throwable e){
			// Any failure while binding is reported through AppUtils.sendErrorMail rather than
			// ending the activity; widgets after the failing one stay unbound.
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
		// Snapshot of fileOpt before the change; after the branch chain it is compared with the
		// new value to find which fileOpt bits actually flipped.
		int prevFlags = MainActivity.fileOpt;
		
		// Switch branches cast newValue to Boolean; only the viewer list passes a String.
		if (preference.getKey().equals("dorvitra_fileopt_iconcolor")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x00000001;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000001;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_multiselect")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x00000004;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000004;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_morehistory")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x00000010;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x00000010;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_selectviewer2")){
			applyViewerMode(String.valueOf(newValue));
		} else if (preference.getKey().equals("dorvitra_fileopt_newfile")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x00004000;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x00004000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_vibrate")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x00010000;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt | 0x00010000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_previewcenter")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x00400000;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x00400000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_lastopen")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x02000000;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x02000000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_fileinfo")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt = MainActivity.fileOpt | 0x10000000;
			} else {
				MainActivity.fileOpt = MainActivity.fileOpt & ~0x10000000;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_autobackup")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000080;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000080;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_scrollbar")){
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00000100;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00000100;
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_winsort")){
			// prev is captured before the write, so the test below fires only on a real change.
			// "!=" binds tighter than "^", so the test reads prev XOR bit-set-now; for example,
			// true followed by a cleared bit gives true.
			boolean prev = (MainActivity.fileOpt2 & 0x00001000) != 0;
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00001000;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00001000;
			}
			// A changed sort order marks the lists and all open viewers for refresh.
			if (prev  ^ (MainActivity.fileOpt2 & 0x00001000) != 0){
				MainActivity.busy = true;
				MainActivity.listNeedsRefresh = true;
				// Each static instance is checked for null before its field is set, so viewer
				// activities that are not open are skipped.
				if (TextViewActivity.instance != null){
					TextViewActivity.instance.helpShown = true;
				}
				if (TextRecycleViewActivity.instance != null){
					TextRecycleViewActivity.instance.helpVisible = true;
				}
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.view != null){
					ImageViewActivity.instance.view.loading = true;
				}
				if (ImageRecycleViewActivity.instance != null){
					ImageRecycleViewActivity.instance.needsRefresh = true;
				}
				if (ImageRecycleViewHorizontal.currentInstance != null){
					ImageRecycleViewHorizontal.currentInstance.helpMode = true;
				}
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_nocap")){
			boolean prev = (MainActivity.fileOpt2 & 0x00002000) != 0;
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00002000;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00002000;
			}
			// Uses the same change test and refresh marking as the sort branch above.
			if (prev  ^ (MainActivity.fileOpt2 & 0x00002000) != 0){
				MainActivity.busy = true;
				MainActivity.listNeedsRefresh = true;
				if (TextViewActivity.instance != null){
					TextViewActivity.instance.helpShown = true;
				}
				if (TextRecycleViewActivity.instance != null){
					TextRecycleViewActivity.instance.helpVisible = true;
				}
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.view != null){
					ImageViewActivity.instance.view.loading = true;
				}
				if (ImageRecycleViewActivity.instance != null){
					ImageRecycleViewActivity.instance.needsRefresh = true;
				}
				if (ImageRecycleViewHorizontal.currentInstance != null){
					ImageRecycleViewHorizontal.currentInstance.helpMode = true;
				}
			}
		} else if (preference.getKey().equals("dorvitra_fileopt_slash")){
			boolean prev = (MainActivity.fileOpt2 & 0x00100000) != 0;
			if (((Boolean)newValue).booleanValue()){
				MainActivity.fileOpt2 = MainActivity.fileOpt2 | 0x00100000;
			} else {
				MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~0x00100000;
			}
			// Unlike the two branches above, a slash change marks only the viewer instances and
			// leaves busy and listNeedsRefresh untouched.
			if (prev  ^ (MainActivity.fileOpt2 & 0x00100000) != 0){
				if (TextViewActivity.instance != null){
					TextViewActivity.instance.helpShown = true;
				}
				if (TextRecycleViewActivity.instance != null){
					TextRecycleViewActivity.instance.helpVisible = true;
				}
				if (ImageViewActivity.instance != null && ImageViewActivity.instance.view != null){
					ImageViewActivity.instance.view.loading = true;
				}
				if (ImageRecycleViewActivity.instance != null){
					ImageRecycleViewActivity.instance.needsRefresh = true;
				}
				if (ImageRecycleViewHorizontal.currentInstance != null){
					ImageRecycleViewHorizontal.currentInstance.helpMode = true;
				}
			}
		}
		// These checks run after every key but fire only for fileOpt bits that flipped. "==" binds
		// tighter than "^", so each test is an XOR of two booleans; for example, 0x400000 set
		// before and clear after gives false ^ true, which is true.
		if ((prevFlags & 0x00400000) == 0 ^ (MainActivity.fileOpt & 0x00400000) == 0){
			MainActivity.busy = true;
		}
		if ((prevFlags & 0x00000001) == 0 ^ (MainActivity.fileOpt & 0x00000001) == 0){
			MainActivity.busy = true;
		}
		if ((prevFlags & 0x10000000) == 0 ^ (MainActivity.fileOpt & 0x10000000) == 0){
			// A change of bit 0x10000000 calls onCancel on fileList and onStop on bookmarkFragment
			// when they exist, instead of setting busy.
			if (MainActivity.fileList != null){
				MainActivity.fileList.onCancel();
			}
			if (MainActivity.bookmarkFragment != null){
				MainActivity.bookmarkFragment.onStop();
			}
		}
		if ((prevFlags & 0x00004000) == 0 ^ (MainActivity.fileOpt & 0x00004000) == 0){
			MainActivity.busy = true;
		}

		// Every change is saved immediately, and returning true lets the widget keep newValue.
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
		// There is no dialog count here, so every focus gain restarts the banner, and every focus
		// loss stops it and clears the field.
		if (hasFocus){
			startAd();
		} else if (adController != null){
			adController.stop();
			adController = null;
		}
	}

	/**
	 * Stops any current controller before obtaining a new one, so only one is held; outside ad
	 * mode 1 the old controller is stopped but stays in the field.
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
