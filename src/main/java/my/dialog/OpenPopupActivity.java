/*
 * Preference screen that edits the bit flags packed into MainActivity.openPopup. Switches toggle
 * single bits 1, 2, 4, 8 and 0x100. A list preference picks exactly one of the mutually exclusive
 * bits 0x20, 0x40 and 0x80. Every change is written through saveSettings at once. In ad mode 1, a
 * banner is started when the window gains focus and stopped when it loses focus. Dialogs made by
 * createAlertBuilder are counted, so the banner restarts only after the last of them is dismissed.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class OpenPopupActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Number of counted dialogs still open. It goes up in createAlertBuilder and down in each
	 * dismiss listener.
	 */
	int	openDialogCount;
	/**
	 * When true, a configuration change rebuilds the banner after the next layout.
	 */
	boolean	needsAdRefresh;
	
	ViewGroup	adContainer;
	AdBanner	adManager;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);

		if(!needsAdRefresh) return;
		
		// Deferred to the next layout so the banner is recreated against the container's new size
		// rather than the old one.
		AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable() {
	    	@Override
	    	public void run() {
	    		AdBanner.clearInstance();
	    		startAd();
	    	}
	    });
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	// requestWindowFeature must be called before the content view is set, so it comes ahead of
    	// super.onCreate and setContentView.
    	if(Build.VERSION.SDK_INT > 20) {
    		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	}
    	
        super.onCreate(savedInstanceState);
        
		MainActivity.initScreenSize(this);
		
		SharedPreferences	p = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		// Settings are loaded before the theme is applied and before the switches read
		// MainActivity.openPopup.
		MainActivity.loadSettings(p);

		AppUtils.applyTheme(this,false);
	    setContentView(R.layout.setuplayout);
	    
		String	popupClassName = getIntent().getStringExtra("popup");
		String	failClassName = getIntent().getStringExtra("class");
		
		if(MainActivity.fullScreen > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
	   	addPreferencesFromResource(R.xml.pref_openpop);

	   	// Any failed lookup or cast below is reported by error mail, and the screen stays up with
	   	// only part of its preferences bound.
	   	try {
			SwitchPreference	prefBright = (SwitchPreference) findPreference("dorvitra_openpopup_bright");
			prefBright.setChecked((MainActivity.openPopup & 1) != 0);
			prefBright.setOnPreferenceChangeListener(this);

			SwitchPreference	prefOrient = (SwitchPreference) findPreference("dorvitra_openpopup_orient");
			prefOrient.setChecked((MainActivity.openPopup & 2) != 0);
			prefOrient.setOnPreferenceChangeListener(this);

			SwitchPreference	prefDrag = (SwitchPreference) findPreference("dorvitra_openpopup_rewind");
			// The drag switch maps to bit 0x100, not to the next free low bit.
			prefDrag.setChecked((MainActivity.openPopup & 256) != 0);
			prefDrag.setOnPreferenceChangeListener(this);

			SwitchPreference	prefPage = (SwitchPreference) findPreference("dorvitra_openpopup_pageorder");
			prefPage.setChecked((MainActivity.openPopup & 4) != 0);
			prefPage.setOnPreferenceChangeListener(this);

			ListPreference	prefImage = (MyListPreference) findPreference("dorvitra_openpopup_lastfile2");
			prefImage.setValue(popupModeName(MainActivity.openPopup));
			prefImage.setOnPreferenceChangeListener(this);

			SwitchPreference	prefChar = (SwitchPreference) findPreference("dorvitra_openpopup_charset");
			prefChar.setChecked((MainActivity.openPopup & 8) != 0);
			prefChar.setOnPreferenceChangeListener(this);
	   	
			adContainer = (ViewGroup) findViewById(R.id.adbox);
			if(MainActivity.adMode == 1)
				adContainer.setVisibility(View.VISIBLE);
		}
		catch(Throwable e) {
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}


	// maps the image-open mode bits to the list preference value
	static String popupModeName(int n) {
		// 0x80 is tested first, so it wins when several mode bits are set. For example, 0xC0 gives
		// "128", and a value with none of the three bits gives "32".
		if((n & 0x80) != 0)	return "128";
		if((n & 0x40) != 0)	return "64";
		else	return "32";
	}

	private void applyPopupMode(String newValue) {
		
		// Each branch clears the other two mode bits and sets its own. For example, 0x85 with "32"
		// becomes (0x85 & ~0x40 & ~0x80) | 0x20 = 0x25.
		if("32".equals(newValue)) {
			MainActivity.openPopup = (MainActivity.openPopup
					& ~0x40
					& ~0x80)
					| 0x20;
			
			// The flag change is kept even when the explanation dialog is skipped, because
			// onPreferenceChange saves afterwards.
			if(isFinishing()) return;
			
			AlertDialog.Builder b = createAlertBuilder().setTitle(R.string.lastfile2);
			b.setMessage(AppUtils.highlightSpanPlain(getString(R.string.imagelastopen_popup))).
				setPositiveButton(R.string.ook, null).show();
		}
		else if("128".equals(newValue)) {
			MainActivity.openPopup = (MainActivity.openPopup
					& ~0x20
					& ~0x40)
					| 0x80;
			
			if(isFinishing()) return;
			
			AlertDialog.Builder b = createAlertBuilder().setTitle(R.string.lastfile2);
			b.setMessage(AppUtils.highlightSpanPlain(getString(R.string.imagelastopen_nopop)))
				.setPositiveButton(R.string.ook, null).show();
		}
		else {
			// Any value other than "32" or "128", including "64", selects mode 0x40.
			MainActivity.openPopup = (MainActivity.openPopup
					& ~0x20
					& ~0x80)
					| 0x40;
			
			if(isFinishing()) return;
			
			AlertDialog.Builder b = createAlertBuilder().setTitle(R.string.lastfile2);
			b.setMessage(AppUtils.highlightSpanPlain(getString(R.string.imagelastopen_nopop2)))
				.setPositiveButton(R.string.ook, null).show();
		}
	}

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Every switch key casts newValue to Boolean. Only the list key passes a string.
		if(preference.getKey().equals("dorvitra_openpopup_lastfile2")) {
			applyPopupMode(String.valueOf(newValue));
		}
		else if(preference.getKey().equals("dorvitra_openpopup_bright")) {
			if((Boolean) newValue)
				MainActivity.openPopup |= 1;
			else
				MainActivity.openPopup &= ~1;
		}
		else if(preference.getKey().equals("dorvitra_openpopup_orient")) {
			if((Boolean) newValue)
				MainActivity.openPopup |= 2;
			else
				MainActivity.openPopup &= ~2;
		}
		else if(preference.getKey().equals("dorvitra_openpopup_pageorder")) {
			if((Boolean) newValue)
				MainActivity.openPopup |= 4;
			else
				MainActivity.openPopup &= ~4;
		}
		else if(preference.getKey().equals("dorvitra_openpopup_rewind")) {
			if((Boolean) newValue)
				MainActivity.openPopup |= 0x100;
			else
				MainActivity.openPopup &= ~0x100;
		}
		else if(preference.getKey().equals("dorvitra_openpopup_charset")) {
			if((Boolean) newValue)
				MainActivity.openPopup |= 8;
			else
				MainActivity.openPopup &= ~8;
		}
		
		// Settings are saved after every change, even for a key not matched above.
		MainActivity.saveSettings(this);
		// Returning true lets the preference widget store and display the new value.
		return true;
    }


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		if(hasFocus) {
			// A negative count is clamped back to zero. While counted dialogs are open, the banner
			// is not started here; the dismiss listener restarts it instead.
			if(openDialogCount <= 0) {
				openDialogCount = 0;
				
				startAd();
			}
		}
		else {
			// The manager is dropped on focus loss, so the next focus gain obtains a fresh one.
			if(adManager != null) {
				adManager.stop();
				adManager = null;
			}
		}
	}

	public void startAd() {
		
		// The old manager is stopped before being replaced, so two banners never run from this
		// activity.
		if(adManager != null) {
			adManager.stop();
		}
		
		if(MainActivity.adMode == 1) {
			adManager = AdBanner.obtainSized(adContainer, this);
			adManager.hide();
		}
	}

	public AlertDialog.Builder createAlertBuilder() {
		
		// Only in ad mode 1 are dialogs counted and given the ad layout as their view. Plain
		// builders do not touch openDialogCount.
		if(MainActivity.adMode == 1) {
			AlertDialog.Builder	b = new AlertDialog.Builder(this) {
				@Override
				public AlertDialog show() {
					AlertDialog	popup = super.show();
					
					popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// restart the ad once the last open dialog is gone
							if((--openDialogCount) == 0) {
								startAd();
							}
						}
					});
					return popup;
				}
			};
			b.setView(ActivityBinder.createAdLayout(this));
			// The count rises when the builder is created, not when show is called, so each
			// builder made here must be shown for its dismiss to balance it.
			openDialogCount++;
			return b;
		}
		else {
			return new AlertDialog.Builder(this);
		}
	}

	@Override
	public void onResume() {
		
		super.onResume();

        int o = MainActivity.orientation;
        // Stored orientation 4 becomes full-sensor; any other value is passed through as the
        // requested orientation.
        setRequestedOrientation(o != 4 ? o : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The banner is stopped on destroy in case the activity ends while it still has focus.
		if(adManager != null) {
			adManager.stop();
		}
	}
}
