/*
 * Shows a fast-seek and bookmark panel on top of an image viewer, which it takes from a static
 * instance picked by the "class" extra. refresh reads the viewer's page count and position and
 * builds a seek bar, wheel or number pad. A pick from the seek bar or wheel is stored as a pending
 * page with a timestamp; a background loop polls it and runs pageUpdater on the UI thread, which
 * seeks the viewer through showPage. Bookmarks for the file are parsed from shared preferences
 * into the list behind BookmarkAdapter. Menu buttons finish with a result holding an action code,
 * and hideTime tells the polling loop to seek (positive), idle (zero) or stop (-1).
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import my.dialog.FileEntry.BookmarkEntry;
import neo.maruglobal.R;

/**
 * Lint's new-API check is off for the whole class; the immersive system UI flags are only set
 * behind an SDK_INT > 18 check.
 */
@SuppressLint("NewApi")
public class FSRecycleImageActivity extends ListActivity {
	/**
	 * The running viewer this panel drives. onCreate sets it from a static instance, and onResume
	 * casts it to Activity.
	 */
	ViewerController viewer;
	TextView pageView, detailName;
	/**
	 * currentPage is the pending pick, and the polling loop ignores it while it is negative.
	 * subPage is the part after ':' in the selected bookmark's tag, or 0 when the tag has none.
	 */
	int pageCount, currentPage = -1, subPage;
	Button collapseButton, addBookButton, sortButton;
	View bookmarkHead, spaceView, menusView, decorView, bookmarkFoot;
	HeightAnimation collapseAnimation;
	View bookmarkView;
	TextView fastSeekTitle, fastSeekTitle2, numberView;
	FSImageView preview;
	AbstractWheel fastSeekWheel;
	antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter wheelAdapter;
	SeekBar fastSeekBar;
	ViewGroup adBox;
	AdBanner adController;
	/**
	 * filePath comes from the "file" extra and keys the stored bookmarks. className comes from the
	 * "class" extra, picks the viewer, and is passed on to the settings screen.
	 */
	String filePath, className;
	/**
	 * Zero-based page of the selected bookmark; -1 when none is loaded, which makes goTo do
	 * nothing.
	 */
	int bookmarkPage = -1;
	/**
	 * True when opened with the "menu" extra: the menu row shows instead of the bookmark header
	 * until showImageSearch2 switches back.
	 */
	boolean menuMode;

	/**
	 * Rebuilds bookmarks from the string stored under "bm-img-" plus the file path, then refreshes
	 * the list and the preview. A tag is "name,page[:sub]" with a one-based page, so "ch2,15:1"
	 * gives bookmarkPage 14 and subPage 1. bookmarkIndex must already point inside the parsed
	 * list.
	 */
	private void loadBookmarks(SharedPreferences sp) {
		// The adapter shares this list, so it is emptied first; with no file path the list stays
		// empty.
		bookmarks.clear();
		if (filePath != null) {
			String bobj = sp.getString("bm-img-" + filePath, null);
			bookmarkPage = -1;
			if (bobj != null) {
				List<BookmarkEntry> a1 = RecentFragment.parseBookmarks(this, new File(filePath), bobj, true);
				RecentFragment.sortBookmarks(a1);
				// A name set by the rename callback selects the last entry whose tag starts with
				// that name plus a comma. It is then cleared, so it applies to one reload only.
				if (pendingName != null) {
					String a2 = pendingName + ",";
					pendingName = null;
					for (int i = a1.size() - 1; i >= 0; i--) {
						BookmarkEntry b1 = a1.get(i);
						if (b1.getTag().startsWith(a2)) {
							bookmarkIndex = i;
							break;
						}
					}
				}
				// indexOf returns -1 for a tag without a comma, so adding 1 keeps the whole tag.
				String t1 = a1.get(bookmarkIndex).getTag();
				t1 = t1.substring(t1.indexOf(',') + 1);
				String[] p = t1.split(":");
				bookmarkPage = Integer.parseInt(p[0]) - 1;
				if (p.length > 1) {
					subPage = Integer.parseInt(p[1]);
				} else {
					subPage = 0;
				}
				bookmarks.addAll(a1);
			}
		}
		bookmarkView.setVisibility(View.VISIBLE);
		// The adapter is created once over the shared list; later reloads only notify it.
		if (getListAdapter() == null) {
			setListAdapter(new BookmarkAdapter(this));
		} else {
			ArrayAdapter<BookmarkEntry> aa = (ArrayAdapter<BookmarkEntry>) getListAdapter();
			aa.notifyDataSetChanged();
		}
		// The preview has zero size until it is laid out, so it is only moved or reset after that.
		if (preview.getWidth() > 0 && preview.getHeight() > 0) {
			if (bookmarks.size() == 0) {
				preview.reset();
			} else {
				preview.setPosition(bookmarkPage, subPage);
			}
		}
	}

	/**
	 * Rows read the activity's bookmarks list directly, so edits to that list show after
	 * notifyDataSetChanged.
	 */
	public class BookmarkAdapter extends ArrayAdapter<BookmarkEntry> {
		private final Context context;

		public BookmarkAdapter(Context context) {
			super(context, R.layout.file_row4, bookmarks);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			TextView textView;
			View rowView;

			// A new row gets a ViewHolder in its tag; a recycled row reuses the views cached
			// there.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.file_row4, parent, false);
				imageView = (ImageView) rowView.findViewById(R.id.icon);
				textView = (TextView) rowView.findViewById(R.id.fileno);
				textView.setTextScaleX(0.8f);
				rowView.setTag(new ViewHolder(imageView, textView));
			} else {
				rowView = convertView;
				ViewHolder holder = (ViewHolder) convertView.getTag();
				imageView = holder.thumb;
				textView = holder.label;
			}
			Typeface tf;
			// The row at bookmarkIndex gets the active icon and bold text. Both row styles switch
			// to dark text when bits 8–15 of showLast equal 1.
			if (position == bookmarkIndex) {
				if ((MainActivity.showLast & 0xff00) == 256) {
					imageView.setImageResource(R.drawable.bookmark_act_black);
					textView.setTextColor(0xff000000);
				} else {
					imageView.setImageResource(R.drawable.bookmark_act);
					textView.setTextColor(0xffffd387);
				}
				tf = MainActivity.boldTypeface;
			} else {
				if ((MainActivity.showLast & 0xff00) == 256) {
					imageView.setImageResource(R.drawable.bookmark2white);
					textView.setTextColor(0xff000000);
				} else {
					imageView.setImageResource(R.drawable.bookmark2);
					textView.setTextColor(0xffffffff);
				}
				tf = MainActivity.regularTypeface;
			}
			textView.setTypeface(tf);
			String cap = FSRecycleImageActivity.this.bookmarks.get(position).getTag();
			String t2, t1;
			int pos = cap.indexOf(',');
			// When a name comes before the comma, the name alone is the caption.
			if (pos > 0) {
				t1 = cap.substring(0, pos);
				textView.setText(t1);
			} else {
				// An empty name (leading comma) is stripped, and the page number is shown as an
				// ordinal.
				if (pos == 0) {
					cap = cap.substring(1);
				}
				t2 = cap.split(":")[0];
				int pg = Integer.parseInt(t2);
				t1 = AppUtils.getOrdinal(FSRecycleImageActivity.this, pg);
				String[] p = cap.split(":");
				// With three or more fields, the third is shown one-based in parentheses unless it
				// is "-" or "-1"; "12:0:3" shows the ordinal of 12 followed by "(4)". With two
				// fields, the second goes through ImageViewView.partLabel.
				if (p.length > 2) {
					if (!p[2].equals("-") && !p[2].equals("-1")) {
						pg = Integer.parseInt(p[2]);
						t1 = t1 + "(" + (pg + 1) + ")";
					}
				} else {
					t1 = AppUtils.getOrdinal(FSRecycleImageActivity.this, Integer.parseInt(p[0]));
					if (p.length > 1) {
						pg = Integer.parseInt(p[1]);
						t1 = t1 + ImageViewView.partLabel(pg);
					}
				}
				textView.setText(t1);
			}
			return rowView;
		}
	}

	static class ViewHolder {
		ImageView thumb;

		TextView label;

		public ViewHolder(ImageView imgView, TextView txtView) {
			thumb = imgView;
			label = txtView;
		}
	}

	/**
	 * Set on the header only in the collapsed state, so tapping the header then closes the panel.
	 */
	final View.OnClickListener closeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cls(null);
		}
	};

	/**
	 * Setting hideTime to -1 ends the polling loop before the activity finishes.
	 */
	public void cls(View v) {
		hideTime = -1;
		finish();
	}

	/**
	 * Last position sent to the viewer, or -1 if none. onPause hands it back through goToPage.
	 */
	int shownPosition = -1;
	/**
	 * Posted to the UI thread by the polling loop. It reads currentPage when it runs, not when it
	 * is posted.
	 */
	Runnable pageUpdater = new Runnable() {

		@Override
		public void run() {
			showPage(currentPage);
		}

	};

	/**
	 * Synchronized with setPendingPage and the wheel listener, so a seek never sees a half-updated
	 * pick. A repeated position returns early, so the loop posting every 100 ms seeks only when
	 * the pick changes.
	 */
	private synchronized void showPage(int pos) {
		if (shownPosition == pos) {
			return;
		}
		viewer.seekTo(pos);
		updatePageLabel(pos);
		// The label index is mapped through pageIndexForMode, using the viewer's page-count mode.
		detailName.setText(viewer.getPageLabel(ImageRecycleViewActivity.pageIndexForMode(viewer.getPageCount(), pos)));
		shownPosition = pos;
	}

	/**
	 * Backing list shared with BookmarkAdapter. bookmarkIndex is the highlighted row and the entry
	 * that loadBookmarks parses.
	 */
	ArrayList<BookmarkEntry> bookmarks = new ArrayList<BookmarkEntry>();
	int bookmarkIndex;

	/**
	 * Builds the header animation once, lazily, from the preview's measured height. The space view
	 * either fills the preview area (collapsed, ▲) or shrinks to status-bar height (expanded, ▼),
	 * following the low byte of expandInfo.
	 */
	void setupCollapse() {
		if (collapseAnimation == null) {
			int imageHeight = preview.getHeight(), statusBarHeight = (int) getResources().getDimension(R.dimen.maru_status_height);
			// When the status bar is hidden, 1 is the small end of the animation. Otherwise the
			// status bar height is added to the tall end, so the space covers both.
			if ((MainActivity.statusBar & 0xff) == 0) {
				statusBarHeight = 1;
			} else {
				imageHeight += statusBarHeight;
			}
			ViewGroup.LayoutParams lp = spaceView.getLayoutParams();
			if ((MainActivity.expandInfo & 0xff) == 0) {
				lp.height = imageHeight;
				addBookButton.setVisibility(View.INVISIBLE);
				sortButton.setVisibility(View.INVISIBLE);
				collapseButton.setText(getString(R.string.bookmark2) + " " + '\u25b2');
				collapseButton.setBackgroundResource(AppUtils.getTriangleBgDrawable());
				bookmarkHead.setBackgroundColor(0);
				bookmarkHead.setOnClickListener(closeListener);
			} else {
				lp.height = statusBarHeight;
				collapseButton.setText(getString(R.string.bookmark2) + " " + '\u25bc');
				bookmarkHead.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
				bookmarkHead.setOnClickListener(null);
				if (menuMode) {
					bookmarkFoot.setVisibility(View.GONE);
				}
			}
			spaceView.setLayoutParams(lp);
			// Animates the space view between the two heights. The finish callback reads
			// expandInfo, which expand has already flipped, to set the arrow, buttons and header
			// click for the new state.
			collapseAnimation = new HeightAnimation(spaceView, 300, imageHeight, statusBarHeight) {
				@Override
				public void onAnimationFinished() {
					if ((MainActivity.expandInfo & 0xff) > 0) {
						collapseButton.setText(getString(R.string.bookmark2) + " " + '\u25bc');
						addBookButton.setVisibility(View.VISIBLE);
						sortButton.setVisibility(View.VISIBLE);
						bookmarkHead.setOnClickListener(null);
					} else {
						collapseButton.setText(getString(R.string.bookmark2) + " " + '\u25b2');
						collapseButton.setBackgroundResource(AppUtils.getTriangleBgDrawable());
						bookmarkHead.setBackgroundColor(0);
						addBookButton.setVisibility(View.INVISIBLE);
						sortButton.setVisibility(View.INVISIBLE);
						bookmarkHead.setOnClickListener(closeListener);
					}
					bookmarkHead.invalidate();
				}
			};
		}
	}

	String pendingName;

	/**
	 * Settings must load before the static flags are read. If the chosen viewer instance is gone,
	 * the activity finishes before inflating any view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainActivity.initScreenSize(this);
		SharedPreferences sp = getSharedPreferences("guelga-pref", MODE_PRIVATE);
		MainActivity.loadSettings(sp);
		className = getIntent().getStringExtra("class");
		if ("ImageRecycleViewHorizontal".equals(className)) {
			viewer = ImageRecycleViewHorizontal.currentInstance;
			if (viewer == null) {
				finish();
				return;
			}
		} else {
			viewer = ImageRecycleViewActivity.instance;
			if (viewer == null) {
				finish();
				return;
			}
		}
		AppUtils.applyTheme(this, true);
		// The layout is chosen by fileSystemType; mode 2 uses the number-pad layout.
		setContentView(MainActivity.fileSystemType != 2 ? R.layout.fastseekactivity2 : R.layout.fastseekactivity2_no);
		preview = (FSImageView) findViewById(R.id.preview);
		fastSeekTitle = (TextView) findViewById(R.id.fastseektitle);
		fastSeekTitle2 = (TextView) findViewById(R.id.fastseektitle2);
		detailName = (TextView) findViewById(R.id.detailname);
		bookmarkHead = findViewById(R.id.bookmark_head);
		bookmarkFoot = findViewById(R.id.bookmark_foot);
		collapseButton = (Button) bookmarkHead.findViewById(R.id.collaps);
		addBookButton = (Button) bookmarkHead.findViewById(R.id.addbook);
		sortButton = (Button) bookmarkHead.findViewById(R.id.sortbook);
		bookmarkView = findViewById(R.id.bookmark);
		spaceView = findViewById(R.id.space);
		bookmarkFoot.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
		menusView = findViewById(R.id.menus);
		menuMode = getIntent().getBooleanExtra("menu", false);
		if (menuMode) {
			bookmarkHead.setVisibility(View.GONE);
			menusView.setVisibility(View.VISIBLE);
			// When bits 8–15 of menuButton equal 3, the slide button replaces the invert button.
			if (((MainActivity.menuButton >> 8) & 0xff) == 3) {
				findViewById(R.id.invertId).setVisibility(View.GONE);
				findViewById(R.id.slideId).setVisibility(View.VISIBLE);
			}
		}
		decorView = getWindow().getDecorView();
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Bit 0x2 is SYSTEM_UI_FLAG_HIDE_NAVIGATION. When the system clears it, the listener
			// sets the immersive sticky flags again, so the navigation bar hides once more.
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & 0x2) == 0) {
							decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}

		adBox = (ViewGroup) findViewById(R.id.adbox);

		if (MainActivity.adMode == 1) {
			adBox.setVisibility(View.VISIBLE);
		}
		// Read before loadBookmarks, which builds the preference key from it.
		filePath = getIntent().getStringExtra("file");

		// Returning true consumes the long press, so no item click follows it.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showBookmarkMenu((BookmarkEntry) parent.getItemAtPosition(position));
				return true;
			}
		});

		loadBookmarks(sp);
	}

	/**
	 * Created as the activity is constructed, so the runnables it posts run on the UI thread.
	 */
	Handler handler = new Handler();

	/**
	 * A first tap selects a bookmark and moves the preview to it. A tap on the row that is already
	 * selected jumps the viewer there through goTo.
	 */
	@Override
	protected void onListItemClick(final ListView l, final View row, int position, long id) {
		if (bookmarkIndex == position) {
			goTo(null);
			return;
		}
		// Other visible rows are restyled now. The tapped row is highlighted in the posted
		// runnable, after the list has handled the click.
		resetBookmarkHighlight(l, row);

		BookmarkEntry entry = (BookmarkEntry) l.getItemAtPosition(position);
		String ord = entry.getTag();
		// Same parsing as loadBookmarks: the text after the first comma is "page[:sub]", with a
		// one-based page.
		ord = ord.substring(ord.indexOf(',') + 1);
		bookmarkIndex = position;
		String p[] = ord.split(":");
		bookmarkPage = Integer.parseInt(p[0]) - 1;
		if (p.length > 1) {
			subPage = Integer.parseInt(p[1]);
		} else {
			subPage = 0;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				ViewHolder holder = (ViewHolder) row.getTag();
				if ((MainActivity.showLast & 0xff00) == 256) {
					holder.thumb.setImageResource(R.drawable.bookmark_act_black);
					holder.label.setTextColor(0xff000000);
				} else {
					holder.thumb.setImageResource(R.drawable.bookmark_act);
					holder.label.setTextColor(0xffffd387);
				}
				holder.label.setTypeface(MainActivity.boldTypeface);
				preview.setPosition(bookmarkPage, subPage);
			}
		});
	}

	/**
	 * Covers only the rows now on screen. Rows scrolled off are restyled by getView against
	 * bookmarkIndex when they are bound again.
	 */
	private void resetBookmarkHighlight(final ListView l, final View skip) {
		for (int i = 0, s = l.getChildCount(); i < s; i++) {
			View v = l.getChildAt(i);
			if (v != skip) {
				ViewHolder h = (ViewHolder) v.getTag();
				if ((MainActivity.showLast & 0xff00) == 256) {
					h.thumb.setImageResource(R.drawable.bookmark2white);
					h.label.setTextColor(0xff000000);
				} else {
					h.thumb.setImageResource(R.drawable.bookmark2);
					h.label.setTextColor(0xffffffff);
				}
				h.label.setTypeface(MainActivity.regularTypeface);
			}
		}
	}

	/**
	 * A hideTime of 0 keeps the polling loop alive but idle. The viewer gets the last position
	 * this panel showed.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideTime = 0;
		viewer.goToPage(shownPosition);
	}

	/**
	 * Each resume applies the viewer's orientation and brightness and runs refresh, which rebuilds
	 * the controls and starts the polling task. Any exception is sent as an error mail.
	 */
	@Override
	public void onResume() {
		super.onResume();
		try {
			ActivityBinder.applyOrientation(this, (Activity) viewer);
			AppUtils.setBrightnessSetting(this.getWindow(), MainActivity.brightness);
			if (MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			}
			refresh();
		} catch (Exception e) {
			AppUtils.sendErrorMail(this, AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}

	/**
	 * For content type 2, the bookmark page is turned into a viewer position by countSlices before
	 * the viewer is moved.
	 */
	public void goTo(View v) {
		if (bookmarkPage >= 0) {
			hideTime = -1;
			ImageSource bl = viewer.getContent();
			int pos = bookmarkPage;
			if (bl.getContentType() == 2) {
				SlicedImageSource cs = (SlicedImageSource) bl;
				pos = cs.countSlices(bookmarkPage, false);
			}
			viewer.setViewSize(pos, subPage);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideTime = -1;
		if (adController != null) {
			adController.stop();
			adController = null;
		}
	}

	/**
	 * Toggles the header. Only the low byte of expandInfo holds the state; the other bits are
	 * kept. Before expanding, the collapse button's width is fixed so it keeps its size when its
	 * background is removed.
	 */
	public void expand(View v) {
		if ((MainActivity.expandInfo & 0xff) > 0) {
			collapseAnimation.setDirection(1);
			spaceView.startAnimation(collapseAnimation);
			MainActivity.expandInfo &= 0xffffff00;
		} else {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) collapseButton.getLayoutParams();
			lp.width = collapseButton.getWidth();
			collapseButton.setLayoutParams(lp);
			collapseButton.setBackgroundResource(0);
			bookmarkHead.setBackgroundColor(AppUtils.getTransparentBgColor(getResources()));
			collapseAnimation.setDirection(0);
			spaceView.startAnimation(collapseAnimation);
			MainActivity.expandInfo &= 0xffffff00;
			MainActivity.expandInfo |= 1;
		}
	}

	/**
	 * The ad runs only while the window has focus and is released when focus is lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			startAd();
		} else {
			if (adController != null) {
				adController.stop();
				adController = null;
			}
		}
	}

	/**
	 * Any running banner is stopped before a new one is obtained, so only one is active.
	 */
	public void startAd() {
		if (adController != null) {
			adController.stop();
		}
		if (MainActivity.adMode == 1) {
			adController = AdBanner.obtain(this, adBox, true);
			adController.hide();
		}
	}

	/**
	 * The timestamp debounces seeking: the loop acts only once more than 100 ms have passed since
	 * the last pick, so a drag seeks after it pauses.
	 */
	private synchronized void setPendingPage(int pos) {
		currentPage = pos;
		hideTime = System.currentTimeMillis();
	}

	long hideTime;

	/**
	 * The percentage is truncated to one decimal. For i = 4 and pageCount = 7, 5*1000/7 = 714,
	 * which shows as 71.4. The last page is always shown as 100%.
	 */
	private void updatePageLabel(int i) {
		if (pageCount == 0) {
			fastSeekTitle.setText(getString(R.string.fastseek) + " 0%");
		} else if (i + 1 != pageCount) {
			float percent = (i + 1) * 1000 / pageCount / 10.0f;
			fastSeekTitle.setText(getString(R.string.fastseek) + " " + percent + "%");
		} else {
			fastSeekTitle.setText(getString(R.string.fastseek) + " 100%");
		}
		// A viewer page count above 2 means a two-page mode: mode 3 labels odd i as R, others as
		// L. For i = 5 in mode 3 the pair is 3R, shown as "6(3R)/n" with the number pad and as
		// "3R/" plus half the page count otherwise.
		if (viewer.getPageCount() > 2) {
			boolean b = (i % 2) > 0;
			if (MainActivity.fileSystemType == 2) {
				if (viewer.getPageCount() == 3) {
					fastSeekTitle2.setText(new StringBuilder().append(i + 1).append('(').append((i / 2) + 1).append(b ? 'R' : 'L').append(")/")
							.append(pageCount));
				} else {
					fastSeekTitle2.setText(new StringBuilder().append(i + 1).append('(').append((i / 2) + 1).append(b ? 'L' : 'R').append(")/")
							.append(pageCount));
				}
			} else {
				if (viewer.getPageCount() == 3) {
					fastSeekTitle2.setText(new StringBuilder().append((i / 2) + 1).append(b ? "R" : "L").append("/").append(pageCount / 2));
				} else {
					fastSeekTitle2.setText(new StringBuilder().append((i / 2) + 1).append(b ? "L" : "R").append("/").append(pageCount / 2));
				}
			}
		} else {
			fastSeekTitle2.setText(new StringBuilder().append(i + 1).append('/').append(pageCount));
		}
		// pageView is set only by showInfoHeader, so the header copy updates only after that has
		// run.
		if (pageView != null) {
			pageView.setText(fastSeekTitle2.getText());
		}
	}

	/**
	 * Returns an action code to the caller and closes; the same pattern is used by the other show
	 * methods below.
	 */
	public void showOrient(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 5);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showInvert(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 3);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showPageOrder(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 4);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showMore(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 10);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showSlide(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 12);
		setResult(RESULT_OK, intent);
		finish();
	}

	public void showCropImage(View v) {
		Intent intent = new Intent();
		intent.putExtra("action", 2);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Finishes first, then opens the settings screen for the viewer class;
	 * ImageRecycleViewActivity is used when no class was given.
	 */
	public void showSettings(View v) {
		finish();
		MainActivity.startPrefActivity(this, className != null ? className : "ImageRecycleViewActivity");
	}

	/**
	 * Leaves menu mode and shows the bookmark header and footer.
	 */
	public void showImageSearch2(View v) {
		bookmarkHead.setVisibility(View.VISIBLE);
		bookmarkFoot.setVisibility(View.VISIBLE);
		menusView.setVisibility(View.GONE);
	}

	/**
	 * Opens the help page in a browser, with no transition animation.
	 */
	public void goHelp(View v) {
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/guide/221822584197"));
		browser.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(browser);
	}

	/**
	 * Opens the action menu for the entry at bookmarkIndex, or shows a toast if there are no
	 * bookmarks.
	 */
	void openFirstBookmark() {
		if (bookmarks.size() == 0) {
			Toast.makeText(this, R.string.nobookmark, Toast.LENGTH_SHORT).show();
			return;
		}
		if (bookmarkIndex < bookmarks.size()) {
			showBookmarkMenu(bookmarks.get(bookmarkIndex));
		}
	}

	// info header with time, page, file name and battery, shown when the status bar is hidden
	void showInfoHeader() {
		// Runs only when the status bar is hidden (low byte of statusBar is 0). It assigns
		// pageView, which updatePageLabel then keeps in step.
		if ((MainActivity.statusBar & 0xff) == 0) {
			View head = findViewById(R.id.ihead);
			TextView timeView = (TextView) head.findViewById(R.id.itime);
			pageView = (TextView) head.findViewById(R.id.ipage);
			pageView.setText(viewer.getPageTitle(8));
			TextView fileView = (TextView) head.findViewById(R.id.ifile);
			timeView.setText(AppUtils.createDateFormat().format(new Date()));
			fileView.setText(viewer.getContent().getName());
			((ImageView) head.findViewById(R.id.ibattery)).setImageBitmap(IconBitmaps.batteryBitmap(this));
			head.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * pageCount is the viewer's loaded count. fileSystemType picks the control: 2 the number pad,
	 * 1 the wheel, 3 the wheel and the seek bar, anything else the seek bar.
	 */
	private void refresh() {
		pageCount = viewer.getLoadedCount();
		currentPage = viewer.getCurrentPosition();
		updatePageLabel(currentPage);
		int pos = ImageRecycleViewActivity.pageIndexForMode(viewer.getPageCount(), currentPage);
		detailName.setText(viewer.getPageLabel(pos));
		if (MainActivity.fileSystemType == 2) {
			GridView grid = (GridView) findViewById(R.id.gridview2);
			grid.setAdapter(new FSImageActivity.NumberPadAdapter(this) {
				@Override
				public void onKeyPressed(android.widget.Button key) {
					onKeypad(key);
				}
			});
			numberView = (TextView) findViewById(R.id.number);
			numberView.setTypeface(null, Typeface.BOLD);
		} else if (MainActivity.fileSystemType == 1) {
			setupWheel();
		} else {
			if (MainActivity.fileSystemType == 3) {
				setupWheel();
			}
			setupSeekBar();
		}
		// The number pad calls showPage directly, so only the other modes start the polling loop.
		if (MainActivity.fileSystemType != 2) {
			AppUtils.executeAsync(new Runnable() {
				@Override
				public void run() {
					// Runs until hideTime drops below zero. It checks every 100 ms and posts
					// pageUpdater once a pick is older than 100 ms.
					while (hideTime >= 0) {
						if ((currentPage >= 0) && (hideTime > 0) && (System.currentTimeMillis() - hideTime > 100)) {
							runOnUiThread(pageUpdater);
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
				}
			}, this);
		}
	}

	// number pad input, used when fileSystemType == 2
	void onKeypad(android.widget.Button key) {
		if (numberView != null) {
			String label = key.getText().toString();
			CharSequence num = numberView.getText();
			if (label.equals("C")) {
				if (num.length() <= 0)
					return;
				// The text size goes back to normal once fewer than 8 digits remain; it shrinks
				// above 7 digits.
				if (num.length() - 1 < 8) {
					numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
				}
				numberView.setText(num.subSequence(0, num.length() - 1));
			} else if (label.equals("Go") || label.equals("G")) {
				if (num.length() <= 0)
					return;
				int pageNum = Integer.parseInt(num.toString());
				if (pageNum <= 0)
					return;
				// Numbers past pageCount only show a toast. The field is cleared either way.
				if (pageNum > pageCount) {
					Toast.makeText(this, R.string.outofrange, Toast.LENGTH_SHORT).show();
				} else {
					showPage(pageNum - 1);
				}
				numberView.setText("");
			} else {
				num = num.toString() + label.toString();
				if (num.length() < 10) {
					int val = Integer.parseInt(num.toString());
					if (val > 0) {
						if (num.length() > 7) {
							numberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
						}
						numberView.setText(num);
					}
				}
			}
		}
	}

	/**
	 * The maximum is pageCount - 1, so progress is a zero-based page. Only moves made by the user
	 * set the pending page, and they are copied to the wheel.
	 */
	void setupSeekBar() {
		fastSeekBar = (SeekBar) findViewById(R.id.fastseek);
		fastSeekBar.setVisibility(View.VISIBLE);
		fastSeekBar.setMax(pageCount - 1);
		fastSeekBar.setProgress(currentPage);
		fastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					setPendingPage(progress);
					if (fastSeekWheel != null) {
						fastSeekWheel.setCurrentItem(progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Two-page modes show pageCount/2 items per side labelled L/R (mode 3) or R/L (mode 4); other
	 * modes show 1 to pageCount. The item index is used as the page position.
	 */
	void setupWheel() {
		fastSeekWheel = (AbstractWheel) findViewById(R.id.fastseek2);
		fastSeekWheel.setVisibility(View.VISIBLE);
		if (viewer.getPageCount() == 3) {
			wheelAdapter = new antistatic.spinnerwheel.adapters.ArrayWheelAdapter(this, 1, pageCount / 2, new String[] { "L", "R" });
		} else if (viewer.getPageCount() == 4) {
			wheelAdapter = new antistatic.spinnerwheel.adapters.ArrayWheelAdapter(this, 1, pageCount / 2, new String[] { "R", "L" });
		} else {
			wheelAdapter = new antistatic.spinnerwheel.adapters.NumericWheelAdapter(this, 1, pageCount);
		}
		wheelAdapter.setItemResource(R.layout.wheel_text);
		wheelAdapter.setItemTextResource(R.id.text);
		wheelAdapter.setTextSize(18);
		fastSeekWheel.setViewAdapter(wheelAdapter);
		fastSeekWheel.setCurrentItem(currentPage);
		fastSeekWheel.addChangingListener(new antistatic.spinnerwheel.OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				// Locks like setPendingPage. The seek bar update is not from the user, so its
				// listener does not send the value back.
				synchronized (FSRecycleImageActivity.this) {
					setPendingPage(newValue);
					if (fastSeekBar != null) {
						fastSeekBar.setProgress(newValue);
					}
				}
			}
		});
	}

	/**
	 * Works only for archives and PDFs. With one visible title, that title is the tag. With
	 * several, the user chooses, unless all titles map to the same content page, in which case the
	 * first is used. With none, nothing happens.
	 */
	public void addbook(View v) {
		if (!AppUtils.isArchiveOrPdf(AppUtils.getFileExtensionLower(viewer.getContent().getName()))) {
			new ShowAgainDialog(this, getString(R.string.info), getString(R.string.notzip), false, false).getIndex();
			return;
		}
		final String[] titles = viewer.getPageTitles();
		String tag;
		if (titles.length == 1) {
			tag = titles[0];
		} else if (titles.length > 1) {
			String[] name = new String[titles.length];
			HashSet<ContentPage> unique = new HashSet<ContentPage>();
			ImageSource bl = viewer.getContent();
			for (int i = 0; i < titles.length; i++) {
				name[i] = FSImageActivity.formatBookmark(this, titles[i], 1);
				int pageNo = Integer.parseInt(titles[i].split(":")[0]);
				unique.add(bl.copyPosition(pageNo));
			}
			if (unique.size() == 1) {
				tag = titles[0];
			} else {
				new ChoiceDialog(FSRecycleImageActivity.this, getString(R.string.addbookmark3), name, 0) {
					@Override
					public void onItemSelected() {
						openBookmarkString(titles[selectedPosition]);
					}
				}.show();
				return;
			}
		} else {
			return;
		}
		openBookmarkString(tag);
	}

	/**
	 * Parses "page[:sub]". When copyPosition finds a content page, its index and title come from
	 * the delegate source; otherwise the title comes from positionAt. postProcess reloads the list
	 * after the dialog.
	 */
	private void openBookmarkString(String bookmarkString) {
		ContentPage pg;
		int page;
		ImageSource bl = viewer.getContent();
		String[] children = bookmarkString.split(":");
		int pageNo = Integer.parseInt(children[0]);
		pg = bl.copyPosition(pageNo);

		int subPage = children.length > 1 ? Integer.parseInt(children[1]) : 0;
		Runnable postProcess = new Runnable() {
			@Override
			public void run() {
				SharedPreferences sp = getSharedPreferences("guelga-pref", MODE_PRIVATE);
				loadBookmarks(sp);
			}
		};
		page = pageNo;
		String tag = "";
		if (pg != null) {
			ImageSource contentObj = bl.getDelegate();
			page = contentObj.indexOf(pg);
			tag = contentObj.getPageTitle(pg);
		} else {
			tag = bl.getPageTitle(bl.positionAt(page));
		}
		ImageViewView.showBookmarkDialog(this, bl.getUri(), tag, page, subPage, postProcess);
	}

	/**
	 * Type 1 entries offer to add a name; others offer to rename. The second choice deletes. After
	 * a delete the selection resets to 0; a rename sets pendingName so the reload selects the
	 * renamed entry.
	 */
	void showBookmarkMenu(final BookmarkEntry o) {
		AppUtils.vibrateShort(this);
		String[] caption;
		final int type = o.getType();
		if (type == 1) {
			caption = new String[] { getString(R.string.addname2bm), getString(R.string.deletebm) };
		} else {
			caption = new String[] { getString(R.string.rename2bm), getString(R.string.deletebm) };
		}
		new ChoiceDialog(FSRecycleImageActivity.this, getString(R.string.selectact), caption, -1) {
			@Override
			public void onItemSelected() {
				File parent = new File(filePath);
				if (selectedPosition == 1) {
					RecentFragment.confirmDeleteBookmark(FSRecycleImageActivity.this, o, parent, type, new Runnable() {
						@Override
						public void run() {
							bookmarkIndex = 0;
							SharedPreferences sp = getSharedPreferences("guelga-pref", MODE_PRIVATE);
							loadBookmarks(sp);
						}
					});

				} else {
					RecentFragment.NameCallback callback = new RecentFragment.NameCallback() {
						@Override
						public void onNameSet(String name) {
							pendingName = name;
							SharedPreferences sp = getSharedPreferences("guelga-pref", MODE_PRIVATE);
							loadBookmarks(sp);
						}
					};
					RecentFragment.showAddBookmark(FSRecycleImageActivity.this, o, parent, type,
							FSRecycleImageActivity.this.getString(type == 1 ? R.string.addname2bm : R.string.rename2bm), callback);
				}
			}
		}.show();
	}

	/**
	 * The sort choice lives in bits 16–23 of showProgress. Choosing a new one updates those bits,
	 * reloads the list, and saves settings; picking the current one changes nothing.
	 */
	public void sortbook(View v) {
		final String[] items = { getString(R.string.sort_add), getString(R.string.bm_pos_up2), getString(R.string.bm_name_up2) };
		final int bmSortConf = (MainActivity.showProgress >> 16) & 0xff;
		new ChoiceDialog(FSRecycleImageActivity.this, getString(R.string.bmsort), items, bmSortConf) {
			@Override
			public void onItemSelected() {
				if (selectedPosition != bmSortConf) {
					MainActivity.showProgress = (MainActivity.showProgress & 0xff00ffff) | (selectedPosition << 16);
					SharedPreferences sp = getSharedPreferences("guelga-pref", MODE_PRIVATE);
					loadBookmarks(sp);
					MainActivity.saveSettings(FSRecycleImageActivity.this);
					if (selectedPosition == 2 && !MainActivity.pendingFlag) {
						MainActivity.pendingFlag = true;
					}
				}
			}
		}.show();
	}
}
