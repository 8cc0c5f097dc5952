/*
 * Search panel shown over a text reader, which drives either TextRecycleViewActivity.instance or
 * TextViewActivity.instance, chosen by the "class" intent extra, for finding text, paging and
 * clearing highlights. A spacer view above the panel has its height, panelHeight, switched between
 * collapsedY and expandedY so that the panel can move out of the way of a found line. Both offsets
 * are computed only once, on the first window focus, because they need laid-out view heights.
 * targetLine is shared by the intent, the seek bar and the wrap-around dialogs, and the checkbox
 * choices are written back into static MainActivity settings.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import neo.maruglobal.R;

public class SearchActivity extends Activity {
	View decorView;
	EditText searchInput;
	InputMethodManager inputMethod;
	CheckBox ignoreCaseBox;
	CheckBox keepVisibleBox;
	SeekBar pageSeek;
	/**
	 * Line the next search starts from; it is set from the "line" extra, reset to -1 after a seek
	 * bar move, and set to 0 or the last page's line when a search wraps.
	 */
	int targetLine;
	View contentArea;
	AutoHideText messageBar;
	View searchView;
	/**
	 * Combined height of the search row, the seek bar group if it stays visible, and the ad box
	 * when adMode is 1.
	 */
	int barHeight;
	/**
	 * Both offsets start at -1, which tells measureLayout it has not run yet.
	 */
	int collapsedY = -1;
	int expandedY = -1;
	/**
	 * Holds the source view's lineHeight, used as the height of the line that must stay uncovered.
	 */
	int pageHeight;
	int panelHeight;
	View spaceView;
	View seekBarGroup;
	ViewGroup adBox;
	AdBanner adBanner;
	/**
	 * Guards onWindowFocusChanged so the panel is placed only once per activity instance.
	 */
	boolean positioned;
	String sourceClass;

	// Moves the search panel between its upper and lower position.
	private void toggleSpace() {
		// A spacer height matching neither offset, such as the initial 0, falls into the else
		// branch and becomes collapsedY.
		if (panelHeight == collapsedY) {
			panelHeight = expandedY;
		} else {
			panelHeight = collapsedY;
		}
		spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, panelHeight));
	}
	
	// Computes both panel offsets once, after the views have been laid out.
	private void measureLayout() {
		if (collapsedY < 0) {
			// The collapsedY < 0 test makes later calls no-ops once the offsets exist.
			collapsedY = AppUtils.dpToPx(this, getWindowManager().getDefaultDisplay().getHeight() / 24);
			barHeight = searchView. getHeight() + seekBarGroup.getHeight();
			if (MainActivity.adMode == 1) {
				barHeight += adBox.getHeight();
			}
			int totalHeight = contentArea.getHeight();
			if (totalHeight < barHeight * 2 + pageHeight) {
				seekBarGroup.setVisibility(View.GONE);
				barHeight -= seekBarGroup.getHeight();
			}
			expandedY = collapsedY + barHeight + pageHeight;
			// Continuing the example with collapsedY 40: expandedY = 40+170+50 = 260, excess =
			// 260+170-400 = 30, so both offsets move up by 30, to 10 and 230, clamped at 0.
			int excess = expandedY + barHeight - totalHeight;
			if (excess > 0) {
				collapsedY = Math.max(collapsedY - excess, 0);
				expandedY = Math.max(expandedY - excess, 0);
			}
		}
	}

	void search(boolean forward) {
		// Focus is cleared and the keyboard hidden before searching so the result is not covered
		// by the input method.
		searchInput.clearFocus();
		messageBar.clearText();
		inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		String pattern = searchInput.getText().toString().trim();
		// A blank or whitespace-only pattern only clears the current selection or highlight.
		if (pattern.length() == 0) {
			if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
				TextRecycleViewActivity.instance.clearSelection();
			} else {
				TextViewActivity.instance.textView.clearHighlight();
			}
			return;
		}
		int result;
		if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
			result = TextRecycleViewActivity.instance.findNext(pattern, forward, targetLine);
			// The seek bar follows the page the search landed on.
			pageSeek.setProgress(TextRecycleViewActivity.instance.currentPage);
		} else {
			result = TextViewActivity.instance.textView.search(pattern, forward, targetLine);
			pageSeek.setProgress(TextViewActivity.instance.textView.getCurrentPage());
		}
		// A negative result means no match; otherwise the result is compared with the panel
		// offsets as a vertical position.
		if (result >= 0) {
			// The found line lies under the panel.
			if (panelHeight + barHeight >= result && panelHeight <= result + pageHeight ) {
				if (!keepVisibleBox.isChecked()) {
					toggleSpace();
				} else {
					messageBar.setTextTimed(getString(R.string.resulthidden), true);
				}
			}
		} else {
			if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
				TextRecycleViewActivity.instance.clearSelection();
			} else {
				TextViewActivity.instance.textView.clearHighlight();
			}
			ShowAgainDialog dialog;
			if (forward) {
				dialog = new ShowAgainDialog(this, getString(R.string.confirmexecute), getString(R.string.notsearch).replace("{1}", pattern)) {
					@Override
					public void getCurrentPath() {
						targetLine = 0;
						if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
							// The recycler view's scroll takes a callback, so the repeated search
							// runs from the Runnable; the text view's setView is followed by
							// search directly.
							TextRecycleViewActivity.instance.scrollTo(0, new Runnable() {
								@Override
								public void run() {
									search(true);
								}
							});
						} else {
							TextViewActivity.instance.textView.setView(0);
							search(true);
						}
					}
				};
			} else {
				dialog = new ShowAgainDialog(this, getString(R.string.confirmexecute), getString(R.string.notsearch2).replace("{1}", pattern)) {
					@Override
					public void getCurrentPath() {
						if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
							// A backward wrap jumps to the last page and uses the line returned by
							// goToLastPage as the new start.
							targetLine = TextRecycleViewActivity.instance.goToLastPage(new Runnable() {
								@Override
								public void run() {
									search(false);
								}
							});
						} else {
							targetLine = TextViewActivity.instance.textView.goToLastPage();
							search(false);
						}
					}
				};
			}
			dialog.getIndex();
		}
	}

	public void cls(View view) {
		finish();
	}

	public void goHelp(View view) {
		Intent i;
		i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/221056462153"));
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, true);
		// Without a usable source instance, the activity shows a toast and finishes before
		// setContentView, so no view field is set.
		sourceClass = getIntent().getStringExtra("class");
		if (!TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
			if (TextViewActivity.instance == null || TextViewActivity.instance.textView == null) {
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			pageHeight = TextViewActivity.instance.textView.lineHeight;
		} else {
			if (TextRecycleViewActivity.instance == null) {
				Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			pageHeight = TextRecycleViewActivity.instance.lineHeight;
		}
		decorView = getWindow().getDecorView();
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// In mode 2, navigation is hidden again whenever the system makes it visible.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		setContentView(R.layout.searchactivity);
		inputMethod = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		Button searchPrev = (Button) findViewById(R.id.prevsearch);
		Button searchNext = (Button) findViewById(R.id.nextsearch);
		searchInput = (EditText) findViewById(R.id.txt);
		messageBar = new AutoHideText((TextView) findViewById(R.id.log), 600);

		// On landscape displays narrower than 640 dp, the input and underline are shrunk to 140 dp
		// and the faq view is hidden; any failure here is ignored.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && AppUtils.getDisplayWidthDp(getWindowManager().getDefaultDisplay()) < 640) {
			int requiredWidth = AppUtils.dpToPx(this, 140);
			try {
				View ul = findViewById(R.id.underline);
				ViewGroup.LayoutParams params = ul.getLayoutParams();
				params.width = requiredWidth;
				ul.setLayoutParams(params);
				params = searchInput.getLayoutParams();
				params.width = requiredWidth;
				searchInput.setLayoutParams(params);
				findViewById(R.id.faq).setVisibility(View.GONE);
			} catch(Exception ignore) {}
		}
		searchPrev.setBackgroundResource(AppUtils.getThemeDrawable());
        searchNext.setBackgroundResource(AppUtils.getThemeDrawable());
        searchPrev.setTextColor(AppUtils.getAccentColor());
        searchNext.setTextColor(AppUtils.getAccentColor());
		spaceView = findViewById(R.id.space);
		contentArea = findViewById(R.id.sag);
		searchView = findViewById(R.id.search);
		pageSeek = (SeekBar) findViewById(R.id.searchseek);
		seekBarGroup = findViewById(R.id.sbg);
		keepVisibleBox = (CheckBox) findViewById(R.id.fixthis);
		if ((MainActivity.recentFile & 0x40) != 0) {
			keepVisibleBox.setChecked(true);
		}
		adBox = (ViewGroup) findViewById(R.id.adbox);
		if (MainActivity.adMode == 1) {
			adBox.setVisibility(View.VISIBLE);
		}
		// panelHeight is still 0 here, so the spacer starts empty until onWindowFocusChanged
		// places the panel.
		spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, panelHeight));
		searchInput.setText(getIntent().getStringExtra("text"));
		searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(true);
					return true;
				}
				return false;
			}
		});
		targetLine = getIntent().getIntExtra("line", 0);
		if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
			// The seek bar range is 0 to pageCount - 1, matching zero-based page indexes.
			pageSeek.setMax(TextRecycleViewActivity.instance.pageCount - 1);
			pageSeek.setProgress(TextRecycleViewActivity.instance.visiblePage());
		} else {
			pageSeek.setMax(TextViewActivity.instance.textView.getPageCount() - 1);
			pageSeek.setProgress(TextViewActivity.instance.textView.getCurrentPage());
		}
		// Android calls onProgressChanged for setProgress calls as well as drags, so page changes
		// made in search also navigate and set targetLine to -1.
		pageSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
					TextRecycleViewActivity.instance.goToPageIndex(progress);
				} else {
					TextViewActivity.instance.textView.setView(progress);
				}
				targetLine = -1;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		ignoreCaseBox = (CheckBox) searchView.findViewById(R.id.ignorecase);
		// A clear bit 0x80000 in fileOpt is shown as ignore-case checked, and toggling the box
		// clears or sets that bit and saves the settings at once.
		if ((MainActivity.fileOpt & 0x80000) == 0) {
			ignoreCaseBox.setChecked(true);
		}
		ignoreCaseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				MainActivity.fileOpt = isChecked 
						? MainActivity.fileOpt & ~0x80000 
						: MainActivity.fileOpt | 0x80000;
				MainActivity.saveSettings(SearchActivity.this);
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (adBanner != null) {
			adBanner.stop();
			adBanner = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The keep-visible checkbox is kept in bit 0x40 of recentFile and saved on each pause, to
		// be restored in onCreate.
		MainActivity.recentFile = keepVisibleBox.isChecked()
			? MainActivity.recentFile | 0x40
			: MainActivity.recentFile & ~0x40;
		MainActivity.saveSettings(this);
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
		try {
			// Any exception while reapplying orientation, brightness, immersive mode and the
			// keyboard is turned into a stack trace and handed to AppUtils.sendErrorMail.
			ActivityBinder.applyOrientation(this, (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass))
					? TextRecycleViewActivity.instance
					: TextViewActivity.instance);
			AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(2, 0);
		} catch (Exception e1) {
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e1), R.string.errormail_title);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			// Heights are only valid after layout, which is why the offsets are measured here on
			// the first focus gain and not in onCreate.
			if (!positioned) {
				// Place the panel so that it does not cover the target line.
				int targetY;
				if (TextRecycleViewActivity.class.getSimpleName().equals(sourceClass)) {
					targetY = TextRecycleViewActivity.instance.yOfRow(targetLine);
				} else {
					targetY = TextViewActivity.instance.textView.getLineTop(targetLine);
				}
				measureLayout();
				// With keep-visible checked and the target line overlapping the collapsed panel,
				// the panel starts in the expanded position instead.
				if (keepVisibleBox.isChecked() && collapsedY + barHeight >= targetY && collapsedY <= targetY + pageHeight) {
					panelHeight = expandedY;
				} else {
					panelHeight = collapsedY;
				}
				spaceView.setLayoutParams(new LinearLayout.LayoutParams(-1, panelHeight));
				positioned = true;
			}
			// The ad runs while the window has focus and is stopped and released when focus is
			// lost.
			startAd();
		} else {
			if (adBanner != null) {
				adBanner.stop();
				adBanner = null;
			}
		}
	}

	public void searchNext(View v) {
		search(true);
	}

	public void searchPrev(View v) {
		search(false);
	}

	public void startAd() {
		// Any running banner is stopped first, so repeated focus gains do not leave two banners
		// active.
		if (adBanner != null) {
			adBanner.stop();
		}
		if (MainActivity.adMode == 1) {
			// A new banner is obtained into adBox and hidden right away.
			adBanner = AdBanner.obtain(this, adBox, true);
			adBanner.hide();
		}
	}
}
