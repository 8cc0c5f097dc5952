/*
 * Hosts the reader's font and layout settings screen, which applies every change straight to the
 * shared text view held by TextViewActivity.instance and shows the resulting values in bracketed
 * labels. Nearly every button handler follows one pattern: it shows a waiting dialog, and from
 * that dialog's onShow it posts the change to the UI-thread handler, so the work runs on a later
 * loop pass after the dialog is visible, then refreshes labels and dismisses the dialog. Custom
 * fonts are found by a worker-thread scan of external storage for .ttf files, sorted newest first
 * and offered in a choice dialog. Typefaces are static fields on TextPageView shared with the
 * reader, and onCreate fills any that are still null before the radio buttons use them. Settings
 * are saved on every pause, and an ad banner is started or stopped as window focus changes.
 */
package my.dialog;

import android.util.TypedValue;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import neo.maruglobal.R;

/**
 * The NewApi lint check is suppressed for the whole class; the immersive-mode calls are guarded at
 * runtime by SDK_INT > 18 checks instead.
 */
@SuppressLint("NewApi")
public class FontSetupActivity extends Activity {
	/**
	 * Kept so that onResume and the visibility listener can reapply the immersive flags to the
	 * same window.
	 */
	View decorView;
	/**
	 * Stays null when the flipper2 view is not a ViewFlipper; fontSetup and lineSetup use it
	 * without a null check.
	 */
	ViewFlipper flipper;
	RadioButton sserifButton;
	RadioButton huiButton;
	RadioButton penButton;
	/**
	 * Assigned only in onCreate; refreshFontButtons looks up the other three buttons again but
	 * relies on this one already being set.
	 */
	RadioButton customButton;
	TextView fontSizeView;
	TextView lineSpaceView;
	TextView letterWidthView;
	TextView paddingView;
	TextView hPaddingView;
	/**
	 * At most one banner is live: startAd stops any previous one before obtaining a new one, and
	 * focus loss and onDestroy stop it and clear the field.
	 */
	AdBanner adBanner;
	/**
	 * Non-null only when adMode was 1 during onCreate.
	 */
	ViewGroup adContainer;
	/**
	 * Created while the activity is constructed on the main thread, so its posts run on the UI
	 * thread; it brings the scan result back from the worker thread and defers each setting change
	 * until its waiting dialog has shown.
	 */
	Handler handler = new Handler();

	/**
	 * Rebuilds the label as resource text plus the view's current letter width in parentheses, so
	 * a width of 1.05 would read as the fontw text followed by "(1.05)".
	 */
	private void updateFontWidthLabel() {
		this.letterWidthView
				.setText(this.getText(R.string.fontw) + "("
						+ TextViewActivity.instance.textView.getMyLetterWidth()
						+ ")");
	}

	/**
	 * Called from the waiting dialog's onShow, so the dialog handle passed in is always the one to
	 * dismiss once the scan ends.
	 */
	private void loadCustomFonts(final DialogInterface dialog) {
		// The storage scan runs on a worker thread, and its result is posted back to the UI
		// thread through the handler.
		new Thread(new Runnable() {

			@Override
			public void run() {
				final ArrayList<File> files1 = new ArrayList<File>();

				try {
					// collect font files
					File target = Environment.getExternalStorageDirectory();
					// Walks the whole external storage tree, which is why this runs off the UI
					// thread.
					collectFiles(target, ".ttf", files1);
				} finally {
					// The dismissal is posted from finally so the waiting dialog is closed even
					// when the scan throws.
					handler.post(new Runnable() {
						@Override
						public void run() {
							AppUtils.dismissSafely(dialog);
						}
					});
				}
				// Posted after the dismissal on the same handler queue, so the waiting dialog is
				// gone before the toast or font list appears.
				handler.post(new Runnable() {
					@Override
					public void run() {

				// show font list
				if (files1.size() == 0) {
					Toast.makeText(FontSetupActivity.this,
							getString(R.string.nocustom), Toast.LENGTH_SHORT)
							.show();
				} else {
					// Newest file first, ties broken by name: if o1 was modified at 100 and o2 at
					// 200, compare is 100, which is positive, so 1 is returned and o1 is placed
					// after o2.
					Collections.sort(files1, new Comparator<File>() {
						@Override
						public int compare(File o1, File o2) {
							long compare = o2.lastModified()
									- o1.lastModified();
							return ((compare > 0) ? 1
									: ((o1.lastModified() > o2.lastModified()) ? -1
											: (o1.getName().compareTo(o2
													.getName()))));
						}
					});
				}
				// Runs on the UI thread for both the empty and the sorted list.
				showCustomFontChoice(files1);
					}
				});
			}
		}).start();
	}

	/**
	 * Depth-first recursion that appends every file under folder whose lowercased name ends with
	 * nameFilter, so ".TTF" files match too, but only if the filter itself is lowercase.
	 */
	private void collectFiles(File folder, String nameFilter, List<File> out) {
		File[] children = folder.listFiles();
		// listFiles returns null for unreadable folders and non-directories, and those are skipped
		// rather than failing the scan.
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) {
					collectFiles(child, nameFilter, out);
				} else {
					if (child.getName().toLowerCase().endsWith(nameFilter)) {
						out.add(child);
					}
				}
			}
		}
	}

	/**
	 * TextPageView.customTypeface is static and shared with the reader, so any path other than
	 * "custom" resets it to the default typeface for the whole app, not just for this button.
	 */
	private void applyTypeface(String currentPath) {
		// fall back to the default typeface unless a custom font is selected
		if (!currentPath.equals("custom")) {
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}
		customButton.setTypeface(TextPageView.customTypeface);
	}

	/**
	 * The names array is one longer than the file list: index 0 is the basic-font entry and index
	 * n shows files.get(n - 1).
	 */
	private void showCustomFontChoice(final List<File> files) {
		String[] names = new String[files.size() + 1];
		names[0] = "(" + getString(R.string.basicfont) + ")";
		int i = 1;
		for (File c : files) {
			names[i++] = c.getName();
		}
		// show dialog
		new ChoiceDialog(this, getString(R.string.customfont), names, 0) {

			@Override
			public void onConfirm() {
				// Confirming only refreshes the radio buttons; the font has already been applied
				// by onItemSelected.
				refreshFontButtons();
			}

			@Override
			public void onItemSelected() {
				// Applies the selection inside the waiting-dialog pattern, then refreshes the
				// buttons and the size and line-space labels from the text view.
				AppUtils.showWaitingDialog(FontSetupActivity.this,
						new DialogInterface.OnShowListener() {

							@Override
							public void onShow(final DialogInterface dialog) {
								handler.post((new Runnable() {
									@Override
									public void run() {
										try {
											// Undoes the offset of one: position 3 loads
											// files.get(2), and position 0 passes an empty path.
											if (selectedPosition > 0) {
												TextViewActivity.instance.textView
														.setFontFile(files.get(
																selectedPosition - 1)
																.getAbsolutePath());
											} else {
												TextViewActivity.instance.textView
														.setFontFile("");
											}
											refreshFontButtons();
											updateFontSizeLabel();
											updateLineSpaceLabel();
										} finally {
											// The dialog is dismissed even if loading the font
											// file throws.
											AppUtils.dismissSafely(dialog);
										}
									}
								}));
							}
						});

			}
		}.show();

	}

	private void updateLineSpaceLabel() {
		this.lineSpaceView
				.setText(this.getText(R.string.linespace) + "("
						+ TextViewActivity.instance.textView.getMyLineSpace()
						+ ")");
	}

	/**
	 * Refreshes the two padding labels together, since both padding handlers change one value and
	 * then call this.
	 */
	private void updatePaddingLabels() {
		this.paddingView
				.setText(this.getText(R.string.padding) + "("
						+ TextViewActivity.instance.textView.getMyPadding()
						+ ")");
		this.hPaddingView
				.setText(this.getText(R.string.hpadding) + "("
						+ TextViewActivity.instance.textView.getHPadding()
						+ ")");
	}

	private void updateFontSizeLabel() {
		this.fontSizeView
				.setText(this.getText(R.string.fontsize) + "("
						+ TextViewActivity.instance.textView.getMyFontSize()
						+ ")");
	}

	/**
	 * Syncs the font radio buttons with the text view: it styles and labels each button in its own
	 * typeface, warns if bundled fonts failed to load, and checks the button matching the current
	 * font. It expects getTypeFace to return a non-null string, because it calls equals on it.
	 */
	private void refreshFontButtons() {
		String currentPath = TextViewActivity.instance.textView.getTypeFace();
		// set fonts
		this.sserifButton = (RadioButton) findViewById(R.id.sserif);
		this.sserifButton.setTypeface(TextPageView.sansTypeface);
		this.huiButton = (RadioButton) findViewById(R.id.hui);
		this.penButton = (RadioButton) findViewById(R.id.pen);
		// Without system fonts the middle buttons show the loaded myeongjo and brush typefaces;
		// with system fonts they become serif and monospace, with matching labels.
		if (!TextPageView.systemFonts) {
			this.huiButton.setTypeface(TextPageView.myeongjoTypeface);
			this.huiButton.setText(this.getString(R.string.hui));
			this.penButton.setTypeface(TextPageView.brushTypeface);
			this.penButton.setText(this.getString(R.string.pen));
		} else {
			this.huiButton.setTypeface(TextPageView.serifTypeface);
			this.huiButton.setText(this.getString(R.string.serif));
			this.penButton.setTypeface(TextPageView.monoTypeface);
			this.penButton.setText(this.getString(R.string.mono));
			// The 16sp size is set only in this branch and never reset in the other one.
			this.penButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// This compares object identity, so the warning shows when either loaded typeface is the
		// very same object as the default, which is what the typeface fields hold when loading did
		// not replace them.
		if (TextPageView.myeongjoTypeface == TextPageView.defaultTypeface
				|| TextPageView.brushTypeface == TextPageView.defaultTypeface) {
			Toast.makeText(this, this.getString(R.string.fontloadfail2),
					Toast.LENGTH_LONG).show();
		}
		// Runs before the check below so the custom button's typeface is already reset when
		// anything but "custom" is current.
		applyTypeface(currentPath);
		// show current font
		RadioButton r1;
		// Each of the middle buttons covers two path names, one per systemFonts mode, and any
		// unrecognised path falls back to the sans-serif button.
		if (currentPath.equals("pen") || currentPath.equals("mono")) {
			r1 = penButton;
		} else if (currentPath.equals("hui") || currentPath.equals("serif")) {
			r1 = huiButton;
		} else if (currentPath.equals("custom")) {
			r1 = customButton;
		} else {
			r1 = sserifButton;
		}
		r1.setChecked(true);
	}

	/**
	 * Closing triggers onPause, which saves the settings.
	 */
	public void cls(View v) {
		this.finish();
	}

	/**
	 * Opens an explanatory dialog first; its getCurrentPath callback starts the font scan and its
	 * getUri callback only refreshes the buttons.
	 */
	public void custom(View v) {
		new ShowAgainDialog(FontSetupActivity.this, getString(R.string.customfont),
				getString(R.string.custom_desc), this.getString(R.string.cont),
				true, true) {
			@Override
			public void getUri() {
				refreshFontButtons();
			}

			@Override
			public void getCurrentPath() {
				// The scan starts from the waiting dialog's onShow, so the dialog is on screen and
				// its handle is available to loadCustomFonts for dismissal.
				AppUtils.showWaitingDialog(FontSetupActivity.this,
						new DialogInterface.OnShowListener() {
							@Override
							public void onShow(final DialogInterface dialog) {
								loadCustomFonts(dialog);
							}
						});
			}

		}.getIndex();
	}

	/**
	 * Flips to the next page with reverse animations, using the _y variants in landscape, and
	 * records page 0 so onCreate reopens that page next time.
	 */
	public void fontSetup(View v) {
		Animation in;
		Animation out;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			out = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
		} else {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			out = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();
		// MainActivity.fontIdx is static and is read back by setDisplayedChild in onCreate.
		MainActivity.fontIdx = 0;
	}

	/**
	 * Shrinks the letter width by a 0.05 step inside the waiting-dialog pattern and then refreshes
	 * only the width label; fontWP is the same with +0.05.
	 */
	public void fontWM(View v) {
		AppUtils.showWaitingDialog(FontSetupActivity.this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.adjustLetterWidth(-0.05f);
						updateFontWidthLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void fontWP(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.adjustLetterWidth(0.05f);
						updateFontWidthLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void goHelp(View v) {
		Intent act1 = new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://blog.example/fonthelp/221055540599"));
		act1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(act1);
	}

	/**
	 * Selects the middle font: the call on the text view depends on systemFonts, then
	 * applyTypeface("") resets the shared custom typeface and the size and line-space labels are
	 * reread from the view.
	 */
	public void hui(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (TextPageView.systemFonts) {
							TextViewActivity.instance.textView.seekToCharOffset();
						} else {
							TextViewActivity.instance.textView.layoutText();
						}
						applyTypeface("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Same as fontSetup but with the forward animations, and records page 1.
	 */
	public void lineSetup(View v) {
		Animation in;
		Animation out;
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			out = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
		} else {
			in = AnimationUtils.loadAnimation(this, R.anim.flipin);
			out = AnimationUtils.loadAnimation(this, R.anim.flipout);
		}
		flipper.setInAnimation(in);
		flipper.setOutAnimation(out);
		flipper.showNext();
		MainActivity.fontIdx = 1;

	}

	/**
	 * Passes minus one padding_unit dimension, converted to pixels for the current density, to the
	 * text view and refreshes both padding labels; plusPadding passes the positive value.
	 */
	public void minusPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.seekByCharCount(FontSetupActivity.this
								.getResources().getDimensionPixelSize(
										R.dimen.padding_unit)
								* -1);
						updatePaddingLabels();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * The horizontal counterpart: the same negative padding_unit pixel value goes to getBackMap,
	 * and plusPaddingH passes it positive.
	 */
	public void minusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.getBackMap(FontSetupActivity.this
										.getResources()
										.getDimensionPixelSize(
												R.dimen.padding_unit) * -1);
						updatePaddingLabels();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Steps the font size by -1 through formatPageNumber and refreshes the size label; plusSize
	 * passes +1.
	 */
	public void minusSize(View v) {
		AppUtils.showWaitingDialog(FontSetupActivity.this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.formatPageNumber(-1);
						updateFontSizeLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * The line-space step goes through finishPageTurn with false here and true in plusSpace, and
	 * then the line-space label is refreshed.
	 */
	public void minusSpace(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.finishPageTurn(false);
						updateLineSpaceLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Everything after the guard assumes the text activity and its view exist, since every handler
	 * dereferences them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a live text view there is nothing to configure, so the screen shows a toast and
		// closes before any layout is inflated.
		if ((TextViewActivity.instance == null)
				|| (TextViewActivity.instance.textView == null)) {
			Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT)
					.show();
			this.finish();
			return;
		}

		AppUtils.applyTheme(this, true);
		setContentView(R.layout.fontactivity);
		decorView = getWindow().getDecorView();

		// fullScreen 1 only hides the status bar; 2 on API 19 and up also hides the navigation
		// bar.
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView
						.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

							@Override
							public void onSystemUiVisibilityChange(
									int visibility) {
								// Re-hides the navigation bar whenever the system reports it shown
								// again, keeping sticky immersive mode in force.
								if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
									decorView
											.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
													| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
								}
							}
						});
			}
		}
		// After loading, any typeface still null is filled in, so later setTypeface calls and the
		// identity checks in refreshFontButtons never see null.
		TextPageView.loadFonts(this);
		if (TextPageView.sansTypeface == null) {
			TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF,
					Typeface.NORMAL);
		}
		// create defaultTypeface
		if (TextPageView.defaultTypeface == null) {
			// Must exist before customTypeface is set below, because that falls back to it.
			TextPageView.defaultTypeface = Typeface.create(Typeface.DEFAULT,
					Typeface.NORMAL);
		}

		// set customTypeface
		if (TextPageView.customTypeface == null) {
			// Makes the custom button show a real typeface even before any font file was chosen.
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		}

		this.fontSizeView = (TextView) findViewById(R.id.fontSize);
		this.lineSpaceView = (TextView) findViewById(R.id.lineS);
		this.letterWidthView = (TextView) findViewById(R.id.letterW);
		this.paddingView = (TextView) findViewById(R.id.wpadding);
		this.hPaddingView = (TextView) findViewById(R.id.hpadding);
		// Narrows the label text to 80% width only for English on screens smaller than 10, as
		// given by MainActivity.screenSize.
		if (AppUtils.getAppLocale().getLanguage()
				.equals(Locale.ENGLISH.getLanguage())
				&& MainActivity.screenSize < 10) {
			this.fontSizeView.setTextScaleX(0.8f);
			this.lineSpaceView.setTextScaleX(0.8f);
			this.letterWidthView.setTextScaleX(0.8f);
			this.paddingView.setTextScaleX(0.8f);
			this.hPaddingView.setTextScaleX(0.8f);
		}
		// Fills all labels with the view's current values before the user changes anything.
		updateFontSizeLabel();
		updateLineSpaceLabel();
		updateFontWidthLabel();
		updatePaddingLabels();
		// All four buttons are found here because refreshFontButtons uses customButton without
		// looking it up itself.
		sserifButton = (RadioButton) findViewById(R.id.sserif);
		huiButton = (RadioButton) findViewById(R.id.hui);
		penButton = (RadioButton) findViewById(R.id.pen);
		customButton = (RadioButton) findViewById(R.id.custom);
		refreshFontButtons();

		// The boxes are only ever set to checked here; an unset style leaves a box as the layout
		// defines it.
		if (TextViewActivity.instance.textView.isBold()) {
			((CheckBox) findViewById(R.id.bold)).setChecked(true);
		}
		if (TextViewActivity.instance.textView.isItalic()) {
			((CheckBox) findViewById(R.id.italic)).setChecked(true);
		}
		if (TextViewActivity.instance.textView.isShadow()) {
			((CheckBox) findViewById(R.id.shadow)).setChecked(true);
		}
		if (TextViewActivity.instance.textView.isUnderline()) {
			((CheckBox) findViewById(R.id.underline)).setChecked(true);
		}
		// Restores the page last shown by fontSetup or lineSetup.
		View v = findViewById(R.id.flipper2);
		if (v instanceof ViewFlipper) {
			flipper = (ViewFlipper) v;
			flipper.setDisplayedChild(MainActivity.fontIdx);
		}
		// Tests only the second byte of showLast: 0x0105 masks to 0x0100, which is 256, so the
		// backgrounds change, while 0x0205 masks to 512 and does not.
		if ((MainActivity.showLast & 0xff00) == 256) {
			v = findViewById(R.id.move);
			if (v != null) {
				v.setBackgroundResource(R.drawable.greyb6_w);
			}
			v = findViewById(R.id.move2);
			if (v != null) {
				v.setBackgroundResource(R.drawable.greyb6_w);
			}
		}

		// banner
		if (MainActivity.adMode == 1) {
			// Only the container is shown here; the banner itself is created in startAd when the
			// window gains focus.
			ViewGroup container = (ViewGroup) findViewById(R.id.adbox);
			container.setVisibility(View.VISIBLE);
			this.adContainer = container;
		}

	}

	/**
	 * Stops a banner that is still live, for example when the activity is destroyed without first
	 * losing focus.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.adBanner != null) {
			this.adBanner.stop();
			this.adBanner = null;
		}
	}

	/**
	 * Saving on every pause keeps each applied change persisted no matter how the screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		MainActivity.saveSettings(this);
	}

	/**
	 * Reapplied on each resume because orientation, brightness and system UI flags can change
	 * while the activity is in the background.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// adjust orientation
		ActivityBinder.applyOrientation(this, TextViewActivity.instance);
		// adjust brightness
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		// keep the navigation bar hidden in immersive full screen mode
		if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
			this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Ties the banner's lifetime to window focus: it is created on gaining focus and stopped and
	 * dropped on losing it, so a dialog over this screen also stops it.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
		} else {
			if (this.adBanner != null) {
				this.adBanner.stop();
				this.adBanner = null;
			}
		}
	}

	/**
	 * Selects the pen-row font: which text view call runs depends on systemFonts, then the shared
	 * custom typeface is reset and the size and line-space labels are reread.
	 */
	public void pen(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (TextPageView.systemFonts) {
							TextViewActivity.instance.textView.initView();
						} else {
							TextViewActivity.instance.textView.addBookmarkAtTouch();
						}
						applyTypeface("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void plusPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.seekByCharCount(FontSetupActivity.this
										.getResources()
										.getDimensionPixelSize(
												R.dimen.padding_unit));
						updatePaddingLabels();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void plusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.getBackMap(FontSetupActivity.this
										.getResources()
										.getDimensionPixelSize(
												R.dimen.padding_unit));
						updatePaddingLabels();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void plusSize(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.formatPageNumber(1);
						updateFontSizeLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void plusSpace(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.finishPageTurn(true);
						updateLineSpaceLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * The checkbox state is read when the posted runnable runs, after the click, so it is the new
	 * state; v must be a CheckBox or the cast throws. The italic, shadow and underline handlers
	 * work the same way.
	 */
	public void setBold(final View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setBold(
								((CheckBox) v).isChecked(), true);
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void setItalic(final View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setItalic(
								((CheckBox) v).isChecked(), true);
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void setShadow(final View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.setShadow(
								((CheckBox) v).isChecked(), -1f);
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void setUnderline(final View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView
								.setUnderline(((CheckBox) v).isChecked());
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Selects sans-serif: computeLayout runs on the text view, the shared custom typeface is
	 * reset, and the size and line-space labels are reread.
	 */
	public void sserif(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						TextViewActivity.instance.textView.computeLayout();
						applyTypeface("");
						updateFontSizeLabel();
						updateLineSpaceLabel();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Stops any running banner before replacing it so no two run at once; outside adMode 1 the old
	 * one is stopped but the field keeps its value.
	 */
	public void startAd() {
		if (this.adBanner != null) {
			this.adBanner.stop();
		}
		if (MainActivity.adMode == 1) {
			// The new banner is hidden straight away, and the container passed in is the one
			// stored by onCreate.
			this.adBanner = AdBanner.obtain(this, this.adContainer, true);
			this.adBanner.hide();
		}
	}
}
