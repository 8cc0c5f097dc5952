/*
 * Settings screen built on the framework's preference activity. onCreate loads stored settings
 * into static fields of MainActivity and copies each one into its preference. onPreferenceChange
 * writes each change back into those fields, many of which pack several options into bit ranges of
 * one int, and then calls saveSettings. Many changes start a chain of AlertDialogs: each button
 * handler edits more bits and then calls the next show method. Changes also set rebuild, reload or
 * refresh flags on whichever viewer activity is open, found through their static instance fields
 * and the "class" extra held in className. onWindowFocusChanged opens the picker named by the
 * "popup" extra once, and starts or stops the ad banner.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import neo.maruglobal.R;

@SuppressLint("NewApi")
public class PrefActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener  {
	/**
	 * Value of the "class" intent extra; compared with viewer class names to decide which open
	 * viewer gets a rebuild, reload or refresh flag after a change.
	 */
	String className;
	/**
	 * Value of the "popup" intent extra: a preference key (or one of a few pseudo keys) whose
	 * picker or dialog onWindowFocusChanged opens once.
	 */
	String popupKey;
	/**
	 * Last focus state reported to onWindowFocusChanged; onConfigurationChanged restarts the
	 * banner only while this is true.
	 */
	boolean hasWindowFocus;
	/**
	 * Set true by the constructor and onResume and false on focus loss, so regaining focus without
	 * an onResume in between makes onWindowFocusChanged resync the brightness slider.
	 */
	boolean needsRefresh;
	/**
	 * Brightness slider looked up in onCreate; onWindowFocusChanged refreshes it from the window
	 * when focus returns after a loss.
	 */
	SeekbarPreference brightPref;
	/**
	 * Banner created by startAd; it is stopped and dropped on focus loss and stopped again in
	 * onDestroy.
	 */
	AdBanner ad;
	/**
	 * startAd runs on focus gain only while this is zero or below, and the same check resets it to
	 * zero.
	 */
	int adRetryCount;
	/**
	 * Container from the layout that the banner is placed into; made visible in onCreate only when
	 * adMode is 1.
	 */
	ViewGroup adBox;
	public PrefActivity(){
		needsRefresh = true;
	}
	/**
	 * Expects latestVersion shaped as an eight-digit yyyyMMdd date, a slash, and a version string.
	 * It returns the version part only when the date part equals today's local date, so a cached
	 * result is reused for the rest of that day. A null latestVersion gives null, and onCreate
	 * then runs VersionCheckTask.
	 */
	private String getTodayPopupArg(){
		if(MainActivity.latestVersion==null) return null;
		int index = MainActivity.latestVersion.indexOf('/');
		String dateStr = MainActivity.latestVersion.substring(0, index);
		String version = MainActivity.latestVersion.substring(index+1);
		// SimpleDateFormat uses the default time zone, so "today" is the device's local calendar
		// day, not UTC.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return dateStr.equals(sdf.format(new Date())) ? version :null;
	}
	/**
	 * Turns pagingMode bits into the "|"-joined token string stored by the paging2 multi-select
	 * list. Each input method owns four bits, one per animation (plain, curl, slide, push), and
	 * any one of the four adds its token. Example: pagingMode = (1<<14)|8 matches no arrow bit,
	 * matches volume through 8, matches no drag bit, and matches tap through 1<<14, giving
	 * "volume|tap".
	 */
	static String buildPagingSummary(int pagingMode, int leftRight) {
		StringBuilder sb = new StringBuilder();
		if ((pagingMode & 4) != 0
				|| (pagingMode & (1 << 5)) != 0
				|| (pagingMode & (1 << 8)) != 0
				|| ((pagingMode & (1 << 11)) != 0)) {
			sb.append("|arrow");
		}
		if (((pagingMode & 8) != 0 || (pagingMode & (1 << 6)) != 0
				|| (pagingMode & (1 << 9)) != 0 || (pagingMode & (1 << 12)) != 0)) {
			sb.append("|volume");
		}
		// Drag is reported whenever the scroll bit 1<<20 is set. Otherwise it needs one of its
		// four bits and leftRight bit 0 or 1, so leftRight 0 or 4 hides drag even when its bits
		// are set.
		if (((pagingMode & (1 << 20)) != 0 || (((pagingMode & 2) != 0
				|| (pagingMode & (1 << 4)) != 0
				|| (pagingMode & (1 << 7)) != 0 || (pagingMode & (1 << 10)) != 0) && ((leftRight & 2) != 0 || (leftRight & 1) != 0)))) {
			sb.append("|drag");
		}
		if (((pagingMode & 1) != 0 || (pagingMode & (1 << 13)) != 0
				|| (pagingMode & (1 << 14)) != 0 || (pagingMode & (1 << 15)) != 0)) {
			sb.append("|tap");
		}
		// Every token is appended with a leading "|", so the first character is dropped; with no
		// matching bit the result is the empty string.
		return sb.length()>0 ? sb.substring(1) : "";
	}
	/**
	 * Fetches a small text value over HTTPS from a fixed host, with the app package name and key
	 * appended to the path. Any status outside 2xx throws IOException. The body is read with a
	 * single read call into a 256-byte buffer and decoded with the platform default charset, so
	 * only what that one call returns is used.
	 */
	static String fetchRemoteConfig(Activity activity, String key) throws IOException{
		String urlStr = "https://config.example/" + activity.getApplicationContext().getPackageName() + key;		
		URL url = new URL(urlStr);
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		try{
			con.setConnectTimeout(5000);
			// Integer division keeps the hundreds digit: 204/100 is 2 and passes, while 304/100 is
			// 3 and throws.
			if(con.getResponseCode() / 100 != 2) throw new IOException("reponse code=" + con.getResponseCode());
			InputStream in = (InputStream) con.getContent();
			byte[] b = new byte[256];
			int size = in.read(b);
			in.close();
			return new String(b, 0, size);
		}finally{
			con.disconnect();
		}		
	}
	/**
	 * Applies a new status-bar mode (the low byte of statusBar) chosen from the status bar list
	 * after the battery-type dialog. It raises flags on open viewers, updates the visible viewer
	 * immediately, and for some viewer modes asks where page info goes, storing that answer in
	 * bits 8-15. Only the placement buttons call saveSettings. The low-byte write here comes after
	 * onPreferenceChange has already saved, so it is persisted by a later save such as the one in
	 * onDestroy.
	 */
	@SuppressWarnings("deprecation")
	private void setStatusBarMode(final int statusBarSetting){
		int oriStatusBarSetting = MainActivity.statusBar & 0xff;
		if(statusBarSetting!=oriStatusBarSetting){
			// XOR of the two zero tests is true only when the bar is switched on or off. 0 to 2
			// takes this branch, while 1 to 2 (a change between visible modes) takes the else
			// branch.
			if(statusBarSetting==0 ^ oriStatusBarSetting==0){ //on off
				if(TextViewActivity.instance!=null){
					TextViewActivity.reloadAfterChange = true;					
				}
				if("ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
					ImageViewActivity.needsRefresh = true;
				}
				if("TextRecycleViewActivity".equals(className)){
					TextRecycleViewActivity imp = TextRecycleViewActivity.instance;
					if(imp!=null) imp.needsRelayout = true;
				}
				if("ImageRecycleViewActivity".equals(className)){
					ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
					if(imp!=null) imp.needsRebuild = true;
				}
				if("ImageRecycleViewHorizontal".equals(className)){
					ImageRecycleViewHorizontal imp = ImageRecycleViewHorizontal.currentInstance;
					if(imp!=null) imp.helpMode = true;
				}
			}else{
				if("TextRecycleViewActivity".equals(className) && TextRecycleViewActivity.instance!=null){
					TextRecycleViewActivity.statusChanged = true;
				}
			}
			// These two flags are set for any mode change, on/off or not.
			if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
				ImageRecycleViewActivity.statusChanged = true;
			}
			if("ImageRecycleViewHorizontal".equals(className) && ImageRecycleViewHorizontal.currentInstance!=null){
				ImageRecycleViewHorizontal.statusChanged = true;
			}
		}
		// Keeps bits 8-31 and ORs in the new mode unmasked, so statusBarSetting must stay within
		// 0-255 or it would overwrite the placement byte.
		MainActivity.statusBar = (MainActivity.statusBar & 0xffffff00)
				| statusBarSetting;
		// Only the first matching viewer is refreshed. The TextViewActivity branch checks its
		// instance but not className.
		if ("ImageViewActivity".equals(className)
				&& ImageViewActivity.instance != null) {
			final ImageViewActivity instance = ImageViewActivity.instance;
			instance.updatePageIndicator();
			if (statusBarSetting != 0 && instance.view != null) {
				instance.view.updateStatus();
				instance.view.setPageNo(true);
				instance.view.updateStatusIcon();
			}
		} else if ("ImageRecycleViewActivity".equals(
				className) && ImageRecycleViewActivity.instance != null) {
			final ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
			imp.updateHeaderVisibility();
			if (statusBarSetting != 0) {
				imp.updateStatusLine();
				imp.refreshVisibleLabels();
			}
		} else if (TextViewActivity.instance != null) {
			if (statusBarSetting != 0) {
				TextViewActivity.instance.textView.updateHeaderIcon();
			}
		} else if ("TextRecycleViewActivity".equals(className)) {
			final TextRecycleViewActivity imp = TextRecycleViewActivity.instance;
			if (imp != null) {
				imp.applyStatusBar();
				if(statusBarSetting != 0){
					imp.updateInfoText();
					imp.redrawStatus();
				}
			}
		}
		if (statusBarSetting != 0 && !isFinishing()) {
			// The placement byte is captured before any dialog, so each button can tell whether
			// the placement really changed and flag viewers only then.
			int oriStatusBarPaging = MainActivity.statusBar & 0xff00;
			final DialogInterface.OnClickListener l;
			final AlertDialog.Builder adb;
			// Image recycle viewer in viewerMode 1 gets three placements: positive stores 0x1100,
			// neutral 0x100, and the shared negative listener clears the byte (every page).
			if((MainActivity.viewerMode&0xff)==1 && "ImageRecycleViewActivity".equals(className)){
				if(isFinishing()) return;
				adb = ActivityBinder.newCountedDialogBuilder(this);
				adb.setTitle(R.string.statusbar)
				.setMessage(R.string.statusopt)
				.setPositiveButton(R.string.noline, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Rebuild and reload flags are raised only when the previous placement was
						// 0 (every page); moving from 0x100 to 0x1100 raises none.
						MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff | 0x1100); //no progress(over the viewer)
						MainActivity.saveSettings(PrefActivity.this);
						if (oriStatusBarPaging == 0) {
							ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
							if (imp != null)
								imp.needsRebuild = true;
							ImageRecycleViewHorizontal h = ImageRecycleViewHorizontal.currentInstance;
							if(h!=null) h.helpMode = true;
							TextRecycleViewActivity t = TextRecycleViewActivity.instance;
							if(t!=null) t.needsReload = true;
						}
					}
				}).setNeutralButton(R.string.atstatus, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears bits 8-15 before setting 0x100, so a previous 0x1100 does not
						// remain.
						MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff | 0x100);
						MainActivity.saveSettings(PrefActivity.this);
						if (oriStatusBarPaging == 0) {
							ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
							if (imp != null)
								imp.needsRebuild = true;
							ImageRecycleViewHorizontal h = ImageRecycleViewHorizontal.currentInstance;
							if(h!=null) h.helpMode = true;
							TextRecycleViewActivity t = TextRecycleViewActivity.instance;
							if(t!=null) t.needsReload = true;
						}
					}
				});
				// Negative "every page" listener, attached after the if/else so both branches
				// share the same setNegativeButton call.
				l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff); //every page
						MainActivity.saveSettings(PrefActivity.this);
						// Flags are raised only when the byte was exactly 0x100; a previous 0x1100
						// raises none.
						if (oriStatusBarPaging == 0x100) {
							ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
							if (imp != null)
								imp.needsRebuild = true;
							ImageRecycleViewHorizontal h = ImageRecycleViewHorizontal.currentInstance;
							if(h!=null) h.helpMode = true;
							TextRecycleViewActivity t = TextRecycleViewActivity.instance;
							if(t!=null) t.needsReload = true;
						}
					}
				};
			}else if((MainActivity.viewerMode&0xff) == 1 || (MainActivity.viewerMode&0xff) == 2 || (MainActivity.pagingMode&(1<<20))!=0){
				if(isFinishing()) return;
				adb = ActivityBinder.newCountedDialogBuilder(this);
				adb.setTitle(R.string.statusbar)
				.setMessage(R.string.statusopt)
				.setPositiveButton(R.string.atstatus, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same masking as the three-choice dialog: bits 8-15 are cleared and then
						// 0x100 is set.
						MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff | 0x100);
						MainActivity.saveSettings(PrefActivity.this);
						if (oriStatusBarPaging == 0) {
							ImageRecycleViewHorizontal h = ImageRecycleViewHorizontal.currentInstance;
							if(h!=null) h.helpMode = true;
						}
					}
				});
				// Unlike the three-choice case, only the horizontal viewer is flagged when moving
				// to placement 0x100, while leaving 0x100 also flags the image recycle viewer.
				l = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff); //every page
						MainActivity.saveSettings(PrefActivity.this);
						if (oriStatusBarPaging == 0x100) {
							ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
							if (imp != null)
								imp.needsRebuild = true;
							ImageRecycleViewHorizontal h = ImageRecycleViewHorizontal.currentInstance;
							if(h!=null) h.helpMode = true;
						}
					}
				};
			}else return;
			adb.setNegativeButton(R.string.everypage, l)
			.show();
		}
	}
	/**
	 * ori and changed are the old and new low byte of menuButton. Switching into value 2 or value
	 * 4 from something else first shows an explanation, and r runs only from its OK button, so
	 * dismissing that dialog another way skips r. In every other case, including a finishing
	 * activity, r runs at once. Example: ori 0, changed 4 shows the dialog; ori 4, changed 4 runs
	 * r immediately.
	 */
	private void confirmShowModeThen(final int ori, final int changed, final Runnable r) {
		if(ori!=2 && changed==2){
			if (!isFinishing()) {
				final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(this);
				adb.setTitle(R.string.howtoshow)
						.setMessage(R.string.howtoshow_desc)
						.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (r != null) {
									r.run();
								}
							}
						}).show();
				return;
			}
		}else if(ori!=4 && changed==4 && !isFinishing()){
			final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(this);
			adb.setTitle(R.string.howtoshow)
			.setMessage(R.string.centertap_menu)
			.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					if (r != null) {
						r.run();
					}
				}
			}).show();
			return;
		}
		if (r != null) {
			r.run();
		}
	}
	/**
	 * When compareVersions reports the current version below the latest, the summary shows the
	 * update text in red and a click marks rating done, saves, and opens the store page. Otherwise
	 * the summary says the app is current and a click opens the release notes page. On older SDKs
	 * onCreate passes the installed version as both arguments.
	 */
	void updateVersionPreference(Preference p, String curVersion, String latestVersion){
		Preference.OnPreferenceClickListener l;
		if (AppUtils.compareVersions(curVersion, latestVersion)<0) {
			Spannable span = new SpannableString(getString(R.string.updatenow).replace("{0}", latestVersion));
			// 0xffff0000 is opaque red in ARGB; the span covers the whole summary.
			span.setSpan(new ForegroundColorSpan(0xffff0000), 0, span.length(), 0);
			p.setSummary(span);
			l = new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference arg0) {
					MainActivity.ratingDone = true;
					MainActivity.saveSettings(PrefActivity.this);
					AppUtils.openMaruglobalStore(PrefActivity.this);			
					// Returning false leaves the click unconsumed, so the preference's default
					// click handling still runs.
					return false;
				}
			};
	
		} else {				
			p.setSummary(getString(R.string.latestver));
			l = new Preference.OnPreferenceClickListener() {
					
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/release-notes"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);				
					return false;
				}
			};
		}
		p.setOnPreferenceClickListener(l);
	}
	

	/**
	 * Offers entries 0, 2, 3 and 4 of the setminsize array, leaving out entry 1. A current
	 * imageMin of 1 cannot be shown, so it is reset to 0 with a toast before the dialog opens.
	 * After a pick, a second dialog asks where page info goes, using the same bits 8-15 of
	 * statusBar as setStatusBarMode.
	 */
	private void showMinSizeDialog(final String prefix) {
		final String[] minPresentItems = getResources().getStringArray(
				R.array.setminsize);
		final int oriImageMin = MainActivity.imageMin;
		int checkItem = 0;
		// Stored value to checked row: 0 to row 0, 2 to 1, 3 to 2, 4 to 3. A value of 1 is reset
		// to 0 and other values also check row 0.
		if(MainActivity.imageMin==1){
			// The toast names the entry of the value being dropped, read before imageMin is
			// cleared.
			Toast.makeText(PrefActivity.this, getString(R.string.filterlimit5).replace("{0}", minPresentItems[MainActivity.imageMin]), Toast.LENGTH_SHORT).show();
			MainActivity.imageMin = 0;
			MainActivity.saveSettings(PrefActivity.this);
		}else if(MainActivity.imageMin==2){
			checkItem = 1;
		}else if(MainActivity.imageMin==3){
			checkItem = 2;
		}else if(MainActivity.imageMin==4){
			checkItem = 3;
		}
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(prefix + getString(R.string.setminsize_title))
					.setSingleChoiceItems(new String[] {
							minPresentItems[0], minPresentItems[2], minPresentItems[3], minPresentItems[4]},
							checkItem,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppUtils.dismissSafely(dialog);
									// Inverse of the row mapping: row 1 stores 2, row 2 stores 3,
									// row 3 stores 4, and row 0 stores 0.
									switch (which) {
									case 1:
										MainActivity.imageMin = 2;
										break;
									case 2:
										MainActivity.imageMin = 3;
										break;
									case 3:
										MainActivity.imageMin = 4;
										break;
									default:
										MainActivity.imageMin = 0;
										break;
									}
									MainActivity.saveSettings(PrefActivity.this);
									if(oriImageMin!=MainActivity.imageMin && "ImageRecycleViewHorizontal".equals(className)){
										ImageRecycleViewHorizontal imp = ImageRecycleViewHorizontal.currentInstance;
										if(imp!=null) imp.helpMode = true;
									}
									// Captured after the size is saved, so the placement buttons
									// compare against the placement in effect before they run.
									int oriImageMinPaging = MainActivity.statusBar & 0xff00;
									if (!isFinishing()) {
										ActivityBinder.newCountedDialogBuilder(PrefActivity.this)
												.setTitle(prefix + getString(R.string.pageopt))
												.setMessage(
														R.string.ani_desc_limit3)
												.setPositiveButton(
														R.string.atstatus,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff | 0x100);
																MainActivity.saveSettings(PrefActivity.this);
																// Rebuild is flagged only when moving from every
																// page (0) to at-status (0x100).
																if (oriImageMinPaging == 0) {
																	ImageRecycleViewHorizontal imp = ImageRecycleViewHorizontal.currentInstance;
																	if(imp!=null)
																		imp.helpMode = true;
																}
															}
														})
												.setNegativeButton(
														R.string.everypage,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff); //every page
																MainActivity.saveSettings(PrefActivity.this);
																// Rebuild is flagged only when moving from exactly
																// 0x100 back to every page.
																if (oriImageMinPaging == 0x100) {
																	ImageRecycleViewHorizontal imp = ImageRecycleViewHorizontal.currentInstance;
																	if(imp!=null)
																		imp.helpMode = true;
																}
															}
														}).show();
									}
								}
							}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);									
								}
							}).show();
		}
	}
	/**
	 * type picks the follow-up: 1 asks about linear movement and then showMinSizeFilterDialog, 2
	 * and 255 ask about duplicates and then showMinSizeDialog or showMinSizeGuide. The question is
	 * asked only when paging has bit value 2 or 8 set; otherwise the follow-up runs directly. If
	 * the activity is finishing while the question would be asked, neither the dialog nor the
	 * follow-up runs.
	 */
	void showPageOptionDialog(final String prefix, int type){
		if(type==1){
			int oriFlag = MainActivity.paging;
			if ((oriFlag & 2) != 0 || (oriFlag & 8) != 0) {
				if (!isFinishing()) {
					AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(prefix + getString(R.string.linearmove))
							.setMessage(getString(R.string.linearmove_desc))
							.setPositiveButton(R.string.noo,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// lastSortP bits 8-15 hold the linear-move answer:
											// "no" clears them and "linear" sets bit 8.
											MainActivity.lastSortP = (MainActivity.lastSortP & 0xffff00ff); 
											showMinSizeFilterDialog(prefix);
										}
									}).setNegativeButton(
											R.string.linearmove,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													MainActivity.lastSortP = (MainActivity.lastSortP | 0x100); 
													showMinSizeFilterDialog(prefix);
												}
											});
					adb.show();
				}
			} else {
				showMinSizeFilterDialog(prefix);
			}
		}else if(type==2){
			int oriFlag = MainActivity.paging;
			if ((oriFlag & 2) != 0 || (oriFlag & 8) != 0) {
				if (!isFinishing()) {
					AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(prefix + getString(R.string.duplicate))
							.setMessage(getString(R.string.duplicate_desc2))
							.setPositiveButton(R.string.noo,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// lastSortP bits 16-23 hold the duplicate answer: "no"
											// clears them and "duplicate" sets bit 16.
											MainActivity.lastSortP = (MainActivity.lastSortP & 0xff00ffff);
											showMinSizeDialog(prefix);
										}
									}).setNegativeButton(
											R.string.duplicate,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													MainActivity.lastSortP = (MainActivity.lastSortP | 0x00010000); 
													showMinSizeDialog(prefix);
												}
											});
					adb.show();
				}
			} else {
				showMinSizeDialog(prefix);
			}
		}else if(type==255){
			int oriFlag = MainActivity.paging;
			if ((oriFlag & 2) != 0 || (oriFlag & 8) != 0) {
				if (!isFinishing()) {
					AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(prefix + getString(R.string.duplicate))
							.setMessage(getString(R.string.duplicate_desc))
							.setPositiveButton(R.string.noo,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											MainActivity.lastSortP = (MainActivity.lastSortP & 0xff00ffff);
											showMinSizeGuide(prefix);
										}
									}).setNegativeButton(
											R.string.duplicate,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													MainActivity.lastSortP = (MainActivity.lastSortP | 0x00010000); 
													showMinSizeGuide(prefix);
												}
											});
					adb.show();
				}
			} else {
				showMinSizeGuide(prefix);
			}	
		}
		// Runs for every type right away, before any question is answered: an invertMode low byte
		// of 5 or 6 is cleared to 0 and saved, with a toast naming the animation setting.
		if((MainActivity.invertMode&0xff)==5 || (MainActivity.invertMode&0xff)==6){
			Toast.makeText(PrefActivity.this, getString(R.string.filter_reset).replace("{0}", getString(R.string.ani)), Toast.LENGTH_SHORT).show();
			MainActivity.invertMode = MainActivity.invertMode & 0xffffff00;
			MainActivity.saveSettings(PrefActivity.this);
		}
	}
	/**
	 * Rebuilds pagingMode from scratch using the paging2 token string and the animation value.
	 * Each token sets one bit chosen by the animation. Tap uses 1, 1<<13, 1<<14, 1<<15 for plain,
	 * curl, slide, push; drag uses 2, 1<<4, 1<<7, 1<<10; arrow uses 4, 1<<5, 1<<8, 1<<11; volume
	 * uses 8, 1<<6, 1<<9, 1<<12. "curl2" uses the curl bits plus recentFile bit 8, and "scroll"
	 * adds 1<<20 with plain bits. Example: ani "slide" with "tap|volume" gives (1<<14)|(1<<9).
	 * Follow-up dialogs then depend on fromDialog.
	 */
	private void applyPagingSettings(String pagingStr, final String ani, final boolean fromDialog){
		boolean oriArrow = (MainActivity.pagingMode & (1 << 20)) != 0;
		if ("scroll".equals(ani)) {
			MainActivity.pagingMode = (1 << 20);	
		} else {
			MainActivity.pagingMode = 0;
		}
		// recentFile bit 8 is cleared first, so it ends up set only when curl2 is combined with at
		// least one token.
		MainActivity.recentFile = MainActivity.recentFile & ~(1<<8);
		String[] splits = pagingStr.split("\\|");		
		boolean supportTap = false, supportDrag = false, supportVolume = false;
		// Tokens other than the four are ignored. "arrow" sets no support flag, but it repositions
		// the arrow buttons of any open text or image viewer.
		for (final String split : splits) {
			if ("tap".equals(split)) {
				if ("curl".equals(ani)) {
					MainActivity.pagingMode |= (1 << 13);
				} else if ("curl2".equals(ani)) {
					MainActivity.pagingMode |= (1 << 13);
					MainActivity.recentFile |= (1<<8);
				} else if ("slide".equals(ani)){
					MainActivity.pagingMode |= (1 << 14);
				} else if ("push".equals(ani)){
					MainActivity.pagingMode |= (1 << 15);
				} else {
					MainActivity.pagingMode |= 1;
				}
				supportTap = true;
			} else if ("drag".equals(split)) {
				if ("curl".equals(ani)) {
					MainActivity.pagingMode |= (1 << 4);
				}else if ("curl2".equals(ani)) {
					MainActivity.pagingMode |= (1 << 4);
					MainActivity.recentFile |= (1<<8);
				} else if ("slide".equals(ani)){
					MainActivity.pagingMode |= (1 << 7);
				} else if ("push".equals(ani)){
					MainActivity.pagingMode |= (1 << 10);
				} else {
					MainActivity.pagingMode |= 2;
				}
				supportDrag = true;
			} else if ("arrow".equals(split)) {
				if ("curl".equals(ani)) {
					MainActivity.pagingMode |= (1 << 5);
				}else if ("curl2".equals(ani)) {
					MainActivity.pagingMode |= (1 << 5);
					MainActivity.recentFile |= (1<<8);
				} else if ("slide".equals(ani)){
					MainActivity.pagingMode |= (1 << 8);
				} else if ("push".equals(ani)){
					MainActivity.pagingMode |= (1 << 11);
				} else {
					MainActivity.pagingMode |= 4;
				}
				if(TextViewActivity.instance!=null){
					TextViewActivity.instance.textView.placeArrowButtons(true);
				}
				if(ImageViewActivity.instance!=null){
					ImageViewActivity.instance.view.placeArrows(true);
				}
			} else if ("volume".equals(split)) {
				if ("curl".equals(ani)) {
					MainActivity.pagingMode |= (1 << 6);
				}else if ("curl2".equals(ani)) {
					MainActivity.pagingMode |= (1 << 6);
					MainActivity.recentFile |= (1<<8);
				} else if ("slide".equals(ani)){
					MainActivity.pagingMode |= (1 << 9);
				} else if ("push".equals(ani)){
					MainActivity.pagingMode |= (1 << 12);
				} else {
					MainActivity.pagingMode |= 8;
				}
				supportVolume = true;
			}
		}		
		// Viewers are flagged only when the scroll bit 1<<20 changed between the old and new
		// pagingMode.
		if(oriArrow^(MainActivity.pagingMode&(1<<20))!=0){
			if ("TextRecycleViewActivity".equals(className)) {
				TextRecycleViewActivity instance = TextRecycleViewActivity.instance;
				if(instance!=null) instance.needsReload = true;
			}else if(TextViewActivity.instance!=null){
				TextViewActivity.instance.helpShown = true;
			}
		}
		// fromDialog is true when the paging2 list changed and false when the animation list
		// changed.
		if(fromDialog) { //from dialog
			// In scroll mode, drag must be among the tokens. Without it, a warning's button
			// rebuilds the list value from the current flags and reopens the picker.
			if(((MainActivity.pagingMode & (1<<20))!=0)){
				DialogInterface.OnClickListener l;
				AlertDialog.Builder adb;
				int positiveText;
				if (!isFinishing() && !supportDrag) {
					adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(R.string.warning)
							.setMessage(R.string.notexcludedrag2);
					positiveText = R.string.reconf;
					l= new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("dorvitra_paging2");
							pref.setValue(buildPagingSummary(MainActivity.pagingMode, MainActivity.leftRight));
							pref.showPicker();
						}
					};
				}else if(supportTap){
					if (isFinishing()) return;
					adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(R.string.tabsetup).setMessage(
							R.string.ani_paging_tap_guide);
					positiveText = R.string.ook;
					l = new DragGuideListener(this, supportDrag, supportVolume);
				}else{
					// Scroll mode with neither tap nor drag can reach here only while finishing;
					// at most the volume dialog follows.
					if(!supportDrag){
						if(supportVolume){
							showVolumeWayDialog();
						}
						return;
					}
					if (isFinishing()) return;
					adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(R.string.dragdirect)
							.setMessage(R.string.ani_paging_drag_guide);
					positiveText = R.string.ook;
					final boolean more = supportVolume;
					l = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissSafely(dialog);
							if (more) {
								showVolumeWayDialog();
							}
						}
					};
				}
				adb.setPositiveButton(positiveText, l).show();
				return;
			}
			// Outside scroll mode the chain is tap side, then drag direction, then volume
			// direction, each shown only when its token was picked.
			if (!supportTap) {
				if (supportDrag) {
					showDragDirectionDialog(supportVolume);
					return;
				}
				if (supportVolume) {
					showVolumeWayDialog();
				}
				return;
			}
			// Stored oneWay to row: 0 to 0, 3 to 1, 2 to 2, 4 to 3, 1 to 4, and any other value to
			// 0. The click handler applies the inverse.
			String[] tapItems = new String[]{getString(R.string.bothside), getString(R.string.bothside5),
					getString(R.string.bothside2), getString(R.string.bothside4), getString(R.string.oneside)};
			int oneWay = 0;
			if(MainActivity.oneWay==1){
				oneWay = 4;
			}else if(MainActivity.oneWay==4){
				oneWay = 3;
			}else if(MainActivity.oneWay==2){
				oneWay = 2;
			}else if(MainActivity.oneWay==3){
				oneWay = 1;
			}
			if (isFinishing()) return;
			final boolean drag = supportDrag;
			final boolean volume = supportVolume;
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.tabsetup)
			.setSingleChoiceItems(
					tapItems, oneWay,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// oneWay is set after onPreferenceChange has already saved and is not
							// saved here, so it is persisted by a later saveSettings such as the
							// one in onDestroy.
							switch (which) {
							case 1:
								MainActivity.oneWay = 3;
								break;
							case 2:
								MainActivity.oneWay = 2;
								break;
							case 3:
								MainActivity.oneWay = 4;
								break;
							case 4:
								MainActivity.oneWay = 1;
								break;
							default:
								MainActivity.oneWay = 0;
								break;
							}
							AppUtils.dismissSafely(dialog);								
							if (drag) {
								showDragDirectionDialog(volume);
							} else if (volume) {
								showVolumeWayDialog();
							}
						}
					}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissSafely(dialog);
							if (drag) {
								showDragDirectionDialog(volume);
							} else if (volume) {
								showVolumeWayDialog();
							}
						}
					})
			.show();
		}else{
			int speedIndex = 0;
			// Without curl2 (or on SDK KITKAT_WATCH and below) there is no speed choice: the text
			// view's page curl is reset and applyAnimation runs directly.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH || (MainActivity.recentFile & (1<<8)) == 0) {
				TextViewActivity instance = TextViewActivity.instance;
				if (instance != null) {
					TextPageView textView = instance.textView;
					if (textView != null) {
						textView.resetPageCurl();
					}
				}
				applyAnimation(ani);
				return;
			}
			// While finishing, only the text view's cached scroll step is recomputed; no dialog is
			// shown and applyAnimation is not called.
			if (isFinishing()) {
				TextViewActivity instance = TextViewActivity.instance;
				if (instance != null) {
					TextPageView textView = instance.textView;
					if (textView != null) {
						textView.setupCachedScrollStep();
					}
				}
				return;
			}
			// recentFile bits 9 (0x200) and 10 (0x400) hold the curl2 speed. Each choice leaves at
			// most one of them set, and when both are set the row for 0x200 is checked.
			if ((MainActivity.recentFile & 0x200) != 0) {
				speedIndex = 1;
			} else if ((MainActivity.recentFile & 0x400) != 0) {
				speedIndex = 2;
			}
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.speed2)
			.setSingleChoiceItems(R.array.anispeed, speedIndex, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissSafely(dialog);
					if (which == 0) {
						MainActivity.recentFile &= ~0x200;
						MainActivity.recentFile &= ~0x400;
					} else if (which == 1) {
						MainActivity.recentFile |= 0x200;
						MainActivity.recentFile &= ~0x400;
					} else if (which == 2) {
						MainActivity.recentFile &= ~0x200;
						MainActivity.recentFile |= 0x400;
					}
					MainActivity.saveSettings(PrefActivity.this);
					TextViewActivity instance = TextViewActivity.instance;
					if (instance != null) {
						TextPageView textView = instance.textView;
						if (textView != null) {
							textView.setupCachedScrollStep();
						}
					}
					// applyAnimation runs only after a speed is picked; Cancel ends the chain
					// there.
					applyAnimation(ani);
				}
			}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissSafely(dialog);
				}
			}).show();
		}
	}
	/**
	 * leftRight 1 means left/right and 2 means up/down; row 1 is checked only when it is exactly
	 * 2. Choosing up/down clears the scroll mode on SDKs below KITKAT_WATCH, the mirror of
	 * setScrollMode clearing the up/down bit, so the two are never kept together.
	 */
	private void showDragDirectionDialog(final boolean more){		
		String[] strings = new String[]{getString(R.string.drageleftright), getString(R.string.drageupdown)};
		int index = MainActivity.leftRight==2 ? 1 :0;
		if (!isFinishing()) {
			final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissSafely(dialog);
					if (which == 0) {
						MainActivity.leftRight = 1;
					} else if (which == 1) {
						MainActivity.leftRight = 2;
						// This branch runs only on SDKs where onCreate kept the dorvitra_scroll2
						// preference, so findPreference returns it here.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
							int curFlags = MainActivity.previewFlagsX;
							if ((curFlags & 0xff) > 0) {
								MainActivity.previewFlagsX = curFlags & 0xffffff00;
								ListPreference preScroll = (ListPreference) findPreference("dorvitra_scroll2");
								preScroll.setValue("0");
								Toast.makeText(PrefActivity.this,
										R.string.offscroll,
										Toast.LENGTH_SHORT).show();
							}
						}
					}
					if(more){
						showVolumeWayDialog();
					}
				}
			};
			final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.dragdirect)
					.setSingleChoiceItems(strings, index, l)
					.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissSafely(dialog);
							if(more){
								showVolumeWayDialog();
							}
						}
					}).show();
		}
	}
	/**
	 * Inverse of applyPagingSettings for the animation list. Groups are tested in order scroll,
	 * curl, slide, push, and the first one with any bit set wins. Scroll is reported as "none"
	 * below KITKAT_WATCH, and curl becomes "curl2" only above KITKAT_WATCH with recentFile bit 8
	 * set. Example: pagingMode 1<<9 fails the scroll and curl tests and matches slide.
	 */
	static String getAniValueFromFlags(int paging){
		String ani;
		if((paging&(1<<20))!=0) { 
			ani = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH ? "none" : "scroll";
		}else if((paging&(1<<13))!=0 || (paging&(1<<4))!=0  || (paging&(1<<5))!=0 || (paging&(1<<6))!=0){
			ani = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH && (MainActivity.recentFile&(1<<8))!=0) ? "curl2" : "curl";
		}else if((paging&(1<<14))!=0 || (paging&(1<<7))!=0  || (paging&(1<<8))!=0 || (paging&(1<<9))!=0){
			ani = "slide";
		}else if((paging&(1<<15))!=0 || (paging&(1<<10))!=0  || (paging&(1<<11))!=0 || (paging&(1<<12))!=0){
			ani = "push";
		}else{
			ani = "none";
		}
		return ani;
	}
	/**
	 * Builds the paging3 token string from MainActivity.paging: value 4 gives "4", value 1 gives
	 * "11" when leftRight has bit 0, 1 or 2 set, any nonzero viewerMode low byte adds another
	 * "11", value 8 gives "8", and value 2 gives "2". Both "11" conditions can hold at once, so
	 * the token may appear twice. Example: paging 1|8, leftRight 4, viewerMode 0 gives "11|8".
	 * applyPagingFlags reads "11" back as value 1.
	 */
	String buildPageTurnSummary(int pagingMode, int leftRight) {
		StringBuilder sb = new StringBuilder();
		if ((pagingMode & 4) != 0) {
			sb.append("|" + 4);
		}
		if((pagingMode & 1) != 0 && ((leftRight & 2) != 0 || (leftRight & 1) != 0 || (leftRight & 4) != 0)){
			sb.append("|" + 11);
		}
		if((MainActivity.viewerMode & 0xff)>0){
			sb.append("|" + 11);
		}
		if ((pagingMode & 8) != 0) {
			sb.append("|" + 8);
		}
		if ((pagingMode & 2) != 0) {
			sb.append("|" + 2);
		}
		return sb.length()>0 ? sb.substring(1) : "";
	}
	private void showPageOptionsDialog(){
		int oriPageOpt = MainActivity.statusBar & 0xff0000;
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.pageopt)
			.setMessage(R.string.ani_desc_limit2)
			.setNeutralButton(R.string.atstatus, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.statusBar = (MainActivity.statusBar & 0xff00ffff);
					MainActivity.statusBar = (MainActivity.statusBar | 0x00010000);
					MainActivity.saveSettings(PrefActivity.this);
					if (oriPageOpt != 0x10000) {
						TextRecycleViewActivity imp = TextRecycleViewActivity.instance;
						if (imp != null)
							imp.needsReload = true;
					}
				}
			}).setPositiveButton(R.string.noline, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.statusBar = (MainActivity.statusBar & 0xff00ffff);
					MainActivity.statusBar = (MainActivity.statusBar | 0x00020000);
					MainActivity.saveSettings(PrefActivity.this);
					if(oriPageOpt!=0x20000) {
						TextRecycleViewActivity imp = TextRecycleViewActivity.instance;
						if (imp != null)
							imp.needsReload = true;
					}
				}
			}).setNegativeButton(R.string.everypage, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.statusBar = (MainActivity.statusBar & 0xff00ffff); 
					MainActivity.saveSettings(PrefActivity.this);
					if(oriPageOpt!=0) {
						TextRecycleViewActivity imp = TextRecycleViewActivity.instance;
						if (imp != null)
							imp.needsReload = true;
					}
				}
			}).show();
		}
	}
	/**
	 * Forces imageMin to 1 and saves before showing anything, matching the rule in
	 * onPreferenceChange that viewerMode 255 accepts only size 1; OK only flags the image recycle
	 * viewer for rebuild.
	 */
	private void showMinSizeGuide(final String prefix) {
		MainActivity.imageMin = 1;
		MainActivity.saveSettings(PrefActivity.this);
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(prefix + getString(R.string.guide))
					.setMessage(R.string.ani_desc_limit4)
					.setPositiveButton(R.string.ook,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									ImageRecycleViewActivity instance = ImageRecycleViewActivity.instance;
									if (instance != null) {
										instance.needsRebuild = true;
									}
								}
							}).show();
		}
	}
	/**
	 * Sets paging value 1 before showing the dialog, so the middle row always starts ticked. Rows
	 * 0 and 2 start from paging values 2 and 8, and the rows use entries 0, 1 and 3 of the paging3
	 * array. The tick listener writes into the same checkedItem array that PagingConfirmListener
	 * holds, so OK sees the final ticks.
	 */
	void showMultiPagingDialog(final String prefix, final int ani) {
		MainActivity.paging |= 1;
		final boolean[] checkedItem = {(MainActivity.paging & 2) != 0, true, (MainActivity.paging & 8) != 0};
		String[] strPaging = getResources().getStringArray(R.array.paging3);
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(prefix + getString(R.string.paging))
					.setMultiChoiceItems(
							new String[] {
									strPaging[0], strPaging[1], strPaging[3] },
							checkedItem,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									checkedItem[which] = isChecked;
								}
							})
					.setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissSafely(dialog);
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://blog.example/paging-guide"));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					}).setPositiveButton(R.string.ook,
							new PagingConfirmListener(this, checkedItem, prefix, ani))
					.show();
		}
	}
	private void showArrowDirectionDialog() {
		if(TextViewActivity.instance!=null){
			TextViewActivity.instance.textView.placeArrowButtons(true);
		}
		if(ImageViewActivity.instance!=null){
			ImageViewActivity.instance.view.placeArrows(true);
		}
		final String[] strings = {
				getString(R.string.arrownormal),
				getString(R.string.arrowreverse) };
		// arrowType bits 8-15 hold the arrow direction row (0 normal, 1 reverse); ori keeps all
		// other bits so a pick replaces only that byte. The value is not saved here.
		final int metrics = MainActivity.arrowType;
		final int ori = metrics & 0xffff00ff;
		final int arrowIndex = (metrics >> 8)&0xff;
		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.arrowType = ori | (which << 8);
				AppUtils.dismissSafely(dialog);
				// Both a pick and Cancel continue to the volume dialog when paging value 8 is set.
				if ((MainActivity.paging & 8) != 0) {
					showVolumeWayDialog();
				}
			}
		};
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.arrowdirect)
					.setSingleChoiceItems(strings, arrowIndex, l)
					.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissSafely(dialog);
							if ((MainActivity.paging & 8) != 0) {
								showVolumeWayDialog();
							}
						}
					}).show();
		}
	}
	/**
	 * Offers entries 1, 3 and 4 of setminsize. A current imageMin of 0 or 2 is not allowed in this
	 * mode, so it is forced to 3 with a toast naming the dropped entry. Example: imageMin 2 shows
	 * the toast for entry 2, stores 3, and checks row 1. After a pick, a three-button dialog sets
	 * the page-info placement in statusBar bits 8-15.
	 */
	private void showMinSizeFilterDialog(final String prefix) {
		final String[] minSizeArray = getResources().getStringArray(
				R.array.setminsize);
		final int oriImageMin = MainActivity.imageMin;
		int checkIndex = 0;
		if (MainActivity.imageMin == 0 || MainActivity.imageMin == 2) {
			Toast.makeText(PrefActivity.this, getString(R.string.filterlimit2).replace("{0}", minSizeArray[MainActivity.imageMin]), Toast.LENGTH_SHORT).show();
			MainActivity.imageMin = 3;
			MainActivity.saveSettings(PrefActivity.this);
			checkIndex = 1;
		}else if(MainActivity.imageMin == 3){
			checkIndex = 1;
		}else if(MainActivity.imageMin == 4){
			checkIndex = 2;
		}
		if (!isFinishing()) {
			final String[] sizeArray = new String[]{minSizeArray[1], minSizeArray[3],
					minSizeArray[4]};
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(prefix + getString(R.string.setminsize_title))
					.setSingleChoiceItems(sizeArray, checkIndex,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppUtils.dismissSafely(dialog);
									// Row 1 stores 3, row 2 stores 4, and row 0 (or anything else)
									// stores 1.
									switch (which) {
									case 1:
										MainActivity.imageMin = 3;
										break;
									case 2:
										MainActivity.imageMin = 4;
										break;
									default:
										MainActivity.imageMin = 1;
										break;
									}
									MainActivity.saveSettings(PrefActivity.this);									
									if (oriImageMin != MainActivity.imageMin
											&& "ImageRecycleViewActivity".equals(className)) {
										ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
										if (imp != null)
											imp.needsRebuild = true;
									}
									int oriImageMinPaging = MainActivity.statusBar & 0xff00;
									if (!isFinishing()) {
										ActivityBinder.newCountedDialogBuilder(PrefActivity.this)
												.setTitle(prefix + getString(R.string.pageopt))
												.setMessage(
														R.string.ani_desc_limit)
												.setNeutralButton(
														R.string.atstatus,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff);
																MainActivity.statusBar = (MainActivity.statusBar | 0x100);
																MainActivity.saveSettings(PrefActivity.this);
																// Here the rebuild check is "differs from the chosen
																// value", so any real change of placement flags a
																// rebuild.
																if (oriImageMinPaging != 0x100) {
																	ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
																	if (imp != null)
																		imp.needsRebuild = true;
																}
															}
														})
												.setNegativeButton(
														R.string.everypage,
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff); //every page
																MainActivity.saveSettings(PrefActivity.this);
																if (oriImageMinPaging != 0) {
																	ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
																	if (imp != null)
																		imp.needsRebuild = true;
																}
															}
														})
												.setPositiveButton(
														R.string.noline,
														new DialogInterface.OnClickListener() {

															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																MainActivity.statusBar = (MainActivity.statusBar & 0xffff00ff);
																MainActivity.statusBar = (MainActivity.statusBar | 0x1100); //no progress(over the viewer)
																MainActivity.saveSettings(PrefActivity.this);
																if (oriImageMinPaging != 0x1100) {
																	ImageRecycleViewActivity imp = ImageRecycleViewActivity.instance;
																	if (imp != null)
																		imp.needsRebuild = true;
																}
															}
														}).show();
									}
								}
							}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);
								}
							}).show();
		}
	}
	
	/**
	 * leftRight3 1, 4, 2 map to rows 0, 1, 2, and other values check row 0. A pick continues to
	 * showFastMoveDialog, while Cancel ends the chain, skipping the fast-move, arrow and volume
	 * dialogs.
	 */
	private void showDragLayoutDialog() {
		int pref = MainActivity.leftRight3;
		String[] dragItems = new String[]{getString(R.string.drageleftright), getString(R.string.dragerightleft),
				getString(R.string.drageupdown)};
		int oneWay = 0;
		if (pref == 4) {
			oneWay = 1;
		} else if (pref == 2) {
			oneWay = 2;
		}
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.dragdirect)
			.setSingleChoiceItems(dragItems, oneWay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case 0:
										MainActivity.leftRight3 = 1;
										break;
									case 1:
										MainActivity.leftRight3 = 4;
										break;
									case 2:
										MainActivity.leftRight3 = 2;
										break;
									}
									AppUtils.dismissSafely(dialog);
									showFastMoveDialog();
								}
							}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);
								}
							})
					.show();
		}
	}
	/**
	 * Rebuilds MainActivity.paging from paging3 tokens: "2", "4" and "8" set those values, and
	 * "11" or "12" set value 1; other tokens are ignored. With an image animation mode (viewerMode
	 * low byte nonzero), value 1 is required: without it a warning reopens the picker, otherwise
	 * guides are shown. With viewerMode 0 the chain runs through the tap side, drag layout, arrow
	 * and volume dialogs.
	 */
	private void applyPagingFlags(String pagingStr) {
		MainActivity.paging = 0;
		String[] splits = pagingStr.split("\\|");
		for (final String split : splits) {
			if ("2".equals(split)) {
				MainActivity.paging |= 2;
			} else if ("4".equals(split)) {
				MainActivity.paging |= 4;
			} else if ("8".equals(split)) {
				MainActivity.paging |= 8;
			}else if("11".equals(split) || "12".equals(split)){
				MainActivity.paging |= 1;
			}
		}
		AlertDialog.Builder adb;
		if ((MainActivity.viewerMode & 0xff) > 0){
			if(!isFinishing() && (MainActivity.paging & 1) == 0){
				adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
				adb.setTitle(R.string.warning)
						.setMessage(R.string.notexcludedrag3)
						.setPositiveButton(R.string.reconf, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("dorvitra_paging3");
								pref.setValue(buildPageTurnSummary(MainActivity.paging, MainActivity.leftRight3));
								pref.showPicker();
							}
						});
			}else{
				String tapGuide, dragGuide;
				if ((MainActivity.viewerMode & 0xff) == 2) {
					// The cast keeps the low 8 bits as a signed byte, and anything but 1 or 2 is
					// treated as 1. Example: division 0x102 gives 2, so the guides describe
					// right-to-left with next and previous swapped.
					int division = (byte) MainActivity.division;
					if (division != 1 && division != 2)
						division = 1;
					if (division == 2) {
						tapGuide = getString(R.string.ani_paging_tap_guide3)
								.replace("{0}",
										getString(R.string.right_left))
								.replace("{1}", getString(R.string.nextpage))
								.replace("{2}", getString(R.string.prevpage));
						dragGuide = getString(R.string.ani_paging_drag_guide3)
								.replace("{0}",
										getString(R.string.right_left))
								.replace("{1}", getString(R.string.nextpage))
								.replace("{2}", getString(R.string.prevpage));
					} else {
						tapGuide = getString(R.string.ani_paging_tap_guide3)
								.replace("{0}",
										getString(R.string.left_right))
								.replace("{1}", getString(R.string.prevpage))
								.replace("{2}", getString(R.string.nextpage));
						dragGuide = getString(R.string.ani_paging_drag_guide3)
								.replace("{0}",
										getString(R.string.left_right))
								.replace("{1}", getString(R.string.prevpage))
								.replace("{2}", getString(R.string.nextpage));
					}
				} else if ((MainActivity.viewerMode & 0xff) == 255) {
					tapGuide = getString(R.string.ani_paging_tap_guide2);
					dragGuide = getString(R.string.ani_paging_drag_guide2);
				}else{
					tapGuide = getString(R.string.ani_paging_tap_guide);
					dragGuide = getString(R.string.ani_paging_drag_guide);
				}
				// Value 2 shows the tap guide first. Its OK shows the drag guide only when value 1
				// is set, and that guide's OK goes on to volume when value 8 is set.
				if ((MainActivity.paging & 2) != 0) {
					if (isFinishing()) return;
					adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(R.string.tabsetup)
							.setMessage(tapGuide)
							.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AppUtils.dismissSafely(dialog);
										if((MainActivity.paging & 1) != 0){
											AlertDialog.Builder adb2 = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
											adb2.setTitle(R.string.dragdirect).setMessage(dragGuide)
											.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {							
												@Override
												public void onClick(DialogInterface dialog, int which) {
													if ((MainActivity.paging & 8) != 0) {
														showVolumeWayDialog();
													}
												}
											}).show();
										}
									}
								});
				}else{
					// With no drag, the chain goes straight to volume (if value 8 is set) and
					// returns before the shared show call.
					if ((MainActivity.paging & 1) == 0) {
						if ((MainActivity.paging & 8) != 0) {
							showVolumeWayDialog();
						}
						return;
					}
					if (isFinishing()) return;
					adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(R.string.dragdirect)
							.setMessage(R.string.ani_paging_drag_guide)
							.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);
									if ((MainActivity.paging & 8) != 0) {
										showVolumeWayDialog();
									}
								}
							});
				}
			}
			// Every path that reaches here has assigned adb; the paths that build no dialog return
			// earlier.
			adb.show();
			return;
		}
		if ((MainActivity.paging & 2) != 0) {
			// Tap-side rows map to imageOneWay the same way as oneWay in applyPagingSettings: row
			// 1 stores 3, 2 stores 2, 3 stores 4, 4 stores 1, and row 0 stores 0. Then the first
			// applicable of drag layout, arrow or volume follows.
			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == 1) {
						MainActivity.imageOneWay = 3;
					} else if (which == 2) {
						MainActivity.imageOneWay = 2;
					} else if (which == 3) {
						MainActivity.imageOneWay = 4;
					} else if (which == 4) {
						MainActivity.imageOneWay = 1;
					} else {
						MainActivity.imageOneWay = 0;
					}
					AppUtils.dismissSafely(dialog);
					if ((MainActivity.paging & 1) != 0) {
						showDragLayoutDialog();
					} else if ((MainActivity.paging & 4) != 0) {
						showArrowDirectionDialog();
					} else if ((MainActivity.paging & 8) != 0) {
						showVolumeWayDialog();
					}
				}
			};
			String[] tapItems = new String[]{getString(R.string.bothside), getString(R.string.bothside3),
					getString(R.string.bothside2), getString(R.string.bothside4), getString(R.string.oneside)};
			int oneWay = 0;
			if (MainActivity.imageOneWay == 1) {
				oneWay = 4;
			} else if (MainActivity.imageOneWay == 4) {
				oneWay = 3;
			} else if (MainActivity.imageOneWay == 2) {
				oneWay = 2;
			} else if (MainActivity.imageOneWay == 3) {
				oneWay = 1;
			}
			if (!isFinishing()) {
				adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
				adb.setTitle(R.string.tabsetup)
						.setSingleChoiceItems(tapItems, oneWay, l)
						.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AppUtils.dismissSafely(dialog);
										if ((MainActivity.paging & 1) != 0) {
											showDragLayoutDialog();
										} else if ((MainActivity.paging & 4) != 0) {
											showArrowDirectionDialog();
										} else if ((MainActivity.paging & 8) != 0) {
											showVolumeWayDialog();
										}
									}
								}).show();
			}
		} else if ((MainActivity.paging & 1) != 0) {
			showDragLayoutDialog();
		} else if ((MainActivity.paging & 4) != 0) {
			showArrowDirectionDialog();
		} else if ((MainActivity.paging & 8) != 0) {
			showVolumeWayDialog();
		}
	}
	/**
	 * zoomSwipeMode stores the list position (0-3) directly and is also the checked item, so it must
	 * stay within the four entries.
	 */
	private void showFastMoveDialog(){
		final DialogInterface.OnClickListener l;
		l = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MainActivity.zoomSwipeMode = which;
				AppUtils.dismissSafely(dialog);
				// Arrow comes next when value 4 is set; showArrowDirectionDialog itself goes on to
				// volume, so the volume dialog is shown directly only when there is no arrow.
				if ((MainActivity.paging & 4) != 0) {
					showArrowDirectionDialog();
				} else if ((MainActivity.paging & 8) != 0) {
					showVolumeWayDialog();
				}
			}
		};
		if (!isFinishing()) {
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.moveinimage)
					.setSingleChoiceItems(new String[] {
									getString(R.string.fastmoveinimage),
									getString(R.string.draginimage), getString(R.string.draginimage2), getString(R.string.draginimage3)}, MainActivity.zoomSwipeMode, l)
					.setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);
									if ((MainActivity.paging & 4) != 0) {
										showArrowDirectionDialog();
									} else if ((MainActivity.paging & 8) != 0) {
										showVolumeWayDialog();
									}
								}
							}).show();
		}
	}
	/**
	 * Reloads the page sound first. For curl, curl2, slide and push it asks about the page-turn
	 * sound, stores aniSound, reloads the sound, and then opens the scroll dialog above
	 * KITKAT_WATCH. "scroll" goes to the tap/drag options. Any other value opens the scroll dialog
	 * only above KITKAT_WATCH and otherwise ends here.
	 */
	private void applyAnimation(final String ani){
		TextPageView.loadPageSound(this);	
		if (!"curl".equals(ani) && !"curl2".equals(ani) && !"slide".equals(ani) && !"push".equals(ani)) {
			if ("scroll".equals(ani)) {
				showTapDragOptionsDialog();
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
				showScrollDialog();
			}
		} else if (!isFinishing()) {
			final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(this);
			adb.setTitle(R.string.anisound)
					.setMessage(R.string.anisound_desc)
					.setNeutralButton(R.string.ook, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							MainActivity.aniSound = true;
							TextPageView.loadPageSound(PrefActivity.this);
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
								showScrollDialog();
							}
						}
					})
					.setPositiveButton(R.string.noo, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							MainActivity.aniSound = false;
							TextPageView.loadPageSound(PrefActivity.this);
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
								showScrollDialog();
							}
						}
					}).show();
		}
	}
	private void showMenuTypeDialog(){
		if(isFinishing()) return;
		// menuButton bits 8-15 hold the menu type. The list shows rows 1 and 2 swapped relative to
		// the stored values, so a stored 1 checks row 2.
		int menuType = (MainActivity.menuButton>>8)&0xff;
		if (menuType == 1) {
			menuType = 2;
		} else if (menuType == 2) {
			menuType = 1;
		}
		ActivityBinder.newCountedDialogBuilder(PrefActivity.this)
		.setTitle(R.string.menutype)
		.setSingleChoiceItems(R.array.menutype, menuType, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissSafely(dialog);
						// Applying the same swap again turns the row back into the stored value.
						// Example: row 1 stores 2 and then opens the position dialog; row 2 stores
						// 1 and does not.
						if (which == 1) {
							which = 2;
						} else if (which == 2) {
							which = 1;
						}
						MainActivity.menuButton = (MainActivity.menuButton & 0xffff00ff) | (which<<8);
						MainActivity.saveSettings(PrefActivity.this);
						if(which==0 || which==2){
							ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.menupos)
							.setSingleChoiceItems(R.array.menupos, (MainActivity.menuButton>>16)&0xff, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);
									// The position row is stored in bits 16-23, the same byte used
									// above to check the current row.
									MainActivity.menuButton = (MainActivity.menuButton & 0xff00ffff) | (which<<16);
									MainActivity.saveSettings(PrefActivity.this);
								}
							}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppUtils.dismissSafely(dialog);									
								}
							}).show();
						}
					}
				}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.dismissSafely(dialog);
					}
				}).show();
	}
	/**
	 * Volume direction lives in fileOpt: bit 30 (0x40000000) means one side and bit 24
	 * (0x01000000) means down-up. Each choice leaves at most one of them set, row 0 clears both,
	 * and bit 30 wins when the checked row is chosen. Both a pick and Cancel then ask about
	 * sensitivity, where bit 13 (0x2000) set means no sensitivity. The sensitivity choice is not
	 * saved in its handlers.
	 */
	final void showVolumeWayDialog() {
		String[] strings = new String[]{getString(R.string.volupdown), getString(R.string.voldownup), getString(R.string.oneside)};
		if (!isFinishing()) {
			final DialogInterface.OnClickListener oc = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == 2) {
									// 0xfeffffff clears bit 24 and 0xbfffffff clears bit 30, so
									// setting one direction bit always clears the other.
									MainActivity.fileOpt = MainActivity.fileOpt & 0xfeffffff;
									MainActivity.fileOpt = MainActivity.fileOpt | 0x40000000; //Volume one side
								} else if (which == 1) {
									MainActivity.fileOpt = MainActivity.fileOpt & 0xbfffffff; //down up
									MainActivity.fileOpt = MainActivity.fileOpt | 0x01000000; 
								} else {
									MainActivity.fileOpt = MainActivity.fileOpt & 0xfeffffff;
									MainActivity.fileOpt = MainActivity.fileOpt & 0xbfffffff;
								}
								AppUtils.dismissSafely(dialog);
								MainActivity.saveSettings(PrefActivity.this);
								if(!isFinishing()){
									final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
									adb.setTitle(R.string.volumesense)
										.setMessage(R.string.volumesense_desc)
										.setNeutralButton(R.string.sensitivity, new DialogInterface.OnClickListener() {											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Clearing bit 13 selects sensitivity; the positive
												// button sets it instead.
												MainActivity.fileOpt = MainActivity.fileOpt & 0xffffdfff;
											}
										}).setPositiveButton(R.string.nosensitivity, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												MainActivity.fileOpt = MainActivity.fileOpt | 0x2000;
											}
										}).show();
								}
							}
						};
			// Cancel keeps the direction bits unchanged but still shows the sensitivity question.
			final DialogInterface.OnClickListener cancelL = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					AppUtils.dismissSafely(dialog);
					if (!isFinishing()) {
						final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
						adb.setTitle(R.string.volumesense)
								.setMessage(R.string.volumesense_desc)
								.setNeutralButton(R.string.sensitivity, new DialogInterface.OnClickListener() {											
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.fileOpt = MainActivity.fileOpt & 0xffffdfff;
									}
								}).setPositiveButton(R.string.nosensitivity, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										MainActivity.fileOpt = MainActivity.fileOpt | 0x2000;
									}
								}).show();
					}
				}
			};
			final AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			int checkItem = 0;
			if ((MainActivity.fileOpt & 0x40000000) != 0) { // one side
				checkItem = 2;
			} else if ((MainActivity.fileOpt & 0x01000000) != 0) { // down up
				checkItem = 1;
			}
			adb.setTitle(R.string.volway)
					.setSingleChoiceItems(
						strings,
						checkItem, oc)
					.setNegativeButton(R.string.cnl, cancelL)
					.show();
		}
	}
	@SuppressWarnings("deprecation")
	private void showScrollDialog(){
		if (!isFinishing()) {
			ActivityBinder.newCountedDialogBuilder(PrefActivity.this)
					.setTitle(R.string.scroll_old)
					.setSingleChoiceItems(
							getResources().getStringArray(R.array.textscroll),
							MainActivity.previewFlagsX & 0xff,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									AppUtils.dismissSafely(dialog);
									if (which > 0) {
										setScrollMode(null, which);
									} else {
										MainActivity.previewFlagsX &= 0xffffff00;
										MainActivity.saveSettings(PrefActivity.this);
									}
								}
							}).setNegativeButton(R.string.cnl,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											AppUtils.dismissSafely(dialog);
										}
									}).show();
		}
	}
	private void openFileOpt(){
		Intent intent = new Intent(PrefActivity.this, FileOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	private void openImageOpt(){
		Intent intent = new Intent(PrefActivity.this, ImageOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);  				
	}
	/**
	 * Used for the scroll animation. It sets the drag value 2 in pagingMode before showing, so the
	 * middle row always starts ticked, and rows 0 and 2 start from tap (1) and volume (8). On OK,
	 * unticking drag shows a warning whose button reopens this dialog and leaves the other bits
	 * unchanged. Otherwise tap and volume are set or cleared from their rows, the paging2 value is
	 * rebuilt from the flags, and the page options dialog follows.
	 */
	private void showTapDragOptionsDialog(){
		MainActivity.pagingMode |= 2; //drag
		if (!isFinishing()) {			
			String[] strPagingArray = getResources().getStringArray(R.array.paging2);
			final boolean[] checkedItem = new boolean[]{(MainActivity.pagingMode & 1) != 0, true, (MainActivity.pagingMode & 8) != 0};
			AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
			adb.setTitle(R.string.paging)
					.setMultiChoiceItems(
							new String[]{strPagingArray[0], strPagingArray[1], strPagingArray[3]}, checkedItem,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									// The listener writes into the same array the OK handler
									// reads, so OK sees the final ticks rather than the starting
									// ones.
									checkedItem[which] = isChecked;
								}
							})
					.setNeutralButton(R.string.info, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AppUtils.dismissSafely(dialog);
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://blog.example/paging-guide"));
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					})
					.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AppUtils.dismissSafely(dialog);
									if(!checkedItem[1]){										
										if (!isFinishing()) {
											AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
											adb.setTitle(R.string.warning)
													.setMessage(R.string.notexcludedrag2)
													.setPositiveButton(R.string.reconf, new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog,
																int which) {
															showTapDragOptionsDialog();
														}
													}).show();
										}
										return;
									}else if(checkedItem[0]){
										MainActivity.pagingMode |= 1; //tap
										if(!checkedItem[2]) MainActivity.pagingMode &=~8; //volume
										else MainActivity.pagingMode |= 8; //volume
									}else{
										MainActivity.pagingMode &=~1; //tap
										if(!checkedItem[2]) MainActivity.pagingMode &=~8; //volume
										else MainActivity.pagingMode |= 8; //volume
									}
									ListPreference pagingPref = (ListPreference) findPreference("dorvitra_paging2");
									pagingPref.setValue(buildPagingSummary(MainActivity.pagingMode, MainActivity.leftRight));								
									showPageOptionsDialog();
								}
							}).show();
		}
	}
	private void openTextOpt(){
		Intent intent = new Intent(PrefActivity.this, TextOptActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);  
	}
	/**
	 * Lock switch; onResume sets its checked state from whether lockPassword is non-null.
	 */
	Preference lockScreenPref;
	/**
	 * Home directory entry; its summary shows homeDir and is updated from the SelectDirActivity
	 * result.
	 */
	Preference defaultPref;
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			super.onActivityResult(requestCode, resultCode, data);
			if(data==null) return;
			if(resultCode==Activity.RESULT_OK && requestCode==0){		
				String dirPath = data.getStringExtra("home");
				if(dirPath==null) return;
				MainActivity.homeDir = new File(dirPath);
				defaultPref.setSummary(dirPath);
			}
		}catch (Throwable e) {
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		if(hasWindowFocus){
			AppUtils.runOnNextLayout(PrefActivity.this.getWindow().getDecorView(), new Runnable() {				
				@Override
				public void run() {
					AdBanner.clearInstance();
					startAd();
				}
			});
		}		
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		MainActivity.initScreenSize(PrefActivity.this);	
		MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		AppUtils.applyTheme(this, false);
		setContentView(R.layout.setuplayout);
		popupKey = getIntent().getStringExtra("popup");
		className = getIntent().getStringExtra("class");
		// When homeDir is still null after loading, settings are loaded again and the directory is
		// checked. If it does not exist or is unreadable, a toast names it and external storage
		// becomes the home directory.
		if(MainActivity.homeDir==null){
			MainActivity.loadSettings(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
			if(!MainActivity.homeDir.exists() || !MainActivity.homeDir.canRead()){
				String errorStr = getString(R.string.homeerror).replace("{0}", MainActivity.homeDir.getAbsolutePath());
				Toast.makeText(this, errorStr, Toast.LENGTH_SHORT).show();
				MainActivity.homeDir = Environment.getExternalStorageDirectory();
			}
		}		
		if (MainActivity.fullScreen > 0) {			
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		addPreferencesFromResource(R.xml.pref);
		// Each list is set from its MainActivity field and given this activity as listener. Any
		// Throwable in the setup is reported through sendErrorMail, and the preferences after the
		// failing one are left unconfigured.
		try{
			ListPreference orientpref = (ListPreference) findPreference("dorvitra_orientation2");
			orientpref.setValue(String.valueOf(MainActivity.orientation));
			orientpref.setOnPreferenceChangeListener(this);
			
			ListPreference imPagingPref = (ListPreference) findPreference("dorvitra_lockbright2");
			imPagingPref.setValue(String.valueOf(MainActivity.lastSortD1));
			imPagingPref.setOnPreferenceChangeListener(this);	
			
			ListPreference pagingPref = (ListPreference) findPreference("dorvitra_paging2");		
			pagingPref.setValue(buildPagingSummary(MainActivity.pagingMode, MainActivity.leftRight));
			pagingPref.setOnPreferenceChangeListener(this);
			
			ListPreference paging3Pref = (ListPreference) findPreference("dorvitra_paging3");
			paging3Pref.setValue(buildPageTurnSummary(MainActivity.paging, MainActivity.leftRight3));
			paging3Pref.setOnPreferenceChangeListener(this);
			
			ListPreference sizePref = (ListPreference) findPreference("dorvitra_setminsize");
			sizePref.setValue(String.valueOf(MainActivity.imageMin));
			sizePref.setOnPreferenceChangeListener(this);
	
			ListPreference fullscreenPref = (ListPreference) findPreference("dorvitra_fullscreen2");
			fullscreenPref.setValue(String.valueOf(MainActivity.fullScreenPref));
			fullscreenPref.setOnPreferenceChangeListener(this);
	
			ListPreference longClickMenuPref = (ListPreference) findPreference("dorvitra_longclickm");
			longClickMenuPref.setValue(String.valueOf(MainActivity.longClickMenu));
			longClickMenuPref.setOnPreferenceChangeListener(this);
	
			brightPref = (SeekbarPreference) findPreference("dorvitra_bright");
	
			ListPreference softAccMenuPref = (ListPreference) findPreference("dorvitra_softacc");
			softAccMenuPref.setValue(String.valueOf(MainActivity.lastSortU));
			softAccMenuPref.setOnPreferenceChangeListener(this);
	
			ListPreference aniPref = (ListPreference) findPreference("dorvitra_ani");
			// Below KITKAT_WATCH entry 2 is dropped from both the animation entries and their
			// values, keeping indices 0, 1, 3 and 4 paired.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
				String[] oriAniList = getResources().getStringArray(R.array.ani);
				String[] oriAniValues = getResources().getStringArray(R.array.aniValues);
				aniPref.setEntries(new String[] { oriAniList[0], oriAniList[1],
						oriAniList[3], oriAniList[4] });
				aniPref.setEntryValues(new String[] { oriAniValues[0],
						oriAniValues[1], oriAniValues[3], oriAniValues[4] });
			}
			aniPref.setValue(getAniValueFromFlags(MainActivity.pagingMode));
			aniPref.setOnPreferenceChangeListener(this);
	
			ListPreference longClickMenuPref2 = (ListPreference) findPreference("dorvitra_longclickt");
			longClickMenuPref2.setValue(String.valueOf(MainActivity.bookmarkMode));
			longClickMenuPref2.setOnPreferenceChangeListener(this);
	
			ListPreference statusPref = (ListPreference) findPreference("dorvitra_statusbar");
			statusPref.setValue(String.valueOf((MainActivity.statusBar & 0xff)));
			statusPref.setOnPreferenceChangeListener(this);
	
			ListPreference scrollPref = (ListPreference) findPreference("dorvitra_scroll2");
			// The scroll list exists only below KITKAT_WATCH; on newer SDKs it is removed and
			// scroll mode is chosen through showScrollDialog after an animation change.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
				scrollPref.setValue(String.valueOf(MainActivity.previewFlagsX & 0xff));
				scrollPref.setOnPreferenceChangeListener(this);
			}else{
				((PreferenceCategory)findPreference("textviewer")).removePreference(scrollPref);
			}
			ListPreference adPref = (ListPreference) findPreference("dorvitra_ad");
			adPref.setValue(String.valueOf(MainActivity.adMode));
			adPref.setOnPreferenceChangeListener(this);
			
			ListPreference res = (ListPreference) findPreference("dorvitra_reslvl");
			res.setValue(String.valueOf(MainActivity.resolution));
			res.setOnPreferenceChangeListener(this);
	
			ListPreference backSpacePref = (ListPreference) findPreference("dorvitra_back");
			backSpacePref.setValue(String.valueOf(MainActivity.backspace));
			backSpacePref.setOnPreferenceChangeListener(this);
	
			ListPreference fsTypePref = (ListPreference) findPreference("dorvitra_fstype");
			fsTypePref.setValue(String.valueOf(MainActivity.fileSystemType));
			fsTypePref.setOnPreferenceChangeListener(this);
	
			ListPreference showDeletePref = (ListPreference) findPreference("dorvitra_showdelete2");
			showDeletePref.setValue(String.valueOf(MainActivity.showDelete));
			showDeletePref.setOnPreferenceChangeListener(this);
	
			Preference imageOptPref = findPreference("dorvitra_imageopt");
			imageOptPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openImageOpt();
					return true;
				}
			});
	
			lockScreenPref = findPreference("dorvitra_lockscreen");
			
			defaultPref = findPreference("dorvitra_default");
			defaultPref.setSummary(MainActivity.homeDir.getAbsolutePath());
			defaultPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(PrefActivity.this, SelectDirActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("width", getWindow().getDecorView().getWidth());
					startActivityForResult(intent, 0);
					return false;
				}
			});
	
			String sdverstr = AppUtils.getAppVersion(PrefActivity.this);
			Preference versionPref = findPreference("dorvitra_version");
			versionPref.setTitle(getString(R.string.versioninfo).replace("{0}", sdverstr).replace("{1}", String.valueOf(AppUtils.getScreenDiagonalRounded(getWindowManager().getDefaultDisplay()))));
			// Older SDKs compare the installed version with itself. Newer ones reuse today's
			// cached latest version, or fetch it with VersionCheckTask in the background.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
				updateVersionPreference(versionPref, sdverstr, sdverstr);
			}else{
				String todayPopupStr = getTodayPopupArg();
				if(todayPopupStr!=null){
					updateVersionPreference(versionPref, sdverstr, todayPopupStr);
				}else{
					AppUtils.executeAsync(new VersionCheckTask(PrefActivity.this, versionPref, sdverstr), PrefActivity.this);
				}
			}		
			ListPreference menuPref = (ListPreference) findPreference("dorvitra_menu");
			menuPref.setValue(String.valueOf(MainActivity.menuButton&0xff));
			menuPref.setOnPreferenceChangeListener(this);
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH) menuPref.setTitle(R.string.menubutton_type);
	
			Preference fileOpt = findPreference("dorvitra_fileopt");
			fileOpt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {		
					openFileOpt();
					return true;
				}
			});
	
			ListPreference nextAlg = (ListPreference) findPreference("dorvitra_nextalg");
			// ~0xffff00 strips bits 8-23, which hold the reset option chosen in
			// onPreferenceChange, so the list sees only the algorithm value.
			nextAlg.setValue(String.valueOf(MainActivity.nextAlgorithm & ~0xffff00));
			nextAlg.setOnPreferenceChangeListener(this);			
	
			ListPreference cachePref = (ListPreference) findPreference("dorvitra_cache");
			// The cache list is removed below KITKAT; onWindowFocusChanged only opens it above
			// JELLY_BEAN_MR2, which matches.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
				((PreferenceCategory)findPreference("imageviewer")).removePreference(cachePref);
			}else{
				cachePref.setValue(String.valueOf(MainActivity.cache));
				cachePref.setOnPreferenceChangeListener(this);
			}	
	
			Preference openPopup = findPreference("dorvitra_openpopup");
			openPopup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {		
					Intent intent = new Intent(PrefActivity.this, OpenPopupActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return true;
				}
			});
	
			ListPreference ani = (ListPreference) findPreference("dorvitra_ani2");
			// The image animation list exists only from LOLLIPOP and shows the low byte of
			// viewerMode.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
				((PreferenceCategory)findPreference("imageviewer")).removePreference(ani);
			}else{
				ani.setValue(String.valueOf((MainActivity.viewerMode&0xff)));
				ani.setOnPreferenceChangeListener(this);
			}			
			
			ListPreference pref = (ListPreference) findPreference("dorvitra_textsearch");
			pref.setValue(String.valueOf(MainActivity.searchType));
			pref.setOnPreferenceChangeListener(this);
	
			ListPreference textAlignPref = (ListPreference) findPreference("dorvitra_textalign");
			textAlignPref.setValue(String.valueOf((MainActivity.previewFlagsX>>8)&0xff));
			textAlignPref.setOnPreferenceChangeListener(this);
			
			Preference fileOpt2 = findPreference("dorvitra_fileopt2");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH){
				((PreferenceCategory)findPreference("common")).removePreference(fileOpt2);
			}else{
				fileOpt2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(PrefActivity.this, FileOpt2Activity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);  
						return true;
					}
				});			
			}		
	
			Preference textOpt = findPreference("dorvitra_textopt");
			textOpt.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {			
				@Override
				public boolean onPreferenceClick(Preference preference) {
					openTextOpt();
					return true;
				}
			});
			
			Preference preference = findPreference("dorvitra_pp");
			preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/pp.html"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					return true;
				}
			});
			adBox = (ViewGroup) findViewById(R.id.adbox);
			if(MainActivity.adMode==1) adBox.setVisibility(View.VISIBLE);			
		}catch(Throwable e){
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();		
		if(ad!=null){
			ad.stop();
		}
		MainActivity.saveSettings(PrefActivity.this);
		System.gc();
	}
	/**
	 * Text alignment 2 (previewFlagsX bits 8-15) cannot be combined with scrolling. In that case
	 * only a dialog is shown, and its OK clears the scroll byte and resets the list to "0" when
	 * one was passed. Otherwise scrollMode becomes the low byte, and any up/down drag bit in
	 * leftRight is cleared with a toast, keeping scrolling and vertical drag exclusive. Example:
	 * previewFlagsX 0x0100 with mode 3 gives 0x0103.
	 */
	private void setScrollMode(Preference preference, int scrollMode) {
		int oriFlags = MainActivity.previewFlagsX;
		if(((oriFlags>>8)&0xff)==2){
			if (!isFinishing()) {
				AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this)
				.setTitle(R.string.scroll)
				.setMessage(R.string.textalign_limit);
				adb.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.previewFlagsX &= 0xffffff00;
						MainActivity.saveSettings(PrefActivity.this);
						if(preference!=null){
							((ListPreference) preference).setValue("0");
						}
					}
				});
				adb.show();
			}
		}else{
			int prev = scrollMode;
			// scrollMode is ORed unmasked, so it must be within 0-255 to stay in the low byte.
			MainActivity.previewFlagsX = (oriFlags & 0xffffff00) | prev;					
			if ((MainActivity.leftRight & 2) != 0) { // updown
				MainActivity.leftRight = (MainActivity.leftRight & ~2);
				ListPreference pagingPref = (ListPreference) findPreference("dorvitra_paging2");
				pagingPref.setValue(buildPagingSummary(MainActivity.pagingMode,	MainActivity.leftRight));
				Toast.makeText(PrefActivity.this, R.string.offupdown, Toast.LENGTH_SHORT)
						.show();
			}
		}		
	}
	@Override
	public boolean onPreferenceChange(final Preference preference, final Object newValue) {
		if(preference.getKey().equals("dorvitra_orientation2")){
			MainActivity.orientation = Integer.parseInt(String.valueOf(newValue));
			// SCREEN_ORIENTATION_SENSOR is stored as is but applied as FULL_SENSOR to this screen
			// and the text viewer, matching the 4 check in onResume.
			if(MainActivity.orientation==ActivityInfo.SCREEN_ORIENTATION_SENSOR){
				if(TextViewActivity.instance!=null){
					TextViewActivity.instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				}
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}else{
				setRequestedOrientation(MainActivity.orientation);
			}			
		}else if(preference.getKey().equals("dorvitra_paging2")){	//base dialog		
			ListPreference aniPref = (ListPreference) findPreference("dorvitra_ani");			
			// The paging2 list passes the current animation with fromDialog true; an animation
			// change passes the current paging string with fromDialog false.
			applyPagingSettings(String.valueOf(newValue), aniPref.getValue(), true);			
		}else if(preference.getKey().equals("dorvitra_paging3")){
			applyPagingFlags(String.valueOf(newValue));	
			ImageViewActivity instance = ImageViewActivity.instance;
			// The image viewer is refreshed as soon as the flags are rebuilt, before any of the
			// follow-up dialogs is answered.
			if(instance!=null) instance.refreshState();
		}else if (preference.getKey().equals("dorvitra_ani")) {
			ListPreference pagingPref = (ListPreference) findPreference("dorvitra_paging2");
			applyPagingSettings(pagingPref.getValue(), String.valueOf(newValue), false);
		}else if(preference.getKey().equals("dorvitra_longclickt")){
			MainActivity.bookmarkMode = Integer.parseInt(String.valueOf(newValue));
			if(MainActivity.bookmarkMode==256){
				AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
				adb.setTitle(R.string.fastskip)
						.setMessage(R.string.fastskip_desc)
						.setPositiveButton(R.string.ook, null).show();
			}
		}else if(preference.getKey().equals("dorvitra_statusbar")){
			final int statusBarSetting = Integer.parseInt(String.valueOf(newValue));
			final String[] siginfoStrings = new String[] { getString(R.string.hide), getString(R.string.battery_img), getString(R.string.battery_txt) };
			if (!isFinishing()) {
				AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
				// The new mode is applied only after a battery type is picked or Cancel is
				// pressed; both then call setStatusBarMode.
				adb.setTitle(R.string.batterytype)
						.setSingleChoiceItems(siginfoStrings, MainActivity.batteryType, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.batteryType = which;
								AppUtils.dismissSafely(dialog);
								setStatusBarMode(statusBarSetting);
							}
						}).setNegativeButton(R.string.cnl, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AppUtils.dismissSafely(dialog);
								setStatusBarMode(statusBarSetting);
							}
						}).show();
			}
		}else if(preference.getKey().equals("dorvitra_scroll2")){
			int prev = Integer.parseInt(String.valueOf(newValue));
			if(prev>0){
				setScrollMode(preference, prev);
			}else{
				MainActivity.previewFlagsX &= 0xffffff00;
			}		
		}else if(preference.getKey().equals("dorvitra_longclickm")){
			MainActivity.longClickMenu = Integer.parseInt(String.valueOf(newValue));
			// On SDKs after GINGERBREAD_MR1 and before JELLY_BEAN_MR2, value 1 makes the image
			// view reopen unless its layerType is 1.
			if(MainActivity.longClickMenu==1 && ImageViewActivity.instance!=null && ImageViewActivity.instance.view!=null){
				int buildVer = Build.VERSION.SDK_INT;
				if(buildVer>Build.VERSION_CODES.GINGERBREAD_MR1 && buildVer<Build.VERSION_CODES.JELLY_BEAN_MR2 && ImageViewActivity.instance.view.layerType!=1 && MainActivity.longClickMenu==1){
					ImageViewActivity.instance.view.needReopen = true;
				}			
			}else if(MainActivity.longClickMenu==256){
				AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
				adb.setTitle(R.string.fastskip).setMessage(
						R.string.fastskip_desc).setPositiveButton(
						R.string.ook, null).show();
			}
		}else if(preference.getKey().equals("dorvitra_softacc")){
			int oriValue = MainActivity.lastSortU;
			MainActivity.lastSortU = Integer.parseInt(String.valueOf(newValue));
			if(oriValue!=MainActivity.lastSortU){
				if(ImageViewActivity.instance!=null){
					ImageViewActivity.instance.view.needReopen = true;
				}
				// A positive value clears an invertMode low byte of 5 or 6 with a toast naming
				// this setting; bmpMax is reset to 0 on every change.
				if(MainActivity.lastSortU>0){ //reset
					if((MainActivity.invertMode&0xff)==5 || (MainActivity.invertMode&0xff)==6){
						Toast.makeText(PrefActivity.this, getString(R.string.filter_reset).replace("{0}", getString(R.string.softacc)), Toast.LENGTH_SHORT).show();
						MainActivity.invertMode = MainActivity.invertMode & 0xffffff00;
					}				
				}
			}						
			ImageViewView.bmpMax = 0;
		}else if(preference.getKey().equals("dorvitra_setminsize")){
			int oriValue = MainActivity.imageMin;
			int newIntegerValueFromList = Integer.parseInt(String.valueOf(newValue));			
			// Per viewerMode (image animation): 1 rejects sizes 0 and 2, 2 rejects 1, 255 accepts only 1. The
			// list still stores the rejected value, so OK puts the old one back. imageMin is left
			// unchanged and nothing is saved.
			if ((MainActivity.viewerMode & 0xff) == 1 && (newIntegerValueFromList==0 || newIntegerValueFromList==2)) {
				if (!isFinishing()) {
					ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.setminsize_title)
						.setMessage(R.string.resetwidth)
						.setPositiveButton(R.string.ook,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										((ListPreference) preference).setValue(String.valueOf(oriValue));
									}
								}).show();
				}
				return true;
			}else if(((MainActivity.viewerMode & 0xff) == 2 && newIntegerValueFromList==1)){
				if (!isFinishing()) {
					ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.setminsize_title)
						.setMessage(R.string.resetwidth2)
						.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										((ListPreference) preference).setValue(String.valueOf(oriValue));
									}
								}).show();
				}
				return true;
			}else if((MainActivity.viewerMode & 0xff) == 255 && newIntegerValueFromList!=1 ){
				if (!isFinishing()) {
					ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.setminsize_title)
							.setMessage(R.string.resetwidth3)
							.setPositiveButton(R.string.ook,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											((ListPreference) preference).setValue(String.valueOf(1));
										}
									}).show();
				}
				return true;
			}else if((MainActivity.viewerMode & 0xff)==0 && newIntegerValueFromList==0){
				// ViewerMode 0 with size 0 asks about keeping small images: keepRatio bit 7 (0x80)
				// is set or cleared, and the image viewer gets pendingRightFrame only when the bit
				// actually flips. This path does not return, so size 0 is still stored below.
				int oriKeepRatioFlag = MainActivity.keepRatio & 0x80;
				ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.setminsize_title)
				.setMessage(R.string.keepsmallsize).setNegativeButton(R.string.keepsmallsize2, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						MainActivity.keepRatio |= 0x80;
						MainActivity.saveSettings(PrefActivity.this);
						if(oriKeepRatioFlag==0 && "ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
							ImageViewActivity.instance.pendingRightFrame = true;
						}
					}
				}).setPositiveButton(R.string.keepsmallsize3, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.keepRatio &= ~0x80;
						MainActivity.saveSettings(PrefActivity.this);
						if(oriKeepRatioFlag!=0 && "ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
							ImageViewActivity.instance.pendingRightFrame = true;
						}
					}
				}).show();				
			}
			// Reached when the size is accepted; on a real change only the viewer named by
			// className is flagged.
			MainActivity.imageMin = newIntegerValueFromList;
			if(oriValue!=MainActivity.imageMin){
				if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
					ImageRecycleViewActivity.instance.needsRebuild = true;
				}else if("ImageRecycleViewHorizontal".equals(className) && ImageRecycleViewHorizontal.currentInstance!=null){
					ImageRecycleViewHorizontal.currentInstance.helpMode = true;
				}else if("ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
					ImageViewActivity.instance.pendingRightFrame = true;
				}
			}
		}else if(preference.getKey().equals("dorvitra_lockbright2")){
			MainActivity.lastSortD1 = Integer.parseInt(String.valueOf(newValue));
		}else if(preference.getKey().equals("dorvitra_ad")){
			int prev = Integer.parseInt(String.valueOf(newValue));
			// A negative entry opens the store page instead of being stored. The list keeps that
			// entry once this returns true, so restoring adMode2 is posted 100 ms later to run
			// after that.
			if(prev<0){
				new Handler().postDelayed(new Runnable() {					
					@Override
					public void run() {
						((ListPreference) preference).setValue(String.valueOf(MainActivity.adMode2));						
					}
				}, 100);
				AppUtils.openMaruglobalStore(PrefActivity.this);
				return true;
			}else{
				MainActivity.adMode2 = prev;
			}
		}else if(preference.getKey().equals("dorvitra_reslvl")){
			int oriValue = MainActivity.resolution; 
			MainActivity.resolution = Integer.parseInt(String.valueOf(newValue));
			if(oriValue!=MainActivity.resolution){
				if(ImageViewActivity.instance!=null && "ImageViewActivity".equals(className)){
					ImageViewActivity.instance.view.needReopen = true;
				}else if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
					ImageRecycleViewActivity.instance.needsRebuild = true;
				}
			}
		}else if(preference.getKey().equals("dorvitra_fullscreen2")){
			int prev = Integer.parseInt(String.valueOf(newValue));
			// Value 2 is refused below KITKAT and the old value is put back on OK; on newer SDKs
			// an explanation is shown and the value is stored.
			if(prev==2){
				if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
					if(!isFinishing()){
						ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.fullscreen).setMessage(R.string.kikat)
						.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((ListPreference) preference).setValue(String.valueOf(MainActivity.fullScreenPref));
							}
						}).show();
					}
					return true;
				}else{
					if(!isFinishing()) ActivityBinder.newCountedDialogBuilder(PrefActivity.this).setTitle(R.string.fullscreen).setMessage(R.string.fullscreen_desc2)
					.setPositiveButton(R.string.ook, null).show();
				}
			}
			MainActivity.fullScreenPref = prev;
		}else if(preference.getKey().equals("dorvitra_back")){
			MainActivity.backspace = Integer.parseInt(String.valueOf(newValue));
		}else if(preference.getKey().equals("dorvitra_menu")){
			int ori = MainActivity.menuButton&0xff;
			int newValueInt = Integer.parseInt(String.valueOf(newValue));
			// Replaces the low byte of menuButton unmasked, so the parsed value must be within
			// 0-255. The visible viewer's buttons are redrawn before confirmShowModeThen runs.
			MainActivity.menuButton = (MainActivity.menuButton&0xffffff00)|newValueInt;
			if("ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
				ImageViewActivity.instance.view.updateMenuButtons();
			}else if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
				ImageRecycleViewActivity.instance.applyNavButtons();
			}else if(TextViewActivity.instance!=null){
				TextViewActivity.instance.textView.updateSideButtons();
			}
			// Above KITKAT_WATCH every value but 2 continues to the menu type dialog, after the
			// explanation when one applies.
			if(Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT_WATCH && newValueInt!=2){
				confirmShowModeThen(ori, newValueInt, new Runnable() {					
					@Override
					public void run() {
						showMenuTypeDialog();						
					}
				});
			}else{
				confirmShowModeThen(ori, newValueInt, null);
			}			
		}else if(preference.getKey().equals("dorvitra_fstype")){
			MainActivity.fileSystemType = Integer.parseInt(String.valueOf(newValue));
		}else if(preference.getKey().equals("dorvitra_showdelete2")){
			MainActivity.showDelete = Integer.parseInt(String.valueOf(newValue));
		}else if(preference.getKey().equals("dorvitra_lockscreen")){
			Intent intent = new Intent(PrefActivity.this, LockScreenActivity.class);
			// The switch flips as soon as this returns true, and LockScreenActivity receives
			// setting 1 to enable or 2 to disable. onResume then sets the switch from
			// lockPassword.
			if (Boolean.parseBoolean(String.valueOf(newValue))) {
				intent.putExtra("setting", 1);
			}else{
				intent.putExtra("setting", 2);
			}
			intent.putExtra("orient", getWindowManager().getDefaultDisplay().getRotation());
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			return true;
		}else if(preference.getKey().equals("dorvitra_nextalg")){
			// Keeps bits 8-23 and replaces the rest with the list value. The >= 0 test fails only
			// when bit 31 is set, so every non-negative list value shows the reset question.
			// Example: value 3 gives low part 3, and the dialog appears.
			MainActivity.nextAlgorithm = (MainActivity.nextAlgorithm & 0xffff00) | Integer.parseInt(String.valueOf(newValue));
			if((MainActivity.nextAlgorithm & ~0xffff00)>=0){
				if(!isFinishing()){
					AlertDialog.Builder adb = ActivityBinder.newCountedDialogBuilder(PrefActivity.this);
					adb.setTitle(R.string.nextalg).setMessage(R.string.nextalg_reset)
					.setNeutralButton(R.string.nextalg_reset2, new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The neutral choice clears the reset bits 8-23; the positive choice
							// stores 0x100 there.
							MainActivity.nextAlgorithm &= ~0xffff00;								
							MainActivity.saveSettings(PrefActivity.this);
						}
					}).setPositiveButton(R.string.nextalg_reset1, new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.nextAlgorithm = (MainActivity.nextAlgorithm & ~0xffff00) | 0x100;
								MainActivity.saveSettings(PrefActivity.this);
							}
						});
					adb.show();
				}
			}
		}else if(preference.getKey().equals("dorvitra_cache")){
			MainActivity.cache = Integer.parseInt(String.valueOf(newValue));
		}else if(preference.getKey().equals("dorvitra_ani2")){			
			int newValueInt = Integer.parseInt(String.valueOf(newValue));
			// Viewers are flagged only on a real change of the low byte, each with the flag its
			// mode needs.
			if(newValueInt!=(MainActivity.viewerMode&0xff)){				
				if(newValueInt==1 || newValueInt==255){
					if("ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
						ImageViewActivity.instance.view.needReopen = true;
					}else if("ImageRecycleViewHorizontal".equals(className) && ImageRecycleViewHorizontal.currentInstance!=null){
						ImageRecycleViewHorizontal.currentInstance.helpMode = true;
					}else if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
						ImageRecycleViewActivity.instance.needsRebuild = true;
					}
				}else if(newValueInt==2){	
					if("ImageViewActivity".equals(className) && ImageViewActivity.instance!=null){
						ImageViewActivity.instance.view.needReopen = true;
					}else if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
						ImageRecycleViewActivity.instance.needsRebuild = true;
					}
				}else{
					if("ImageRecycleViewActivity".equals(className) && ImageRecycleViewActivity.instance!=null){
						ImageRecycleViewActivity.instance.needsRebuild = true;
					}else if("ImageRecycleViewHorizontal".equals(className) && ImageRecycleViewHorizontal.currentInstance!=null){
						ImageRecycleViewHorizontal.currentInstance.helpMode = true;
					}
				}
			}
			// Keeps bits 8-15 of viewerMode and replaces the low byte; bits above 15 are dropped.
			MainActivity.viewerMode = (MainActivity.viewerMode&0xff00)|newValueInt;		
			// Any nonzero mode opens the paging dialog, titled with an ani2 entry: 255 uses entry
			// 3, 1 uses 2, 2 uses 1.
			if(newValueInt>0 && !isFinishing()){
				String[] aniStrings = getResources().getStringArray(R.array.ani2);
				String prefix;
				if(newValueInt==255){
					prefix = aniStrings[3] + " - ";
				}else if(newValueInt==1){
					prefix = aniStrings[2] + " - ";
				}else if(newValueInt==2){
					prefix = aniStrings[1] + " - ";
				}else{
					prefix = "";
				}
				showMultiPagingDialog(prefix, newValueInt);
			}
			if(newValueInt==255){
				// Mode 255 clears fileOpt2 bit 10 and shows a toast, saving immediately.
				if((MainActivity.fileOpt2 & (1<<10))!=0){
					MainActivity.fileOpt2 = MainActivity.fileOpt2 & ~(1<<10);
					MainActivity.saveSettings(this);
					Toast.makeText(PrefActivity.this, R.string.fastopenwarn2, Toast.LENGTH_SHORT).show();
				}
			}
		}else if(preference.getKey().equals("dorvitra_textsearch")){
			MainActivity.searchType = Integer.parseInt(String.valueOf(newValue));
		}else if(preference.getKey().equals("dorvitra_textalign")){
			String oldValue = String.valueOf(((MainActivity.previewFlagsX>>8)&0xff));
			String newValueTxt = String.valueOf(newValue);
			if(!newValueTxt.equals(oldValue)){
				// Alignment 2 is stored at once. When scrolling is on, a dialog is shown, and only
				// its OK clears the scroll byte, resets the scroll list if present, and saves;
				// this mirrors the check in setScrollMode.
				if("2".equals(newValueTxt)){
					MainActivity.previewFlagsX = (MainActivity.previewFlagsX & 0xffff00ff) | 0x200;
					if(!isFinishing() && (MainActivity.previewFlagsX&0xff)>0){
						ActivityBinder.newCountedDialogBuilder(PrefActivity.this)
							.setTitle(R.string.textalign)
							.setMessage(R.string.textalign_limit2)
							.setPositiveButton(R.string.ook, new DialogInterface.OnClickListener() {								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									MainActivity.previewFlagsX &= 0xffffff00; // reset
									ListPreference scrollPref = (ListPreference) findPreference("dorvitra_scroll2");
									if(scrollPref!=null)										
										scrollPref.setValue("0");
									Toast.makeText(PrefActivity.this, R.string.offscroll, Toast.LENGTH_SHORT).show();
									MainActivity.saveSettings(PrefActivity.this);
								}
							}).show();
					}					
				}else if("1".equals(newValueTxt)){
					MainActivity.previewFlagsX = (MainActivity.previewFlagsX & 0xffff00ff) | 0x100;
				}else{
					MainActivity.previewFlagsX = (MainActivity.previewFlagsX & 0xffff00ff);
				}
				// Text viewers are told to relayout or reload only when the alignment string
				// actually changed.
				if("TextRecycleViewActivity".equals(className)){
					TextRecycleViewActivity  imp = TextRecycleViewActivity.instance;
					if(imp!=null) imp.needsRelayout = true;
				}else if(TextViewActivity.instance!=null){
					TextViewActivity.reloadAfterChange = true;					
				}
			}			
		}
		MainActivity.saveSettings(PrefActivity.this);
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		int oriIntegerValue = MainActivity.orientation;
		// Stored value 4 is SCREEN_ORIENTATION_SENSOR, applied here as FULL_SENSOR as in
		// onPreferenceChange.
		setRequestedOrientation(oriIntegerValue==4 ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : oriIntegerValue);
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);	
		needsRefresh = true;
		// The switch was left checked or unchecked by onPreferenceChange before LockScreenActivity
		// ran, so its state is set here from whether lockPassword is non-null, with this listener
		// detached meanwhile.
		if(lockScreenPref!=null){
			lockScreenPref.setOnPreferenceChangeListener(null);
			((SwitchPreference) lockScreenPref).setChecked(MainActivity.lockPassword != null);
			lockScreenPref.setOnPreferenceChangeListener(this);
		}
	}
	/**
	 * Makes the popup from popupKey open at most once for this activity instance.
	 */
	private boolean popupShown;
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		this.hasWindowFocus = hasWindowFocus;
		if(hasWindowFocus){
			// needsRefresh false means focus was lost and no onResume followed, so the brightness
			// slider is refreshed from the window.
			if(!needsRefresh){
				brightPref.syncFromWindow(getWindow());
				needsRefresh = true;
			}
			// Labeled block so an unrecognised key can leave without setting popupShown; the ad
			// start below still runs.
			popup:
			if (!popupShown && popupKey != null) {
				if ("dorvitra_paging3".equals(popupKey)) {
					MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("dorvitra_paging3");
					if(pref!=null)
						pref.showPicker();
				} else if("dorvitra_paging2".equals(popupKey)){
					MultiSelectListPreference pref = (MultiSelectListPreference) findPreference("dorvitra_paging2");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_orientation2".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_orientation2");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_fileopt".equals(popupKey)){
					openFileOpt();
				}else if("dorvitra_reslvl".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_reslvl");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_cache".equals(popupKey) && Build.VERSION.SDK_INT>Build.VERSION_CODES.JELLY_BEAN_MR2){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_cache");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_softacc".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_softacc");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_setminsize".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_setminsize");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_longclickm".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_longclickm");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_ani2".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_ani2");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_fstype".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_fstype");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_ad".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_ad");
					if(pref!=null) pref.showPicker();
				}else if("dorvitra_menutype".equals(popupKey)){
					showMenuTypeDialog();
				}else if(popupKey.startsWith("dorvitra_fileopt2_")){
					Intent intent = new Intent(PrefActivity.this, FileOpt2Activity.class);
					intent.putExtra("class", className);
					intent.putExtra("popup", popupKey);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}else if("dorvitra_ani#last".equals(popupKey)){
					showPageOptionsDialog();
				}else if("dorvitra_textopt".equals(popupKey)){
					openTextOpt();
				}else if("dorvitra_ani".equals(popupKey)){
					MyListPreference pref = (MyListPreference) findPreference("dorvitra_ani");
					if(pref!=null) pref.showPicker();
				}else{
					// unknown key: leave it for a later focus change
					break popup;
				}
				popupShown = true;
			}
			// The banner restarts on each focus gain while adRetryCount is zero or below.
			if(adRetryCount<=0){
				adRetryCount = 0;
				startAd();
			}
		}else{
			// Losing focus marks the slider for refresh and drops the banner; the next focus gain
			// creates a new one.
			needsRefresh = false;
			if(ad!=null){
				ad.stop();
				ad = null;
			}
		}
	}
	public void startAd(){
		// Any running banner is stopped first. A new one is obtained into adBox only when adMode
		// is 1 and hidden right after creation.
		if(ad!=null) ad.stop();
		if(MainActivity.adMode==1){
			ad = AdBanner.obtainSized(adBox, PrefActivity.this);
			ad.hide();
		}
	}
}
