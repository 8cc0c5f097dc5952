/*
 * A settings screen for text viewing that mirrors bits packed into MainActivity statics into
 * switch and list preferences. Each change is written back in onPreferenceChange and saved. The
 * flags live in fileOpt2 bits, in the low byte of previewFlagsX, and in the fourth colon-separated
 * field of speechInfo. When adMode is 1, an ad box is shown, and the ad is kept stopped while
 * dialogs from newAlertBuilder are open. The silent switch may send the user to the
 * notification-policy settings, and onResume finishes enabling it on return.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class TextOptActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

	/**
	 * Current banner. startAd sets it, losing focus stops and clears it, and onDestroy stops it.
	 */
	AdBanner adController;
	/**
	 * Count of ad-mode dialog builders not yet matched by a dismiss. It is incremented when a
	 * builder is made and decremented in each shown dialog's dismiss listener, so startAd runs
	 * only when it reaches zero.
	 */
	int adDialogCount;
	/**
	 * When true, a configuration change clears the shared AdBanner instance and builds a new
	 * banner.
	 */
	boolean needAdRefresh;
	ViewGroup adBox;
	/**
	 * Snapshot of fileOpt2 taken in onCreate. The 2-column and EPUB-image branches compare against
	 * it, so toggling bit 0x20 on and then off again gives equal bits and sets no help flag.
	 */
	int prefFlags;
	/**
	 * Set when the user is sent to the notification-policy settings. onResume consumes it once to
	 * finish turning on the silent bit.
	 */
	boolean silentPending;

	/**
	 * In ad mode the builder uses an ad layout as its view and overrides show() to attach the
	 * dismiss listener. Otherwise a plain builder is returned.
	 */
	public AlertDialog.Builder newAlertBuilder() {
		if (MainActivity.adMode == 1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this) {
				@Override
				public AlertDialog show() {
					AlertDialog dialog = super.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// 광고를 다시 보여준다.
							adDialogCount--;
							if (adDialogCount == 0)
								startAd();
						}
					});
					return dialog;
				}
			}.setView(ActivityBinder.createAdLayout(this));
			adDialogCount++;
			return builder;
		}
		return new AlertDialog.Builder(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		// The banner rebuild runs inside the runnable passed to AppUtils.runOnNextLayout on the
		// decor view: the old instance is cleared first, then startAd obtains a new one.
		if (needAdRefresh)
			AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable() {
				public void run() {
					AdBanner.clearInstance();
					startAd();
				}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must be called before any content is added, so it precedes
		// super.onCreate and setContentView. It is used only above SDK 20.
		if (Build.VERSION.SDK_INT > 20)
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initScreenSize(this);
		// The MainActivity statics are loaded from the "guelga-pref" shared preferences before any
		// preference is bound, because every switch below reads them.
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.setuplayout);
		if (MainActivity.fullScreen > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		addPreferencesFromResource(R.xml.pref_textopt);
		// prefFlags records fileOpt2 as it was on entry, before the user changes anything.
		prefFlags = MainActivity.fileOpt2;
		// Any failure while binding, such as a non-numeric fourth speechInfo field or a missing or
		// mistyped preference, is caught and sent through AppUtils.sendErrorMail instead of ending
		// the activity.
		try {
			ListPreference scroll = (ListPreference) findPreference("dorvitra_textopt_scroll");
			if (Build.VERSION.SDK_INT > 20) {
				// The list value is the low byte of previewFlagsX as a decimal string. For
				// example, 0x0203 shows "3".
				scroll.setValue(String.valueOf(MainActivity.previewFlagsX & 0xff));
				scroll.setOnPreferenceChangeListener(this);
			}
			else
				((PreferenceCategory) findPreference("dorvitra_textopt_group")).removePreference(scroll);
			SwitchPreference ttsButton = (SwitchPreference) findPreference("dorvitra_textopt_ttsbutton");
			// speechInfo is colon-separated, and its fourth field is an integer of flags: 0x100
			// drives the TTS-button switch and 0x200 the silent switch. With fewer than four
			// fields, both switches start off.
			String sInfo[] = MainActivity.speechInfo.split(":");
			if (sInfo.length > 3 && (Integer.parseInt(sInfo[3]) & 0x100) != 0)
				ttsButton.setChecked(true);
			else
				ttsButton.setChecked(false);
			ttsButton.setOnPreferenceChangeListener(this);
			SwitchPreference noChinese = (SwitchPreference) findPreference("dorvitra_textopt_nochinese");
			// Each of these switches reflects one fileOpt2 bit: 0x4000 nochinese, 0x20000
			// mediabutton, 0x20 2column, 0x8000 epubimage.
			noChinese.setChecked((MainActivity.fileOpt2 & 0x4000) != 0);
			noChinese.setOnPreferenceChangeListener(this);
			SwitchPreference mediaButton = (SwitchPreference) findPreference("dorvitra_textopt_mediabutton");
			mediaButton.setChecked((MainActivity.fileOpt2 & 0x20000) != 0);
			mediaButton.setOnPreferenceChangeListener(this);
			SwitchPreference twoColumn = (SwitchPreference) findPreference("dorvitra_textopt_2column");
			twoColumn.setChecked((MainActivity.fileOpt2 & 0x20) != 0);
			twoColumn.setOnPreferenceChangeListener(this);
			SwitchPreference epubImage = (SwitchPreference) findPreference("dorvitra_textopt_epubimage");
			epubImage.setChecked((MainActivity.fileOpt2 & 0x8000) != 0);
			epubImage.setOnPreferenceChangeListener(this);

			SwitchPreference silentMode = (SwitchPreference) findPreference("dorvitra_textopt_silent");
			if (sInfo.length > 3 && (Integer.parseInt(sInfo[3]) & 0x200) != 0)
				silentMode.setChecked(true);
			else
				silentMode.setChecked(false);
			silentMode.setOnPreferenceChangeListener(this);

			// Below SDK 23, the media-button and silent switches are removed;
			// isNotificationPolicyAccessGranted, used by the silent branch, needs API 23. Below
			// SDK 20, the TTS-button and EPUB-image switches are removed as well.
			if (Build.VERSION.SDK_INT < 23) {
				PreferenceCategory group = (PreferenceCategory) findPreference("dorvitra_textopt_group");
				group.removePreference(mediaButton);
				if (Build.VERSION.SDK_INT < 20) {
					group.removePreference(ttsButton);
					group.removePreference(epubImage);
				}
				group.removePreference(silentMode);
			}
			// The ad box is only made visible here; startAd fills it when the window gains focus.
			adBox = (ViewGroup) findViewById(R.id.adbox);
			if (MainActivity.adMode == 1) {
				adBox.setVisibility(View.VISIBLE);
			}
		} catch (Throwable e) {
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The banner is stopped on destroy so it does not outlive the screen.
		if (adController != null) {
			adController.stop();
		}
	}

	@Override
	public boolean onPreferenceChange(final Preference pref, Object newValue) {
		// Each branch updates the static it mirrors, and every path returns true, so the
		// preference always accepts the new value. All paths except the silent-permission prompt
		// reach saveSettings.
		String k = pref.getKey();
		if (pref.getKey().equals("dorvitra_textopt_scroll")) {
			int op = Integer.parseInt(String.valueOf(newValue));
			// A positive op sets a scroll mode, and 0 clears the low byte of previewFlagsX.
			if (op > 0) {
				// The expression parses as (previewFlagsX >> 8) & 0xff, so 0x0200 gives 2. In that
				// case the new mode is not applied: the list shows it until OK in the dialog
				// clears the low byte, saves, and sets the list back to "0".
				if ((MainActivity.previewFlagsX >> 8 & 0xff) == 2) {
					if (!isFinishing())
						newAlertBuilder().setTitle(R.string.scroll).setMessage(R.string.textalign_limit)
						.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.previewFlagsX &= ~0xff; // 원래대로 만든다.
								MainActivity.saveSettings(TextOptActivity.this);
								if (pref != null)
									((ListPreference)pref).setValue("0");
							}
						}).show();
				}
				else {
					// Replaces only the low byte; for example, 0x0105 with op 3 becomes 0x0103. If
					// bit 2 of leftRight is set, it is cleared and a short toast is shown.
					MainActivity.previewFlagsX = MainActivity.previewFlagsX & ~0xff | op;
					if ((MainActivity.leftRight & 2) != 0)
					{
						MainActivity.leftRight &= ~2;
						Toast.makeText(this, R.string.offupdown, Toast.LENGTH_SHORT).show();
					}
				}
			}
			else
				MainActivity.previewFlagsX &= ~0xff;
		}
		else if (k.equals("dorvitra_textopt_ttsbutton")) {
			// The first three fields are kept, and only bit 0x100 of the fourth follows the
			// switch. For example, "a:b:c:768" switched off becomes "a:b:c:512".
			String sInfo[] = MainActivity.speechInfo.split(":");
			int flag = 0;
			if (sInfo.length > 3)
				flag = Integer.parseInt(sInfo[3]) & ~0x100;
			if ((Boolean)newValue)
				flag |= 0x100;
			MainActivity.speechInfo = sInfo[0] + ":" + sInfo[1] + ":" + sInfo[2] + ":" + flag;
		}
		else if (k.equals("dorvitra_textopt_nochinese")) {
			MainActivity.fileOpt2 = (Boolean)newValue ? MainActivity.fileOpt2 | 0x4000
					: MainActivity.fileOpt2 & ~0x4000;
		}
		else if (k.equals("dorvitra_textopt_mediabutton")) {
			if ((Boolean)newValue) {
				MainActivity.fileOpt2 |= 0x20000;
			}
			else {
				// Turning the media button off also stops, releases and nulls the Speaker held by
				// any live TextViewActivity or TextRecycleViewActivity. Turning it on only sets
				// the bit.
				MainActivity.fileOpt2 &= ~0x20000;
				if (TextViewActivity.instance != null) {
					Speaker scheduler = TextViewActivity.instance.scheduler;
					if (scheduler != null) {
						scheduler.stop();
						TextViewActivity.instance.scheduler.release();
						TextViewActivity.instance.scheduler = null;
					}
				}
				if (TextRecycleViewActivity.instance != null) {
					Speaker volumeKeys = TextRecycleViewActivity.instance.volumeKeys;
					if (volumeKeys != null) {
						volumeKeys.stop();
						TextRecycleViewActivity.instance.volumeKeys.release();
						TextRecycleViewActivity.instance.volumeKeys = null;
					}
				}
			}
		}
		else if (k.equals("dorvitra_textopt_2column")) {
			MainActivity.fileOpt2 = (Boolean)newValue ? MainActivity.fileOpt2 | 0x20
					: MainActivity.fileOpt2 & ~0x20;
			// d1 is the new 2-column bit and d2 the bit at entry. A viewer's help flag is set only
			// when they differ and that viewer's current two-page or two-column state differs from
			// d1.
			boolean d1 = (MainActivity.fileOpt2 & 0x20) != 0,
				d2 = (prefFlags & 0x20) != 0;
			if (d1 ^ d2) {
				if (TextViewActivity.instance != null && d1 != TextViewActivity.instance.textView.twoPageMode)
					TextViewActivity.instance.helpShown = true;
				if (TextRecycleViewActivity.instance != null && d1 != TextRecycleViewActivity.instance.twoColumn)
					TextRecycleViewActivity.instance.helpVisible = true;
			}
			// A warning appears only when turning 2-column on above SDK 20. If statusBar's third
			// byte is 2, the EPUB warning is shown when bit 0x8000 is set, and the wide warning
			// otherwise. If not, a warning appears only when the low byte of previewFlagsX holds a
			// scroll mode, and its text depends on whether SDK is above 23.
			if (d1 && !isFinishing() && Build.VERSION.SDK_INT > 20) {
				if ((MainActivity.statusBar & 0xff0000) == 0x20000) {
					if ((MainActivity.fileOpt2 & 0x8000) != 0)
						newAlertBuilder().setTitle("EPUB").setMessage(R.string.epubwarn3).setPositiveButton(R.string.ook, null).show();
					else
						newAlertBuilder().setTitle(R.string.twocolumn).setMessage(R.string.widewarn4).setPositiveButton(R.string.ook, null).show();
				}
				else if ((MainActivity.previewFlagsX & 0xff) > 0)
					newAlertBuilder().setTitle(R.string.twocolumn).setMessage(Build.VERSION.SDK_INT > 23 ? R.string.widewarn2 : R.string.widewarn3).setPositiveButton(R.string.ook, null).show();
			}
		}
		else if (k.equals("dorvitra_textopt_epubimage")) {
			MainActivity.fileOpt2 = (Boolean)newValue ? MainActivity.fileOpt2 | 0x8000
				: MainActivity.fileOpt2 & ~0x8000;
			// The same entry comparison for bit 0x8000. Help is flagged only on a viewer that
			// currently shows an EPUB or an image file.
			boolean d1 = (MainActivity.fileOpt2 & 0x8000) != 0,
				d2 = (prefFlags & 0x8000) != 0;
			if (d1 ^ d2) {
				if (TextRecycleViewActivity.instance != null && TextRecycleViewActivity.instance.isEpub)
					TextRecycleViewActivity.instance.helpVisible = true;
				if (TextViewActivity.instance != null && TextViewActivity.instance.isImageFile)
					TextViewActivity.instance.helpShown = true;
			}
		}
		else if (k.equals("dorvitra_textopt_silent")) {
			String sInfo[] = MainActivity.speechInfo.split(":");
			// With fewer than four speechInfo fields, the silent switch changes nothing, though
			// settings are still saved below.
			if (sInfo.length > 3) {
				int flag = Integer.parseInt(sInfo[3]);
				if ((Boolean)newValue) {
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// 무음모드가 아직 허용되지 않았다면 설정을 구과할 방법이 없다. 설정으로 이동시켜야 한다.
					if (!nm.isNotificationPolicyAccessGranted()) {
						new Handler().postDelayed(new Runnable() { public void run() { // 스위치가 켜진채 유지되지 않도록 조금 딜레이를 준다.
							((SwitchPreference) pref).setChecked(false);
						}}, 100);
						// The message puts the app name in place of {0}. OK sets silentPending and
						// opens the policy access screen, while the other button only closes the
						// dialog.
						newAlertBuilder().setTitle(R.string.silentmode).setMessage(getString(R.string.silentmodeperm_desc).replace("{0}", getString(R.string.app_name)))
						.setNeutralButton(R.string.ook, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								silentPending = true;
								startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
							}
						}).setPositiveButton(R.string.cnl, null).show();
						// Returns before saveSettings, so speechInfo and silentModeAllowed stay
						// unchanged until onResume finds access granted.
						return true;
					}
					// With access granted, silentModeAllowed is set and 0x200 is added. Switching
					// off clears only 0x200 and leaves silentModeAllowed as it is.
					MainActivity.silentModeAllowed = true;
					flag |= 0x200;
				}
				else
					flag &= ~0x200;
				MainActivity.speechInfo = sInfo[0] + ":" + sInfo[1] + ":" + sInfo[2] + ":" + flag;
			}
		}
		MainActivity.saveSettings(this);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// SCREEN_ORIENTATION_SENSOR is swapped for FULL_SENSOR, so all four rotations are allowed;
		// any other stored orientation is passed through unchanged.
		setRequestedOrientation(MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		// Runs once after returning from the policy settings, and the SDK check guards the API 23
		// call. If access is still not granted, nothing changes and the switch stays unchecked.
		if (silentPending) {
			silentPending = false;
			if (Build.VERSION.SDK_INT >= 23) {
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm.isNotificationPolicyAccessGranted()) { // 설정을 끄고 화면을 다시 불러오면 설정을 활성화시킨다.
					MainActivity.silentModeAllowed = true;
					// 플래그 필드에 무음모드 비트를 더하고 저장한다.
					try {
						// If the fourth field is missing, nothing is saved and the switch is left
						// as is. Parse failures here are swallowed.
						String sInfo[] = MainActivity.speechInfo.split(":");
						if (sInfo.length > 3) {
							int flag = Integer.parseInt(sInfo[3]) | 0x200;
							MainActivity.speechInfo = sInfo[0] + ":" + sInfo[1] + ":" + sInfo[2] + ":" + flag;
							MainActivity.saveSettings(this);
							((SwitchPreference) findPreference("dorvitra_textopt_silent")).setChecked(true);
						}
					}catch (Exception e) {}
				}
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The ad runs only while the window has focus. Losing focus stops the banner and drops it,
		// so startAd creates a fresh one on return.
		if (hasFocus) {
			startAd();
		}
		else if (adController != null) {
			adController.stop();
			adController = null;
		}
	}

	/**
	 * Any current banner is stopped first. Only in ad mode is a new one obtained for adBox, with
	 * hide() called on it right away.
	 */
	public void startAd() {
		if (adController != null) {
			adController.stop();
		}
		if (MainActivity.adMode == 1) {
			adController = AdBanner.obtainSized(adBox, this);
			adController.hide();
		}
	}

}
