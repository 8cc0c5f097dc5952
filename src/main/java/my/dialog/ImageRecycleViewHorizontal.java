/*
 * Shows the pages of an opened image source in a horizontally scrolling RecyclerView, with a
 * status header, tap, key and wheel paging, an optional timed slideshow and a close flow. onCreate
 * lays out the views, openFile opens the file off the UI thread, and setupContent then attaches
 * ImageAdapter. The adapter decodes the first bound page synchronously and later pages through
 * BitmapLoadTask, keeping only frame sizes in viewCache. A 200 ms thread posts timerTask to
 * refresh the header, advance the slideshow and enforce the idle timeout until finished is set.
 * Most settings and cross-screen state are read and written through static MainActivity fields.
 */
package my.dialog;

import android.view.WindowManager;
import android.content.pm.ActivityInfo;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.os.AsyncTask;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import neo.maruglobal.R;

/**
 * The API 21 target matches onCreate, which shows a toast and finishes at once on anything older
 * than Lollipop, so every later method can use API 21 calls such as isAttachedToWindow and the
 * immersive system UI flags.
 */
@TargetApi(21)
public class ImageRecycleViewHorizontal extends Activity implements ViewerController {
	/**
	 * Assigned in onCreate to the newest instance, so static code elsewhere can reach the viewer
	 * that is currently open.
	 */
	public static ImageRecycleViewHorizontal currentInstance;
	/**
	 * When true, handleStartup clears it and reapplies the nav buttons and page labels; while it
	 * is set, the rating prompt check in handleStartup is skipped.
	 */
	static boolean needsReload;
	/**
	 * Set by the settings screens when the status line changed.
	 */
	static boolean statusChanged;

	/**
	 * Set by the first tickTimer call that finds a countdown armed and cleared by stopSlideshow;
	 * handleStartup and waitAndAutoAdvance start the timer bar only while it is false, so a
	 * slideshow is not started twice.
	 */
	boolean slideRunning;
	/**
	 * True while a countdown is armed; tickTimer does nothing while it is false, which is how a
	 * pause or a finished step stops the advance.
	 */
	boolean slidePending;
	/**
	 * Absolute wall-clock deadline in ms while running, but remaining ms while paused, because
	 * toggleSlidePause subtracts or adds the current time when it switches.
	 */
	long slideDeadline;
	boolean slidePaused;
	
	/**
	 * First visible position captured when the slideshow starts or resumes; tickTimer advances
	 * only while savedFirstPosition + 1 is below the item count and otherwise ends the slideshow
	 * and asks to close.
	 */
	int savedFirstPosition;

	/**
	 * Page to scroll to once the list is built; openFile picks it from the opened state and
	 * setupContent hands its index to setViewSize.
	 */
	ContentPage pendingPosition;
	/**
	 * 1 shows pages left to right and 2 right to left with a reversed layout; openFile and
	 * changeViewMode only ever store 1 or 2, so the doubled item count for 3 and 4 in getItemCount
	 * is not reached from here.
	 */
	int pagingMode;
	/**
	 * Part value handed to setViewSize as its divideMode; 1 or 2 there routes through a
	 * confirmation dialog before scrolling.
	 */
	int pageGap;
	/**
	 * True when the opened state's index is negative; handleStartup clears it and offers to rewind
	 * to the first page.
	 */
	boolean atFirstPage;
	
	private SimpleDateFormat timeFormat;

	/**
	 * Pixels reserved under each image for its page title: zero when any bit of the second
	 * statusBar byte is set, otherwise 3 dp plus the row text size, and sizeImage subtracts it
	 * from the image height.
	 */
	int labelHeight;
	/**
	 * Height measured for the ad box in initLayout and passed to AdBanner when startAd builds the
	 * banner.
	 */
	int adHeight;
	ProgressBar timerBar;
	
	/**
	 * Volume-key throttle: -1 while a throttled page step runs, otherwise the uptime of the last
	 * step, compared against a 400 ms window in onKeyDown.
	 */
	long lastKeyTime;
	/**
	 * Uptime of the last touch, key or menu use, checked by timerTask through isTimedOut; onPause
	 * sets it to zero.
	 */
	long lastTouchTime;

	/**
	 * Mouse-wheel step, 50 dp converted to pixels with the display density.
	 */
	int scrollStep;
	
	ImageAdapter adapter;
	RecyclerView recyclerView;

	TextView timeText;
	TextView pageText;
	TextView fileNameText;
	ImageButton menuButtonBottom;
	ImageButton menuButtonTop;
	ViewGroup adContainer;
	View header;
	View keyboardDummy;
	ImageView batteryImage;

	LinearLayoutManager layoutManager;
	ImageSource content;
	Bitmap batteryBitmap;

	float density;
	int touchSlop;

	/**
	 * Set by reopenMe; the next onPause clears it and closes the content when its type is 11.
	 */
	boolean reopenRequested;
	/**
	 * True when the intent says the user already unlocked or no lock password exists; otherwise
	 * onResume starts the lock screen and a RESULT_OK for request 100 sets it.
	 */
	boolean unlockedOrFirst;
	/**
	 * Copied from the opened state's reopen flag; while true, handleStartup and showModeDialog
	 * skip the page-order dialog.
	 */
	boolean continueFlag;
	boolean fromMain;
	boolean fromLauncher;
	
	/**
	 * Mirrors the latest onWindowFocusChanged value; focusedOnce stays true after the first gain
	 * and ends the orientation wait in onCreate early.
	 */
	boolean hasWindowFocus;
	boolean focusedOnce;
	boolean nextFlag;

	/**
	 * Page to offer in the reopen prompt, or -1 for no prompt; openFile sets it only when the
	 * saved page differs from the page being opened, and showReopenPrompt resets it to -1.
	 */
	int lastFileIndex;
	int lastFileOffset;
	
	/**
	 * Once true, handleStartup skips its whole prompt chain, so at most one startup prompt is
	 * shown per activity.
	 */
	boolean startupPromptsShown;
	/**
	 * Set when focus arrives before openFile has produced content; setupContent then runs
	 * handleStartup itself.
	 */
	boolean pendingStartup;
	/**
	 * Last text written to the time view, so updateStatusLine calls setText only when the text
	 * changes.
	 */
	String lastStatusText;
	/**
	 * Size of the RecyclerView, read on the first bind with a zero width and then used for every
	 * decode and for image sizing.
	 */
	int viewWidth;
	int viewHeight;
	/**
	 * Set by showErrorView; binds then show only the no-image message and page labels become "-/-"
	 * or "-%".
	 */
	boolean noImageMode;
	
	/**
	 * Ends the 200 ms timer thread loop; set by onDestroy and by the idle timeout in timerTask.
	 */
	boolean finished;
	
	/**
	 * Window decor view; its width is passed to every menu and settings activity opened from here.
	 */
	View decorView;
	
	AdBanner adManager;
	/**
	 * Receives the sticky battery broadcast, stores level, scale and status in static MainActivity
	 * fields, and sets selectionMode so the next updateStatusLine redraws the battery icon and
	 * clears the flag.
	 */
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent batteryIntent) {
			if (batteryIntent != null) {
				int level = batteryIntent.getIntExtra("level", 0);
				MainActivity.lastSortM = batteryIntent.getIntExtra("scale", 0);
				int status = batteryIntent.getIntExtra("status", 0);
				MainActivity.selectionMode = true;
				MainActivity.lastSortL = level;
				MainActivity.lastSortK = status;
			}
		}
	};
	boolean helpMode;
	/**
	 * Set when finishWithFile is asked to save the file as recent; getRecentPath then records the
	 * last item, and onDestroy passes the content URI to ActivityBinder.deleteFileFromUri.
	 */
	boolean openedNext;
	/**
	 * Set when finishWithFile is called without saving as recent; getRecentPath then records
	 * position 0.
	 */
	boolean reopenFlag;
	/**
	 * Slideshow on or off: starts true when the intent's autonext extra is 4, and is cleared
	 * whenever a menu, dialog, pause of the activity or the end of the list stops the slideshow.
	 */
	boolean autoNext;
	// guards against showing the close prompt twice
	boolean closing;
	private Date currentDate = new Date();
	String currentPageLabel = "";
	/**
	 * Set after DeleteCheckRunnable succeeds and passed to buildLastInfo when the recent entry is
	 * recorded.
	 */
	boolean reservedRss;
	/**
	 * Position to frame map holding sizes only, because each bitmap reference is dropped before
	 * insertion; it is synchronized since preloadUpTo fills it from a background thread while
	 * binds read it on the UI thread.
	 */
	Map<Integer, ImageSource.ImageFrame> viewCache
		= Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Posted to the UI thread every 200 ms by the thread started in setupContent, so header
	 * updates, slideshow ticks and the timeout check all run on the UI thread.
	 */
	final Runnable timerTask = new Runnable() {
		@Override
		public void run() {
			updateStatusLine();
			if (autoNext) {
				tickTimer();
			}
			// An idle timeout ends the viewer and sets finished, which also stops the thread that
			// posts this task.
			if (ImageViewActivity.isTimedOut(lastTouchTime)) {
				Toast.makeText(ImageRecycleViewHorizontal.this, R.string.timerfinish, Toast.LENGTH_SHORT).show();
				finish();
				finished = true;
			}
		}
	};
	/**
	 * Color filters are built lazily by setVolumeFilter on first use and reused for every later
	 * page.
	 */
	private ColorFilter inverseFilter;
	private ColorFilter grayscaleFilter;
	private ColorFilter dimFilter;
	private ColorFilter darkenFilter;
	private ColorFilter grayFilter;

	private void hideNavButtons() {
		menuButtonTop.setVisibility(View.GONE);
		menuButtonBottom.setVisibility(View.GONE);
	}

	/**
	 * Runs on each window focus gain, and once from setupContent when focus came before the
	 * content. The if-else chain shows at most one prompt in priority order: text-viewer offer,
	 * mode dialog, rewind offer, page order, reopen prompt, rating check or an unsupported-mode
	 * notice. Because startupPromptsShown is forced true after the chain, it never repeats; the
	 * reload and slideshow steps after it run on every call.
	 */
	private void handleStartup() {
		if (!startupPromptsShown) {
			// A source with no images, opened other than from the launcher, offers the text
			// viewer: getCurrentPath returns the path with force-textviewer set, and getUri
			// finishes only when noClicked is set.
			if (noImageMode && content.isReady() && !fromLauncher) {
				startupPromptsShown = true;
				new ShowAgainDialog(ImageRecycleViewHorizontal.this, getString(R.string.guide),
						getString(R.string.launchastext), getString(R.string.textviewer),
						getString(R.string.closefile)) {
					@Override
					public void getUri() {
						if (noClicked) {
							finish();
						}
					}

					@Override
					public void getCurrentPath() {
						Intent it = new Intent();
						it.putExtra("file", content.getUri().getPath());
						it.putExtra("force-textviewer", true);
						setResult(Activity.RESULT_OK, it);
						finish();
					}
				}.getIndex();
			} else if ((MainActivity.openPopup & 1) > 0
					&& (MainActivity.openPopup & 0x10) == 0
					|| ((MainActivity.openPopup & 0x10) > 0 && ModeDialog.isAdDue())) {
				startupPromptsShown = true;
				showModeDialog();
			} else if (atFirstPage) {
				atFirstPage = false;
				offerRewindAll();
			} else if (!continueFlag && !nextFlag
					&& (MainActivity.openPopup & 4) > 0) {
				startupPromptsShown = true;
				if (!noImageMode) {
					showOrderDialog();
				}
			} else if (lastFileIndex >= 0) {
				startupPromptsShown = true;
				showReopenPrompt();
			} else if ((byte) MainActivity.division == 0
					|| (byte) MainActivity.division < 3) {
				if (!needsReload && !MainActivity.pendingFlagK) {
					// Records the rating prompt result in both fields so the check runs once per
					// activity and is skipped later while pendingFlagK stays true.
					startupPromptsShown = MainActivity.pendingFlagK = AppUtils.checkRatingPrompt(this);
				}
			} else {
				// Low byte from 3 to 127: a toast names the setting that does not apply here, the
				// crop text for 3 or 4 and the merge text otherwise, then the low byte is cleared
				// and the page-order dialog lets the user pick again.
				int invalidMode = (byte) MainActivity.division;
				startupPromptsShown = true;

				String avail = invalidMode == 3
						|| invalidMode == 4 ? getString(
						R.string.left_right_crop) : getString(R.string.pagemerge);
				Toast.makeText(ImageRecycleViewHorizontal.this,
						getString(R.string.filterlimit2).replace("{0}", avail),
						Toast.LENGTH_SHORT).show();
				MainActivity.division &= 0xffffff00;
				showOrderDialog();
			}

			// A slideshow started from the intent would advance pages behind the prompt, so it is
			// stopped whenever a prompt was shown.
			if (autoNext && startupPromptsShown) {
				stopAutoAdvance();
			}
			startupPromptsShown = true;
		}
		if (needsReload) {
			needsReload = false;

			applyNavButtons();
			refreshVisibleLabels();
		}
		if (autoNext) {
			// Locks the same monitor as waitAndAutoAdvance so two paths cannot both see
			// slideRunning false and start the timer bar twice.
			synchronized (this) {
				if (!slideRunning) {
					saveFirstPosition();
					startTimerBar();
				}
			}
		}
	}

	/**
	 * Runs after openFile has produced content: sets the label height, attaches the adapter and
	 * the touch and scroll listeners, scrolls to the restored page, and starts the timer thread,
	 * in that order, because handleStartup and timerTask read the adapter and layout manager set
	 * up here.
	 */
	private void setupContent() {
		if (!fromMain) {
			MainActivity.lastPromptTime = System.currentTimeMillis();
		}
		// Any bit in the second statusBar byte hides the per-page titles, so no height is reserved
		// for them.
		if ((MainActivity.statusBar & 0x0000FF00) != 0) {
			labelHeight = 0;
		} else {
			labelHeight =  AppUtils.dpToPx(this, 3.0F)
					+ getResources().getDimensionPixelSize(R.dimen.maru_row_text_size);
		}
		adapter = newAdapter();
		recyclerView.setAdapter(adapter);
		recyclerView.addOnItemTouchListener(new GestureTouchListener(ImageRecycleViewHorizontal.this));
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// Recomputes the current page after every scroll so the header page label, and the
				// file name in text display, follow the list.
				int pos = getCurrentPosition();
				if (isTextDisplay()) {
					fileNameText.setText(content.getPageTitle(content.positionAt(pos)));
				}
				showPageLabel(pos, 0, ImageRecycleViewHorizontal.this.pageText, false);
			}
		});
		// An empty or missing source switches to the error view instead of scrolling, and in that
		// case handleStartup is left to the focus callback.
		if (content == null || content.size() == 0) {
			showErrorView();
		} else {
			setViewSize(content.indexOf(pendingPosition), pageGap);
			if (pendingStartup ) {
				pendingStartup = false;
				handleStartup();
			}
		}

		// The timer thread is started whether or not the source has pages; it sleeps 200 ms
		// between posts and exits only once finished is true.
		new Thread() {
			@Override
			public void run() {
				do {
					runOnUiThread(timerTask);
					try {
						Thread.sleep(200);
					} catch (InterruptedException ie) {
					}
				} while (!finished);
			}
		}.start();
	}

	/**
	 * Moves forward by one screen: the last attached child is tested and, while part of it is
	 * hidden, it is re-anchored with a negative offset so the hidden part slides in; only when it
	 * fits is the next item shown, and past the last item the close flow starts. Example in mode 1
	 * with a 3000 px item, a 1080 px list and no gap: visible 0 to 1080 gives offset -1080,
	 * showing 1080 to 2160; the next call gives -(3000-1080) = -1920, aligning the item's right
	 * edge.
	 */
	void scrollForwardOne() {
		int count = layoutManager.getChildCount();
		if (count == 0)
			return;
		View child = layoutManager.getChildAt(count - 1);
		int pos = layoutManager.getPosition(child);
		Rect bounds = new Rect();
		child.getLocalVisibleRect(bounds);
		int width = child.getWidth();
		int spare = recyclerView.getWidth();
		// When any bit in the third byte of lastSortP is set, 20 dp is added to each offset so
		// that many pixels of the previous screen stay in view.
		int itsGap  = (MainActivity.lastSortP & 0xff0000) != 0 ? AppUtils
				.dpToPx(ImageRecycleViewHorizontal.this, 20.0F) : 0;
		if (pagingMode == 2) {
			// Mode 2 reads the visible rect's left edge instead of the right, since pages there
			// run right to left.
			if (bounds.left != 0) {
				layoutManager.scrollToPositionWithOffset(pos,
						bounds.left - spare <= 0 ? -(width - spare) : itsGap - (width - bounds.left));
			} else if (pos + 1 < adapter.getItemCount()) {
				layoutManager.scrollToPositionWithOffset(pos + 1, 0);
				if (autoNext) {
					restartTimer();
				}
			} else {
				requestClose(true, null);
			}
		} else if (bounds.right != width) {
			layoutManager.scrollToPositionWithOffset(pos,
					bounds.right + spare >= width ? -(width - spare)
							: bounds.left == 0 ? itsGap -bounds.right : itsGap -(bounds.left + spare));
		} else if (pos + 1 < adapter.getItemCount()) {
			layoutManager.scrollToPositionWithOffset(pos + 1, 0);
			if (autoNext) {
				restartTimer();
			}
		} else {
			requestClose(true, null);
		}
	}
	
	/**
	 * Pausing turns the deadline into remaining ms and disarms the countdown; resuming turns it
	 * back and re-reads the first visible page. Example: deadline 10000 at time 7000 is stored as
	 * 3000, and resuming at time 20000 gives 23000, so the page keeps its 3 s.
	 */
	private void toggleSlidePause() {
		if (!slidePaused) {
			slidePending = false;
			slidePaused = true;
			if ((MainActivity.lastSortP & 0xff) > 0) {
				Toast.makeText(
						ImageRecycleViewHorizontal.this, R.string.slide_pause, Toast.LENGTH_SHORT)
						.show();
			}
			slideDeadline -= System.currentTimeMillis();
		} else {
			slideDeadline += System.currentTimeMillis();
			savedFirstPosition = getVisiblePositions()[0];

			slidePending = true;
			slidePaused = false;
		}
	}

	/**
	 * Watches touches before the list handles them: a drag beyond touchSlop pauses a running
	 * slideshow, and a single tap is consumed to open the menu, pause or resume the slideshow, or
	 * page by screen half; onTouchEvent is empty because every tap is handled during interception.
	 */
	class GestureTouchListener implements RecyclerView.OnItemTouchListener {
		PointF downPoint = new PointF();
		GestureDetector gestureDetector;

		public GestureTouchListener(Context context) {
			this.gestureDetector = new GestureDetector(context,
					new GestureDetector.SimpleOnGestureListener() {
						@Override
						public boolean onSingleTapUp(MotionEvent event) {
							return true;
						}
					});
		}

		@Override
		public void onTouchEvent(RecyclerView recyclerView,
					  MotionEvent motionEvent) {
		}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		}

		@Override
		public boolean onInterceptTouchEvent(RecyclerView recyclerView,
						 MotionEvent motionEvent) {
			// Every intercepted event counts as activity for the idle timeout checked by
			// timerTask.
			lastTouchTime = SystemClock.uptimeMillis();
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				downPoint.set(motionEvent.getX(), motionEvent.getY());
			} else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				if (Math.abs(motionEvent.getX() - downPoint.x) > touchSlop
						|| Math.abs(motionEvent.getY() - downPoint.y) > touchSlop) {
					if (autoNext && !slidePaused) {
						toggleSlidePause();
					}
				}
			}
			// The detector reports true on the up event of a single tap, because onSingleTapUp is
			// the only callback overridden to return true.
			if (gestureDetector.onTouchEvent(motionEvent)) {
				int w = recyclerView.getWidth();
				int h = recyclerView.getHeight();
				int x = (int) motionEvent.getX();
				int y = (int) motionEvent.getY();
				if ((MainActivity.menuButton & 0xff) == 4) {
					// a tap in the middle third opens the menu
					if (h / 3 <= y && y <= 2 * h / 3
							&& w / 3 <= x && x <= 2 * w / 3) {
						showViewMenu(false);
						return true;
					}
					if (autoNext) {
						toggleSlidePause();
						return true;
					}
					// With paging bit 0x2 clear the tap is still consumed, so taps never reach the
					// items, but no page turn happens.
					if ((MainActivity.paging & 2) == 0) {
						return true;
					}
					// In right-to-left mode the right half steps back and the left half steps
					// forward; in other modes it is the reverse.
					if (pagingMode == 2) {
						if (x >= w / 2) {
							scrollBackOne();
							return true;
						} else if (x < w / 2) {
							scrollForwardOne();
							return true;
						}
					} else {
						if (x < w / 2) {
							scrollBackOne();
							return true;
						} else if (x >= w / 2) {
							scrollForwardOne();
							return true;
						}
					}
				} else {
					if (autoNext) {
						toggleSlidePause();
						return true;
					}
					if ((MainActivity.paging & 2) == 0) {
						return true;
					}
					if (pagingMode == 2) {
						if (x >= w / 2) {
							scrollBackOne();
							return true;
						} else if (x < w / 2) {
							scrollForwardOne();
							return true;
						}
					} else {
						if (x < w / 2) {
							scrollBackOne();
							return true;
						} else if (x >= w / 2) {
							scrollForwardOne();
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	/**
	 * Layout manager whose smooth scroller aligns the target item's start with the list's start on
	 * both axes, since the snap preferences return -1.
	 */
	public class LinearLayoutManagerWithSmoothScroller extends
			LinearLayoutManager {
		RecyclerView.SmoothScroller smoothScroller;

		public LinearLayoutManagerWithSmoothScroller(Context context, int direction, boolean reverseLayout) {
			super(context, direction, reverseLayout);
			smoothScroller = new SmoothScrollerImpl(context);
		}

		@Override
		public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
							  int position) {
			smoothScroller.setTargetPosition(position);
			startSmoothScroll(smoothScroller);
		}

		@Override
		public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
			// An IndexOutOfBoundsException thrown while laying out children is caught and dropped,
			// so such a layout pass ends without children instead of ending the activity.
			try {
				super.onLayoutChildren(recycler, state);
			} catch (IndexOutOfBoundsException  iie) {
			}
		}

		private class SmoothScrollerImpl extends
				androidx.recyclerview.widget.LinearSmoothScroller {
			public SmoothScrollerImpl(Context context) {
				super(context);
			}

			@Override
			public PointF computeScrollVectorForPosition(int targetPosition) {
				return LinearLayoutManagerWithSmoothScroller.this
						.computeScrollVectorForPosition(targetPosition);
			}

			@Override
			protected int getHorizontalSnapPreference() {
				return -1;
			}

			@Override
			protected int getVerticalSnapPreference() {
				return -1;
			}
		}
	}
	
	/**
	 * Binds one page per item: it sizes the ImageView from cached frame sizes, decodes the bitmap,
	 * applies the color filter and shows a text message in place of the image when decoding fails.
	 */
	public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
		/**
		 * Zero until a bind decodes a page synchronously and gets a width back; after that every
		 * bind decodes through BitmapLoadTask, and while it stays zero each bind decodes on the UI
		 * thread.
		 */
		int cachedWidth;
		LayoutInflater inflater = getLayoutInflater();
		int gapPx =  AppUtils.dpToPx(ImageRecycleViewHorizontal.this, 3.0F);
		
		@Override
		public int getItemCount() {
			// Modes 3 and 4 show two items per source page; modes 1 and 2 show one.
			return pagingMode != 3
					&& pagingMode != 4 ? content
					.size() : content.size() * 2;
		}
		
		/**
		 * Sets the image height to the list height minus the title label, and its width from
		 * BitmapLoader.fitWidth using the cached frame size; with no cached frame, as for position
		 * -1, or a zero result, the view takes the full list width. It returns the computed width,
		 * which can be zero even though the view was given the full width.
		 */
		int sizeImage(ImageView img, int pos) {
			ViewGroup.LayoutParams lp = img.getLayoutParams();
			ImageSource.ImageFrame frame = viewCache.get(pos);
			int height = viewHeight - labelHeight;
			int spareX = viewWidth;
			int spareY = viewHeight;
			lp.height = height;
			int w;
			if (frame != null) {
				w = BitmapLoader.fitWidth(frame.width, frame.height, spareX, spareY,
						pagingMode, labelHeight);
				if (w == 0) {
					lp.width = viewWidth;
				} else {
					lp.width = w;
				}
			} else {
				lp.width = w = viewWidth;
			}
			img.setLayoutParams(lp);
			return w;
		}

		void resetImageSize(ImageView img) {
			ViewGroup.LayoutParams lp = img.getLayoutParams();
			lp.height = viewHeight - labelHeight;
			lp.width = viewWidth;
			img.setLayoutParams(lp);
		}
		
		/**
		 * Each call starts a new BitmapLoadTask for the holder and position; the cached flag is
		 * not read.
		 */
		void loadAsync(final ImageViewHolder holder, final int pos, final boolean cached) {
			new BitmapLoadTask(this, pos, holder).execute(0);
		}
		
		@Override
		public void onBindViewHolder(ImageViewHolder holder, final int pos) {
			if (viewWidth == 0) {
				viewWidth = recyclerView.getWidth();
				viewHeight = recyclerView.getHeight();
			}
			if (noImageMode) {
				sizeImage(holder.thumbnail, -1);
				holder.thumbnail.setImageBitmap(null);
				holder.thumbnail.setBackgroundColor(0);
				showMessage(holder, R.string.noimage, 0);
				return;
			}
			holder.subtitleView.setVisibility(View.GONE);
			holder.thumbnail.setBackgroundColor(0);
			if (cachedWidth == 0) {
				ImageSource.ImageFrame frame = content.decodeFrame(content.positionAt(pos), viewWidth, viewHeight, 0);
				int invalidTag = R.string.invalidimage4;
				int helpTag = R.string.image_error4;
				if (frame != null && frame.bitmap != null) {
					// A bitmap whose longer side exceeds ImageViewView's limit is not shown; the
					// view gets full size and the long-image hint.
					if (!isWithinBitmapMax(frame.bitmap)) {
						holder.thumbnail.setImageBitmap(null);
						resetImageSize(holder.thumbnail);
						showLongImageHint(holder);
						return;
					}
					setVolumeFilter(holder.thumbnail, frame.bitmap);
					// The ImageView keeps the bitmap, so the cached frame keeps only its size for
					// sizeImage and preloading.
					frame.bitmap = null;
					viewCache.put(pos, frame);
					int w = sizeImage(holder.thumbnail, pos);
					preloadUpTo(pos);
					cachedWidth = w;
					return;
				} else if (frame != null) {
					holder.thumbnail.setImageBitmap(null);
					sizeImage(holder.thumbnail, pos);
					
					// Code 2 falls through to the generic invalid-image message with its help
					// text, 6 swaps in the PDF library messages, and 3, 5 and 7 show their own
					// message and return.
					if (frame.delay == 2) {
					} else if (frame.delay == 3) {
						showLongImageHint(holder);
						return;
					} else if (frame.delay == 5) {
						showMemoryWarning(holder);
						return;
					} else if (frame.delay == 6) {
						invalidTag = R.string.pdfliberror;
						helpTag = R.string.pdfliberror2;
					} else if (frame.delay == 7) {
						((FileImageSource) content).postWhenReady(
								pos, new Runnable() {
									@Override
									public void run() {
										// The holder may have been recycled for another page by
										// the time the callback runs, so it only loads when it is
										// still bound to this position and attached.
										if (pos == holder.getAdapterPosition()
												&& holder.thumbnail.isAttachedToWindow()) {
											holder.subtitleView.setVisibility(View.GONE);
											loadAsync(holder, pos, false);
										}
									}
								});
						showMessage(holder, R.string.downloading2, R.string.showafterdone);
						return;
					} else if ("pdf".equals(AppUtils.getFileExtensionLower(content
							.getName()))
							&& ImageDecoder.accessDenied) {
						invalidTag = R.string.pdfliberror;
						helpTag = R.string.pdfliberror2;
					} else {
						showMessage(holder, R.string.invalidimage6, 0);
						return;
					}
				} else {
					holder.thumbnail.setImageBitmap(null);
					sizeImage(holder.thumbnail, pos);
				}
				showMessage(holder, invalidTag, helpTag);
			} else {
				sizeImage(holder.thumbnail, pos);
				holder.thumbnail.setImageBitmap(null);
				loadAsync(holder, pos, false);
			}
		}
		
		@Override
		public ImageViewHolder onCreateViewHolder(final ViewGroup parent, int pos) {
			RelativeLayout view = (RelativeLayout) inflater.inflate(
					itemLayout(), parent, false);
			ImageViewHolder viewHolder;

			final ImageView imageScroll = (ImageView) view.findViewById(R.id.img);
			if (pagingMode == 2) {
				final RecyclerView.LayoutParams param =
						(RecyclerView.LayoutParams) view.getLayoutParams();
				param.leftMargin = gapPx;
				param.rightMargin = 0;
				view.setLayoutParams(param);
			}
			imageScroll.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The holder is looked up at click time because recycling changes which page
					// this view shows.
					ImageViewHolder holder = (ImageViewHolder) recyclerView.getChildViewHolder(view);
					if (holder != null) {
						int pos = holder.getLayoutPosition();
						Drawable drawable = imageScroll.getDrawable();
						boolean hasBitmap = drawable != null
								&& drawable instanceof BitmapDrawable
								&& ((BitmapDrawable) drawable).getBitmap() != null;
						if (MainActivity.longClickMenu == 3) {
							if (!hasBitmap) {
								return false;
							}
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
							addBookmark(pos);

						} else if (MainActivity.longClickMenu == 32) {
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
							showImageMenu(pos);
						} else if (MainActivity.longClickMenu == 5) {
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
							if (autoNext) {
								autoNext = false;
								stopSlideshow();
							}
							new ImageSlideshowDialog(ImageRecycleViewHorizontal.this, false,
									true, R.string.slide_desc2,
									toDisplayNumber(pos)).showDialog();
						} else if (MainActivity.longClickMenu == 256) {
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
							Toast.makeText(ImageRecycleViewHorizontal.this,
									R.string.fastskip_desc2, Toast.LENGTH_SHORT).show();
						} else if (MainActivity.longClickMenu == 4) {
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
							String desc = getString(R.string.arrowsetting);
							new ShowAgainDialog(ImageRecycleViewHorizontal.this,
									getString(R.string.longclick),
									getString(R.string.filterlimit2).replace("{0}", desc),
									getString(R.string.showsetting)) {
								@Override
								public void getCurrentPath() {
									Intent it = new Intent(ImageRecycleViewHorizontal.this,
											PrefActivity.class);
									it.putExtra("popup", "dorvitra_longclickm");
									it.putExtra("class", ImageRecycleViewHorizontal.this.getClass().getSimpleName());
									it.putExtra("width", decorView.getWidth());
									it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(it);
								}
							}.getIndex();
						} else if (MainActivity.longClickMenu == 1
								|| MainActivity.longClickMenu == 2) {
							AppUtils.vibrateShort(ImageRecycleViewHorizontal.this);
							String desc = getString(R.string.showmag_title);
							new ShowAgainDialog(ImageRecycleViewHorizontal.this,
									getString(R.string.longclick),
									getString(R.string.filterlimit2).replace("{0}", desc),
									getString(R.string.showsetting)) {
								@Override
								public void getCurrentPath() {
									Intent it = new Intent(ImageRecycleViewHorizontal.this,
											PrefActivity.class);
									it.putExtra("popup", "dorvitra_longclickm");
									it.putExtra("class", ImageRecycleViewHorizontal.this.getClass().getSimpleName());
									it.putExtra("width", decorView.getWidth());
									it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
									startActivity(it);
								}
							}.getIndex();
						} else {
							return false;
						}
					}
					return false;
				}
			});

			viewHolder = new ImageViewHolder(view, imageScroll,
					(TextView) view
							.findViewById(R.id.page), (TextView) view
					.findViewById(R.id.desc));
			
			return viewHolder;
		}

		@Override
		public void onViewAttachedToWindow(ImageViewHolder holder) {
			super.onViewAttachedToWindow(holder);
			if ((MainActivity.statusBar & 0x000000FF) != 0
					&& (MainActivity.statusBar & 0x0000FF00) == 0) {
				holder.titleView.setVisibility(View.VISIBLE);
				holder.titleView.setTextColor(AppUtils
						.adjustColorBrightness(MainActivity.borderColor));
				showPageLabel(holder.getLayoutPosition(), 0, holder.titleView, true);
				holder.subtitleView.setTextColor(AppUtils
						.adjustColorBrightness(AppUtils.getDefaultBgColor()));
			} else {
				holder.titleView.setVisibility(View.GONE);
			}
		}

		@Override
		public void onViewRecycled(ImageViewHolder holder) {
			super.onViewRecycled(holder);
			Drawable drawable = holder.thumbnail.getDrawable();
			if (drawable instanceof BitmapDrawable) {
				BitmapLoader.recycleBitmap(((BitmapDrawable) drawable).getBitmap(),
						content.getLoadedCount());
				holder.thumbnail.setImageBitmap(null);
			}
		}

/**
 * Decodes one page off the UI thread and applies it to the holder that requested it, mirroring the
 * error handling in onBindViewHolder but switching directly on the delay code.
 */
class BitmapLoadTask extends AsyncTask<Integer, Integer, ImageSource.ImageFrame> {
    final ImageRecycleViewHorizontal.ImageAdapter adapter;
    final int position;
    final ImageViewHolder holder;

    BitmapLoadTask(ImageRecycleViewHorizontal.ImageAdapter adapter, int position, ImageViewHolder holder) {
        super();
        this.adapter = adapter;
        this.position = position;
        this.holder = holder;
    }

    @Override
    public ImageSource.ImageFrame doInBackground(Integer... params) {
        try {
            // Any exception during decoding becomes an empty frame, whose bitmap is null, so
            // onPostExecute shows a message through the switch instead of failing.
            return ImageRecycleViewHorizontal.this.content.decodeFrame(ImageRecycleViewHorizontal.this.content.positionAt(position), ImageRecycleViewHorizontal.this.viewWidth, ImageRecycleViewHorizontal.this.viewHeight, 0);
        } catch (Exception ignored) {
            return new ImageSource.ImageFrame();
        }
    }

    @Override
    public void onPostExecute(ImageSource.ImageFrame loaded) {
        // A fitting bitmap is shown and its frame cached without the bitmap; an oversize one
        // returns before sizing, having already reset the view to full size.
        if (loaded.bitmap != null) {
            if (!ImageRecycleViewHorizontal.isWithinBitmapMax(loaded.bitmap)) {
                this.holder.thumbnail.setImageBitmap(null);
                this.adapter.resetImageSize(this.holder.thumbnail);
                ImageRecycleViewHorizontal.this.showLongImageHint(this.holder);
                return;
            } else {
                this.holder.thumbnail.setBackgroundColor(0);
                ImageRecycleViewHorizontal.this.setVolumeFilter(this.holder.thumbnail, loaded.bitmap);
                loaded.bitmap = null;
                ImageRecycleViewHorizontal.this.viewCache.put(this.position, loaded);
            }
        } else {
            this.holder.thumbnail.setImageBitmap((Bitmap) null);
            switch (loaded.delay) {
                case 2:
                    ImageRecycleViewHorizontal.this.showMessage(this.holder, R.string.invalidimage4, R.string.image_error4);
                    break;
                case 3:
                    this.adapter.resetImageSize(this.holder.thumbnail);
                    ImageRecycleViewHorizontal.this.showLongImageHint(this.holder);
                    break;
                case 5:
                    ImageRecycleViewHorizontal.this.showMemoryWarning(this.holder);
                    break;
                case 6:
                    ImageRecycleViewHorizontal.this.showMessage(this.holder, R.string.pdfliberror, R.string.pdfliberror2);
                    break;
                // Content still downloading: queue a reveal for when this position is ready. This
                // cast requires the content to be a FileImageSource.
                case 7:
                    ((FileImageSource) ImageRecycleViewHorizontal.this.content).postWhenReady(this.position, new RevealRunnable(this));
                    ImageRecycleViewHorizontal.this.showMessage(this.holder, R.string.downloading2, R.string.showafterdone);
                    break;
                default:
                    if ("pdf".equals(AppUtils.getFileExtensionLower(ImageRecycleViewHorizontal.this.content.getName())) && ImageDecoder.accessDenied) {
                        ImageRecycleViewHorizontal.this.showMessage(this.holder, R.string.pdfliberror, R.string.pdfliberror2);
                    } else {
                        ImageRecycleViewHorizontal.this.showMessage(this.holder, R.string.invalidimage6, 0);
                    }
                    break;
            }
        }
        // Runs after the cache update above, so sizeImage sees the size of the frame just decoded.
        this.adapter.sizeImage(this.holder.thumbnail, this.position);
    }

/**
 * Runs once the downloading content reports this position ready, and reloads only when the holder
 * still shows that position and is attached.
 */
class RevealRunnable implements Runnable {
    final BitmapLoadTask task;

    RevealRunnable(BitmapLoadTask task) {
        super();
        this.task = task;
    }

    @Override
    public void run() {
        if (this.task.position == this.task.holder.getAdapterPosition() && this.task.holder.thumbnail.isAttachedToWindow()) {
            // 8 is View.GONE, hiding the downloading message before the reload.
            this.task.holder.subtitleView.setVisibility(8);
            this.task.adapter.loadAsync(this.task.holder, this.task.position, false);
        }
    }
}
}
	}

	/**
	 * Moves back by one screen: a first child that is scrolled partway is first snapped back to
	 * its start, and only a fully shown item steps to the previous one; at position 0 nothing
	 * happens, unlike the forward step, which asks to close at the end.
	 */
	void scrollBackOne() {
		if (layoutManager.getChildCount() == 0)
			return;
		View child = layoutManager.getChildAt(0);
		int pos = layoutManager.getPosition(child);
		
		Rect bounds = new Rect();
		child.getLocalVisibleRect(bounds);
		
		// Mode 2 tests the right edge, because a right-to-left page starts at its right side.
		if (pagingMode == 2) {
			if (bounds.right != child.getWidth()) {
				layoutManager.scrollToPositionWithOffset(pos, 0);
			} else if (pos > 0) {
				layoutManager.scrollToPositionWithOffset(pos - 1, 0);
				if (autoNext) {
					restartTimer();
				}
			}
		} else {
			if (bounds.left != 0) {
				layoutManager.scrollToPositionWithOffset(pos, 0);
			} else if (pos > 0) {
				layoutManager.scrollToPositionWithOffset(pos - 1, 0);
				if (autoNext) {
					restartTimer();
				}
			}
		}
	}
	
	/**
	 * True for a loaded count of 1, or for a count of 0 when keepRatio bit 0x10 is set; in that
	 * case the header shows the current page's title instead of the file name.
	 */
	private boolean isTextDisplay() {
		return content.getLoadedCount() == 1 ||
				(MainActivity.keepRatio & 0x10) != 0 && content.getLoadedCount() == 0;
	}

	private void showTopNavButton() {
		menuButtonTop.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) menuButtonTop.getLayoutParams();
		// With a visible status line the top button sits 5 dp below the header, otherwise 5 dp
		// from the top.
		if ((MainActivity.statusBar & 0x000000FF) != 0) {
			params.topMargin =  header.getHeight() + AppUtils.dpToPx(this, 5.0F);
		} else {
			params.topMargin =  AppUtils.dpToPx(this, 5.0F);
		}
		menuButtonTop.setLayoutParams(params);
	}

	private void showBottomNavButton() {
		menuButtonBottom.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params =
				(RelativeLayout.LayoutParams) menuButtonBottom.getLayoutParams();
		// The bottom button sits 20 dp up when adMode is 1 and 70 dp otherwise.
		params.bottomMargin = AppUtils.dpToPx(
				this, MainActivity.adMode == 1 ? 20.0F : 70.0F);
		menuButtonBottom.setLayoutParams(params);
	}

	/**
	 * Compares the longer side with ImageViewView.getBitmapMax(); a limit of zero or less means no
	 * limit. Example: with a limit of 4096, 4000 x 1000 fits and 5000 x 800 does not.
	 */
	static boolean isWithinBitmapMax(Bitmap bitmap) {
		int current = Math.max(bitmap.getWidth(), bitmap.getHeight());
		int max = ImageViewView.getBitmapMax();
		return max <= 0 || current <= max;
	}
	
	/**
	 * Runs on the background thread started in onCreate. It resolves the opened state, chooses the
	 * start page, paging mode and part, and records a page for the reopen prompt. A null state
	 * leaves content null, which makes the UI callback finish the activity.
	 */
	private void openFile(boolean forAutoRestore) {
		ImageViewActivity.OpenState file = null;
		Intent i = getIntent();
		if (fromLauncher) {
			// The launcher hands its state through a static field that is read once and cleared,
			// so the same state cannot be consumed twice.
			file = ImageViewLauncher.openState;
			ImageViewLauncher.openState = null;
			if (file == null) {
				finish();
				return;
			}
		} else {
			file = ImageViewActivity.openIntent(this, i, false, i
					.getBooleanExtra("match-exact", false));
			if (file == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ImageRecycleViewHorizontal.this,
								R.string.nofile, Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
		}
		// Opening the next file or a slideshow starts at the first page when nextAlgorithm bits 8
		// to 23 are clear, but not when restoring after the activity was destroyed.
		if (!forAutoRestore && (MainActivity.nextAlgorithm & 0xffff00) == 0
				&& (nextFlag || autoNext)) {
			file.exactMatch = true;
			file.index.index = 0;
			file.index.part = 0;
			file.part = ImageViewView.firstPart(file.sideMode);
		}
		content = file.source;
		continueFlag = file.reopen;
		boolean needLast = getIntent()
				.getBooleanExtra("force-last", false);
		boolean dcimFlag = getIntent().getBooleanExtra("dcim",
				false);
		boolean restorePos = (MainActivity.openPopup & 0x20) != 0
				|| fromLauncher;
		lastFileIndex = -1;
		// Position restore applies only when the loaded count is 1 and no extra, exact match or
		// restore asks for a fixed page.
		if (content.getLoadedCount() == 1  && !needLast
				&& !dcimFlag && !file.exactMatch && !forAutoRestore) {
			// Opens at the second saved position; the other saved page goes to lastFileIndex for
			// the reopen prompt only when it differs, by index or part, from the page being
			// opened.
			if (file.reopen
					&& restorePos) {
				if (file.same
						&& file.index.index < content.size()) {
					if (file.index.index != file.secondIndex.index
							|| file.part != file.secondPart) {
						lastFileIndex = file.index.index;
						lastFileOffset = file.part;
					}
				} else if (!file.same
						&& file.prevIndex < content.size()) {
					if (file.prevIndex != file.secondIndex.index
							|| file.prevPart != file.secondPart) {
						lastFileIndex = file.prevIndex;
						lastFileOffset = file.prevPart;
					}
				}
				pageGap = file.secondPart;
				pendingPosition = file.secondIndex;
				pagingMode = file.sideMode;
			} else if ((MainActivity.openPopup
					& 0x80) == 0) {
				if (file.prevIndex >= 0) {
					ContentPage start = new ContentPage();
					start.total = content.size();
					start.tag = start.index = file.prevIndex;
					pendingPosition = start;
					pagingMode = file.sideMode;
					pageGap = file.prevPart;
				} else {
					pagingMode = file.sideMode;
					pageGap = file.part;
					pendingPosition = file.index;
				}
			} else {
				pageGap = file.secondPart;
				pendingPosition = file.secondIndex;
				pagingMode = file.sideMode;
			}
		} else {
			pagingMode = file.sideMode;
			pageGap = file.part;
			pendingPosition = file.index;
		}
		// Any other mode stored for the file is reset to left to right.
		if (pagingMode != 1
				&& pagingMode != 2) {
			pagingMode = 1;
		}
		// Only the horizontal list runs right to left; the vertical one always runs top down.
		layoutManager.setReverseLayout(pagingMode == 2 && layoutOrientation() == LinearLayoutManager.HORIZONTAL);
		atFirstPage = file.index.index < 0 ? true : false;
		// validatePosition is given the chosen page, the content and the mode before the page is
		// used for scrolling.
		ImageViewView.validatePosition(pendingPosition, 0, content,
				ImageRecycleViewHorizontal.this, pagingMode);

		// The battery broadcast is sticky, so the receiver gets the current level as soon as it is
		// registered.
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}

	/**
	 * Loads settings before applying the theme and inflating the layout, since both read the
	 * settings; the layout manager is created here because openFile later sets its reverse layout
	 * from the background thread.
	 */
	private void initLayout() {
		SharedPreferences sp = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		MainActivity.initScreenSize(this);
		MainActivity.loadSettings(sp);
		
		AppUtils.applyTheme(this, false);

		setContentView(R.layout.imagerecycle);

		recyclerView = (RecyclerView) findViewById(R.id.recycleview);
		density = getResources().getDisplayMetrics().density;
		scrollStep = (int) (density * 50.0F);

		Intent intent = getIntent();

		layoutManager = new LinearLayoutManagerWithSmoothScroller(this,
				layoutOrientation(), false);
		recyclerView.setLayoutManager(layoutManager);

		header = findViewById(R.id.ihead);

		// Extra side padding on the header when AppUtils.hasBrightnessIssue() reports true.
		if (AppUtils.hasBrightnessIssue()) {
			header.setPadding(AppUtils.dpToPx(this, 12.0F),
					header.getPaddingTop(),
					AppUtils.dpToPx(this, 12.0F),
					header.getPaddingBottom());
		}
		timeText = (TextView) header.findViewById(R.id.itime);
		fileNameText = (TextView) header.findViewById(R.id.ifile);
		pageText = (TextView) header.findViewById(R.id.ipage);
		batteryImage = (ImageView) header.findViewById(R.id.ibattery);

		menuButtonTop = (ImageButton) findViewById(R.id.menub);
		menuButtonBottom = (ImageButton) findViewById(R.id.menub2);
		adContainer = (ViewGroup) findViewById(R.id.adbox);
		// The ad box is shown and measured only when adMode is zero or less; startAd uses the same
		// test.
		if (MainActivity.adMode <= 0) {
			adContainer.setVisibility(View.VISIBLE);
			adHeight = AdBanner.sizeFullWidth(adContainer, this);
		}

		// 3 is AudioManager.STREAM_MUSIC, so volume keys that are not used for paging change media
		// volume.
		setVolumeControlStream(3);

		fromMain = intent.getBooleanExtra("fromMain", false);
		fromLauncher = intent.getBooleanExtra("fromlauncher", false);
		nextFlag = intent.getBooleanExtra("next", false);
		boolean pwOk = intent.getBooleanExtra("unlocked", false);
		if (pwOk) {
			unlockedOrFirst = true;
		} else {
			// No lock password means nothing needs unlocking.
			unlockedOrFirst = MainActivity.lockPassword == null;
		}
		MainActivity.pendingFlagK = false;

		ImageViewView.autoNextMode = intent.getIntExtra("autonext", 0);
		autoNext = ImageViewView.autoNextMode == 4;
		// Screens opened from the main screen or the launcher already hold the last state, so it
		// is loaded only on other paths.
		if (!fromMain && !fromLauncher) {
			MainActivity.loadLastState(sp, false, this);
		}
		
		recyclerView.setBackgroundColor(MainActivity.borderColor);
		
		decorView = getWindow().getDecorView();
		if (MainActivity.fullScreen > 0) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			// Full screen mode 2 hides the navigation bar again whenever the system shows it.
			if (MainActivity.fullScreen == 2) {
				decorView.setOnSystemUiVisibilityChangeListener
				(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
							decorView.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
											| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}
					}
				});
			}
		}
		keyboardDummy = findViewById(R.id.dummy4keyboard);

		updateHeaderVisibility();

		touchSlop = AppUtils.dpToPx(ImageRecycleViewHorizontal.this, 5.0F);
		// Filter values 5 and 6 have no branch in setVolumeFilter, so a toast names the filter
		// that will not be applied here.
		int flags = MainActivity.invertMode & 0xff;
		if (flags == 5 || flags == 6) {
			Toast.makeText(ImageRecycleViewHorizontal.this,
					getString(R.string.filterlimit2).replace("{0}",
							getString(ColorSetupActivity2.FILTER_LABELS[flags])),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Caches the size information of the page before prevPos and returns its position, or -1 when
	 * the source has no information for it, which ends the preload loop. Example: prevPos 5 caches
	 * position 4 and returns 4; an entry already cached is returned without a lookup.
	 */
	private int cachePageBefore(int prevPos) {
		int pos = prevPos -1;
		if (viewCache.get(pos) == null) {
			ContentPage imageId = content.positionAt(pos);
			ImageSource.ImageFrame item = content.getFrameInfo(imageId);
			if (item != null) {
				viewCache.put(pos, item);
			} else {
				pos = -1;
			}
		}
		return pos;
	}

	void showMainMenu() {
		if (autoNext) {
			autoNext = false;
			stopSlideshow();
		}
		// When the second menuButton byte is 2 or 3, color settings replace the slideshow entry in
		// the menu.
		boolean useColorMenu = ((MainActivity.menuButton >> 8) & 0xff) == 2
				|| ((MainActivity.menuButton >> 8) & 0xff) == 3;

		Resources res = getResources();
		new ChoiceDialog(
				ImageRecycleViewHorizontal.this,
				getString(R.string.selectact),
				useColorMenu ?
						new String[] { getString(R.string.selectact1), 
								getString(R.string.colorsettings),
								getString(R.string.info)} :
						new String[] { getString(R.string.selectact1),
								getString(R.string.slide),
								getString(R.string.info) },
				useColorMenu ?
						new Bitmap[] {
								IconBitmaps.bookmarkMenuIcon(res),
								IconBitmaps.colorIcon(res),
								IconBitmaps.helpIcon(res)} :
						new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res) ,
								IconBitmaps.slideshowIcon(res),
								 IconBitmaps.helpIcon(res)})  {
			@Override
			public void onItemSelected() {
				if (selectedPosition == 0) {
					showBookmarkList();
				} else if (selectedPosition == 1) {
					if (useColorMenu) {
						openColorSetup();
					} else {
						new ImageSlideshowDialog(
								ImageRecycleViewHorizontal.this, false,
								true,
								R.string.slide_desc2,
								toDisplayNumber(getVisiblePositions()[0])).showDialog();
					}
				} else if (selectedPosition == 2) {
					ImageViewActivity.openBlogLink(ImageRecycleViewHorizontal.this);
				}
			}
		}.show();
	}

	/**
	 * Replaces the list with the help panel; content.getPageCount() chooses the text: 2 gives the
	 * invalid-image text, 6 the PDF library text with a guide button that opens the blog link and
	 * finishes, anything else the no-image text.
	 */
	void showErrorView() {
		noImageMode = true;
		recyclerView.setVisibility(View.GONE);
		View msg = findViewById(R.id.helpbtns);
		msg.setVisibility(View.VISIBLE);
		TextView msgView = ((TextView) msg
				.findViewById(R.id.desc));
		int invalidTag;
		if (content.getPageCount() == 2) {
			invalidTag = R.string.invalidimage4;
			msgView.setText(invalidTag);
			(msg.findViewById(R.id.helpbtn)).setVisibility(View.GONE);
		} else if (content.getPageCount() == 6) {
			msgView
					.setText(AppUtils.highlightSpanPlain(getString(R.string.pdfliberror)
							+ "\n#" + getString(R.string.pdfliberror2) + "#"));
			Button helpButton =  ((Button) msg
					.findViewById(R.id.helpbtn));
			helpButton.setText(R.string.guide);
			helpButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ImageViewActivity.openBlogLink(ImageRecycleViewHorizontal.this);
							finish();
						}
					});
		} else {
			invalidTag = R.string.noimage;
			msgView.setText(invalidTag);
			(msg.findViewById(R.id.helpbtn)).setVisibility(View.GONE);
		}
		// Style 2 is Typeface.ITALIC.
		msgView.setTypeface(null, 2);
		msgView.setTextColor(AppUtils
				.adjustColorBrightness(AppUtils.getDefaultBgColor()));
	}

	/**
	 * Shown only when openPopup bit 0x100 is set and the source has at least two pages. If the
	 * checkbox is left unchecked, the bit is cleared and saved so the offer does not return;
	 * choosing rewind jumps to page 0 with the first part for division's low byte.
	 */
	void offerRewindAll() {
		if ((MainActivity.openPopup & 0x100) == 0
				|| content.size() < 2) {
			return;
		}
		startupPromptsShown = true;
		new ShowAgainDialog(ImageRecycleViewHorizontal.this,
				getString(R.string.guide),
				getString(R.string.rewindclosed),
				getString(R.string.rewindall), false, true, true, null, false) {
			@Override
			public void getUri() {
				if (noClicked && !isChecked()) {
					MainActivity.openPopup &= ~0x100;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
			}

			@Override
			public void getCurrentPath() {
				if (!isChecked()) {
					MainActivity.openPopup &= ~0x100;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
				setViewSize(0,
						ImageViewView.firstPart((byte) MainActivity.division));
			}
		}.getIndex();
	}

	/**
	 * Arms a countdown of N seconds, where N is lastSortO's low byte; the bar counts in 100 ms
	 * steps from N*10-1. Example: N = 5 sets a 5000 ms deadline and a progress of 49.
	 */
	void restartTimer () {
		if (timerBar == null) {
			return;
		}
		slidePending = true;
		slidePaused = false;
		slideDeadline = System.currentTimeMillis() + ((MainActivity.lastSortO & 0xff) * 1000);
		timerBar.setProgress((MainActivity.lastSortO & 0xff) *10 -1);
	}

	/**
	 * Called by timerTask every 200 ms while autoNext is set; shows the remaining time in 100 ms
	 * units, and at zero advances and re-arms, or after the last page stops the slideshow and
	 * starts the close flow. Example: 2300 ms left shows progress 23.
	 */
	void tickTimer() {
		if (!slidePending) {
			return;
		}
		slideRunning = true;
		long remaining = slideDeadline - System.currentTimeMillis();
		if (remaining <= 0) {
			slidePending = false;
			if (savedFirstPosition + 1 < adapter.getItemCount()) {
				scrollForwardOne();
				restartTimer();
			} else {
				autoNext = false;
				stopSlideshow();
				requestClose(true, null);
			}
		} else {
			timerBar.setProgress(Math.max(0, (int) (remaining / 100)));
		}
	}

	void stopSlideshow() {
		if (timerBar != null) {
			timerBar.setVisibility(View.GONE);
		}
		
		// The stop toast appears only when the slideshow had actually started and lastSortP's low
		// byte is nonzero.
		if (slideRunning && (MainActivity.lastSortP & 0xff) > 0) {
			Toast.makeText(
					ImageRecycleViewHorizontal.this, R.string.slide_stop, Toast.LENGTH_SHORT)
					.show();
		}
		slidePending = false;
		slideRunning = false;
	}
	
	@Override
	public int getPageCount() {
		return pagingMode;
	}

	@Override
	public String getPageLabel(int pos) {
		// Page titles are used only when the statusBar low byte is 4 or more; otherwise the label
		// is empty.
		return (MainActivity.statusBar & 0xff) >= 0x04 ? content.getPageTitle(content.positionAt(pos)) : "";
	}

	@Override
	public ImageSource.ImageFrame renderFrame(int index, int pageIndex, int sw, int sh) {
		ContentPage pageObj = content.positionAt(index);
		return content.decodeFrame(pageObj, sw, sh, pageIndex);
	}

	@Override
	public void setViewSize(final int position, int divideMode) {
		if (divideMode == 1
				|| divideMode == 2) {
			new ShowAgainDialog(ImageRecycleViewHorizontal.this,
					getString(R.string.guide),
					getString(R.string.onemode), false, false) {
				@Override
				public void getCurrentPath() {
					layoutManager.scrollToPositionWithOffset(
							position, 0);
					preloadUpTo(position);
					showPageLabel(position, 0, pageText, false);
				}
			}.getIndex();
		} else {
			layoutManager.scrollToPositionWithOffset(
					resolvePage(position, divideMode), 0);
			preloadUpTo(position);
			showPageLabel(position, divideMode, pageText, false);
		}
	}

	void showPageLabel(int px, int divideMode, TextView pageView,
					   boolean title) {
		int content_type = MainActivity.statusBar & 0xFF;
		currentPageLabel = buildPageLabel(content_type, px, divideMode, title);
		pageView.setText(currentPageLabel);
	}

	/**
	 * Builds the page label: in title mode the page title, three spaces and "page/total"; for type
	 * 4 a percentage; otherwise "page/total"; the part suffix is added only for modes above 2.
	 * Example with 7 pages at position 2: "3/7", or for type 4, 3000/7 = 428 in integer math, then
	 * 42.8, so "42.8%"; the last page shows "100%".
	 */
	private String buildPageLabel(int type, int px, int divideMode,
								  boolean title) {
		if (noImageMode) {
			return type == 4 ? "-%" : "-/-";
		}
		StringBuilder result = new StringBuilder();
		String suffix = pagingMode > 2 ? ImageViewView
				.partLabel(divideMode) : "";
		if (title) {
			result.append(getPageLabel(px));
			result.append("   ");
		} else if (type == 4) {
			result.append(px + 1 == content.size() ? "100" : (px + 1) * 1000
					/ content.size() / 10f);
			result.append(suffix);
			result.append("%");
			return result.toString();
		}
		result.append(px + 1).append(suffix).append("/").append(content.size());
		return result.toString();
	}
	
	/**
	 * Shows one close dialog at a time; closing is cleared again by each dialog callback or by
	 * DeleteCallback. With showDelete below zero it finishes at once, where -2 skips saving the
	 * file as recent.
	 */
	void requestClose(final boolean closeFile, final Runnable onClose) {
		if (closing) {
			return;
		}
		closing = true;
		
		final Uri uri = content.getUri();
		if (MainActivity.showDelete >= 0) {
			final String filename = uri.getPath();
			final File file = new File(filename);
			final boolean isImageFile = AppUtils.isImageFile(content.getName());
			// The delete helper is offered only for file URIs with showDelete above zero, when the
			// file is not an image or showDelete is 2, and when no onClose action was given.
			if ("file".equalsIgnoreCase(uri.getScheme())
					&& (!isImageFile || MainActivity.showDelete == 2)
					&& MainActivity.showDelete > 0 && onClose == null) {
				newDeleteHelper(file, uri, isImageFile).resizeDialog();
			} else if (onClose != null) {
				// The slideshow state is captured before it is stopped below, so choosing continue
				// can restart it after running onClose.
				final boolean autoPlay = autoNext;
				ShowAgainDialog asLast = new ShowAgainDialog(ImageRecycleViewHorizontal.this,
						getString(R.string.fileclose),
						getString(R.string.islast3),
						getString(R.string.closefile),
						false, true, false,
						getString(R.string.continue2), true) {
					@Override
					public void getCurrentPath() {
						finishWithFile(uri, false);
						closing = false;
					}

					@Override
					public void getUri() {
						if (noClicked) {
							onClose.run();
							if (autoPlay) {
								autoNext = true;
								startTimerBar();
							}
						}
						closing = false;
					}
				};
				asLast.markDestructive();
				asLast.getIndex();
			} else {
				int btn2b =  R.string.closefile;
				int btn2c = R.string.setup;
				// With a keyboard in use, the close and setup buttons get the keyboard variants of
				// their labels.
				if (MainActivity.keyboard > 0) {
					btn2b =  R.string.closefile2;
					btn2c = R.string.setup2;
				}
				new ShowAgainDialog(ImageRecycleViewHorizontal.this,
						getString(R.string.fileclose),
						getString(R.string.islast),
						getString(btn2b), false, true, false, getString(btn2c), true) {
					@Override
					public void getCurrentPath() {
						finishWithFile(uri, true);
						closing = false;
					}

					@Override
					public void getUri() {
						if (noClicked) {
							FileDeleteHelper.showCloseOptions(ImageRecycleViewHorizontal.this,
									isImageFile);
						}
						closing = false;
					}
				}.getIndex();
			}
		} else {
			if (closeFile) {
				if (MainActivity.showDelete == -2) {
					finishWithFile(uri, false);
				} else {
					finishWithFile(uri, true);
				}
			}
			return;
		}
		// A running slideshow is stopped while any close dialog is up.
		if (autoNext) {
			autoNext = false;
			stopSlideshow();
		}
	}

	/**
	 * Ends the viewer with the file path, a "closed" marker and, for a loaded count of 1, the
	 * title of the last page; saveRecent chooses which flag getRecentPath and onDestroy later
	 * read.
	 */
	void finishWithFile(Uri uri, boolean saveRecent) {
		if (saveRecent) {
			openedNext = true;
		} else {
			reopenFlag = true;
		}
		Intent intent = new Intent();
		intent.putExtra("file", uri.getPath());
		intent.putExtra("viewer", "image");
		if (content.getLoadedCount() == 1) {
			int last = content.size() - 1;
			ContentPage last_item = content.positionAt(last);

			intent.putExtra("lastfile", content.getPageTitle(last_item));
		}
		// The autonext 4 extra is passed back so the caller can continue the slideshow with the
		// next file.
		if (ImageViewView.autoNextMode == 4) {
			intent.putExtra("autonext", 4);
		}
		intent.putExtra("closed", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	int layoutOrientation() {
		return LinearLayoutManager.HORIZONTAL;
	}

	int itemLayout() {
		return R.layout.imagerecycleview2;
	}

	ImageAdapter newAdapter() {
		return new ImageAdapter();
	}

	FileDeleteHelper newDeleteHelper(File file, Uri uri, boolean isImageFile) {
		return new DeleteCallback(this, this, file, true, uri, file, isImageFile);
	}

	/**
	 * Maps a page and part to an adapter position; here every part maps to the page itself.
	 */
	int resolvePage(int focus, int actualPart) {
		return focus;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Lays out views on the UI thread, opens the file in the background, then runs the second
	 * runnable given to AppUtils.runInBackground, which finishes if no content was opened and
	 * otherwise calls setupContent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			Toast.makeText(ImageRecycleViewHorizontal.this, R.string.unsupport, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		currentInstance = this;
		MainActivity.setUsbPath(this);
		initLayout();

		AppUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// The timestamp written by onSaveInstanceState marks a restore after the
					// activity was destroyed, so openFile keeps the saved page instead of forcing
					// the first one.
					boolean autoRestoreFile = savedInstanceState != null ? savedInstanceState
							.getLong("destroy-temp", 0) > 0 : false;
					openFile(autoRestoreFile);

					boolean landePref = getIntent().getBooleanExtra(
							"landscape", false);
					// When the landscape extra differs from the current orientation, setup waits
					// up to 20 x 100 ms for the first focus or for the orientation to match.
					if (!focusedOnce
							&& landePref != AppUtils.isDefaultOrientation(ImageRecycleViewHorizontal.this)) {
						for (int i = 0; i < 20; i++) {
							try {
								Thread.sleep(100L);
							} catch (Exception e) {
							}
							if (focusedOnce
									|| landePref == AppUtils.isDefaultOrientation(ImageRecycleViewHorizontal.this)) {
								break;
							}
						}
					}
				} catch (Throwable ignored) {
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (content == null) {
					finish();
					return;
				}
				try {
					setupContent();
				} catch (Throwable t) {
					// A failure in setupContent is sent by error mail with its stack trace instead
					// of ending the activity.
					String logs = AppUtils.stackTraceToString(t);
					AppUtils.sendErrorMail(ImageRecycleViewHorizontal.this, logs,
							R.string.errormail_title);
				}
			}
		}, this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering is wrapped because openFile can return before it registers the
			// receiver.
			unregisterReceiver(batteryReceiver);
		} catch (Exception e) {
		}
		viewCache.clear();

		MainActivity.persistState(this, false);
		try {
			// The source is closed when previewFlagsV0's top byte is 0 or 1, and otherwise only
			// when its content type is not 11; in both cases a file closed after openedNext is
			// passed to deleteFileFromUri.
			int flags = (MainActivity.previewFlagsV0)
					& 0xff000000;
			if (flags == 0 || flags == 0x01000000) {
				content.close();
				if (openedNext) {
					Uri uri = content.getUri();
					ActivityBinder.deleteFileFromUri(uri, this);
				}
			} else if (content.getContentType() != 11) {
				content.close();
				if (openedNext) {
					Uri uri = content.getUri();
					ActivityBinder.deleteFileFromUri(uri, this);
				}
			}
		} catch (Exception e) {
		}
		// Stops the timer thread after its current sleep.
		finished = true;
		if (adManager != null) {
			if (!fromMain) {
				adManager.destroyAdView();
			}
			adManager = null;
		}
		System.gc();
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// Source bit 2 is InputDevice.SOURCE_CLASS_POINTER; a wheel turned toward the user scrolls
		// forward by scrollStep and the other way scrolls back.
		if ((event.getSource() & 2) != 0
				&& event.getAction() == MotionEvent.ACTION_SCROLL) {
			if (autoNext) {
				stopSlideshow();
			}
			RecyclerView recyclerView = ImageRecycleViewHorizontal.this.recyclerView;
			if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
				recyclerView.scrollBy(scrollStep, 0);
			} else {
				recyclerView.scrollBy(-scrollStep, 0);
			}
			return true;
		}
		return super.onGenericMotionEvent(event);
	}

	/**
	 * Every key counts as activity for the idle timeout. Volume keys page only when paging bit 0x8
	 * is set; back stops a slideshow first, asks to close when the last page is in view and
	 * otherwise finishes; the headset button pauses a slideshow; arrows and page keys page when a
	 * keyboard is in use; Tab is always consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		lastTouchTime = SystemClock.uptimeMillis();
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if ((MainActivity.paging & 8) == 0) {
				return super.onKeyDown(keyCode, event);
			}
			// fileOpt bit 0x2000 allows one step per 400 ms: lastKeyTime is -1 during the step,
			// and presses within the window are consumed without paging.
			if ((MainActivity.fileOpt & 0x2000) != 0) {
				if (lastKeyTime >= 0
						&& SystemClock.uptimeMillis() - lastKeyTime > 400) {
					lastKeyTime = -1;
					// Volume down goes forward unless bit 0x1000000 is set and 0x40000000 clear;
					// volume up goes forward when either is set, so with both clear down goes
					// forward and up goes back.
					if ((MainActivity.fileOpt & 0x40000000) != 0
							|| (MainActivity.fileOpt & 0x1000000) == 0) {
						scrollForwardOne();
					} else {
						scrollBackOne();
					}
					lastKeyTime = SystemClock.uptimeMillis();
				}
			} else {
				if ((MainActivity.fileOpt & 0x40000000) != 0
						|| (MainActivity.fileOpt & 0x1000000) == 0) {
					scrollForwardOne();
				} else {
					scrollBackOne();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if ((MainActivity.paging & 8) == 0) {
				return super.onKeyDown(keyCode, event);
			}
			if ((MainActivity.fileOpt & 0x2000) != 0) {
				if (lastKeyTime >= 0
						&& SystemClock.uptimeMillis() - lastKeyTime > 400) {
					lastKeyTime = -1;
					if ((MainActivity.fileOpt & 0x40000000) != 0
							|| (MainActivity.fileOpt & 0x1000000) != 0) {
						scrollForwardOne();
					} else {
						scrollBackOne();
					}
					lastKeyTime = SystemClock.uptimeMillis();
				}
			} else {
				if ((MainActivity.fileOpt & 0x40000000) != 0
						|| (MainActivity.fileOpt & 0x1000000) != 0) {
					scrollForwardOne();
				} else {
					scrollBackOne();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (content == null) {
				return super.onKeyDown(keyCode, event);
			}
			if (autoNext) {
				stopAutoAdvance();
				return true;
			}
			Intent it;
			if (noImageMode) {
				it = new Intent();
				it.putExtra("closed", true);
				setResult(Activity.RESULT_OK, it);
				finish();
				return true;
			}
			// Compares against the item that resolvePage gives for the last page and its last
			// part, so back on the final page opens the close dialog instead of leaving silently.
			if (layoutManager != null
					&& layoutManager.findLastVisibleItemPosition() == resolvePage(
					content.size() - 1, ImageViewView.lastPart(pagingMode))) {
				requestClose(true, null);
				return true;
			}
			it = new Intent();
			it.putExtra("closed", true);
			setResult(Activity.RESULT_OK, it);
			finish();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			if (autoNext) {
				toggleSlidePause();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		} else if (AppUtils.showKeyboardInitDialog(
				this, event, R.string.keyboarddesc_viewer)) {
			return true;
		} else if (MainActivity.keyboard > 0) {
			if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP
					|| keyCode == KeyEvent.KEYCODE_PAGE_UP) {
				scrollBackOne();
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				scrollForwardOne();
				return true;
			}
		}
		if (keyCode == KeyEvent.KEYCODE_TAB) {
			if (event.isCtrlPressed()) {
				showOpt(null);
			}
			return true;
		}
		// FileUtils.consumeShortcut gets the first chance at Ctrl+N and Ctrl+P; a running
		// slideshow is paused or resumed instead of paging.
		if (event.isCtrlPressed() && keyCode == KeyEvent.KEYCODE_N) {
			if (FileUtils.consumeShortcut(this)) {
				return true;
			}
			if (autoNext) {
				toggleSlidePause();
				return true;
			}
			scrollForwardOne();
			return true;
		} else if (event.isCtrlPressed()
				&& keyCode == KeyEvent.KEYCODE_P) {
			if (FileUtils.consumeShortcut(this)) {
				return true;
			}
			if (autoNext) {
				toggleSlidePause();
				return true;
			}
			scrollBackOne();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Also clears the static autoNextMode, so finishWithFile no longer passes autonext back to the
	 * caller.
	 */
	private void stopAutoAdvance() {
		autoNext = false;
		ImageViewView.autoNextMode = 0;
		stopSlideshow();
	}

	/**
	 * Low statusBar byte 0 hides the header; 4 hides the time; 1 to 3 show the time and keep the
	 * file name's space but hide it; above 4 show both.
	 */
	void updateHeaderVisibility() {
		int dateMode = MainActivity.statusBar & 0xFF;
		if (dateMode == 0) {
			header.setVisibility(View.GONE);
		} else {
			header.setVisibility(View.VISIBLE);

			if (dateMode == 0x04) {
				timeText.setVisibility(View.GONE);
			} else {
				timeText.setVisibility(View.VISIBLE);

				if (dateMode < 0x04) {
					fileNameText.setVisibility(View.INVISIBLE);
					return;
				}
			}
			fileNameText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Stops the slideshow, records and saves the recent entry, closes type 11 content when
	 * reopenMe asked for it, and resets the idle timer.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (autoNext) {
			autoNext = false;
			stopSlideshow();
		}
		ImageViewActivity.addRecentFile(getRecentPath(), this);
		saveLastFiles();

		if (reopenRequested) {
			reopenRequested = false;
			if (content.getContentType() == 11) {
				content.close();
			}
		}
		lastTouchTime = 0;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Returns the visible adapter positions in order; with nothing laid out both ends are -1,
	 * giving a one-element array holding -1.
	 */
	public int[] getVisiblePositions() {
		int start = layoutManager.findFirstVisibleItemPosition();
		int end = layoutManager.findLastVisibleItemPosition();
		int[] result = new int[end - start + 1];
		for (int i = start; i <= end; i++) {
			result[i - start] = i;
		}
		return result;
	}
	
	/**
	 * Null for DCIM opens or before the view is ready; otherwise the recent entry records page 0
	 * after a plain close, the last item after openedNext, and the current page otherwise.
	 */
	String getRecentPath() {
		if (content == null || layoutManager == null)
			return null;
		int position;
		Intent it = getIntent();
		if (it.getBooleanExtra("dcim", false)) {
			return null;
		}
		position = reopenFlag ? 0 :
				openedNext ? adapter.getItemCount() - 1 :
						getCurrentPosition();
		return ImageViewView.buildLastInfo(content, content.positionAt(
				position), 0, pagingMode, -1, openedNext, reservedRss);
	}

	/**
	 * Opens the menu as an activity for request 11 instead of the system menu, and returns false
	 * so the system menu is never shown; onActivityResult handles the chosen action.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		lastTouchTime = SystemClock.uptimeMillis();
		Intent choiceIntent;
		int menuFlags;
		if ((MainActivity.menuButton & 0xff00) == 256
				|| (MainActivity.menuButton & 0xff00) == 768) {
			choiceIntent = new Intent(this, FSRecycleImageActivity.class);
			choiceIntent.putExtra("menu", Boolean.TRUE);
			choiceIntent.putExtra("file", AppUtils.uriToPath(content.getUri()));
			menuFlags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		} else {
			choiceIntent = new Intent(this, V14MenuActivity.class);
			choiceIntent.putExtra("layout", R.layout.imagemenu_bottom);
			menuFlags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		choiceIntent.setFlags(menuFlags);
		choiceIntent.putExtra("class", getClass().getSimpleName());
		choiceIntent.putExtra("width", decorView.getWidth());
		startActivityForResult(choiceIntent, 11);
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only screens not opened from the main screen need unlocking; until unlocked, onResume
		// starts the lock screen and skips window setup.
		if (!fromMain && !unlockedOrFirst) {
			AppUtils.startLockScreen(this);
			return;
		} else {
			try {
				// A negative or sensor orientation is locked to the current one; any other stored
				// value is requested directly.
				if (MainActivity.orientation < 0
						|| MainActivity.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
					AppUtils.lockOrientation(this);
				} else {
					setRequestedOrientation(MainActivity.orientation);
				}
				AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
				if (MainActivity.fullScreen == 2) {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
				}

				// A nonzero lastSortD1 keeps the screen on and restarts the idle timer.
				if (MainActivity.lastSortD1 != 0) {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					lastTouchTime = SystemClock.uptimeMillis();
				} else {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}

				if (helpMode) {
					findViewById(R.id.helpbtns).setVisibility(View.VISIBLE);
					recyclerView.setVisibility(View.GONE);
					return;
				}
			} catch (Exception e) {
				AppUtils.sendErrorMail(
						ImageRecycleViewHorizontal.this,
						AppUtils.stackTraceToString(e),
						R.string.errormail_title);
			}
		}
	}

	/**
	 * Returns the path so the caller can open the file again, with force-last for a loaded count
	 * of 1.
	 */
	public void reopenMe(View unused) {
		Intent it = new Intent();
		it.putExtra("file", content.getUri().getPath());
		if (content.getLoadedCount() == 1) {
			it.putExtra("force-last", true);
		}
		setResult(RESULT_OK, it);
		reopenRequested = true;
		finish();
	}

	void showOrderDialog() {
		int mode = pagingMode;
		// The dialog's two rows map to modes 1 and 2, so the preselected row is mode - 1.
		int selection  = mode == 2
				|| mode == 1 ? mode -1 : 0;
		new ChoiceDialog(
				ImageRecycleViewHorizontal.this,
				getString(R.string.pageorder2),
				new String[] { getString(R.string.left_right),
						getString(R.string.right_left) }, selection) {
			@Override
			public void onItemSelected() {
				changeViewMode(pagingMode, selectedPosition + 1);
			}
		}.show();
	}

	/**
	 * The adapter and reverse layout are rebuilt only when switching into or out of mode 2, the
	 * XOR test; the same first visible page is kept. The new mode is stored in division's low byte
	 * and saved either way.
	 */
	private void changeViewMode(int divideMode, int divCode) {
		if ((divideMode == 2) ^
				(divCode == 2) ) {
			int pos = getFirstVisiblePosition();

			if (divCode == 2) {
				layoutManager.setReverseLayout(layoutOrientation() == LinearLayoutManager.HORIZONTAL);
				Toast.makeText(
						ImageRecycleViewHorizontal.this,
						getString(R.string.pagingchanged).replace("{0}",
								getString(R.string.right_left)), Toast.LENGTH_SHORT).show();
			} else {
				layoutManager.setReverseLayout(false);
				Toast.makeText(
						ImageRecycleViewHorizontal.this,
						getString(R.string.pagingchanged).replace("{0}",
								getString(R.string.left_right)), Toast.LENGTH_SHORT).show();
			}

			adapter = newAdapter();
			recyclerView.setAdapter(adapter);
			layoutManager.scrollToPositionWithOffset(pos, 0);
		}
		pagingMode = divCode;
		MainActivity.division = MainActivity.division & 0xffffff00 | divCode & 0xff;
		MainActivity.saveSettings(this);
	}

	/**
	 * Position of the first attached child, or 0 when nothing is laid out.
	 */
	int getFirstVisiblePosition() {
		if (layoutManager.getChildCount() == 0) {
			return 0;
		}
		View child = layoutManager.getChildAt(0);
		return  layoutManager.getPosition(child);
	}

	void openCropper() {
		int position = getCurrentPosition();
		Intent it = new Intent(this, CropImageActivity.class);
		it.putExtra("class", getClass().getSimpleName());
		it.putExtra("way", pagingMode);
		it.putExtra("pos", position);
		it.putExtra("part", 0);
		it.putExtra("width", decorView.getWidth());
		it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(it);
	}

	/**
	 * Returns the first fully visible page; when none fits the screen and two or more are partly
	 * visible, the second one counts as current. Example: pages 4 and 5 both partly visible gives
	 * 5.
	 */
	@Override
	public int getCurrentPosition() {
		int firstPage = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstPage >= 0) {
			return firstPage;
		}
		int pos = layoutManager.findFirstVisibleItemPosition();
		return layoutManager.findLastVisibleItemPosition() - pos > 0 ? pos + 1 : pos;
	}

	public void showMore(View view) {
		showMainMenu();
	}

	public void showOpt(View view) {
		lastTouchTime = SystemClock.uptimeMillis();
		showViewMenu(false);
	}

	public  void showOpt2(View view) {
		lastTouchTime = SystemClock.uptimeMillis();
		showViewMenu(true);
	}

	void showHelpOnce() {
		Resources res = getResources();
		// The help screen is shown only in portrait, although onWindowFocusChanged marks help as
		// shown either way.
		if (res.getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
			return;
		}
		Intent it = new Intent(this, HelpActivity.class);
		it.putExtra("w", decorView.getWidth());
		it.putExtra("h", decorView.getHeight());
		it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		it.putExtra("width", decorView.getWidth());
		it.putExtra("src", layoutOrientation() == LinearLayoutManager.HORIZONTAL
				? R.drawable.help_imagescroll_horizontal : R.drawable.help_imagescroll);
		startActivity(it);
	}

	void openFullScreen() {
		Intent it = new Intent(this, FSRecycleImageActivity.class);
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		it.putExtra("file", AppUtils.uriToPath(content.getUri()));
		it.putExtra("class", getClass().getSimpleName());
		it.putExtra("width", decorView.getWidth());
		startActivity(it);
	}

	/**
	 * Stops any running banner, then builds a new one with the measured height when adMode is zero
	 * or less, or pauses ads otherwise.
	 */
	public void startAd() {
		if (adManager != null) {
			adManager.stop();
		}
		if (MainActivity.adMode <= 0) {
			adManager = AdBanner.obtainWithHeight(adContainer, this, adHeight);
			adManager.hide();
		} else {
			AdBanner.pauseFor(this);
		}
	}

	void openColorSetup() {
		Intent it = new Intent(this, ColorSetupActivity2.class);
		it.putExtra("class", getClass().getSimpleName());
		it.putExtra("width", decorView.getWidth());
		it.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(it);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppUtils.applyLocale(this);
		// After a configuration change with focus, the ad is rebuilt once the next layout has run.
		if (hasWindowFocus) {
			AppUtils.runOnNextLayout(getWindow().getDecorView(), new Runnable() {
				@Override
				public void run() {
					AdBanner.clearInstance();
					startAd();
				}
			});
		}
	}

	/**
	 * Writes the recent file list and all settings in one editor, applied asynchronously.
	 */
	void saveLastFiles() {
		try {
			SharedPreferences.Editor editor = this.getSharedPreferences(
					"guelga-pref", 0).edit();
			editor.putString("lastfiles", MainActivity.lastFiles);
			MainActivity.writeSettings(editor);
			editor.apply();
		} catch (Exception e) {
			AppUtils.sendErrorMail(ImageRecycleViewHorizontal.this,
					AppUtils.stackTraceToString(e), R.string.errormail_title);
		}
	}

	/**
	 * Sleeps for the given time, then polls every 100 ms for up to 30 tries; once the window has
	 * focus it posts the slideshow start to the UI thread and stops; it also stops when the
	 * slideshow is off, already running or the viewer is finished.
	 */
	void waitAndAutoAdvance(int initial) {
		int attempts = 0;
		try {
			Thread.sleep(initial);	
		} catch (Exception ie) {
		}
		while (attempts < 30 && !slideRunning && !finished) {
			if (!autoNext) {
				break;
			}
			if (hasWindowFocus) {
				synchronized (this) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							saveFirstPosition();
							startTimerBar();
						}
					});
				}
				break;
			}
			try {
				Thread.sleep(100);
			} catch (Exception ie) {
			}
			attempts++;
		}
	}

	/**
	 * The bar range and restartTimer both use lastSortO's low byte, so progress and deadline stay
	 * in step.
	 */
	void startTimerBar() {
		if (timerBar == null) {
			timerBar = ((ProgressBar) findViewById(R.id.timer));
		}
		timerBar.setVisibility(View.VISIBLE);
		timerBar.setMax((MainActivity.lastSortO & 0xff) * 10 - 1);
		if ((MainActivity.lastSortP & 0xff) > 0) {
			Toast.makeText(ImageRecycleViewHorizontal.this, R.string.slide_start, Toast.LENGTH_SHORT)
					.show();
		}
		restartTimer();
	}

	void saveFirstPosition() {
		savedFirstPosition = layoutManager.findFirstVisibleItemPosition();
	}

	/**
	 * menuButton low byte 1 shows only the top button, 3 only the bottom one, 2 and 4 neither;
	 * other values leave both unchanged.
	 */
	void applyNavButtons() {
		switch (MainActivity.menuButton & 0xff) {
			case 1:
				menuButtonBottom.setVisibility(View.GONE);
				showTopNavButton();
				break;
			case 3:
				menuButtonTop.setVisibility(View.GONE);
				showBottomNavButton();
				break;
			case 2:
			case 4:
				hideNavButtons();
				break;
		}
	}

	/**
	 * Recolors the list background and the title and message text of every visible item.
	 */
	void refreshTextColors() {
		recyclerView.setBackgroundColor(MainActivity.borderColor);
		int first = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		ImageViewHolder item;
		for (int i = first; i <= last; i++) {
			item = (ImageViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
			item.titleView.setTextColor(AppUtils.adjustColorBrightness(MainActivity.borderColor));
			item.subtitleView.setTextColor(AppUtils.adjustColorBrightness(AppUtils.getDefaultBgColor()));
		}
	}

	void refreshAdapter() {
		recyclerView.setBackgroundColor(MainActivity.borderColor);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Redraws the header label and each visible item's title, then rebinds all items so off-screen
	 * holders pick up the change.
	 */
	void refreshVisibleLabels() {
		showPageLabel(getCurrentPosition(), 0, pageText, false);
		int position = layoutManager.findFirstVisibleItemPosition();
		int last = layoutManager.findLastVisibleItemPosition();
		ImageViewHolder item;
		for (int i = position; i <= last; i++) {
			item = (ImageViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
			if (item == null) {
				continue;
			}
			if ((MainActivity.statusBar & 0xff) != 0
					&& (MainActivity.statusBar & 0xff00) == 0) {
				item.titleView.setVisibility(View.VISIBLE);
				item.titleView.setTextColor(AppUtils.adjustColorBrightness(MainActivity.borderColor));
				showPageLabel(i, 0, item.titleView, true);
				item.subtitleView.setTextColor(AppUtils.adjustColorBrightness(AppUtils.getDefaultBgColor()));
			} else {
				item.titleView.setVisibility(View.GONE);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Request 11 carries the action chosen in the menu activity: 1 full screen, 2 cropper, 3
	 * colors, 4 page order, 5 orientation notice, 9 blog, 10 main menu, 12 slideshow dialog, 99
	 * finish. Request 100 is the lock screen. Any Throwable here is caught and dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 11) {
			if (intent == null) {
				return;
			}
			int action = intent.getIntExtra("action", 0);
			if (action == 1) {
				openFullScreen();
			} else if (action == 2) {
				openCropper();
			} else if (action == 3) {
				openColorSetup();
			} else if (action == 4) {
				showOrderDialog();
			} else if (action == 9) {
				ImageViewActivity.openBlogLink(this);
			} else if (action == 99) {
				finish();
			} else if (action == 5) {
				new ShowAgainDialog(this, getString(R.string.orientation),
						getString(R.string.filterlimit3),
						getString(R.string.closefile)) {
					@Override
					public void getCurrentPath() {
						finish();
					}
				}.getIndex();
			} else if (action == 10) {
				showMore(null);
			} else if (action == 12) {
				if (autoNext) {
					autoNext = false;
					stopSlideshow();
				}
				new ImageSlideshowDialog(this, false, true,
						R.string.slide_desc2, toDisplayNumber(getCurrentPosition()))
								.showDialog();
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK)
				unlockedOrFirst = true;
			else
				finish();
		}
		} catch (Throwable t) {
		}
	}

	String toDisplayNumber(int pos) {
		return String.valueOf(pos + 1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The timestamp is read in onCreate to recognize a restore.
		outState.putLong("destroy-temp", System.currentTimeMillis());
		MainActivity.persistState(this, false);
	}

	/**
	 * The first focus gain after install shows help, marks it shown and returns, leaving the ad
	 * and startup prompts to the next focus gain; a gain before content exists sets pendingStartup
	 * instead; losing focus stops the ad.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		hasWindowFocus = hasFocus;
		focusedOnce |= hasFocus;
		if (hasWindowFocus) {
			if (!fromMain && !unlockedOrFirst) {
				return;
			}
			if (MainActivity.keyboard > 0) {
				keyboardDummy.requestFocus();
			}
			if ((MainActivity.backupFlags & 0x400000) == 0) {
				showHelpOnce();
				MainActivity.backupFlags |= 0x400000;
				MainActivity.saveSettings(this);
					return;
			}
			startAd();

			applyNavButtons();
			if (content == null) {
				pendingStartup = true;
				return;
			}
			if (fileNameText != null && content != null) {
				if (isTextDisplay()) {
					// Synchronized on the view, as the text is also set by the scroll listener and
					// the timer.
					synchronized (fileNameText) {
						fileNameText.setText(content.getPageTitle(
								content.positionAt(getCurrentPosition())));
					}
				} else {
					fileNameText.setText(content.getName());
				}
			}

			// Help mode counts as a prompt already shown, so handleStartup shows none.
			startupPromptsShown |= helpMode;
			handleStartup();
		} else {
			if (adManager != null) {
				adManager.stop();
			}
		}
	}

	/**
	 * Low statusBar byte 1 or 8 shows the clock, 2 or 16 the usage time, 0 nothing; other modes
	 * show an empty text. A battery broadcast seen since the last tick redraws the battery icon
	 * once.
	 */
	void updateStatusLine() {
		int mode = MainActivity.statusBar & 0xff;
		String freshLabel = "";
		if (mode == 1 || mode == 8) {
			currentDate.setTime(System.currentTimeMillis());
			if (timeFormat == null) {
				timeFormat = AppUtils.createDateFormat();
			}
			freshLabel = timeFormat.format(currentDate);
		} else if (mode == 2 || mode == 16) {
			freshLabel = ImageViewView.getUsingTime(this);
			if (freshLabel == null) {
				freshLabel = getString(R.string.below1m);
			} else {
				freshLabel += ' ' + getString(R.string.using);
			}
		} else if (mode == 0) {
			return;
		}
		if (!freshLabel.equals(lastStatusText)) {
			lastStatusText = freshLabel;
			timeText.setText(lastStatusText);
		}
		if (isTextDisplay()) {
			fileNameText.setText(content.getPageTitle(content.positionAt(getCurrentPosition())));
		}
		if (MainActivity.selectionMode) {
			updateBatteryIcon();
			MainActivity.selectionMode = false;
		}
	}

	void updateBatteryIcon() {
		batteryBitmap = IconBitmaps.batteryBitmap(this);
		if (batteryBitmap == null) {
			batteryImage.setVisibility(View.GONE);
		} else {
			batteryImage.setVisibility(View.VISIBLE);
			batteryImage.setImageBitmap(batteryBitmap);
		}
	}

	/**
	 * Either the full-screen activity in menu mode or the plain menu activity, chosen by the
	 * second menuButton byte; the flag chooses the bottom menu layout.
	 */
	private void showViewMenu(boolean b) {
		Intent intent;
		int flags;
		if ((MainActivity.menuButton & 0xff00) == 256
				|| (MainActivity.menuButton & 0xff00) == 768) {
			intent = new Intent(this, FSRecycleImageActivity.class);
			intent.putExtra("menu", Boolean.TRUE);
			intent.putExtra("file", AppUtils.uriToPath(content.getUri()));
			flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		} else {
			intent = new Intent(this, V14MenuActivity.class);
			intent.putExtra("layout",
					b ? R.layout.imagemenu_bottom : R.layout.imagemenu);
			flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;
		}
		intent.setFlags(flags);
		intent.putExtra("class", getClass().getSimpleName());
		intent.putExtra("width", decorView.getWidth());
		startActivityForResult(intent, 11);
	}

	/**
	 * Same choices as showMainMenu, but for the pressed page: bookmark that page, slideshow from
	 * it or color settings, and the full view menu.
	 */
	void showImageMenu(int position) {
		if (autoNext) {
			autoNext = false;
			stopSlideshow();
		}
		boolean useColorMenu = ((MainActivity.menuButton >> 8) & 0xff) == 2
				|| ((MainActivity.menuButton >> 8) & 0xff) == 3;

		Resources res = getResources();
		new ChoiceDialog(
				ImageRecycleViewHorizontal.this,
				getString(R.string.selectact),
				useColorMenu ?
						new String[] { getString(R.string.selectact1),
								getString(R.string.colorsettings),
								getString(R.string.showmenu)} :
						new String[] { getString(R.string.selectact1),
								getString(R.string.slide),
								getString(R.string.showmenu) },
				useColorMenu ?
						new Bitmap[] {
								IconBitmaps.bookmarkMenuIcon(res),
								IconBitmaps.colorIcon(res),
								IconBitmaps.menuIcon(res)} :
						new Bitmap[] { IconBitmaps.bookmarkMenuIcon(res),
								IconBitmaps.slideshowIcon(res),
								IconBitmaps.menuIcon(res)}) {
			@Override
			public void onItemSelected() {
				if (selectedPosition == 0) {
					addBookmark(position);
				} else if (selectedPosition == 1) {
					if (useColorMenu) {
						openColorSetup();
					} else {
						new ImageSlideshowDialog(
								ImageRecycleViewHorizontal.this, false,
								true,
								R.string.slide_desc2,
								toDisplayNumber(position)).showDialog();
					}
				} else if (selectedPosition == 2) {
					showOpt(null);
				}
			}
		}.show();
	}

	/**
	 * Both dismissing and choosing a preset store the checkbox in openPopup bit 0x10, then
	 * continue the startup chain with the page order dialog, the reopen prompt or the rating
	 * check.
	 */
	void showModeDialog() {
		new ModeDialog(this) {
			@Override
			public void onDialogDismissed() {
				MainActivity.openPopup = isShowAgainChecked() ? MainActivity.openPopup | 0x10
						: MainActivity.openPopup & ~0x10;
				MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				if (!continueFlag && !nextFlag && (MainActivity.openPopup & 4) > 0) {
					showOrderDialog();
				} else if (lastFileIndex >= 0) {
					showReopenPrompt();
				} else if (!MainActivity.pendingFlagK) {
					MainActivity.pendingFlagK = AppUtils.checkRatingPrompt(ImageRecycleViewHorizontal.this);
				}
			}

			@Override
			public void selectPreset(int mode) {
				super.selectPreset(mode);
				MainActivity.openPopup = isShowAgainChecked() ? MainActivity.openPopup | 0x10
						: MainActivity.openPopup & ~0x10;
				MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				if (!continueFlag && !nextFlag && (MainActivity.openPopup & 4) > 0) {
					showOrderDialog();
				} else if (lastFileIndex >= 0) {
					showReopenPrompt();
				} else if (!MainActivity.pendingFlagK) {
					MainActivity.pendingFlagK = AppUtils.checkRatingPrompt(ImageRecycleViewHorizontal.this);
				}
			}
		}.showDialog();
	}

	/**
	 * Consumes lastFileIndex and falls back to the last page when it is negative. Declining or
	 * accepting with the box unchecked clears openPopup bit 0x20 and sets 0x80 or 0x40, which
	 * openFile reads on the next open; accepting jumps to the saved page and part.
	 */
	void showReopenPrompt() {
		int last = lastFileIndex;
		int position = last < 0 ? content.size() - 1 : last;
		lastFileIndex = -1;
		String pageName = content.getPageTitle(content.positionAt(position));
		ShowAgainDialog dialog = new ShowAgainDialog(ImageRecycleViewHorizontal.this,
				getString(R.string.lastfile2),
				getString(R.string.showreopen).replace("{0}", pageName),
				getString(R.string.movelast), false, true, !fromLauncher,
				getString(R.string.noo), false) {
			@Override
			public void getUri() {
				if (!isChecked()) {
					MainActivity.openPopup = MainActivity.openPopup & ~0x20 | 0x80;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
			}

			@Override
			public void getCurrentPath() {
				if (!isChecked()) {
					MainActivity.openPopup = MainActivity.openPopup & ~0x20 | 0x40;
					MainActivity.saveSettings(ImageRecycleViewHorizontal.this);
				}
				setViewSize(position, lastFileOffset);
			}
		};
		dialog.markDestructive();
		dialog.getIndex();
	}

	/**
	 * Bookmarks only archives and PDFs, storing "name,page:0" with a 1-based page in a
	 * tab-separated list under a key built from the file path. Example: name "ch2" at position 9
	 * is stored as "ch2,10:0". The validator rejects names containing a space or matching an
	 * existing bookmark name.
	 */
	void addBookmark(int position) {
		String ext = AppUtils.getFileExtensionLower(content.getName());
		if (!AppUtils.isArchiveExt(ext) && !ext.equals("pdf")) {
			new ShowAgainDialog(this, getString(R.string.info),
					getString(R.string.notzip), false, false).getIndex();
			return;
		}
		if (position >= content.size()) {
			Toast.makeText(this, getString(R.string.nocontent),
					Toast.LENGTH_SHORT).show();
			return;
		}
		String afterPrefix = content.getPageTitle(content.positionAt(position));

		String prompt = getString(R.string.addbookmark)
				+ "\n\n"
				+ getString(R.string.lineno)
				+ " "
				+ AppUtils.getOrdinal(this, position + 1)
				+ "\n"
				+ (getString(R.string.file) + " " + afterPrefix);
		final String key = "bm-img-" + content.getUri().getPath();
		final SharedPreferences sp = getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		final String old = sp.getString(key, null);
		RenameDialog name = new RenameDialog(
				this,
				getString(R.string.bookmark),
				AppUtils.formatParagraphs(prompt),
				null) {
			@Override
			public void onNameResult(String name) {
				String newBm;
				if (name != null && name.length() != 0) {
					newBm = name + "," + String.valueOf(position + 1) + ":0";
				} else {
					newBm = "," + String.valueOf(position + 1) + ":0";
				}
				if (old != null) {
					// The new entry is merged with the stored entries through
					// AppUtils.updateRecentList instead of simply being appended.
					newBm = AppUtils.updateRecentList(old.split("\t"), newBm, true);
				}				
				SharedPreferences.Editor editor = sp.edit();
				editor.putString(key, newBm);
				editor.apply();
				Toast.makeText(ImageRecycleViewHorizontal.this, R.string.bookmarkadded,
						Toast.LENGTH_SHORT).show();
			}
		};
		name.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView messages, String input) {
				if (old != null && input != null) {
					int msg = 0;
					if (input.indexOf(' ') >= 0) {
						msg = R.string.invalidname5;
					} else {
						String org[] = old.split("\t");
						for (String e : org) {
							String name = e.substring(0, e.indexOf(','));
							if (input.equals(name)) {
								msg = R.string.invalidname2;
								break;
							}
						}
					}
					if (msg != 0) {
						messages.setText(msg);
						return false;
					}
				}
				return true;
			}
		});
		name.show();
	}

	/**
	 * One visible page opens its bookmark dialog directly; several offer a choice first.
	 */
	void showBookmarkList() {
		String ext = AppUtils.getFileExtensionLower(content
				.getName());
		if (!AppUtils.isArchiveOrPdf(ext)) {
			new ShowAgainDialog(this, getString(R.string.info),
					getString(R.string.notzip), false, false).getIndex();
			return;
		}		
		final String[] paths = getPageTitles();
		if (paths.length == 1) {
			openBookmarkString(paths[0]);
		} else if (paths.length > 1) {
			final String[] labels = new String[paths.length];
			for (int i = 0; i < paths.length; i++) {
				labels[i] = FSImageActivity.formatBookmark(this, paths[i], 1);
			}
			new ChoiceDialog(ImageRecycleViewHorizontal.this, getString(R.string.addbookmark3), labels, 0) {
				@Override
				public void onItemSelected() {
					openBookmarkString(paths[selectedPosition]);
				}
			}.show();
		}
	}

	/**
	 * Reads "page:part" strings. Example: "12:3" gives page 12, part 3, and "12" gives part 0.
	 */
	void openBookmarkString(String entry) {
		String[] tokens = entry.split(":");
		int page = Integer.parseInt(tokens[0]);
		int part = 0;
		if (tokens.length > 1) {
			part = Integer.parseInt(tokens[1]);
		}
		ImageViewView.showBookmarkDialog(ImageRecycleViewHorizontal.this, content.getUri(),
				content.getPageTitle(content.positionAt(page)), page, part, null);
	}

	/**
	 * Each visible adapter position as a string, the form openBookmarkString reads.
	 */
	@Override
	public String[] getPageTitles() {
		int start = layoutManager.findFirstVisibleItemPosition();
		int end = layoutManager.findLastVisibleItemPosition();
		String[] result = new String[end - start + 1];
		for (int i = start; i <= end; i++) {
			result[i - start] = "" + i;
		}
		return result;
	}

	@Override
	public int getLoadedCount() {
		return  adapter.getItemCount();
	}

	/**
	 * The highlight starts after the info text and the two newlines, so it covers only the second
	 * message; 17 is Spanned.SPAN_INCLUSIVE_EXCLUSIVE.
	 */
	void showLongImageHint(ImageViewHolder holder) {
		holder.thumbnail.setBackgroundColor(AppUtils.getDefaultBgColor());
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils
				.adjustColorBrightness(AppUtils.getDefaultBgColor()));
		String info = getString(R.string.longimage6)
				+ "\n" + content.getPageTitle(content.positionAt(holder.getAdapterPosition()));
		String extra = getString(R.string.longimage8);
		SpannableStringBuilder str = new SpannableStringBuilder(
				info + "\n" + "\n" + extra);
		str.setSpan(
				new ForegroundColorSpan(AppUtils.getHighlightColor()),
				info.length() + 2,
				info.length() + extra.length() + 2,
				17);
		holder.subtitleView.setText(str);
	}

	void showMemoryWarning(ImageViewHolder holder) {
		holder.thumbnail.setBackgroundColor(AppUtils.getDefaultBgColor());
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils
				.adjustColorBrightness(AppUtils.getDefaultBgColor()));
		String info = getString(R.string.toolowmem) + "\n"
				+ content.getPageTitle(content.positionAt(holder.getAdapterPosition()));
		String error = getString(R.string.image_error);
		String res = getString(R.string.rslv_path);
		String cache = getString(R.string.caching_path);
		SpannableStringBuilder str = new SpannableStringBuilder(
				info + "\n" + "\n" + error + "\n" + res + "\n" + cache);
		// The end offset adds 4 for the two newlines after the info text and the one before each
		// of the last two lines, so the highlight covers all three lines after the blank line.
		str.setSpan(
				new ForegroundColorSpan(AppUtils.getHighlightColor()),
				info.length() + 2,
				info.length() + error.length() + res.length() + cache.length() + 4,
				17);
		holder.subtitleView.setText(str);
	}

	/**
	 * Shows a message with the page title under it; with a nonzero hint, a blank line and the
	 * highlighted hint follow.
	 */
	void showMessage(ImageViewHolder holder, int res, int hint) {
		holder.thumbnail.setBackgroundColor(AppUtils.getDefaultBgColor());
		holder.subtitleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setTextColor(AppUtils
				.adjustColorBrightness(AppUtils.getDefaultBgColor()));
		String info = getString(res) + "\n";
		String error = content.getPageTitle(content.positionAt(holder.getAdapterPosition()));
		if (error != null) {
			info += error;
		}
		if (hint != 0) {
			String res2 = getString(hint);
			SpannableStringBuilder str = new SpannableStringBuilder(info +	"\n" + "\n" + res2);
			str.setSpan(
					new ForegroundColorSpan(AppUtils.getHighlightColor()),
					info.length() + 2,
					info.length() + res2.length() + 2,
					17);
			holder.subtitleView.setText(str);
		} else {
			holder.subtitleView.setText(info);
		}
	}

	public void goRslv(View view) {
		Intent it = new Intent(this, PrefActivity.class);
		it.putExtra("popup", "dorvitra_reslvl");
		it.putExtra("class", getClass().getSimpleName());
		it.putExtra("width", decorView.getWidth());
		it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(it);
	}

	@Override
	public String getPageTitle(int index) {
		return getPageLabel(index);
	}

	@Override
	public ImageSource getContent() {
		return content;
	}

	@Override
	public String getPagePath(int position) {
		return buildPageLabel(position, getCurrentPosition(), 0, false);
	}

	@Override
	public void goToPage(int page) {
		preloadUpTo(page);
	}

	@Override
	public void seekTo(int position) {
		layoutManager.scrollToPositionWithOffset(position, 0);
	}

	/**
	 * Caches the size information of pages below the given position, walking down from it to the
	 * old high-water mark on a background thread. The mark is raised before the walk, so later
	 * calls with lower positions return at once. Example: mark 0 and a call for 5 caches 4, 3, 2,
	 * 1 and 0.
	 */
	synchronized void preloadUpTo(int prevPosition) {
		if (prevPosition <= prefetchedUpTo) {
			return;
		}
		AppUtils.executeAsync(new Runnable() {
			@Override
			public void run() {
				int lastIndex = prefetchedUpTo;
				prefetchedUpTo = prevPosition;
				int nextIndex = prevPosition;
				do {
					nextIndex = cachePageBefore(nextIndex);
				} while (nextIndex > lastIndex);
			}
		}, this);
	}

	private int prefetchedUpTo;

	/**
	 * Sets the bitmap, then a color filter chosen by invertMode's low byte: 1 inverts, 2 removes
	 * color, 3 and 4 overlay or darken with a translucent black, and 7 removes color then scales
	 * green and blue down; other values and a null bitmap clear the filter.
	 */
	void setVolumeFilter(ImageView view, Bitmap bitmap) {
		int row = MainActivity.invertMode & 0xff;
		view.setImageBitmap(bitmap);
		if (bitmap != null) {
			if (row == 1) {
				if (bitmap != null) {
					if (inverseFilter == null) {
						inverseFilter = new ColorMatrixColorFilter(ImageViewView.INVERT_MATRIX);
					}
					view.getDrawable().setColorFilter(
							inverseFilter);
				} else {
					view.getDrawable().setColorFilter(null);
					
				}
			} else if (row == 2) {
				if (grayscaleFilter == null) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					grayscaleFilter = new ColorMatrixColorFilter(
							colorMatrix);
				}
				view.getDrawable().setColorFilter(
						grayscaleFilter);
			} else if (row == 3) {
				if (dimFilter == null) {
					dimFilter = new PorterDuffColorFilter(0x6f000000,
							PorterDuff.Mode.OVERLAY);
				}
				view.getDrawable().setColorFilter(
						dimFilter);
			} else if (row == 4) {
				if (darkenFilter == null) {
					darkenFilter = new PorterDuffColorFilter(0x6f000000,
							PorterDuff.Mode.DARKEN);
				}
				view.getDrawable().setColorFilter(
						darkenFilter);
			} else if (row == 7) {
				if (grayFilter == null) {
					ColorMatrix colorMatrix = new ColorMatrix();
					colorMatrix.setSaturation(0);
					ColorMatrix matrix2 = new ColorMatrix();
					// Yellow filters blue
					matrix2.setScale(1.0f, 0.95f, 0.82f, 1.0f);
					colorMatrix.setConcat(matrix2, colorMatrix);
					grayFilter = new ColorMatrixColorFilter(
							colorMatrix);
				}
				view.getDrawable().setColorFilter(grayFilter);
			} else {
				view.getDrawable().setColorFilter(null);
			}
		} else {
			view.getDrawable().setColorFilter(null);
		}
	}

/**
 * Relays FileDeleteHelper events to the viewer: confirming closes the file and saves it as recent,
 * rewinding closes without saving, cancelling runs the bookmark check behind a waiting dialog.
 * Each callback except the confirmation also resets the viewer's closing flag.
 */
static class DeleteCallback extends FileDeleteHelper {
    final ImageRecycleViewHorizontal host;
    final File target;
    final Uri uri;
    final boolean closeAfter;

    /**
     * newDeleteHelper passes the file's isImageFile flag as closeAfter, which is then given to
     * showCloseOptions.
     */
    DeleteCallback(ImageRecycleViewHorizontal host, Activity activity, File target, boolean blockVolumeKeys, Uri uri, File file, boolean closeAfter) {
        super(activity, target, blockVolumeKeys);
        this.host = host;
        this.uri = uri;
        this.target = file;
        this.closeAfter = closeAfter;
    }

    @Override
    public void onDeleteConfirmed() {
        this.host.finishWithFile(this.uri, true);
    }

    @Override
    public void onCloseRequested(boolean deleted) {
        if (deleted) {
            FileDeleteHelper.showCloseOptions(this.host, this.closeAfter);
        }
        this.host.closing = false;
    }

    @Override
    public void onCancelled() {
        AppUtils.runWithWaitingDialog(this.host, new DeleteCheckRunnable(this));
        this.host.closing = false;
    }

    @Override
    public void onRewindRequested() {
        this.host.finishWithFile(this.uri, false);
        this.host.closing = false;
    }

/**
 * When AppUtils.removeBookmarksAndReport returns true it marks reservedRss and busy and closes the
 * file, saving it as recent; otherwise it shows a failure toast on the UI thread.
 */
static class DeleteCheckRunnable implements Runnable {
    final DeleteCallback callback;

    DeleteCheckRunnable(DeleteCallback callback) {
        this.callback = callback;

    }

    @Override
    public void run() {
        if (AppUtils.removeBookmarksAndReport(this.callback.target, this.callback.host)) {
            this.callback.host.reservedRss = true;
            MainActivity.busy = true;
            this.callback.host.finishWithFile(this.callback.uri, true);
            return;
        }
        this.callback.host.runOnUiThread(new DeleteFailedToast(this));
    }
}

/**
 * Long toast telling the user the file was not deleted.
 */
static class DeleteFailedToast implements Runnable {
    final DeleteCheckRunnable check;

    DeleteFailedToast(DeleteCheckRunnable check) {
        super();
        this.check = check;
    }

    @Override
    public void run() {
        Activity activity = this.check.callback.host;
        Toast.makeText(activity, activity.getString(R.string.notdeleted), Toast.LENGTH_LONG).show();
    }
}
}
}
