/*
 * Lets the user change how the open text reader lays out text: font family, size, line spacing,
 * letter width, padding, and bold, italic, shadow and underline. Most change handlers show a
 * waiting dialog, post the change to TextRecycleViewActivity.instance through the shared handler,
 * refresh the matching label from that activity's label getters, and then dismiss the dialog. A
 * ViewFlipper switches between two settings pages, and MainActivity.fontIdx records which page was
 * chosen so onCreate can reopen it. Custom fonts come from a worker-thread scan of external
 * storage, whose result is sorted and offered in a chooser on the UI thread. Settings are saved on
 * every pause.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.TypedValue;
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

@SuppressLint("NewApi")
public class FontSetupActivity3 extends Activity {

	/**
	 * Each label shows a fixed caption followed by the reader's current value in parentheses, and
	 * is rewritten by its own update method after every change.
	 */
	TextView fontSizeText, lineSpaceText, letterWidthText, paddingText, hPaddingText;
	/**
	 * The first three buttons are looked up again on each updateFontSelection call, but
	 * customButton is assigned only in onCreate, so it must be set before updateFontSelection
	 * first runs.
	 */
	RadioButton sserifButton, huiButton,penButton, customButton;
	/**
	 * Stays null when the layout's flipper2 view is not a ViewFlipper; onWindowFocusChanged checks
	 * for null before it flips pages.
	 */
	ViewFlipper flipper;
	/**
	 * Read from the "go-line" intent extra and cleared the first time the window gains focus, so
	 * the jump to the line page happens at most once.
	 */
	boolean goLine;
	/**
	 * Replaced by startAd on each focus gain, and stopped and cleared on focus loss and in
	 * onDestroy.
	 */
	AdBanner adBanner;
	ViewGroup adBox;
	View decorView;
	/**
	 * Created while the activity is constructed on the main thread, so both the scan thread and
	 * the dialog callbacks use it to run work on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * Called after each fontWM or fontWP step so the label matches the reader's new text scale.
	 */
	private void updateLetterWidthText() {
		letterWidthText.setText(getText(R.string.fontw) + "(" + TextRecycleViewActivity.instance.textScaleLabel() + ")");
	}
	/**
	 * Walks the tree depth-first and adds matching files to out in listing order. listFiles
	 * returns null for unreadable entries, and those are skipped rather than ending the walk. The
	 * name is lowercased before the suffix test, so ".TTF" matches, and ext must therefore be
	 * given in lowercase.
	 */
	private void collectFontFiles(File dir, String ext, ArrayList<File> out) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				collectFontFiles(file, ext, out);
			} else {
				if (file.getName().toLowerCase().endsWith(ext))
					out.add(file);
			}
		}
	}

	/**
	 * Scans the whole external storage tree for .ttf files and offers them in a chooser. The scan
	 * runs on a worker thread, and its result is posted back to the UI thread through the handler.
	 */
	private void loadCustomFonts(final DialogInterface dialog) {
		// The recursive scan of the whole storage tree can take long, so it runs off the UI
		// thread, and only the dialog dismissal and the result are posted back.
		new Thread(new Runnable() {
			public void run() {
				final ArrayList<File> fontFiles = new ArrayList<File>();
				try {
					File root = Environment.getExternalStorageDirectory();
					collectFontFiles(root, ".ttf", fontFiles);
				} finally {
					handler.post(new Runnable() {
						public void run() {
							AppUtils.dismissSafely(dialog);
						}
					});
				}
				// Posted after the dismissal, so the waiting dialog is gone before the toast or
				// the chooser appears.
				handler.post(new Runnable() {
					public void run() {
				// An empty result shows a toast, but showCustomFontList still runs, so the chooser
				// opens with only the basic-font entry.
				if (fontFiles.size() == 0) {
					Toast.makeText(FontSetupActivity3.this, getString(R.string.nocustom), Toast.LENGTH_SHORT)
							.show();
				} else {
					// newest files first, then by name
					Collections.sort(fontFiles, new Comparator<File>() {

						@Override
						public int compare(File a, File b) {
							// Example: if a was modified at 1000 and b at 2000, dt is 1000, so 1
							// is returned and b sorts before a. Equal times fall through to name
							// order.
							long dt = b.lastModified() - a.lastModified();
							if (dt > 0)
								return 1;
							if (dt < 0)
								return -1;
							return a.getName().compareTo(b.getName());
						}
					});
				}
				// Runs whether or not any fonts were found.
				showCustomFontList(fontFiles);
					}
				});
			}
		}).start();
	}

	/**
	 * Any id other than "custom" drops the loaded custom typeface back to the default, so the
	 * custom button shows its label in the default face. The built-in font handlers pass "" for
	 * this reason.
	 */
	private void applyFontTypeface(String fontName) {
		if (!fontName.equals("custom"))
			TextPageView.customTypeface = TextPageView.defaultTypeface;
		customButton.setTypeface(TextPageView.customTypeface);
	}

	private void showCustomFontList(final List<File> fontFiles) {
		// Slot 0 is the basic-font entry and file i sits at slot i + 1. For example, two files
		// give three names: the basic entry, then the two file names in sorted order.
		String[] fontNames = new String[fontFiles.size() + 1];
		fontNames[0] = "(" + getString(R.string.basicfont) + ")";
		int index = 1;
		for (File f : fontFiles) {
			fontNames[index++] = f.getName();
		}
		// Opens with slot 0, the basic font, preselected.
		new ChoiceDialog(this, getString(R.string.customfont), fontNames, 0) {

			@Override
			public void onConfirm() {
				// Confirming only re-syncs the radio group, because the font was already applied
				// on selection.
				updateFontSelection();
			}

			@Override
			public void onItemSelected() {
				AppUtils.showWaitingDialog(FontSetupActivity3.this, new DialogInterface.OnShowListener() {

					@Override
					public void onShow(final DialogInterface dialog) {
						handler.post(new Runnable() {
							public void run() {
								try {
									// Maps the chooser slot back to a file. Slot 2 loads
									// fontFiles.get(1), and slot 0 passes an empty path, which
									// selects the basic font.
									TextRecycleViewActivity.instance.applyCustomFont(selectedPosition > 0 ? fontFiles.get(selectedPosition - 1).getAbsolutePath() : "");

									// The radio group and the size and spacing labels are read
									// back from the reader after the font is applied, as in the
									// built-in font handlers.
									updateFontSelection();

									updateFontSizeText();

									updateLineSpaceText();
								} finally {
									AppUtils.dismissSafely(dialog);
								}
							}
						});
					}
				});
			}

		}.show();
	}


	private void updateLineSpaceText() {
		lineSpaceText.setText(getText(R.string.linespace) + "(" + TextRecycleViewActivity.instance.lineSpacingLabel() + ")");
	}

	private void updatePaddingText() {
		paddingText.setText(getText(R.string.padding) + "(" + TextRecycleViewActivity.instance.paddingLabelX() + ")");
		hPaddingText.setText(getText(R.string.hpadding) + "(" + TextRecycleViewActivity.instance.paddingLabel() + ")");
	}

	private void updateFontSizeText() {
		fontSizeText.setText(getText(R.string.fontsize) + "(" + TextRecycleViewActivity.instance.textSizeLabel() + ")");
	}

	/**
	 * Rebuilds the font radio group from the reader's current font id. "pen" and "mono" share one
	 * button, and "hui" and "serif" share another. TextPageView.systemFonts decides which label
	 * and typeface those two buttons show. Any other id except "custom" checks the sans-serif
	 * button.
	 */
	private void updateFontSelection() {
		String fontId = TextRecycleViewActivity.instance.fontNameOf();
		sserifButton = (RadioButton) findViewById(R.id.sserif);
		sserifButton.setTypeface(TextRecycleViewActivity.sansTypeface);
		huiButton = (RadioButton) findViewById(R.id.hui);
		penButton = (RadioButton) findViewById(R.id.pen);

		// When systemFonts is false the two buttons show the bundled faces, and when it is true
		// they show the platform serif and monospace faces with their own labels.
		if (!TextPageView.systemFonts) {
			huiButton.setTypeface(TextPageView.myeongjoTypeface);
			huiButton.setText(getString(R.string.hui));
			penButton.setTypeface(TextRecycleViewActivity.penTypeface);
			penButton.setText(getString(R.string.pen));
		} else {
			huiButton.setTypeface(TextPageView.serifTypeface);
			huiButton.setText(getString(R.string.serif));
			penButton.setTypeface(TextRecycleViewActivity.monoTypeface);
			penButton.setText(getString(R.string.mono));
			// The 16sp size is set only in the system-font branch; the other branch leaves the
			// size unchanged.
			penButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
		// Shows a warning when either bundled typeface is the same object as defaultTypeface.
		if (TextPageView.myeongjoTypeface == TextPageView.defaultTypeface || TextPageView.brushTypeface == TextPageView.defaultTypeface)
			Toast.makeText(this, getString(R.string.fontloadfail2), Toast.LENGTH_LONG).show();

		// Must run before the radio check so the custom button shows the right face. Any id other
		// than "custom" resets the custom typeface here.
		applyFontTypeface(fontId);

		// Example: "serif" checks huiButton, "mono" checks penButton, and an unknown id such as
		// "sans" checks sserifButton.
		RadioButton fontButton = fontId.equals("pen") || fontId.equals("mono") ? penButton
				: fontId.equals("hui") || fontId.equals("serif") ? huiButton
						: fontId.equals("custom") ? customButton : sserifButton;
		fontButton.setChecked(true);
	}

	/**
	 * Recomputes the page size in the reader and then refreshes both padding labels. The reader
	 * shows this button only for its wide layout, as set in onCreate.
	 */
	public void autoHPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.updatePageSize();

						updatePaddingText();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void cls(View v) {
		finish();
	}

	/**
	 * getUri only re-syncs the radio group. getCurrentPath shows a waiting dialog whose handle is
	 * passed to loadCustomFonts, which dismisses it when the scan ends.
	 */
	public void custom(View v) {

		new ShowAgainDialog(this, getString(R.string.customfont), getString(R.string.custom_desc), getString(R.string.cont),
				true, true) {

			@Override
			public void getUri() {
				updateFontSelection();
			}

			@Override
			public void getCurrentPath() {
				AppUtils.showWaitingDialog(FontSetupActivity3.this, new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						loadCustomFonts(dialog);
					}
				});
			}

		}.getIndex();
	}

	/**
	 * Flips to the font page, using the vertical-axis animations in landscape. It records 0 in
	 * MainActivity.fontIdx so the next onCreate opens on this page.
	 */
	public void fontSetup(View v) {
		Animation ani, ani2;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ani = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y);
			ani2 = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y);
		} else {
			ani = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
			ani2 = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
		}
		flipper.setInAnimation(ani);
		flipper.setOutAnimation(ani2);
		flipper.showNext();
		MainActivity.fontIdx = 0;
	}

	/**
	 * Narrows letters by 0.05 of text scale per tap; fontWP below widens them by the same step.
	 */
	public void fontWM(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.changeTextScale(-0.05f);

						updateLetterWidthText();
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
					public void run() {
						TextRecycleViewActivity.instance.changeTextScale(0.05f);

						updateLetterWidthText();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Opens the help page in a viewing app. CLEAR_TOP and NO_ANIMATION are set on the launch
	 * intent.
	 */
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/fonts"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		this.startActivity(intent);
	}

	/**
	 * Applies the font the shared hui button currently stands for: serif when systemFonts is true,
	 * otherwise the bundled face. Then it refreshes the typeface preview and labels.
	 */
	public void hui(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						if (TextPageView.systemFonts)
							TextRecycleViewActivity.instance.applySerifFont();
						else
							TextRecycleViewActivity.instance.applyMinchoFont();

						applyFontTypeface("");

						updateFontSizeText();

						updateLineSpaceText();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Mirror of fontSetup with forward animations; it records 1 so onCreate reopens the line page.
	 */
	public void lineSetup(View v) {
		Animation ani, ani2;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ani = AnimationUtils.loadAnimation(this, R.anim.flipin_y);
			ani2 = AnimationUtils.loadAnimation(this, R.anim.flipout_y);
		} else {
			ani = AnimationUtils.loadAnimation(this, R.anim.flipin);
			ani2 = AnimationUtils.loadAnimation(this, R.anim.flipout);
		}
		flipper.setInAnimation(ani);
		flipper.setOutAnimation(ani2);
		flipper.showNext();
		MainActivity.fontIdx = 1;
	}

	public void minusPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						// Padding moves in steps of TextPageView.defaultLines. Both padding labels
						// are refreshed whichever side changed.
						TextRecycleViewActivity.instance.changeHorizontalPadding(-TextPageView.defaultLines);

						updatePaddingText();

						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Despite the H suffix this changes vertical padding, in steps of TextPageView.defaultLines;
	 * both labels are refreshed.
	 */
	public void minusPaddingH(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.changeVerticalPadding(-TextPageView.defaultLines);

						updatePaddingText();

						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Font size moves one step per tap; plusSize uses +1.
	 */
	public void minusSize(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.changeFontSize(-1);

						updateFontSizeText();

						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * false lowers the spacing and plusSpace passes true to raise it.
	 */
	public void minusSpace(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.changeLineSpacing(false);

						updateLineSpaceText();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// Every handler here calls into the reader's static instance, so without an open reader
		// the activity closes before building any views.
		if (TextRecycleViewActivity.instance == null) {
			Toast.makeText(this, R.string.notextactivity, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		AppUtils.applyTheme(this, true);
		setContentView(R.layout.fontactivity);
		decorView = getWindow().getDecorView();
		// fullScreen above 0 hides the status bar. Value 2 on API 19 and above also hides the
		// navigation bar with sticky immersive mode, and the listener hides it again whenever it
		// reappears.
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// hide the navigation bar again once it reappears
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}

		// The null fills after loadFonts make sure the sans, default and custom typefaces exist
		// before the buttons use them. customTypeface falls back to the default face.
		TextPageView.loadFonts(this);

		if (TextPageView.sansTypeface == null)
			TextPageView.sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		if (TextPageView.defaultTypeface == null)
			TextPageView.defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
		if (TextPageView.customTypeface == null)
			TextPageView.customTypeface = TextPageView.defaultTypeface;

		fontSizeText = (TextView) findViewById(R.id.fontSize);
		lineSpaceText = (TextView) findViewById(R.id.lineS);
		letterWidthText = (TextView) findViewById(R.id.letterW);
		paddingText = (TextView) findViewById(R.id.wpadding);
		hPaddingText = (TextView) findViewById(R.id.hpadding);

		// The auto-padding button appears only when the reader reports a wide layout; otherwise it
		// keeps its visibility from the layout.
		View autopadding = findViewById(R.id.autopad);
		if (TextRecycleViewActivity.instance.isWideLayout())
			autopadding.setVisibility(View.VISIBLE);

		// With an English locale and a screenSize below 10, all five labels are drawn at 80%
		// width.
		if (AppUtils.getAppLocale().getLanguage().equals(Locale.ENGLISH.getLanguage()) && MainActivity.screenSize < 10) {
			fontSizeText.setTextScaleX(0.8f);
			lineSpaceText.setTextScaleX(0.8f);
			letterWidthText.setTextScaleX(0.8f);
			paddingText.setTextScaleX(0.8f);
			hPaddingText.setTextScaleX(0.8f);
		}

		updateFontSizeText();
		updateLineSpaceText();
		updateLetterWidthText();
		updatePaddingText();
		// customButton is assigned here because updateFontSelection uses it but never looks it up.
		sserifButton = (RadioButton) findViewById(R.id.sserif);
		huiButton = (RadioButton) findViewById(R.id.hui);
		penButton = (RadioButton) findViewById(R.id.pen);
		customButton = (RadioButton) findViewById(R.id.custom);

		updateFontSelection();

		// The boxes are only ever checked here, so a false setting leaves the state the layout
		// defines.
		if (TextRecycleViewActivity.instance.boldText)
			((CheckBox) findViewById(R.id.bold)).setChecked(true);
		if (TextRecycleViewActivity.instance.italicText)
			((CheckBox) findViewById(R.id.italic)).setChecked(true);
		if (TextRecycleViewActivity.instance.shadowEnabled)
			((CheckBox) findViewById(R.id.shadow)).setChecked(true);
		if (TextRecycleViewActivity.instance.underlineText)
			((CheckBox) findViewById(R.id.underline)).setChecked(true);

		View vf2 = findViewById(R.id.flipper2);
		if (vf2 instanceof ViewFlipper) {
			flipper = (ViewFlipper) vf2;
			// Restores the page last chosen by fontSetup (0) or lineSetup (1).
			flipper.setDisplayedChild(MainActivity.fontIdx);
		}
		// adBox is assigned only when adMode is 1, which is also the only case in which startAd
		// passes it on.
		if (MainActivity.adMode == 1) {
			adBox = (ViewGroup) findViewById(R.id.adbox);
			adBox.setVisibility(View.VISIBLE);
		}
		if ((MainActivity.showLast & 0xff00) == 0x100) {
			View v = findViewById(R.id.move);
			if (v != null)
				v.setBackgroundResource(R.drawable.greyb6_w);

			v = findViewById(R.id.move2);
			if (v != null)
				v.setBackgroundResource(R.drawable.greyb6_w);

		}
		// Acted on in onWindowFocusChanged rather than here, so the flip happens once the window
		// is shown.
		goLine = getIntent().getBooleanExtra("go-line", false);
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
		MainActivity.saveSettings((Context) this);

	}
	@Override
	public void onResume() {
		super.onResume();
		// Reapplies orientation to match the reader, plus brightness and the immersive flags,
		// which can be lost while the activity is paused.
		ActivityBinder.applyOrientation(this,TextRecycleViewActivity.instance);
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Gaining focus restarts the ad. Losing focus stops it and drops the reference.
		if (hasFocus) {
			startAd();
			if (goLine) {
				goLine = false;
				// Flips only from page 0, because lineSetup calls showNext and a flip from the
				// line page would move away from it.
				if (MainActivity.fontIdx == 0 && flipper != null)
					lineSetup(null);
			}
		} else {
			if (adBanner != null) {
				adBanner.stop();
				adBanner = null;
			}
		}
	}

	/**
	 * Applies the font the shared pen button currently stands for: monospace when systemFonts is
	 * true, otherwise the bundled pen face.
	 */
	public void pen(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						if (TextPageView.systemFonts)
							TextRecycleViewActivity.instance.applyMonoFont();
						else
							TextRecycleViewActivity.instance.applyPenFont();

						applyFontTypeface("");
						updateFontSizeText();
						updateLineSpaceText();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Padding grows by TextPageView.defaultLines per tap, the opposite of minusPadding.
	 */
	public void plusPadding(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.changeHorizontalPadding(TextPageView.defaultLines);

						updatePaddingText();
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
					public void run() {
						TextRecycleViewActivity.instance.changeVerticalPadding(TextPageView.defaultLines);

						updatePaddingText();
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
					public void run() {
						TextRecycleViewActivity.instance.changeFontSize(1);

						updateFontSizeText();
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
					public void run() {
						TextRecycleViewActivity.instance.changeLineSpacing(true);

						updateLineSpaceText();
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Takes the new state from the CheckBox that was tapped, read when the posted task runs. The
	 * same pattern is used by setItalic, setShadow and setUnderline.
	 */
	public void setBold(final View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.setBoldText(((CheckBox) v).isChecked(), true);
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
					public void run() {
						TextRecycleViewActivity.instance.setItalicText(((CheckBox) v).isChecked(), true);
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
					public void run() {
						TextRecycleViewActivity.instance.applyTextShadow(((CheckBox) v).isChecked(), -1.0f, true);
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	public void setUnderline(final View v) {
		AppUtils.showWaitingDialog(FontSetupActivity3.this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.setUnderlineText(((CheckBox) v).isChecked(), true);
						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Sans-serif is the fallback button in updateFontSelection for any id that is not pen, mono,
	 * hui, serif or custom.
	 */
	public void sserif(View v) {
		AppUtils.showWaitingDialog(this, new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface dialog) {
				handler.post(new Runnable() {
					public void run() {
						TextRecycleViewActivity.instance.applySansFont();
						applyFontTypeface("");
						updateFontSizeText();

						updateLineSpaceText();

						AppUtils.dismissSafely(dialog);
					}
				});
			}
		});
	}

	/**
	 * Stops any running banner before obtaining a new one, so repeated focus gains never leave two
	 * banners running. Nothing is created unless adMode is 1.
	 */
	public void startAd() {
		if (adBanner != null)
			adBanner.stop();
		if (MainActivity.adMode == 1) {
			adBanner = AdBanner.obtain(this, adBox, true);
			adBanner.hide();
		}
	}
}
