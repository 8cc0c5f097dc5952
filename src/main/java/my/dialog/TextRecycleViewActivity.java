/*
 * Shows a paginated text document as a vertical RecyclerView list with one MyView2 page per item,
 * and keeps the reading position as a source line (pageLevel) plus the characters of that line
 * before it (charIndex). The list reports its size through goToPageWithLayout, which runs
 * layoutPages under the textLayout lock and then calls showPosition; showPosition picks the page
 * and posts the adapter update and scroll to the UI thread. After that, scrolling feeds
 * takePosition, and onPause and onDestroy write the position through buildLastInfo and the style
 * through savePreferences. Speech and slideshow both move page by page through goToPageIndex. The
 * shared selection is copied into every page view so the pages can draw it.
 */
package my.dialog;

import android.content.pm.ActivityInfo;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import neo.maruglobal.R;

/**
 * Scroll-mode text viewer: the paginated text shown as a vertical list of MyView2 pages, one page
 * per list item. It keeps and restores the reading position as the paged viewer does (a source
 * line, pageLevel, and the characters of that line before the position), and answers the menu,
 * bookmark, search, font, colour, speech and slideshow calls of its helper screens.
 */
public class TextRecycleViewActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
	 * later instance is not cleared when an older one is destroyed.
	 */
	static TextRecycleViewActivity instance;
	/**
	 * Speech engine shared across instances; startTtsReading reports an error and stops when it is
	 * null.
	 */
	static TextToSpeech tts;
	/**
	 * Screen density cached in onCreate and used for every dp-to-pixel conversion here.
	 */
	static float displayDensity;
	/**
	 * Created in onCreate; penTypeface falls back to the sans typeface when TextPageView has no
	 * brush typeface.
	 */
	static Typeface sansTypeface, penTypeface, monoTypeface;
	/** Set by the preferences when the status bar setting changed; applied on resume. */
	static boolean statusChanged;

	/**
	 * Stays null when opening failed; onResume, onPause and onDestroy return early in that case.
	 */
	ArchiveEntrySource document;
	/**
	 * Also the lock object that guards layout state between the thread that reports the list size
	 * and the UI thread.
	 */
	final Paginator textLayout = Paginator.obtain();
	/**
	 * Holds the whole text style; savePreferences reads the size and letter width back from it
	 * rather than from the fields.
	 */
	final Paint paint = new Paint();
	int textColor, backgroundColor;
	/**
	 * The background as saved under "bgcolor", either "#AARRGGBB" or "hsv#AARRGGBB".
	 */
	String backgroundColorText;
	/**
	 * pageOffset is the number of rows in one column, so in two-column mode the second column's
	 * lines start at pageOffset within a page; linesPerPage is one or two columns of rows.
	 */
	int textSize, lineHeight, linesPerPage, topMargin, paddingX, paddingY, pageOffset;
	/**
	 * pageStartChar holds the first display line of currentPage, as takePosition sets it to page *
	 * linesPerPage; slidePage is where waitAndStartSlide begins.
	 */
	int pageCount, currentPage, pageStartChar, pageLevel, slidePage;
	/**
	 * lineSpacing multiplies the text size to give lineHeight; the stored default of 60 gives 1.6.
	 */
	float lineSpacing, textScale;
	String fontName, customFontPath = "";
	boolean boldText, italicText, shadowEnabled, underlineText, twoColumn, verticalLayout, isEpub;
	/**
	 * advancing keeps onEndReached and onStartReached from running again while the end-of-text
	 * handling is under way.
	 */
	boolean destroyed, touchLocked, advancing, autoRemoveMissing, autoSlide, scrollPending;
	/**
	 * Set by other screens and acted on in onResume, either by reopening the file or by laying the
	 * pages out again.
	 */
	boolean helpVisible, needsReload, needsRelayout;
	long lastTouchTime;
	/**
	 * The single selection for search matches and spoken text; each page view gets a copy when it
	 * is bound or refreshed.
	 */
	final MyView2.SelectionRange selection = new MyView2.SelectionRange();
	ArrayList<SearchActivity2.SearchResult> searchItems;
	String lastText;

	/**
	 * ttsPaused stops utteranceDone and speakFrom from going on; speaking is true from when a part
	 * is selected until its utterance ends.
	 */
	boolean ttsActive, ttsWasPaused, ttsPaused, speaking, ttsAnnounce;
	/**
	 * ttsState is 0 after speakFrom selects a part and 2 while utteranceDone waits for a new page
	 * to show; savedStart is the line startTtsReading uses when no page is given.
	 */
	int ttsState, savedStart, savedEnd;
	String title, speechText;
	final HashMap<String, String> ttsParams = new HashMap<String, String>();
	/**
	 * The speech options dialog made by startSpeakingPages.
	 */
	TtsOptions speechSession;
	Speaker volumeKeys;
	/**
	 * Names of the available speech languages, guarded by its own lock; MainActivity.lastLang
	 * indexes into it.
	 */
	final ArrayList<String> languages = new ArrayList<String>();

	/** Runs on the UI thread after each utterance and goes on with the next part of the text. */
	final Runnable utteranceDone = new Runnable() {
		@Override
		public void run() {
			speaking = false;
			if (!ttsActive || ttsPaused)
				return;
			// Starts from the line after the part just spoken.
			int next = selection.endLine + 1;
			// No lines remain, so speech stops and the end of text is handled as if the reader
			// scrolled to it.
			if (next >= textLayout.getLineCount()) {
				stopTts();
				onEndReached();
			} else if (next / linesPerPage != selection.endLine / linesPerPage) {
				// The next part starts a new page: the page is brought up first, and its first
				// draw asks for the part through speakFrom(selection.startLine + 1).
				ttsState = 2;
				speaking = true;
				// Both ends are put one line before next, so that selection.startLine + 1 gives
				// next when the new page asks for its part. For example, with 20 lines per page
				// and endLine 19, next is 20 and the list moves to page 1.
				selection.startLine = selection.endLine = next - 1;
				goToPageIndex(next / linesPerPage);
				refreshViews();
			} else
				speakFrom(next);
		}
	};

	/**
	 * Built in buildViews; most methods below assume it exists once onCreate has returned.
	 */
	private MyRecylerView recyclerView;
	private LinearLayoutManager layoutManager;
	private PageAdapter adapter;
	private TextView header;
	private ImageButton menuButton, menuButton2;
	private final Handler handler = new Handler();
	private int viewWidth, viewHeight;
	/** Characters of the source line pageLevel that lie before the position. */
	private int charIndex;
	private String pendingQuery;
	/**
	 * 0 when the layout worked, 1 on a read error, 2 when out of memory, 3 when there are no
	 * lines, 4 for an archive whose status is 2; each page gets it as drawState.
	 */
	private int loadState;
	/** The page count the list shows; changed on the UI thread only, with the adapter told. */
	private int shownPages;
	/**
	 * fileRemoved makes buildLastInfo write -1 as the saved line; unlocked is set by a
	 * request-code-100 result or when there is no lock password.
	 */
	private boolean fromMain, unlocked, fileRemoved;

	/**
	 * Turns one page per slideDelay and posts itself again; at the last page it stops and handles
	 * the end of the text.
	 */
	private final Runnable slideTick = new Runnable() {
		@Override
		public void run() {
			if (!autoSlide || destroyed)
				return;
			if (currentPage + 1 < pageCount) {
				goToPageIndex(currentPage + 1);
				handler.postDelayed(this, slideDelay());
			} else {
				autoSlide = false;
				onEndReached();
			}
		}
	};

	/**
	 * Refreshes the header clock every 30 seconds; onResume starts it and onPause removes it.
	 */
	private final Runnable statusTick = new Runnable() {
		@Override
		public void run() {
			if (destroyed)
				return;
			updateInfoText();
			handler.postDelayed(this, 30000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		displayDensity = getResources().getDisplayMetrics().density;
		SharedPreferences pref = getSharedPreferences("guelga-pref", MODE_PRIVATE);
		MainActivity.initScreenSize(this);
		MainActivity.loadSettings(pref);
		AppUtils.applyTheme(this, false);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		String langCode = AppUtils.getAppLocale().getLanguage();
		// systemFonts is true unless the app language is Korean or English; it decides the default
		// font below and how layoutPages measures the reference width.
		TextPageView.systemFonts = !(langCode.equals(Locale.KOREAN.getLanguage()) || langCode.equals(Locale.ENGLISH.getLanguage()));
		TextPageView.loadFonts(this);
		sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
		monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
		penTypeface = TextPageView.brushTypeface != null ? TextPageView.brushTypeface : sansTypeface;
		float density = displayDensity;
		// Defaults scaled by density: padding 12dp, margin 8dp (smallest text size), 40dp (largest
		// text size), 2dp (size label step) and 1dp (size change step).
		TextPageView.defaultPadding = (int) (12 * density);
		TextPageView.defaultMargin = (int) (8 * density);
		TextPageView.defaultDpi = (int) (40 * density);
		TextPageView.defaultLines = (int) (2 * density);
		TextPageView.defaultColumns = (int) density;
		// Packs one value into the low 16 bits and another into the high 16 bits, the layout read
		// back as the padding below. At density 2 both halves are 20.
		TextPageView.defaultFlags = ((int) (10 * density)) | (((int) (10 * density)) << 16);

		Intent intent = getIntent();
		fromMain = intent.getBooleanExtra("fromMain", false);
		// Without a lock password the viewer counts as unlocked from the start.
		unlocked = intent.getBooleanExtra("unlocked", false) || MainActivity.lockPassword == null;
		// Started neither from the main screen nor the launcher: the saved places are read here.
		if (!fromMain && !intent.getBooleanExtra("fromlauncher", false))
			MainActivity.loadLastState(pref, false, this);
		if (MainActivity.fullScreen > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		textColor = pref.getInt("tcolor", 0xffdddddd);
		TextViewActivity.OpenResult result = null;
		// The launcher hands over an already opened result through a static field, which is
		// cleared so it is used only once.
		if (intent.getBooleanExtra("fromlauncher", false)) {
			result = TextViewLauncher.loadResult;
			TextViewLauncher.loadResult = null;
		} else {
			try {
				result = TextViewActivity.openDocument(this, intent, textColor, intent.getBooleanExtra("archive", false));
			} catch (IOException e) {
				result = null;
			}
		}
		// Nothing opened: a message is shown and the activity finishes with document still null.
		if (result == null || result.source == null) {
			Toast.makeText(this, R.string.nofile, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		document = result.source;
		// As in the paged viewer: a negative line opens the last page, a negative offset the
		// start of the saved line.
		pageLevel = result.page;
		// A negative line gives charIndex -1, which showPosition turns into the last page;
		// otherwise a negative offset is raised to 0.
		charIndex = result.page < 0 ? -1 : Math.max(0, result.offset);
		pendingQuery = result.anchor;
		isEpub = document instanceof ChapterReader;
		// Bit 0x20 of fileOpt2 selects two columns per page.
		twoColumn = (MainActivity.fileOpt2 & 0x20) != 0;
		TextViewView.pageLimit = intent.getIntExtra("autonext", 0);

		int defaultSize = (int) getResources().getDimension(R.dimen.maru_textview_fontsize);
		// On larger screens the default size grows by 2dp.
		if (MainActivity.screenSize >= 5)
			defaultSize += 2 * density;
		textSize = pref.getInt("tsize", defaultSize);
		textScale = pref.getFloat("twidth", 1.0f);
		// A saved letter width outside 50%..150% (the range changeTextScale keeps) is reset to
		// 100%.
		if (textScale < 0.5f || textScale > 1.5f)
			textScale = 1.0f;
		// The stored value is extra spacing in percent, so 60 gives 1.6 and 0 gives 1.0.
		lineSpacing = (pref.getInt("space", 60) + 100) / 100.0f;
		String font = pref.getString("font", TextPageView.systemFonts ? "serif" : "hui");
		boldText = pref.getBoolean("bold", false);
		italicText = pref.getBoolean("italic", false);
		shadowEnabled = pref.getBoolean("shadow", true);
		underlineText = pref.getBoolean("underline", false);
		int padding = pref.getInt("padding", TextPageView.defaultFlags);
		paddingX = padding & 0x0000ffff;
		paddingY = (padding >> 16) & 0x0000ffff;
		// A zero vertical half falls back to two thirds of the horizontal padding, e.g. 30 gives
		// 20.
		if (paddingY == 0)
			paddingY = paddingX * 2 / 3;

		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setTextScaleX(textScale);
		paint.setFakeBoldText(boldText);
		paint.setTextSkewX(italicText ? -0.25f : 0f);
		// A saved name of "custom" followed by a path, as savePreferences writes it, has the
		// 6-letter prefix cut off to give the font file.
		if (font.startsWith("custom"))
			applyCustomFontFile(font.substring(6));
		else
			applyFont(font);
		applyColorString(textColor, pref.getString("bgcolor", "#ff323232"));

		// Views must exist before the next two calls, which return at once while header or
		// menuButton is null.
		buildViews();
		applyStatusBar();
		updateNavButtons();
	}

	private void buildViews() {
		// The list fills the frame, while the status header and the two menu buttons lie over it.
		FrameLayout root = new FrameLayout(this);
		recyclerView = new MyRecylerView(this);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		adapter = new PageAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.setBackgroundColor(backgroundColor);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView rv, int dx, int dy) {
				// Every scroll step takes the position from the first visible page, so the saved
				// place follows the reader.
				updatePosition();
			}

			@Override
			public void onScrollStateChanged(RecyclerView rv, int newState) {
				// A drag that starts at either end of the text moves to the next or previous
				// entry, or at the end offers to close the file.
				if (newState != RecyclerView.SCROLL_STATE_DRAGGING || pageCount == 0)
					return;
				// canScrollVertically(1) false means the list is at its bottom.
				if (!rv.canScrollVertically(1))
					onEndReached();
				else if (!rv.canScrollVertically(-1))
					onStartReached();
			}
		});
		root.addView(recyclerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		header = new TextView(this);
		header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		header.setSingleLine(true);
		int pad = (int) (4 * displayDensity);
		header.setPadding(pad * 2, pad, pad * 2, pad);
		root.addView(header, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		menuButton = addMenuButton(root, Gravity.TOP | Gravity.RIGHT, false);
		menuButton2 = addMenuButton(root, Gravity.BOTTOM | Gravity.RIGHT, true);
		setContentView(root);
	}

	/** A menu button over the text at gravity; it opens the top menu, or the bottom one for bottom. */
	private ImageButton addMenuButton(FrameLayout root, int gravity, final boolean bottom) {
		ImageButton button = new ImageButton(this);
		button.setImageResource(R.drawable.menu_btn);
		button.setBackgroundColor(Color.TRANSPARENT);
		button.setContentDescription(getString(R.string.ui_more));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bottom)
					showOpt2(v);
				else
					showOpt(v);
			}
		});
		// The button only floats over the text at gravity and takes no space from the list.
		root.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
		return button;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (document == null)
			return;
		// A locked viewer not started from the main screen shows the lock screen and skips the
		// rest; a request-code-100 result then sets unlocked.
		if (!fromMain && !unlocked) {
			AppUtils.startLockScreen(this);
			return;
		}
		// helpVisible is handled the same way as needsReload.
		if (needsReload || helpVisible) {
			// Settings that change how the file is opened take effect by reopening it.
			needsReload = helpVisible = false;
			reopen();
			return;
		}
		// The sensor setting leaves orientation to the system; any other saved value is forced.
		if (MainActivity.orientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR)
			setRequestedOrientation(MainActivity.orientation);
		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		if (statusChanged) {
			statusChanged = false;
			applyStatusBar();
		}
		if (needsRelayout) {
			needsRelayout = false;
			relayoutKeepingPosition();
		}
		// Removing first keeps a single clock chain running after repeated resumes.
		handler.removeCallbacks(statusTick);
		handler.post(statusTick);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (document == null)
			return;
		// The clock stops while hidden, and the place and style are written on every pause.
		handler.removeCallbacks(statusTick);
		saveBookmark();
		savePreferences();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flag stops runnables that are already running; removeCallbacksAndMessages(null)
		// drops every pending one.
		destroyed = true;
		handler.removeCallbacksAndMessages(null);
		if (document == null)
			return;
		// Speech and media-button handling are shut down before the final save.
		if (ttsActive)
			stopTts();
		if (volumeKeys != null) {
			volumeKeys.stop();
			volumeKeys.release();
			volumeKeys = null;
		}
		saveBookmark();
		savePreferences();
		if (instance == this)
			instance = null;
	}

	private void reopen() {
		// Finishes with the file path as the result and RESULT_OK.
		Intent intent = new Intent();
		intent.putExtra("file", document.getUri().getPath());
		setResult(RESULT_OK, intent);
		finish();
	}

	// ---- layout and position ----

	/**
	 * Called from MyRecylerView with the list's size, off the UI thread. Pages are laid out again
	 * only when the size changed.
	 */
	void goToPageWithLayout(int width, int height) {
		// Ignores sizes before the list is measured and a failed open.
		if (width <= 0 || height <= 0 || document == null)
			return;
		synchronized (textLayout) {
			// The same size with pages already laid out needs no new layout, so repeated size
			// reports are cheap.
			if (width == viewWidth && height == viewHeight && pageCount > 0)
				return;
			viewWidth = width;
			viewHeight = height;
			layoutPages();
		}
		// Called outside the lock since showPosition takes it itself; the search query from the
		// intent is used only once.
		showPosition(pageLevel, charIndex, pendingQuery);
		pendingQuery = null;
	}

	/**
	 * Paginates the document for the current size and style. Must hold the textLayout lock.
	 */
	private void layoutPages() {
		// Starts as success; the failure branches below set their own code.
		loadState = 0;
		textSize = (int) paint.getTextSize();
		// Never below 1 so the row division cannot divide by zero; for example 30px text at 1.6
		// spacing gives 48px.
		lineHeight = Math.max(1, (int) (lineSpacing * paint.getTextSize()));
		int statusHeight = isStatusShown() ? (int) (20 * displayDensity) : 0;
		// Rows that fit between the paddings and the status bar, at least one. For example 1000px
		// high, 20px padding and a 40px status bar at density 2 give (1000 - 40 - 40) / 48 = 19.
		int rows = Math.max(1, (viewHeight - paddingY * 2 - statusHeight) / lineHeight);
		// Two columns lose four paddings, two at the edges and two around the gap.
		int columnWidth = twoColumn ? (viewWidth - paddingX * 4) / 2 : viewWidth - paddingX * 2;
		pageOffset = rows;
		linesPerPage = twoColumn ? rows * 2 : rows;
		// Adds textSize because text is drawn from its baseline, so this is the baseline of the
		// first row.
		topMargin = paddingY + statusHeight + textSize;
		textLayout.reset();
		// Any count other than 2 gets a single page with no text lines.
		if (document.getCount() != 2) {
			pageCount = 1;
			return;
		}
		Typeface tf = paint.getTypeface();
		// Only the built-in typefaces are flagged, and only then is a reference character width
		// measured for the paginator.
		boolean hasHangul = tf == TextPageView.myeongjoTypeface || tf == sansTypeface
				|| tf == TextPageView.serifTypeface || tf == monoTypeface;
		int hangulCharWidth = 0;
		if (hasHangul)
			hangulCharWidth = TextPageView.systemFonts ? TextEllipsizer.measureFallbackWidth(this, paint)
					: (int) (paint.measureText("\uAC00") * 100);
		// Byte 1 of previewFlagsX: 2 means vertical layout, and any nonzero value is passed to the
		// paginator as a flag.
		verticalLayout = (MainActivity.previewFlagsX >> 8 & 0xFF) == 2;
		textLayout.setup(document, paint, hasHangul, hangulCharWidth, columnWidth,
				(MainActivity.previewFlagsX >> 8 & 0xFF) > 0);
		// Chapter documents get image bounds of one column and one page height.
		if (document instanceof ChapterReader)
			textLayout.setImageBounds(columnWidth, rows * lineHeight, lineHeight, lineHeight);
		// An archive in status 2 is not paginated; its single page draws with state 4.
		if (document instanceof ArchiveReader && ((ArchiveReader) document).status == 2) {
			loadState = 4;
			pageCount = 1;
			return;
		}
		// On a failed layout the line list is reset, so pageCount below becomes 1 and the page
		// draws the error state.
		try {
			textLayout.paginate();
		} catch (IOException e) {
			textLayout.reset();
			loadState = 1;
		} catch (OutOfMemoryError e) {
			textLayout.reset();
			loadState = 2;
		}
		int lines = textLayout.getLineCount();
		// An empty result with no error is reported as state 3.
		if (lines == 0 && loadState == 0)
			loadState = 3;
		// Rounds up, so 45 lines at 20 per page give 3 pages; with no lines there is still one
		// page to draw the state on.
		pageCount = lines == 0 ? 1 : (lines + linesPerPage - 1) / linesPerPage;
	}

	/**
	 * The display line where the source line level has index characters before it; the first
	 * line of a later source line when level has none.
	 */
	private int lineOf(int level, int index) {
		// getLineStyle gives the source line of each display line, and the search stops at the
		// first greater one, relying on them rising along the lines.
		int count = textLayout.getLineCount();
		int first = -1;
		int chars = 0;
		for (int i = 0; i < count; i++) {
			int style = textLayout.getLineStyle(i);
			if (style == level) {
				if (first < 0)
					first = i;
				chars += textLayout.getLine(i).length();
				if (chars > index)
					return i;
			} else if (style > level)
				return first >= 0 ? first : i;
		}
		// An index past the source line's characters, or a level after the last line, ends here:
		// the source line's first display line, or the last line.
		return first >= 0 ? first : Math.max(0, count - 1);
	}

	/**
	 * Shows the page of the given position, with query, if any, selected at or after it; index
	 * or level below 0 shows the last page. Safe to call off the UI thread.
	 */
	private void showPosition(int level, int index, String query) {
		int line;
		synchronized (textLayout) {
			int count = textLayout.getLineCount();
			// Any old match or spoken part is dropped before the new position is shown.
			selection.clear();
			if (count == 0)
				line = 0;
			else if (index < 0 || level < 0)
				line = (pageCount - 1) * linesPerPage;
			else {
				line = lineOf(level, index);
				if (query != null)
					for (int i = line; i < count && i < line + linesPerPage * 2; i++) {
						int start = textLayout.getLine(i).indexOf(query);
						if (start >= 0) {
							selectMatch(i, start, query.length());
							line = i;
							break;
						}
					}
			}
		}
		final int page = linesPerPage > 0 ? line / linesPerPage : 0;
		// The adapter may only change on the UI thread, and this method can run on the size
		// callback's thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				scrollPending = false;
				// While the size is unknown the list shows no pages.
				shownPages = viewWidth == 0 ? 0 : pageCount;
				// The item count changes before the scroll, so the target page exists when the
				// scroll runs.
				adapter.notifyDataSetChanged();
				goToPageIndex(page);
				updateInfoText();
			}
		});
	}

	private void selectMatch(int line, int start, int length) {
		selection.startLine = selection.endLine = line;
		selection.startChar = start;
		selection.endChar = start + length;
	}

	/** Takes the position from the first visible page. */
	private void updatePosition() {
		// -1 while the list has no items.
		int page = layoutManager.findFirstVisibleItemPosition();
		if (page < 0 || linesPerPage == 0)
			return;
		takePosition(page);
		updateInfoText();
	}

	/** Takes the position from the first display line of page. */
	private void takePosition(int page) {
		currentPage = page;
		pageStartChar = page * linesPerPage;
		synchronized (textLayout) {
			if (pageStartChar < textLayout.getLineCount()) {
				pageLevel = textLayout.getLineStyle(pageStartChar);
				int chars = 0;
				for (int i = pageStartChar - 1; i >= 0 && textLayout.getLineStyle(i) == pageLevel; i--)
					chars += textLayout.getLine(i).length();
				charIndex = chars;
			}
		}
	}

	void relayoutKeepingPosition() {
		synchronized (textLayout) {
			// Before the first size report there is nothing to lay out; goToPageWithLayout will do
			// it.
			if (viewWidth == 0)
				return;
			layoutPages();
		}
		showPosition(pageLevel, charIndex, null);
	}

	/** Copies the selection into the shown pages and draws them again. */
	private void refreshViews() {
		if (recyclerView == null)
			return;
		// Only attached page views are updated here; others get the selection when they are bound.
		for (int i = 0; i < recyclerView.getChildCount(); i++) {
			View v = recyclerView.getChildAt(i);
			if (v instanceof MyView2) {
				selection.copyTo(((MyView2) v).selection);
				v.invalidate();
			}
		}
	}

	int visiblePage() {
		return currentPage;
	}

	/** The first display line at least partly visible. */
	int firstVisiblePage() {
		// The page view's negative top is how far the page has scrolled past the list top.
		View v = layoutManager.findViewByPosition(currentPage);
		int hidden = v != null ? -v.getTop() : 0;
		// For example top -100 with 48px lines gives 2 hidden rows, so currentPage * linesPerPage
		// + 2, kept within the page.
		return currentPage * linesPerPage + Math.max(0, Math.min(linesPerPage - 1, hidden / Math.max(1, lineHeight)));
	}

	void goToPageIndex(int page) {
		if (layoutManager == null)
			return;
		// Clamped into the pages; with pageCount 0 this gives page 0.
		page = Math.max(0, Math.min(page, pageCount - 1));
		layoutManager.scrollToPositionWithOffset(page, 0);
		// The position is taken at once rather than waiting for the scroll callback.
		takePosition(page);
	}

	/**
	 * Goes to the position given as a source line and the characters before it, with query
	 * selected when given.
	 */
	void goToPage(int level, int index, String query) {
		pageLevel = level;
		charIndex = index;
		showPosition(level, index, query);
	}

	/** Like goToPage, in another entry of the document when entry names one. */
	void applyDocumentChange(String entry, int level, int index, String query) {
		// Only a different entry is selected; the charset is kept only when getPosition() is 1.
		if (entry != null && !entry.equals(document.getCurrentPath())) {
			String cid = document.getPosition() == 1 ? document.getCharset() : null;
			document.containsEntry(entry);
			try {
				document.selectEntry(cid);
			} catch (Exception e) {
				return;
			}
			// The target position goes to ShowDialogListener.
			AppUtils.showWaitingDialog(this, new ShowDialogListener(this, level, index, query));
		} else
			goToPage(level, index, query);
	}

	/** Opens the document entry with the given href, from its start. */
	boolean openDocumentPath(String key) {
		// Returns false when the key is not in the document or its selection fails.
		String cid = document.getPosition() == 1 ? document.getCharset() : null;
		if (!document.hasEntry(key))
			return false;
		try {
			document.selectEntry(cid);
		} catch (Exception e) {
			return false;
		}
		AppUtils.showWaitingDialog(this, new ShowDialogListener(this, 0, 0, null));
		return true;
	}

	/**
	 * Lays the pages out again after the document was (re)initialised, at pageLevel; newOffset
	 * below 0 shows the last page, query is selected when given. Runs off the UI thread.
	 */
	void reloadPages(int newOffset, String query) {
		synchronized (textLayout) {
			if (viewWidth == 0)
				return;
			layoutPages();
		}
		// Stored before showing so the next save keeps the new offset; a negative value shows the
		// last page.
		charIndex = newOffset;
		showPosition(pageLevel, newOffset, query);
	}

	void scrollTo(int row, final Runnable after) {
		goToPageIndex(linesPerPage > 0 ? row / linesPerPage : 0);
		// Posted so after runs once the list has handled the scroll.
		recyclerView.post(after);
	}

	int goToLastPage(Runnable after) {
		goToPageIndex(pageCount - 1);
		recyclerView.post(after);
		// Returns the index of the last display line, 0 when there are none.
		return Math.max(0, textLayout.getLineCount() - 1);
	}

	/** The y of the row in the list, with the row's page brought to the top when it is not shown. */
	int yOfRow(int row) {
		// No layout yet.
		if (linesPerPage == 0)
			return 0;
		View v = layoutManager.findViewByPosition(row / linesPerPage);
		// A page that is not attached counts as being at the top.
		int top = v != null ? v.getTop() : 0;
		int col = row % linesPerPage;
		// In two columns, rows from pageOffset on belong to the second column and use the same row
		// heights as the first.
		if (twoColumn && col >= pageOffset)
			col -= pageOffset;
		// The top of the row: the first baseline, less the text size, plus whole rows. For example
		// row 25 with 40 lines per page and pageOffset 20 becomes row 5 of the second column.
		return top + topMargin - textSize + col * lineHeight;
	}

	/**
	 * Selects the next match of text after the current selection, or from startLine (the shown
	 * page when negative), and shows its page. Returns the match's y, or -1.
	 */
	int findNext(String text, boolean forward, int startLine) {
		// Bit 0x80000 of searchFlags makes the search ignore case, comparing lowercased copies.
		boolean ignoreCase = (MainActivity.searchFlags & 0x80000) != 0;
		String needle = ignoreCase ? text.toLowerCase() : text;
		int count = textLayout.getLineCount();
		int line;
		int from;
		// Going on from a match: forward from its end, backward from the character before it; when
		// that is before the line start the search moves to the previous line.
		if (selection.startLine >= 0) {
			line = selection.startLine;
			from = forward ? selection.endChar : selection.startChar - 1;
			if (!forward && from < 0)
				line--;
		} else {
			line = startLine >= 0 ? startLine : forward ? currentPage * linesPerPage
					: Math.min(count, (currentPage + 1) * linesPerPage) - 1;
			from = forward ? 0 : -1;
		}
		while (line >= 0 && line < count) {
			String s = textLayout.getLine(line);
			if (ignoreCase)
				s = s.toLowerCase();
			int start;
			// Matches are found inside one display line only; a match split across two lines is
			// not found.
			if (forward)
				start = s.indexOf(needle, Math.max(0, from));
			else
				start = from < 0 ? s.lastIndexOf(needle) : s.lastIndexOf(needle, from);
			if (start >= 0) {
				selectMatch(line, start, text.length());
				goToPageIndex(line / linesPerPage);
				refreshViews();
				return yOfRow(line);
			}
			// Later lines are searched whole.
			line += forward ? 1 : -1;
			from = forward ? 0 : -1;
		}
		// Reached the first or last line with no match; the selection is left unchanged.
		return -1;
	}

	void clearSelection() {
		selection.clear();
		refreshViews();
	}

	/** The texts of the shown page, for the bookmark list. */
	ArrayList<SearchActivity2.SearchResult> buildSearchList() {
		// Empty when the shown page is not attached.
		View v = layoutManager.findViewByPosition(currentPage);
		if (v instanceof MyView2)
			return ((MyView2) v).getTextsInPage();
		return new ArrayList<SearchActivity2.SearchResult>();
	}

	/** Colour for selected and spoken text: stands apart from the background. */
	int invertedTextColor() {
		float[] hsv = new float[3];
		Color.colorToHSV(backgroundColor, hsv);
		// A background darker than 60% brightness gets a fixed light colour.
		if (hsv[2] < 0.6f)
			return 0xFFFFD387;
		// Otherwise the hue is turned halfway round and saturation and brightness shift by 0.8
		// with wrap-around; a brightness of 0.9 becomes 0.7.
		hsv[0] = (hsv[0] + 180) % 360;
		hsv[1] = (hsv[1] + 0.8f) % 1f;
		hsv[2] = (hsv[2] + 0.8f) % 1f;
		return Color.HSVToColor(hsv);
	}

	// ---- end of the text ----

	private void onStartReached() {
		// While the end-of-text handling runs, dragging at the top does nothing.
		if (advancing)
			return;
		String cid = document.getPosition() == 1 ? document.getCharset() : null;
		// Loads the previous entry only when there is one; false passes on to ShowInitListener.
		if (document.previous())
			reloadEntry(false, cid);
	}

	/** Entry selection failures are ignored; toStart is passed on to ShowInitListener. */
	private void reloadEntry(boolean toStart, String cid) {
		try {
			document.selectEntry(cid);
			AppUtils.showWaitingDialog(this, new ShowInitListener(this, toStart));
		} catch (IOException e) {
		}
	}

	/**
	 * The next entry of the document, when there is one; otherwise the file is closed as the
	 * close setting (MainActivity.showDelete) says, or the user is asked.
	 */
	void onEndReached() {
		// Ignores repeats while a close dialog is open or the activity is finishing.
		if (advancing)
			return;
		String cid = document.getPosition() == 1 ? document.getCharset() : null;
		// A following entry is opened instead of ending the file.
		if (document.next()) {
			reloadEntry(true, cid);
			return;
		}
		// Set before any dialog; the dialog callbacks clear it again, while the finishing branches
		// leave it set.
		advancing = true;
		if (ttsActive)
			stopTts();
		if (autoSlide) {
			autoSlide = false;
			stopSlideTimer();
		}
		final Uri target = document.getUri();
		int deleteMode = MainActivity.showDelete;
		// A negative close setting skips the dialog: -2 resets the position to the start and
		// finishes without deleting, other negative values finish and delete.
		if (deleteMode < 0) {
			if (deleteMode == -2) {
				pageStartChar = 0;
				currentPage = 0;
				finishWithFile(target, false);
			} else
				finishWithFile(target, true);
			return;
		}
		// Any of bits 8, 64, 512 or 4096 of pagingMode turns on the mode passed to both dialogs.
		boolean tempMode = (MainActivity.pagingMode & 64) != 0 || (MainActivity.pagingMode & 512) != 0
				|| (MainActivity.pagingMode & 4096) != 0 || (MainActivity.pagingMode & 8) != 0;
		// A local file with a positive close setting gets the delete dialog; anything else gets
		// the close dialog.
		if ("file".equalsIgnoreCase(target.getScheme()) && MainActivity.showDelete > 0) {
			File file = new File(target.getPath());
			new FileDeleteCallback(this, this, file, tempMode, target, file).resizeDialog();
		} else {
			int titleMsg = MainActivity.fileOpt > 0 ? R.string.closefile2 : R.string.closefile;
			int setupMsg = MainActivity.fileOpt > 0 ? R.string.setup2 : R.string.setup;
			new ShowAgainDialog(this, getString(R.string.fileclose), getString(R.string.islast),
					getString(titleMsg), false, true, false, getString(setupMsg), tempMode) {
				@Override
				public void getUri() {
					// When noClicked is set, the close options are shown; either way the end can
					// be reached again.
					if (this.noClicked)
						FileDeleteHelper.showCloseOptions(TextRecycleViewActivity.this, false);
					advancing = false;
				}

				@Override
				public void getCurrentPath() {
					// Finishes with the file and deletion turned on.
					finishWithFile(target, true);
					advancing = false;
				}
			}.getIndex();
		}
	}

	/**
	 * Returns the file to the caller with closed set, plus the auto-next mode when it is 2 or 6,
	 * and finishes; with isLast the file is deleted afterwards.
	 */
	void finishWithFile(Uri target, boolean isLast) {
		if (isLast)
			fileRemoved = true;
		Intent intent = new Intent();
		intent.putExtra("file", target.getPath());
		intent.putExtra("viewer", "text");
		intent.putExtra("closed", true);
		// Only auto-next modes 2 and 6 are handed back to the caller.
		if (TextViewView.pageLimit == 2 || TextViewView.pageLimit == 6)
			intent.putExtra("autonext", TextViewView.pageLimit);
		setResult(RESULT_OK, intent);
		finish();
		// finish() does not stop this method, so the file is deleted after the result is set.
		if (isLast)
			ActivityBinder.deleteFileFromUri(target, this);
	}

	// ---- saving ----

	/** "path \t line:chars \t charset or - \t progress[ \t entry]", as the paged viewer writes it. */
	private String buildLastInfo() {
		Uri u = document.getUri();
		if (u == null)
			return null;
		String path;
		// A missing local file writes no entry when its storage is not available, and with
		// autoRemoveMissing its bookmarks are removed too.
		if ("file".equals(u.getScheme())) {
			path = u.getPath();
			if (!new File(path).exists()) {
				if (!StorageRegistry.isStorageAvailable(this, path))
					return null;
				if (autoRemoveMissing) {
					MainActivity.removeBookmarks(getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), path, false);
					return null;
				}
			}
		} else
			path = u.toString();
		String position = (fileRemoved ? "-1" : String.valueOf(pageLevel)) + ":" + Math.max(0, charIndex);
		String entry = document.getCurrentPath();
		String info;
		// A count of 1 is saved at 100% with "-" for the charset and always with the entry.
		if (document.getCount() == 1)
			info = path + "\t" + position + "\t-\t" + TextViewView.formatPercent(document, 100) + "\t" + entry;
		else {
			// For example page 2 of 5 gives (2 + 1) * 100 / 5 = 60.
			int percent = pageCount == 0 ? 0 : (currentPage + 1) * 100 / pageCount;
			String charset = document.getPosition() == 1 ? document.getCharset() : "-";
			info = path + "\t" + position + "\t" + charset + "\t" + TextViewView.formatPercent(document, percent);
			if (entry != null)
				info += "\t" + entry;
		}
		return info;
	}

	private void saveBookmark() {
		// Without lines the place is written only when the count is 1, so a failed layout does not
		// overwrite the saved place.
		if (textLayout.getLineCount() > 0 || document.getCount() == 1)
			ImageViewActivity.addRecentFile(buildLastInfo(), this);
	}

	private void savePreferences() {
		SharedPreferences.Editor pref = getSharedPreferences("guelga-pref", MODE_PRIVATE).edit();
		pref.putInt("tcolor", textColor);
		pref.putString("bgcolor", backgroundColorText);
		// The inverse of the reads in onCreate: size and letter width come from the paint, spacing
		// goes back to extra percent (1.6 gives 60), padding is packed into two 16-bit halves, and
		// the font is the name plus any custom path.
		pref.putInt("tsize", (int) paint.getTextSize());
		pref.putInt("space", Math.round(lineSpacing * 100) - 100);
		pref.putString("font", fontName + customFontPath);
		pref.putBoolean("bold", boldText);
		pref.putBoolean("shadow", shadowEnabled);
		pref.putBoolean("italic", italicText);
		pref.putFloat("twidth", paint.getTextScaleX());
		pref.putInt("padding", paddingX | (paddingY << 16));
		pref.putBoolean("underline", underlineText);
		pref.putString("lastfiles", MainActivity.lastFiles);
		MainActivity.writeSettings(pref);
		pref.apply();
	}

	// ---- status bar and buttons ----

	private boolean isStatusShown() {
		// The low byte of statusBar decides whether the header shows and whether layoutPages
		// leaves room for it.
		return (MainActivity.statusBar & 0xFF) != 0;
	}

	void applyStatusBar() {
		if (header == null)
			return;
		// The header takes the text colours so it matches the page.
		header.setVisibility(isStatusShown() ? View.VISIBLE : View.GONE);
		header.setTextColor(textColor);
		header.setBackgroundColor(backgroundColor);
		updateInfoText();
	}

	void updateInfoText() {
		// Returns early while the header is hidden, so the clock chain costs little then.
		if (header == null || header.getVisibility() != View.VISIBLE)
			return;
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
		String name = document.getName();
		String entry = document.getCurrentPath();
		// The entry is added after "#" only when it differs from the document name.
		if (entry != null && !entry.equals(name))
			name = name + "#" + entry;
		// Time, name and page out of pages, one-based.
		header.setText(time + "  " + name + "  " + (currentPage + 1) + "/" + pageCount);
	}

	void redrawStatus() {
		if (header != null)
			header.invalidate();
	}

	/** menuButton low byte: 1 shows the top button only, 3 the bottom only, 2 or 4 neither. */
	void updateNavButtons() {
		if (menuButton == null)
			return;
		int mode = MainActivity.menuButton & 0xFF;
		menuButton.setVisibility(mode == 2 || mode == 3 || mode == 4 ? View.GONE : View.VISIBLE);
		menuButton2.setVisibility(mode == 1 || mode == 2 || mode == 4 ? View.GONE : View.VISIBLE);
	}

	// ---- menus and tool screens ----

	public void showOpt(View v) {
		showTextMenu(false);
	}

	public void showOpt2(View v) {
		showTextMenu(true);
	}

	private void showTextMenu(boolean bottom) {
		Intent intent;
		int flags;
		// High byte 1 or 3 of menuButton opens FSTextActivity in menu mode; any other value opens
		// the small menu with the top or bottom layout.
		if ((MainActivity.menuButton & 0xff00) == 0x100 || (MainActivity.menuButton & 0xff00) == 0x300) {
			intent = new Intent(this, FSTextActivity.class);
			intent.putExtra("menu", Boolean.TRUE);
			intent.putExtra("file", document.getUri());
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		} else {
			intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout", bottom ? R.layout.textmenu_bottom : R.layout.textmenu);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		intent.setFlags(flags);
		intent.putExtra("class", TextRecycleViewActivity.class.getSimpleName());
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		// The chosen action comes back under request code 11 in onActivityResult.
		startActivityForResult(intent, 11);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 100 marks the viewer unlocked for the next onResume.
		if (requestCode == 100) {
			unlocked = true;
		} else if (requestCode == 15) {
			// A successful request-code-15 result selects the entry again unless getPosition() is
			// 1, then reloads at the same place.
			if (resultCode == RESULT_OK) {
				try {
					if (document.getPosition() != 1)
						document.selectEntry(null);
				} catch (IOException e) {
					return;
				}
				AppUtils.showWaitingDialog(this, new ShowDialogListener(this, pageLevel, charIndex, null));
			}
		} else if (requestCode == 42) {
			// Request code 42 on API levels above 22 grants write access to the returned URI.
			if (data != null && resultCode == RESULT_OK && Build.VERSION.SDK_INT > 22 && data.getData() != null)
				PathUtils.grantWritable(this, data.getData());
		} else if (requestCode == 11 && data != null) {
			int action = data.getIntExtra("action", 0);
			MyView2 page = shownPage();
			// Menu actions: 9 help, 5 orientation, 10 page menu, 11 speech, 13 search, 12
			// slideshow.
			if (action == 9) {
				TextViewActivity.openHelpLink(this);
			} else if (action == 5) {
				V14MenuActivity.showOrientationDialog(this, new Runnable() {
					@Override
					public void run() {
						// The sensor setting is applied as full sensor so all four orientations
						// are allowed.
						setRequestedOrientation(MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR ? ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR : MainActivity.orientation);
					}
				});
			} else if (action == 10) {
				if (page != null)
					page.showMainMenu();
			} else if (action == 11) {
				// A document with a count of 1 has no text to speak or search, so a notice is
				// shown instead.
				if (document.getCount() == 1)
					new ShowAgainDialog(this, getString(R.string.tts), getString(R.string.notsupportimage), false, false).getIndex();
				else
					startSpeakingPages(true, new int[]{currentPage}, false);
			} else if (action == 13) {
				if (document.getCount() == 1)
					new ShowAgainDialog(this, getString(R.string.searchtxt), getString(R.string.notsupportimage2), false, false).getIndex();
				else if (page != null)
					page.showSearchMenu(true);
			} else if (action == 12) {
				// The slideshow dialog starts from the current page.
				new TextSlideshowDialog(this, currentPage, R.string.slideshow_desc2).showDialog();
			}
		}
	}

	private MyView2 shownPage() {
		// Null before the views exist or while the current page is not attached.
		View v = layoutManager == null ? null : layoutManager.findViewByPosition(currentPage);
		return v instanceof MyView2 ? (MyView2) v : null;
	}

	void openFontSetup(boolean goLine) {
		Intent intent = new Intent(this, FontSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("go-line", goLine);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}

	void openColorSetup() {
		Intent intent = new Intent(this, ColorSetupActivity3.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}

	/** The charset choice. */
	void openFileOptions() {
		TextViewActivity.showCharsetMenu(this, document);
	}

	/** Bookmarks, page jump and chapters. */
	void openFullscreenActivity() {
		Intent intent = new Intent(this, FSTextActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("file", document.getUri());
		intent.putExtra("class", TextRecycleViewActivity.class.getSimpleName());
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		startActivity(intent);
	}

	// ---- style ----

	private void applyFont(String name) {
		Typeface tf;
		// The serif typeface is created once and shared through TextPageView.
		if ("serif".equals(name)) {
			if (TextPageView.serifTypeface == null)
				TextPageView.serifTypeface = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
			tf = TextPageView.serifTypeface;
		} else if ("mono".equals(name))
			tf = monoTypeface;
		else if ("pen".equals(name))
			tf = penTypeface;
		else if ("hui".equals(name))
			tf = TextPageView.myeongjoTypeface != null ? TextPageView.myeongjoTypeface : sansTypeface;
		else {
			// Any unknown name is saved as "sans-serif", so the stored font is always one of the
			// known names.
			name = "sans-serif";
			tf = sansTypeface;
		}
		fontName = name;
		// A built-in font clears the custom path, so the saved "font" is just the name.
		customFontPath = "";
		paint.setTypeface(tf);
	}

	private void applyCustomFontFile(String path) {
		// A file that cannot be loaded shows a message and falls back to sans-serif.
		try {
			TextPageView.customTypeface = Typeface.createFromFile(path);
			paint.setTypeface(TextPageView.customTypeface);
			fontName = "custom";
			customFontPath = path;
		} catch (Exception e) {
			Toast.makeText(this, getString(R.string.nocustom2), Toast.LENGTH_LONG).show();
			applyFont("sans-serif");
		}
	}

	/** The paint changed: lay the pages out again at the same place. */
	private void restyle() {
		// The shadow depends on the text size, so it is recomputed before the new layout.
		applyShadow();
		relayoutKeepingPosition();
	}

	private void applyShadow() {
		if (shadowEnabled) {
			// Radius and offsets grow with text size; 30px text at density 2 gives 22.5 / 16,
			// about 1.4.
			float factor = paint.getTextSize() * 3 / 4 / (8f * displayDensity);
			// Black text gets a dark grey shadow, anything else black.
			paint.setShadowLayer(factor, factor, factor, textColor == Color.BLACK ? 0xff202020 : Color.BLACK);
		} else
			paint.setShadowLayer(0f, 0f, 0f, Color.TRANSPARENT);
	}

	String fontNameOf() {
		return fontName;
	}

	void applyCustomFont(String path) {
		// An empty path means the sans typeface instead of a file.
		if (path == null || path.length() == 0)
			applyFont("sans-serif");
		else
			applyCustomFontFile(path);
		restyle();
	}

	void applySerifFont() {
		applyFont("serif");
		restyle();
	}

	void applyMinchoFont() {
		applyFont("hui");
		restyle();
	}

	void applyMonoFont() {
		applyFont("mono");
		restyle();
	}

	void applyPenFont() {
		applyFont("pen");
		restyle();
	}

	void applySansFont() {
		applyFont("sans-serif");
		restyle();
	}

	/** Letter width in percent within 50..150. */
	void changeTextScale(float dx) {
		// Works in whole percent: 100% plus 0.05 gives 105%, and the result stays within 50..150.
		int percent = Math.max(50, Math.min(Math.round(paint.getTextScaleX() * 100) + Math.round(dx * 100), 150));
		textScale = percent / 100f;
		paint.setTextScaleX(textScale);
		restyle();
	}

	/** Steps of TextPageView.defaultColumns within defaultMargin..defaultDpi. */
	void changeFontSize(int steps) {
		// At density 2 a step is 2px and the size stays within 16..80px; 30px plus two steps gives
		// 34px.
		float size = Math.max(TextPageView.defaultMargin, Math.min(paint.getTextSize() + steps * TextPageView.defaultColumns,
				TextPageView.defaultDpi));
		paint.setTextSize(size);
		restyle();
	}

	/** Steps of 10 percentage points within 100..350. */
	void changeLineSpacing(boolean increase) {
		// Rounded to whole percent first, so 1.6 plus one step gives 1.7 with no drift.
		float space = Math.round(100 * lineSpacing);
		space = Math.max(100, Math.min(space + (increase ? 10 : -10), 350));
		lineSpacing = space / 100f;
		restyle();
	}

	void changeHorizontalPadding(int delta) {
		// At least 2dp and at most the padding_max dimension.
		paddingX = Math.max((int) (2 * displayDensity), Math.min(paddingX + delta,
				getResources().getDimensionPixelSize(R.dimen.padding_max)));
		restyle();
	}

	void changeVerticalPadding(int delta) {
		paddingY = Math.max((int) (2 * displayDensity), Math.min(paddingY + delta,
				getResources().getDimensionPixelSize(R.dimen.padding_max)));
		restyle();
	}

	/** A wide list (landscape, one column) can have its side padding set automatically. */
	boolean isWideLayout() {
		// Depends on the size from the last layout.
		return viewWidth > viewHeight && !twoColumn;
	}

	/** On a wide list the text column is made as wide as the list is high. */
	void updatePageSize() {
		if (!isWideLayout())
			return;
		// For example a 1920 by 1080 list gives 420px on each side and a 1080px column.
		paddingX = Math.max((int) (2 * displayDensity), (viewWidth - viewHeight) / 2);
		restyle();
	}

	void setBoldText(boolean bold, boolean relayout) {
		boldText = bold;
		paint.setFakeBoldText(bold);
		// Bold changes letter widths and so line breaks; relayout should be true unless another
		// call will lay the pages out.
		if (relayout)
			restyle();
		else
			refreshViews();
	}

	void setItalicText(boolean italic, boolean relayout) {
		italicText = italic;
		// Skew can change widths, hence the same choice as for bold.
		paint.setTextSkewX(italic ? -0.25f : 0f);
		if (relayout)
			restyle();
		else
			refreshViews();
	}

	void applyTextShadow(boolean shadow, float size, boolean redraw) {
		// The size argument is not used; applyShadow takes the size from the paint.
		shadowEnabled = shadow;
		applyShadow();
		if (redraw)
			refreshViews();
	}

	void setUnderlineText(boolean underline, boolean redraw) {
		underlineText = underline;
		// Underline does not change widths, so only a redraw is offered.
		if (redraw)
			refreshViews();
	}

	String textScaleLabel() {
		return Math.round(paint.getTextScaleX() * 100) + "%";
	}

	String lineSpacingLabel() {
		// Extra spacing in percent; 1.6 gives "60%".
		return Math.round((lineSpacing * 1000 - 1000) / 10f) + "%";
	}

	String paddingLabelX() {
		// Whole dp, with a plus sign when positive.
		int dp = (int) (paddingX / displayDensity);
		return dp > 0 ? "+" + dp : String.valueOf(dp);
	}

	String paddingLabel() {
		int dp = (int) (paddingY / displayDensity);
		return dp > 0 ? "+" + dp : String.valueOf(dp);
	}

	/** The size in steps of TextPageView.defaultLines, with tenths. */
	String textSizeLabel() {
		int size = (int) paint.getTextSize();
		// The step is 2dp, at least 1px.
		int step = Math.max(1, TextPageView.defaultLines);
		int x = size / step;
		int y = size % step;
		// For example 33px with a 4px step gives "+8.2", the tenths being 1 * 10 / 4.
		return y > 0 ? "+" + x + "." + y * 10 / step : "+" + x;
	}

	// ---- colours ----

	/** The background from RGB (fromRgb) or from HSV with s and v in percent. */
	void applyColorScheme(int fontColor, int c1, int s, int v, boolean fromRgb) {
		int c;
		if (fromRgb)
			c = Color.rgb(c1, s, v);
		else
			c = Color.HSVToColor(new float[]{c1, s / 100f, v / 100f});
		// Saved with the "hsv#" prefix; toHexString gives all eight digits when alpha is set,
		// which applyColorString reads back.
		backgroundColorText = "hsv#" + Integer.toHexString(c);
		setColors(fontColor, c);
	}

	/** The background from "#AARRGGBB" or "hsv#AARRGGBB". */
	void applyColorString(int fontColor, String spec) {
		backgroundColorText = spec;
		// Skips the "hsv#" or "#" prefix; the digits are parsed as a long and cast, so values with
		// the top alpha bit still fit.
		int start = spec.startsWith("hsv#") ? 4 : 1;
		setColors(fontColor, (int) Long.parseLong(spec.substring(start), 16));
	}

	/** The text colour from RGB (fromRgb) or from HSV with s and v in percent. */
	void setTextColorHsv(int c1, int s, int v, boolean fromRgb) {
		setColors(fromRgb ? Color.rgb(c1, s, v) : Color.HSVToColor(new float[]{c1, s / 100f, v / 100f}), backgroundColor);
	}

	void setTextColorRgb(int r, int g, int b) {
		setColors(Color.rgb(r, g, b), backgroundColor);
	}

	private void setColors(int fontColor, int background) {
		textColor = fontColor;
		backgroundColor = background;
		// Both the paint and the shadow follow the new text colour; chapter documents are told as
		// well.
		paint.setColor(fontColor);
		applyShadow();
		if (document instanceof ChapterReader)
			((ChapterReader) document).setTextColor(fontColor);
		if (recyclerView != null)
			recyclerView.setBackgroundColor(background);
		// The header takes the new colours, then the shown pages are drawn again.
		applyStatusBar();
		refreshViews();
	}

	// ---- slideshow ----

	private long slideDelay() {
		// Byte 1 of lastSortO times 20 is the character rate; at least 1, so the division is safe.
		int scale = Math.max(1, ((MainActivity.lastSortO >> 8) & 0xff) * 20);
		int chars = 0;
		synchronized (textLayout) {
			// Counts the characters on the current page.
			int end = Math.min(textLayout.getLineCount(), (currentPage + 1) * linesPerPage);
			for (int i = currentPage * linesPerPage; i < end; i++)
				chars += textLayout.getLine(i).length();
		}
		// For example a rate byte of 10 gives 200, and 800 characters give 800 * 60 / 200 = 240
		// seconds; never under 2 seconds, and always 2 for a count of 1.
		int seconds = document.getCount() != 1 ? Math.max(2, chars * 60 / scale) : 2;
		return seconds * 1000L;
	}

	/** Waits delay ms off the UI thread, then turns pages on a timer from slidePage. */
	void waitAndStartSlide(int delay) {
		try {
			// Blocks the calling thread, so this must not run on the UI thread.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The slideshow may have been cancelled, or the activity destroyed, during the
				// wait.
				if (!autoSlide || destroyed)
					return;
				goToPageIndex(slidePage);
				// The low byte of lastSortP turns on the start message.
				if ((MainActivity.lastSortP & 0xff) > 0)
					Toast.makeText(TextRecycleViewActivity.this, R.string.slide_start, Toast.LENGTH_SHORT).show();
				// Removing first keeps one timer chain even when started twice.
				handler.removeCallbacks(slideTick);
				handler.postDelayed(slideTick, slideDelay());
			}
		});
	}

	void stopSlideTimer() {
		handler.removeCallbacks(slideTick);
	}

	// ---- speech ----

	/** The speech options for the given pages. */
	void startSpeakingPages(boolean fromBeginning, int[] pages, boolean playOkSound) {
		// Any running speech is stopped before new options are offered.
		if (ttsActive)
			stopTts();
		speechSession = new TtsOptions(this, document.getName(), fromBeginning, pages, playOkSound, false);
		speechSession.updateDialogSize();
	}

	void startSpeechLoader(Activity host, TtsOptions.LineListener listener, Runnable onClose) {
		// Loading runs on its own thread.
		new Thread(new TtsLoader(this, host, listener, onClose)).start();
	}

	/** The languages of the four offered ones that the engine has. */
	void loadTtsLanguages(TextToSpeech engine) {
		synchronized (languages) {
			// Rebuilt in a fixed order, which is what MainActivity.lastLang indexes.
			languages.clear();
			if (engine.isLanguageAvailable(Locale.KOREAN) == TextToSpeech.LANG_AVAILABLE)
				languages.add(getString(R.string.korean));
			if (engine.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE)
				languages.add(getString(R.string.english));
			if (engine.isLanguageAvailable(Locale.JAPANESE) == TextToSpeech.LANG_AVAILABLE)
				languages.add(getString(R.string.japanese));
			if (engine.isLanguageAvailable(Locale.CHINESE) == TextToSpeech.LANG_AVAILABLE)
				languages.add(getString(R.string.chinese));
		}
	}

	/**
	 * The do-not-disturb mode of the speech settings (speechInfo field 3, bit 0x200): false while
	 * the permission for it is missing.
	 */
	boolean checkSilentMode() {
		// savedInterruptionFilter is null until the mode is switched here, so the switch happens
		// only once while it stays set.
		if (Build.VERSION.SDK_INT > 22 && TextViewActivity.savedInterruptionFilter == null) {
			String[] values = MainActivity.speechInfo.split(":");
			if (values.length > 3 && ((Integer.parseInt(values[3]) & 0x200) != 0)) {
				NotificationManager m = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// Without notification policy access the user is sent to the settings, and false
				// stops the speech from starting.
				if (!m.isNotificationPolicyAccessGranted()) {
					new ShowAgainDialog(this, getString(R.string.silentmode),
							getString(R.string.silentmodeperm_desc).replace("{0}", getString(R.string.app_name))) {
						@Override
						public void getCurrentPath() {
							startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
						}
					}.getIndex();
					return false;
				}
				// The current filter is stored before anything is changed.
				TextViewActivity.savedInterruptionFilter = m.getCurrentInterruptionFilter();
				// Only a filter other than alarms-only is changed, with a message.
				if (TextViewActivity.savedInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALARMS) {
					Toast.makeText(this, R.string.toslient, Toast.LENGTH_SHORT).show();
					m.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
				}
			}
		}
		return true;
	}

	/** Headset and media buttons pause and resume the speech (text option "mediabutton"). */
	void setupVolumeKeys() {
		if (volumeKeys != null) {
			// Any earlier receiver is released so only one listens.
			volumeKeys.stop();
			volumeKeys.release();
			volumeKeys = null;
		}
		// Needs API level above 22 and bit 0x20000 of fileOpt2.
		if (Build.VERSION.SDK_INT > 22 && (MainActivity.fileOpt2 & 0x20000) != 0) {
			volumeKeys = new Speaker();
			volumeKeys.start(this, new Runnable() {
				@Override
				public void run() {
					// The first action toggles pause; the second only pauses while speech is
					// playing.
					togglePause();
				}
			}, new Runnable() {
				@Override
				public void run() {
					if (ttsActive && !ttsPaused)
						togglePause();
				}
			});
		}
	}

	private void togglePause() {
		if (!ttsActive)
			return;
		if (ttsPaused) {
			ttsPaused = false;
			speakFrom(Math.max(0, selection.startLine));
		} else {
			ttsPaused = true;
			speaking = false;
			if (tts != null)
				tts.stop();
			Toast.makeText(this, R.string.ttspaused, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Starts reading aloud: from the top of page when fromTop or page >= 0, else from savedStart.
	 */
	void startTtsReading(boolean fromTop, int page, Object unused) {
		if (tts == null) {
			ttsActive = false;
			ActivityBinder.showTtsError(this);
			return;
		}
		synchronized (languages) {
			// With no saved language, the index is chosen from the list.
			if (MainActivity.lastLang < 0)
				MainActivity.lastLang = TtsOptions.indexOfLanguage(languages, this);
			// An index outside the list gives an empty name, which uses the app locale.
			String lang = MainActivity.lastLang >= 0 && MainActivity.lastLang < languages.size()
					? languages.get(MainActivity.lastLang) : "";
			try {
				if (lang.equals(getString(R.string.korean)))
					tts.setLanguage(Locale.KOREAN);
				else if (lang.equals(getString(R.string.english)))
					tts.setLanguage(Locale.ENGLISH);
				else if (lang.equals(getString(R.string.japanese)))
					tts.setLanguage(Locale.JAPANESE);
				else if (lang.equals(getString(R.string.chinese)))
					tts.setLanguage(Locale.CHINESE);
				else
					tts.setLanguage(AppUtils.getAppLocale());
			} catch (IllegalArgumentException e) {
				ttsActive = false;
				ActivityBinder.showTtsError(this);
				return;
			}
		}
		String[] options = MainActivity.speechInfo.split(":");
		// Field 0 of speechInfo sets the rate: 3 gives (3 + 2) / 5 = 1.0.
		tts.setSpeechRate((Integer.parseInt(options[0]) + 2) / 5.0f);
		// Field 2 turns the announcement on; with fewer than three fields it is on.
		ttsAnnounce = options.length < 3 || Integer.parseInt(options[2]) > 0;
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
		// One utterance id for all parts; the listener tells them apart only by order.
		ttsParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getClass().getCanonicalName());
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String utteranceId) {
			}

			@Override
			public void onDone(String utteranceId) {
				speaking = false;
				// Progress arrives on an engine thread, so the next part is started on the UI
				// thread.
				runOnUiThread(utteranceDone);
			}

			@Override
			public void onError(String utteranceId) {
				speaking = false;
			}
		});
		// A given page starts at its first line; otherwise savedStart is used, and the line is
		// kept within the text.
		int line = page >= 0 ? page * linesPerPage : savedStart;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Toast.makeText(this, R.string.ttsstart, Toast.LENGTH_SHORT).show();
		speakFrom(Math.max(0, Math.min(line, textLayout.getLineCount() - 1)));
	}

	/**
	 * Selects the lines of one source line from line on, up to the end of its page, and has the
	 * shown page speak them on its next draw.
	 */
	void speakFrom(int line) {
		if (!ttsActive || ttsPaused)
			return;
		int count = textLayout.getLineCount();
		// A line outside the text ends the speech.
		if (line < 0 || line >= count) {
			stopTts();
			return;
		}
		int page = line / linesPerPage;
		int style = textLayout.getLineStyle(line);
		StringBuilder sb = new StringBuilder(textLayout.getLine(line));
		int end = line;
		while (end + 1 < count && textLayout.getLineStyle(end + 1) == style && (end + 1) / linesPerPage == page)
			sb.append(textLayout.getLine(++end));
		selection.startLine = line;
		selection.endLine = end;
		selection.startChar = 0;
		// An end of -1 marks the last selected line as selected to its end.
		selection.endChar = -1;
		ttsState = 0;
		speechText = sb.toString();
		speaking = true;
		// The list turns to the part's page only when needed; the refresh then gives the selection
		// and speechText to the page.
		if (page != currentPage)
			goToPageIndex(page);
		refreshViews();
	}

	void stopTts() {
		ttsActive = false;
		ttsPaused = false;
		speaking = false;
		speechText = null;
		ttsState = 0;
		// Stops the engine and clears the selection, keep-screen-on flag and media-button
		// receiver, so a later start begins clean.
		if (tts != null)
			tts.stop();
		selection.clear();
		refreshViews();
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (volumeKeys != null) {
			volumeKeys.stop();
			volumeKeys.release();
			volumeKeys = null;
		}
	}

	/** One list item per page, each a MyView2 as high as the list. */
	class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			MyView2 view = new MyView2(TextRecycleViewActivity.this);
			// Each page is as high as the list, and at least 1px before the size is known.
			view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, viewHeight)));
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@SuppressLint("RecyclerView")
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			MyView2 view = (MyView2) holder.itemView;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			// After a size change, recycled views still carry the old height and are resized here.
			if (lp.height != viewHeight) {
				lp.height = Math.max(1, viewHeight);
				view.setLayoutParams(lp);
			}
			view.setViewSize(viewWidth, viewHeight);
			// Pages draw the load state, such as an error or empty text, instead of lines when it
			// is not 0.
			view.drawState = loadState;
			view.reset();
			selection.copyTo(view.selection);
			// The page takes its lines from the adapter position; the selection is copied first so
			// a match or spoken part shows on the first draw.
			view.setView(position);
		}

		@Override
		public int getItemCount() {
			// shownPages rather than pageCount, so the count only changes on the UI thread,
			// together with notifyDataSetChanged.
			return shownPages;
		}
	}
}
