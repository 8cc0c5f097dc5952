/*
 * Displays the pages of an ImageSource one or two at a time and handles zoom, drag, swipe and tap
 * paging, a magnifier, fast skip, slideshow timing and on-canvas error messages. The host
 * ImageViewActivity calls open() first to bind the source, position and page mode. After that,
 * onSizeChanged and the navigation calls next(), previous(), setView() and goToPart() all lead
 * into load(), which decodes a frame or fills the paired frameRequest, then refresh() and
 * layoutImage() rebuild matrix through computeScale(). The touch listener set in init() and
 * ScaleListener change matrix and zoom directly, then use checkBounds and setPageNo to keep the
 * image clamped and the label current. The mode field is gesture state shared by the touch
 * listener, the long-press handler, onDraw and fast skip. Static helpers build bookmark dialogs,
 * the saved last-position string and arrow layouts without needing an instance.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import neo.maruglobal.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  viewer용  View.
 */
public class ImageViewView extends View {

	/**
	 * Pinch zoom. During the gesture zoom is kept between 0.95 and maxZoom, and when the gesture
	 * ends below 1 it snaps back to 1.
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Animated frames are never scaled. onScaleBegin shows a one-time toast for them
			// instead.
			if (loaded && !frame.isAnimated()) {
				float factor = detector.getScaleFactor();
				float previous = zoom;
				zoom *= factor;
				// When zoom is clamped, factor is recomputed so the matrix scales only by the part
				// actually applied. Example: zoom 4.5 and a detector factor of 1.5 give 6.75,
				// which is clamped to 5, so the matrix is scaled by 5/4.5 ≈ 1.11 and stays
				// consistent with zoom.
				if(zoom > maxZoom) {
					zoom = maxZoom;
					factor = zoom / previous;
				} else if(zoom < 0.95f) {
					zoom = 0.95f;
					factor = zoom / previous;
				}
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				// Only clamps the translation. The touch listener invalidates afterwards because
				// loaded is true here.
				checkBounds(false);
				setPageNo(false);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Mode 2 makes ACTION_MOVE skip panning and makes onDraw ignore the rendered tile
			// until the pinch ends.
			mode = 2;
			if (frame.isAnimated() && !gifZoomShown) {
				gifZoomShown = true;
				Toast.makeText(activity, activity.getString(R.string.animatedgif_error).replace("{0}", activity.getString(R.string.enlargeimage))
					, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mode = 0;
			// Undoes the slight shrink allowed by the 0.95 floor. Scaling by 1/zoom about the
			// origin brings zoom back to exactly 1 (0.95 gives f ≈ 1.053), and checkBounds then
			// re-centres the image.
			if(zoom < 1) {
				float f = 1 / zoom;
				matrix.postScale(f, f);
				zoom = 1;
				checkBounds(false);
			}
			setPageNo(false);
		}
	}

	/**
	 * Largest bitmap side the hardware canvas accepts. onDraw records it on the first draw, and
	 * until then getBitmapMax falls back to 4096.
	 */
	public static int bmpMax;
	/**
	 * Same limit for a software layer, also recorded by onDraw. getSoftMax falls back to 32766
	 * while it is 0.
	 */
	public static int softMax;
	/**
	 * When this is 4, closeFile adds an "autonext" extra of 4 to the result intent.
	 */
	static int autoNextMode;
	/** Reloads the current image and keeps its position. */
	static int reloadStep = -99;
	/** Re-aligns a vertical pair before loading. */
	static int alignStep = 10;
	/**
	 * Step values passed to load and setView as change. stayStep 0 reloads the same page at new
	 * settings, while nextStep and prevStep move by one. setView uses change % 10, so alignStep 10
	 * also yields step 0.
	 */
	static int stayStep;
	static int nextStep = 1;
	static int prevStep = -1;
	/**
	 * A 4x5 ColorMatrix that maps each of red, green and blue to 255 minus itself and leaves alpha
	 * alone. applyColorFilter uses it for colour mode 1.
	 */
	static final float[] INVERT_MATRIX = {-1.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, -1.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F, -1.0F,
			0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F};

	/**
	 * Set after onDraw has drawn an error message and placed the help buttons. The next successful
	 * image draw hides the buttons and clears it.
	 */
	boolean errorShown;
	/**
	 * Set by setView when the source reports a negative size. load then drops the frame, and
	 * onDraw shows the reopen message and button.
	 */
	boolean needReopen;
	/**
	 * True only while load is decoding. The touch listener swallows every event during that time.
	 */
	boolean loading;
	/**
	 * One-time toast flags. Each one is set the first time its toast is shown, so that warning
	 * appears at most once for this view.
	 */
	boolean gifLimitShown;
	boolean gifPairShown;
	boolean gifFilterShown;
	boolean noEnlargeShown;
	boolean gifZoomShown;
	boolean gifMagShown;
	boolean closed;
	/**
	 * Absolute wall-clock time at which the slideshow advances. While paused it holds the
	 * remaining milliseconds instead; see toggleSlidePause.
	 */
	long slideDeadline;
	/**
	 * Cached getLayerType() from open. Value 1 is LAYER_TYPE_SOFTWARE, which skips the bitmap size
	 * limit in fitsBitmapMax.
	 */
	int layerType;
	Matrix renderMatrix;
	/**
	 * Passed to buildLastInfo as removeHistory, so bookmarks of a vanished local file are dropped
	 * when the last position is saved.
	 */
	boolean dropHistory;
	/**
	 * Consumed once in onSizeChanged: after the first layout, the page is scrolled to its far end
	 * and the flag is cleared.
	 */
	boolean scrollToEnd;
	boolean archiveSeries;
	private ColorFilter invertFilter;
	private ColorFilter grayFilter;
	private ColorFilter overlayFilter;
	private ColorFilter darkenFilter;
	private ColorFilter sepiaFilter;
	/**
	 * Base scales from computeScale before zoom. secondScaleY stretches the second page of a pair
	 * vertically so its height matches the first.
	 */
	float fitScaleX;
	float fitScaleY;
	float secondScaleY;
	GPUImage filterEngine;
	/**
	 * High-resolution tile of the visible region for content type 11. onDraw draws it instead of
	 * frame while its bounds match the current matrix.
	 */
	RenderedPage renderedPage;
	/**
	 * pageMode % 10. Negative values are two-page modes (paired only in landscape), 3 and 4 show
	 * each page as an L and R part in opposite orders, and 1 and 2 set the scroll direction inside
	 * a page.
	 */
	int viewMode;
	/**
	 * 0 means the whole page, 1 the left part and 2 the right part, as partLabel shows.
	 */
	int part;
	/**
	 * Error code chosen by load or showError; onDraw maps it to the message and help buttons.
	 */
	int errorKind;
	boolean loaded;
	private SimpleDateFormat timeFormat;
	String clockText;
	String titleText;
	int viewWidth;
	int viewHeight;
	Bitmap statusBitmap;
	float scaledWidth;
	float scaledHeight;
	float imageWidth;
	float imageHeight;
	/**
	 * Last change passed to load. refresh compares it with reloadStep to decide on a zoom reset,
	 * and centerX uses its sign to choose which end of a wide page to show.
	 */
	int direction;
	/**
	 * Guards confirmClose so a second close prompt cannot open while one is pending.
	 */
	boolean closing;
	/**
	 * Width of the second bitmap when a pair is loaded, otherwise 0. Many branches test
	 * secondWidth > 0 to choose the two-page path.
	 */
	float secondWidth;
	/**
	 * Translation kept across a reloadStep load. When both are null, computeScale centres the
	 * image instead.
	 */
	Float savedX;
	Float savedY;
	boolean movingArrows;
	ScaleGestureDetector scaleDetector;
	/**
	 * Set when a drag actually moved the image. On lift it suppresses swipe paging, and for
	 * animated frames it resumes the paused animation.
	 */
	boolean dragged;
	ImageViewActivity activity;
	ImageSource source;
	Runnable skipStep;
	ProgressBar slideTimer;
	Runnable skipWait;
	/**
	 * Current page. In paired mode load replaces it with frameRequest.position.
	 */
	ContentPage position;
	boolean skipForward;
	/**
	 * Marks the file as read to the end. release deletes the file through ActivityBinder when this
	 * is set.
	 */
	boolean finished;
	ImageView skipIcon;
	boolean slideActive;
	boolean slidePaused;
	/**
	 * matrix places the single page or the first page of a pair. secondMatrix is derived from it
	 * for the second page whenever secondWidth > 0.
	 */
	Matrix matrix = new Matrix();
	Matrix secondMatrix = new Matrix();
	/** 0 idle, 1 drag, 2 pinch, 3 magnifier, 4 waiting for long press, 5 tap, 6 long press done, 7 fast skip. */
	int mode = 0;
	/**
	 * lastPoint follows each move so movement is applied as deltas. startPoint stays at the down
	 * position and is used to measure taps and swipes.
	 */
	PointF lastPoint = new PointF();
	PointF startPoint = new PointF();
	float maxZoom = 5.0F;
	/**
	 * Scratch array shared by many methods. Every getValues call overwrites it, so its contents
	 * are valid only until the next call.
	 */
	float[] values = new float[9];
	float zoom = 1.0F;
	float density = 1.0F;
	/**
	 * Defaults only. open replaces them with values scaled by display density.
	 */
	int touchSlop = 5;
	/**
	 * Negative slack in pixels used by the scroll methods. A page within about one density pixel
	 * of its end counts as at the end: with the value -1, -left - over = -1 still passes >= -1.
	 */
	int edgeTolerance = -1;
	int swipeDistance = 60;
	/**
	 * Pixel gap between the two pages of a pair. It enters every width and offset computation for
	 * pairs.
	 */
	int gap = 1;
	final Paint textPaint = new Paint();
	final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	final Paint magnifierPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Date now = new Date();
	/**
	 * Request used in paired mode. It carries both frames, the tail and head positions, and
	 * whether a second page was loaded.
	 */
	ImageSource.FrameRequest frameRequest = new ImageSource.FrameRequest();
	ImageSource.ImageFrame frame = new ImageSource.ImageFrame();
	String pageText = "";
	PointF touchPoint = new PointF();
	/**
	 * Milliseconds from ACTION_DOWN until message 2 (the long press) is delivered.
	 */
	long longPressDelay = 800L;
	/**
	 * Message 2 is the long press. It is posted on ACTION_DOWN, removed on the next down and by
	 * release, and acts only if mode is still 4, meaning the finger has neither moved past
	 * touchSlop nor lifted.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			if (activity.finishing) {
				return;
			}
			if (message.what == 2 && mode == 4) {
				// Mode 6 makes the ACTION_MOVE and ACTION_UP events that follow be swallowed, so
				// the long press does not also count as a tap or swipe.
				mode = 6;
				int action = MainActivity.longClickMenu;
				// longClickMenu 4, or a long press while the arrows are being moved, leads to the
				// arrow setup branch below instead of the configured action.
				if (action != 4 && !movingArrows) {
					if (action == 3) {
						if (!loaded) {
							return;
						}
						AppUtils.vibrateShort(activity);
						addBookmark(activity, activity, null);
					} else if (action == 1 || action == 2) {
						if (!loaded) {
							return;
						}
						AppUtils.vibrateShort(activity);
						int sdk = Build.VERSION.SDK_INT;
						Toast toast;
						// drawMagnifier clips a circle when longClickMenu is 1. It is allowed on
						// SDK 10 and below, on 18 and above, on a software layer, or whenever the
						// rectangular magnifier (menu 2) is chosen; any other case shows
						// cannotcircle.
						if (sdk <= 10 || sdk >= 18 || layerType == 1 || MainActivity.longClickMenu != 1) {
							if (!frame.isAnimated()) {
								startMagnifier();
								return;
							}
							// On an animated frame, the first long press shows only the warning,
							// and later long presses start the magnifier.
							if (gifMagShown) {
								startMagnifier();
								return;
							}
							gifMagShown = true;
							toast = Toast.makeText(activity, activity.getString(R.string.animatedgif_error)
									.replace("{0}", activity.getString(R.string.showmag_title)), Toast.LENGTH_LONG);
						} else {
							toast = Toast.makeText(activity, R.string.cannotcircle, Toast.LENGTH_LONG);
						}
						toast.show();
						return;
					} else if (action == 5) {
						if (!loaded) {
							return;
						}
						AppUtils.vibrateShort(activity);
						if (activity.autoNext) {
							activity.autoNext = false;
							stopSlide();
						}
						new ImageSlideshowDialog(activity, false, false, R.string.slide_desc, getPageLabel()).showDialog();
					} else if (action == 32) {
						AppUtils.vibrateShort(activity);
						showActionMenu(true);
					} else if (action == 256) {
						AppUtils.vibrateShort(activity);
						// Fast skip pauses a running slideshow. stopFastSkip(false, false) then
						// queues the first skip step instead of stopping.
						if (activity.autoNext && !slidePaused) {
							toggleSlidePause();
						}
						startFastSkip();
						stopFastSkip(false, false);
					}
				} else {
					AppUtils.vibrateShort(activity);
					if (activity.isButtonsShown()) {
						if (!movingArrows) {
							showArrowSettings(activity, ImageViewView.this, activity.prevButton, activity.nextButton, activity.buttons);
						} else {
							finishMovingArrows();
						}
					} else {
						showArrowSetupDialog();
					}
				}
			}
		}
	};

	public ImageViewView(Context context) {
		super(context);
		init(context);
	}

	public ImageViewView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void hideMenuButtons() {
		activity.menuButton.setVisibility(View.GONE);
		activity.menuButton2.setVisibility(View.GONE);
	}

	/**
	 * The direction is chosen with the same tap zones as navigation, except that unknown imageOneWay values
	 * count the right half as forward.
	 */
	private void startFastSkip() {
		// Mode 7 makes moves ignored and lets onDraw keep the skip chain going.
		mode = 7;
		int tap = MainActivity.imageOneWay;
		skipForward = tap == 1 || (tap == 2 ? touchPoint.y > viewHeight / 2
				: tap == 4 ? touchPoint.y < viewHeight / 2
				: tap == 0 ? touchPoint.x > viewWidth / 2
				: tap == 3 ? touchPoint.x < viewWidth / 2
				: touchPoint.x > viewWidth / 2);
		if (skipIcon == null) skipIcon = (ImageView) activity.findViewById(R.id.fastskip);
		skipIcon.setVisibility(View.VISIBLE);
		if (skipForward) {
			// When the high byte of showLast is 1, gray icons are used, matching the alternate
			// colour in getYellowColor.
			if ((MainActivity.showLast & 0xff00) == 256) {
				skipIcon.setImageBitmap(BitmapIcons.getGrayscaleNewFileIcon(activity));
			} else skipIcon.setImageBitmap(IconBitmaps.getFastSkipBase(activity));
		} else {
			if ((MainActivity.showLast & 0xff00) == 256) {
				skipIcon.setImageBitmap(BitmapIcons.getMirroredGrayNewFileIcon(activity));
			} else skipIcon.setImageBitmap(IconBitmaps.getFlippedFastSkip(activity));
		}
		// skipWait sleeps 100 ms and skipStep moves one page. stopFastSkip hands both to
		// AppUtils.runInBackground, and onDraw calls stopFastSkip(false, false) while mode is 7,
		// so each drawn page queues the next step until the finger lifts or an end is reached.
		if (skipWait == null) skipWait = new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(100L);
				} catch (Exception e) { }
			}
		};
		if (skipStep == null) skipStep = new Runnable() {
			@Override
			public void run() {
				// Repeats the first half of setView: the start-of-book checks and the portrait
				// pair stepping. There is no close prompt at the end, because stopFastSkip stops
				// the chain at the last page.
				int step = skipForward ? nextStep : prevStep;
				int index = source.indexOf(position);
				if (viewMode == -3 || viewMode == -4) {
					// In landscape paired modes -3 and -4, with a pair loaded, a step that would
					// land on index 0 is refused.
					if (viewWidth > viewHeight && frameRequest.loaded && step != 0 && index + step == 0) {
						return;
					}
				}
				int target = index + step;
				if (target < 0) {
					if (viewMode == 3) {
						if (part == 1) return;
					} else if (viewMode != 4 || part == 2) {
						return;
					}
				}
				int current = viewMode;
				if (current < 0) {
					part = 0;
					if (viewHeight > viewWidth) {
						if (step != 0 && (current == -2 || current == -4)) {
							ContentPage pair = findPairPosition(step > 0, position, index);
							if (pair == null) {
								confirmClose(true, null);
								return;
							}
							position = pair;
							load(step);
							return;
						}
						if (step == 0) {
							if (target >= 0 && target < source.size()) position = source.positionAt(target);
							else position = source.positionAt(index);
						} else {
							stepSingle(step >= 0, index);
						}
					}
				} else {
					advance(step > 0, index);
				}
				load(step);
			}
		};
	}

	private void startMagnifier() {
		mode = 3;
		invalidate();
	}

	private boolean fixBounds() {
		// Clamps a single page: on an axis where the scaled image is larger than the view,
		// translation is kept within [-over, 0]; on an axis where it fits, the image is centred.
		// Example: scaledWidth 1000, zoom 1.5 and view 1080 give over 420, so x = 50 becomes 0 and
		// x = -500 becomes -420. The method returns false only when neither axis had to move.
		matrix.getValues(values);
		boolean changed = true;
		boolean changedX;
		float over = scaledWidth * zoom - viewWidth;
		if (over > 0) {
			if (values[2] > 0) {
				values[2] = 0;
				changedX = true;
			} else if (values[2] < -over) {
				values[2] = -over;
				changedX = true;
			} else {
				changedX = false;
			}
		} else {
			values[2] = centerX(zoom * fitScaleX);
			changedX = true;
		}
		over = scaledHeight * zoom - viewHeight;
		if (over > 0) {
			if (values[5] > 0) {
				values[5] = 0;
			} else if (values[5] < -over) {
				values[5] = -over;
			} else changed = changedX;
		} else {
			values[5] = centerY(zoom * fitScaleY);
		}
		if (changed) matrix.setValues(values);
		return changed;
	}

	private boolean fixPairBounds() {
		// Two-page version of the clamp. Width comes from the actual matrix scale times both page
		// widths plus gap, because secondWidth is not part of scaledWidth.
		matrix.getValues(values);
		boolean changed = true;
		boolean changedX;
		float over = values[0] * imageWidth + values[0] * secondWidth + gap - viewWidth;
		if (over > 0) {
			if (values[2] > 0) {
				values[2] = 0;
				changedX = true;
			} else if (values[2] < -over) {
				values[2] = -over;
				changedX = true;
			} else {
				changedX = false;
			}
		} else {
			values[2] = centerX(zoom * fitScaleX);
			changedX = true;
		}
		over = scaledHeight * zoom - viewHeight;
		if (over > 0) {
			if (values[5] > 0) {
				values[5] = 0;
			} else if (values[5] < -over) {
				values[5] = -over;
			} else changed = changedX;
		} else {
			values[5] = centerY(zoom * fitScaleY);
		}
		if (changed) matrix.setValues(values);
		// secondMatrix is rebuilt from the clamped values: shifted right by the first page's
		// scaled width plus gap, with its y scale multiplied by secondScaleY.
		values[2] += values[0] * imageWidth + gap;
		values[4] *= secondScaleY;
		secondMatrix.setValues(values);
		return changed;
	}

	private void showArrowSetupDialog() {
		// The first override runs only when noClicked is set and opens a help page in the browser.
		// The second opens PrefActivity directly on the "dorvitra_paging3" popup, passing the
		// decor width.
		new ShowAgainDialog(activity, activity.getString(R.string.arrowsetting), activity.getString(R.string.needarrow),
				activity.getString(R.string.showsetting), activity.getString(R.string.info)) {

			@Override
			public void getUri() {
				if (noClicked) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/arrow-guide"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					ImageViewView.this.activity.startActivity(intent);
				}
			}

			@Override
			public void getCurrentPath() {
				ImageViewActivity host = ImageViewView.this.activity;
				Intent intent = new Intent(host, PrefActivity.class);
				intent.putExtra("popup", "dorvitra_paging3");
				intent.putExtra("class", "ImageViewActivity");
				intent.putExtra("width", host.getWindow().getDecorView().getWidth());
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				host.startActivity(intent);
			}

		}.getIndex();
	}

	private void showTopMenuButton() {
		activity.menuButton.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) activity.menuButton.getLayoutParams();
		// The top button sits below the header view when the low byte of statusBar shows a status
		// line, and 5 dp from the top otherwise.
		if ((MainActivity.statusBar & 0xff) != 0) lp2.topMargin = activity.headView.getHeight() + AppUtils.dpToPx(activity, 5.0F);
		else lp2.topMargin = AppUtils.dpToPx(activity, 5.0F);
		activity.menuButton.setLayoutParams(lp2);
	}

	private void showBottomMenuButton() {
		activity.menuButton2.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) activity.menuButton2.getLayoutParams();
		// The bottom margin is 20 dp when adMode is 1 and 70 dp otherwise.
		if (MainActivity.adMode == 1) lp2.bottomMargin = AppUtils.dpToPx(activity, 20.0F);
		else lp2.bottomMargin = AppUtils.dpToPx(activity, 70.0F);
		activity.menuButton2.setLayoutParams(lp2);
	}

	private float centerX(float scale) {
		// Horizontal offset for a page drawn at the given scale. A pair is centred when it fits or
		// when centerAlign > 0, and is otherwise left-aligned at 0.
		if (secondWidth > 0) {
			if (MainActivity.centerAlign <= 0 && !((imageWidth + secondWidth) * scale + gap < viewWidth)) {
				return 0;
			}
			return (viewWidth - (scale * (imageWidth + secondWidth) + gap)) / 2.0F;
		}
		float free = viewWidth - scale * imageWidth;
		// A single page that fits is centred. Example: view 1080 and scaled width 800 give 140.
		if (free > 0) return free / 2.0F;
		// Overflowing pages: in modes <= 0 the left edge is shown (or the overflow is centred with
		// centerAlign). Mode 2 shows the right end (free is negative) after a forward move, while
		// the other modes show the right end after a backward move. Example: view 1080 and page
		// 1600 give -520 for that end.
		if (viewMode <= 0) {
			if (MainActivity.centerAlign > 0) return free / 2.0F;
			return 0;
		}
		if (2 == viewMode) {
			if (direction <= 0) return 0;
			return free;
		}
		if (direction < 0) return free;
		return 0;
	}

	private float secondOffset(float left, float scale) {
		return left + scale * imageWidth + gap;
	}

	static int drawMessage(Context context, String name, Paint paint, Canvas canvas, int width, int height, String title,
			String message) {
		// Draws centred text lines starting from the vertical middle: the title, then the page
		// name, then each message line in the yellow colour. It returns a y just below the last
		// line so onDraw can place the help buttons there. Example: height 1000 and lineHeight 27
		// give top 486; title, name and two message lines give 486 + 5 × 27 = 621.
		paint.setColor(AppUtils.adjustColorBrightness(AppUtils.getDefaultBgColor()));
		int lineHeight = AppUtils.dpToPx(context, 12.0F) * 3 / 2;
		float top = (height - lineHeight) / 2;
		int lines;
		if (title != null) {
			canvas.drawText(title, (width - paint.measureText(title)) / 2.0F, top, paint);
			lines = 1;
		} else {
			lines = 0;
		}
		if (name != null) {
			canvas.drawText(name, (width - paint.measureText(name)) / 2.0F, lineHeight * lines + top, paint);
			lines++;
		}
		paint.setColor(getYellowColor());
		if (message != null) {
			for (String line : message.split("\n")) {
				canvas.drawText(line, (width - paint.measureText(line)) / 2.0F, lineHeight * lines + top, paint);
				lines++;
			}
		}
		return (int) (top + (lines + 1) * lineHeight);
	}

	static int validatePosition(ContentPage pos, int currentPart, ImageSource src, Activity host, int pageMode) {
		// Makes the stored total match the current source size, with a toast whenever it changed.
		// When the source grew, the toast is skipped if the new count equals the delegate's size.
		// The final block moves a page that has gone out of range to the last page and its last
		// part.
		if (pos.total > src.size()) {
			pos.total = src.size();
			if (pos.total > 0) {
				host.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(host, R.string.filechanged, Toast.LENGTH_LONG).show();
					}
				});
			}
		} else if (pos.total < src.size()) {
			ImageSource parent = src.getDelegate();
			if ((parent == null || pos.total != parent.size()) && pos.total > 0) {
				host.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(host, R.string.filechanged2, Toast.LENGTH_LONG).show();
					}
				});
			}
			pos.total = src.size();
		}
		// A negative index, or one no longer below total, falls through to the last page. lastPart
		// gives R in mode 3 and L in mode 4.
		if (pos.index >= 0 && src.indexOf(pos) < pos.total) {
			return currentPart;
		}
		ContentPage last = src.positionAt(pos.total - 1);
		pos.index = last.index;
		pos.part = last.part;
		pos.tag = last.tag;
		pos.total = last.total;
		return lastPart(pageMode);
	}

	static String getUsingTime(Context context) {
		// Time since MainActivity.sessionStart. One hour or more is shown as zero-padded
		// hours:minutes (3,725,000 ms gives "01:02"), one minute or more as minutes plus the unit
		// string, and under a minute returns null, which updateStatus turns into its own text.
		long elapsed = System.currentTimeMillis() - MainActivity.sessionStart;
		if (elapsed >= 3600000L) {
			long hours = elapsed / 3600000L;
			long minutes = elapsed % 3600000L / 60000L;
			return (hours > 9L ? String.valueOf(hours) : "0" + hours) + ":"
					+ (minutes > 9L ? String.valueOf(minutes) : "0" + minutes);
		}
		if (elapsed >= 60000L) {
			return elapsed / 60000L + context.getString(R.string.minute);
		}
		return null;
	}

	static String buildLastInfo(ImageSource src, ContentPage pos, int infoPart, int pageMode, int index, boolean done,
			boolean removeHistory) {
		// Builds the saved last-position record: "v3:" + path, a tab, then the position storage
		// string, progress range and index separated by "/", then a tab and pageMode:part, then
		// the percent, then the crop settings. It returns null when there is no URI or position.
		Uri uri = src.getUri();
		if (uri != null && pos != null) {
			int size = src.size();
			String path;
			if ("file".equals(uri.getScheme())) {
				path = uri.getPath();
				// A local file that is missing yields null if its storage is unavailable. If
				// removeHistory is set, its bookmarks are also removed and null is returned.
				// Otherwise the record is still built.
				if (!new File(path).exists()) {
					if (!StorageRegistry.isStorageAvailable(src.getContext(), path)) {
						return null;
					}
					if (removeHistory) {
						MainActivity.removeBookmarks(src.getContext().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE), path, false);
						return null;
					}
				}
			} else {
				path = uri.toString();
			}
			String[] range = new String[2];
			String percent = "0";
			range[0] = "0";
			range[1] = "0";
			// Percent is computed with integer division: index 49 of 200 gives page 50 and "25".
			// For a single loaded series with no index, the page comes from getTotalCount plus the
			// second field of getProgress.
			if (src.getLoadedCount() == 1) {
				range = src.getProgress().split("/");
				if (size != 0) {
					int page;
					if (index < 0) {
						page = src.getTotalCount() + Integer.parseInt(range[1]) + 1;
					} else {
						page = index + 1;
					}
					percent = String.valueOf(page * 100 / size);
				}
			} else if (size != 0) {
				int page;
				if (index < 0) {
					page = src.indexOf(pos) + 1;
				} else {
					page = index + 1;
				}
				percent = String.valueOf(page * 100 / size);
			}
			String indexText = index >= 0 ? String.valueOf(index) : "-";
			return "v3:" + path + "\t" + pos.toStorageString(done) + "/" + range[0] + "/" + range[1] + "/" + indexText + "\t" + pageMode
					+ ":" + infoPart + "\t" + percent + "\t" + CropImageActivity.cropLeft + ":" + CropImageActivity.cropTop + ":"
					+ CropImageActivity.cropRight + ":" + CropImageActivity.cropBottom + ":" + CropImageActivity.cropCenter + ":"
					+ CropImageActivity.fixRateOn;
		}
		return null;
	}

	private ContentPage findPairPosition(boolean forward, ContentPage pos, int index) {
		// Portrait stepping for pair modes -2 and -4. slot is the part while the source is busy
		// and the index otherwise, and decides how many entries to skip. Null is returned at the
		// start or past the end, and setView turns that into a close prompt.
		int slot = source.isBusy() ? pos.part : pos.index;
		ContentPage found = null;
		int target;
		if (forward) {
			if (slot == 0) {
				// Example for slot 0: index 4 with size 10 checks entry 6 and jumps there if its
				// slot is non-zero, otherwise it goes to 5. With size 6 the target is 5, and with
				// size 5 the result is null.
				int after = index + 2;
				if (after != source.size()) {
					if (after >= source.size()) {
						return found;
					}
					found = source.positionAt(after);
					if ((source.isBusy() ? found.part : found.index) != 0) {
						return found;
					}
				}
				target = index + 1;
			} else if (slot % 2 == 0) {
				target = index - 1;
			} else {
				int after = index + 3;
				if (after != source.size()) {
					if (after < source.size()) {
						found = source.positionAt(index + 1);
						if ((source.isBusy() ? found.part : found.index) != 0) {
							ContentPage next = source.positionAt(index + 2);
							if ((source.isBusy() ? next.part : next.index) != 0) {
								found = source.positionAt(after);
								if ((source.isBusy() ? found.part : found.index) != 0) {
									return found;
								}
							}
							return next;
						}
					}
					return found;
				}
				target = index + 2;
			}
		} else if (slot == 0) {
			// Going back from slot 0 prefers the previous entry when its slot is odd, and
			// otherwise goes two back. At index 1 it stays on entry 0.
			int before = index - 1;
			if (before < 0) {
				return found;
			}
			found = source.positionAt(before);
			if ((source.isBusy() ? found.part : found.index) % 2 != 0) {
				return found;
			}
			target = index - 2;
			if (target < 0) {
				return found;
			}
		} else {
			if (slot != 2) {
				if (slot % 2 == 0) {
					found = source.positionAt(index - 3);
					if ((source.isBusy() ? found.part : found.index) != 0) {
						return found;
					}
				} else {
					int after = index + 1;
					if (after != source.size()) {
						found = source.positionAt(after);
						if ((source.isBusy() ? found.part : found.index) != 0) {
							return found;
						}
					}
				}
			}
			target = index - 2;
		}
		return source.positionAt(target);
	}

	static void layoutArrows(int position, View first, View second, View container, Context context) {
		// Arrow layout: 1 stacks first above second on the left, 2 stacks them on the right, 3
		// puts them side by side in the centre, and any other value pins them to opposite edges.
		// The new params copy only width and height, so earlier rules and margins are dropped,
		// while the container keeps its bottom margin.
		if(first == null || second == null || container == null) return;
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) first.getLayoutParams();
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) second.getLayoutParams();
		if(lp == null || lp2 == null) return;
		RelativeLayout.LayoutParams firstParams = new RelativeLayout.LayoutParams(lp.width, lp.height);
		RelativeLayout.LayoutParams secondParams = new RelativeLayout.LayoutParams(lp2.width, lp2.height);
		RelativeLayout.LayoutParams lp3;
		int margin = AppUtils.dpToPx(context, 10.0F);
		switch (position) {
		case 1:
			firstParams.bottomMargin = margin;
			lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, first.getHeight() + second.getHeight() + margin);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			secondParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			secondParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			firstParams.addRule(RelativeLayout.ABOVE, second.getId());
			break;
		case 2:
			firstParams.bottomMargin = margin;
			lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, first.getHeight() + second.getHeight() + margin);
			lp3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			secondParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

			firstParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			firstParams.addRule(RelativeLayout.ABOVE, second.getId());
			break;
		case 3:
			lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);

			firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			secondParams.addRule(RelativeLayout.RIGHT_OF, first.getId());
			firstParams.rightMargin = margin * 2;
			break;
		default:
			lp3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp3.addRule(RelativeLayout.CENTER_HORIZONTAL);

			firstParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			secondParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}

		lp3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp3.bottomMargin = ((RelativeLayout.LayoutParams) container.getLayoutParams()).bottomMargin;
		first.setLayoutParams(firstParams);
		second.setLayoutParams(secondParams);
		container.setLayoutParams(lp3);
	}

	static void showBookmarkDialog(Activity host, Uri uri, String fileName, int pageIndex, int pagePart, Runnable onAdded) {
		// The message shows the 1-based page with its part label and the file name.
		String text = host.getString(R.string.addbookmark) + "\n\n"
				+ host.getString(R.string.lineno) + " " + AppUtils.getOrdinal(host, pageIndex + 1) + partLabel(pagePart) + "\n"
				+ host.getString(R.string.file) + " " + fileName;
		// Bookmarks live in the "guelga-pref" preferences under "bm-img-" plus the path, as
		// tab-separated "name,page:part" entries. This snapshot is read once, so the validator and
		// the merge both use the list as it was when the dialog opened.
		String bookmarkKey = "bm-img-" + AppUtils.uriToPath(uri);
		SharedPreferences bookmarkPrefs = host.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		String savedBookmarks = bookmarkPrefs.getString(bookmarkKey, null);
		RenameDialog dialog = new RenameDialog(host, host.getString(R.string.bookmark), AppUtils.formatParagraphs(text), null) {
			@Override
			public void onNameResult(String input) {
				String entry;
				// Example: name "ch2", index 11 and part 1 give "ch2,12:1". An empty name gives
				// ",12:1". updateRecentList merges the entry into the existing list.
				if (input != null && input.length() != 0) {
					entry = input + "," + String.valueOf(pageIndex + 1) + ":" + pagePart;
				} else {
					entry = "," + String.valueOf(pageIndex + 1) + ":" + pagePart;
				}
				String merged = savedBookmarks != null ? AppUtils.updateRecentList(savedBookmarks.split("\t"), entry, true) : entry;
				SharedPreferences.Editor editor = bookmarkPrefs.edit();
				editor.putString(bookmarkKey, merged);
				editor.apply();
				if (onAdded != null) {
					onAdded.run();
				} else {
					Toast.makeText(host, R.string.bookmarkadded, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel() {
				if (cancelled) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/bookmark-guide"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					host.startActivity(intent);
				}
			}
		};
		dialog.setDetail(host.getString(R.string.info));
		dialog.setValidator(new RenameDialog.NameValidator() {
			@Override
			public boolean validate(TextView view, String input) {
				// Names containing a space are rejected, and so are names equal to an existing
				// entry's name. An empty input therefore fails once any unnamed bookmark exists.
				// With no saved list, everything is accepted.
				if (savedBookmarks != null && input != null) {
					int error;
					if (input.indexOf(' ') < 0) {
						String[] entries = savedBookmarks.split("\t");
						int index = 0;
						while (true) {
							if (index >= entries.length) {
								return true;
							}
							String entry = entries[index];
							// the bookmark name is stored before the first comma
							if (input.equals(entry.substring(0, entry.indexOf(',')))) {
								error = R.string.invalidname2;
								break;
							}
							index++;
						}
					} else {
						error = R.string.invalidname5;
					}
					view.setText(error);
					return false;
				}
				return true;
			}
		});
		dialog.show();
	}

	static void showArrowSettings(Activity host, View imageView, View prevArrow, View nextArrow, View arrowLayout) {
		new ArrowMenuDialog(host, host.getString(R.string.arrowsetting),
				new String[]{host.getString(R.string.movearrow),
				host.getString(R.string.arrowpos),
				host.getString(R.string.arrowtype)}, 0, imageView, host, prevArrow, nextArrow, arrowLayout).show();
	}

	static void addBookmark(ImageViewActivity viewer, Activity host, Runnable onAdded) {
		// Bookmarks are only offered for archive extensions. In a pair, the page under the last
		// touch is used: the head page when isOnSecond, otherwise the tail page.
		ImageSource src = viewer.view.source;
		if (!AppUtils.isArchiveExt(AppUtils.getFileExtensionLower(src.getName()))) {
			new ShowAgainDialog(host, host.getString(R.string.info),
					host.getString(R.string.notzip), false, false).getIndex();
			return;
		}
		int index = src.indexOf(viewer.view.position);
		if (index >= src.size()) {
			Toast.makeText(host, host.getString(R.string.nocontent), Toast.LENGTH_SHORT).show();
			return;
		}
		ContentPage target;
		if (viewer.view.isPaired()) {
			ImageViewView view = viewer.view;
			if (view.frameRequest.loaded && view.isOnSecond()) {
				index = src.indexOf(view.frameRequest.headPosition);
				target = view.frameRequest.headPosition;
			} else {
				index = src.indexOf(view.frameRequest.tailPosition);
				target = view.frameRequest.tailPosition;
			}
		} else {
			target = viewer.view.position;
		}
		String fileName = src.getPageTitle(target);
		showBookmarkDialog(host, src.getUri(), fileName, index, viewer.view.part, onAdded);
	}

	private void filterFrame(ImageSource.ImageFrame target) {
		Bitmap original = target.bitmap;
		// Runs the GPUImage filter. On success the frame takes the new bitmap, the input bitmap is
		// recycled by its quality kind, and quality becomes 60. On null the frame keeps its bitmap
		// and a toast is shown.
		Bitmap filtered = filterEngine.getBitmapWithFilterApplied(original, false);
		if (filtered == null) {
			Toast.makeText(activity, R.string.filter_error, Toast.LENGTH_SHORT).show();
			return;
		}
		target.bitmap = filtered;
		BitmapLoader.recycleBitmap(original, target.quality);
		target.quality = 60;
	}

	private void stopFastSkip(boolean stop, boolean endSlide) {
		// Unless stop is requested or the last page (forward) or first page (backward) is reached,
		// another wait-and-step pair is queued and the mode stays 7.
		if (!stop && (!skipForward || source.indexOf(position) < source.size() - 1)
				&& (skipForward || source.indexOf(position) != 0)) {
			AppUtils.runInBackground(skipWait, skipStep, activity);
			return;
		}
		mode = 0;
		if (skipIcon != null) {
			skipIcon.setVisibility(View.GONE);
		}
		// A slideshow paused by fast skip resumes its timer. It ends instead when endSlide is set
		// or the position is on the last page.
		if (activity.autoNext && slidePaused) {
			if (!endSlide && source.indexOf(position) < source.size() - 1) {
				restartSlideTimer();
			} else {
				activity.autoNext = false;
				stopSlide();
			}
		}
	}

	private boolean filterRendered(RenderedPage page) {
		Bitmap original = page.bitmap;
		// Same filtering as filterFrame for the rendered tile, recycled through BitmapPool. The
		// return value tells renderRegion and setFilter whether to record the colour mode.
		Bitmap filtered = filterEngine.getBitmapWithFilterApplied(original, true);
		if (filtered == null) {
			Toast.makeText(activity, R.string.filter_error, Toast.LENGTH_SHORT).show();
			return false;
		}
		page.bitmap = filtered;
		BitmapPool.recycleBitmap(original);
		return true;
	}

	private float centerY(float scale) {
		// Vertical offset: a page that fits is centred and a taller one starts at its top (0). In
		// modes <= 0 with centerAlign, the overflow is also centred, which gives a negative
		// offset.
		float free = viewHeight - scale * imageHeight;
		if (viewMode <= 0 && MainActivity.centerAlign > 0) return free / 2.0F;
		return Math.max(0.0F, free) / 2.0F;
	}

	private void init(Context context) {
		activity = (ImageViewActivity) context;
		density = context.getResources().getDisplayMetrics().density;
		// The text paint is used by drawMessage for the error text, with 12 dp italic-skewed
		// anti-aliased text.
		textPaint.setTextSize(AppUtils.dpToPx(activity, 12.0F));
		textPaint.setColor(-1);
		textPaint.setTypeface(MainActivity.typeface);
		textPaint.setTextSkewX(-0.25F);
		textPaint.setAntiAlias(true);
		imagePaint.setAntiAlias(true);
		magnifierPaint.setAntiAlias(true);
		magnifierPaint.setColor(-15724528);
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		// The touch listener below does all paging and panning. Every path returns true, so the
		// view consumes every event.
		matrix.setTranslate(1.0F, 1.0F);
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				// Records user activity on the host for every event, even ones ignored afterwards.
				activity.lastUserTime = SystemClock.uptimeMillis();
				if (isLoading()) {
					return true;
				}
				if (loaded) {
					// The scale detector sees events before the switch, so mode may already be 2
					// when the action is handled.
					scaleDetector.onTouchEvent(event);
				}
				matrix.getValues(values);
				float transX = values[2];
				float transY = values[5];
				touchPoint.set(event.getX(), event.getY());
				int action = event.getAction();
				handled: {
					if (action == MotionEvent.ACTION_DOWN) {
						activity.setButtonsVisible(true);
						lastPoint.set(event.getX(), event.getY());
						startPoint.set(lastPoint);
						dragged = false;
						// Drops any long press still pending from an earlier touch.
						handler.removeMessages(2);
						int longPress = MainActivity.longClickMenu;
						// When longClickMenu is none of the handled actions, no long press is
						// posted and mode 5 marks a plain tap candidate.
						if (longPress != 1 && longPress != 2 && longPress != 3 && longPress != 4 && longPress != 5
								&& longPress != 32 && longPress != 256) {
							mode = 5;
						} else {
							handler.sendEmptyMessageAtTime(2, event.getDownTime() + longPressDelay);
							mode = 4;
						}
					} else if (action == MotionEvent.ACTION_UP) {
						// While the arrows are being moved, lifting the finger sets the arrow
						// bar's vertical position.
						if (movingArrows) {
							moveArrows((int) touchPoint.y);
							mode = 0;
							return true;
						}
						int current = mode;
						if (current == 3) {
							mode = 0;
							invalidate();
							return true;
						}
						if (current == 6) {
							mode = 0;
							return true;
						}
						// End of a drag. When the image did not actually move and swipe paging
						// (paging bit 1) is on, a move of at least swipeDistance along the
						// dominant axis turns the page. Example: density 2 gives 60 px, so 80 px
						// across and 20 px down is a horizontal swipe.
						if (current == 1) {
							mode = 0;
							if (!dragged && (MainActivity.paging & 1) != 0) {
								int distX = (int) Math.abs(touchPoint.x - startPoint.x);
								int distY = (int) Math.abs(touchPoint.y - startPoint.y);
								int swipe = MainActivity.leftRight3;
								int step = -1;
								if ((swipe & 1) != 0 || (swipe & 4) != 0) {
									if (Math.abs(distX) >= swipeDistance && distX > distY) {
										int zoomSwipe = MainActivity.zoomSwipeMode;
										// Here the swipe turns the page directly through setView.
										// The other branches call next() or previous(), which
										// first scroll within a page larger than the view.
										// leftRight3 bit 4 reverses the horizontal direction.
										if (zoomSwipe != 0 && (zoomSwipe <= 1 || zoom != 1.0F)) {
											if ((MainActivity.leftRight3 & 4) != 0) {
												if (startPoint.x < touchPoint.x) {
													step = 1;
												}
											} else if (startPoint.x > touchPoint.x) {
												step = 1;
											}
											setView(step);
											break handled;
										}
										if ((MainActivity.leftRight3 & 4) != 0) {
											if (touchPoint.x - startPoint.x < 0.0F) previous();
											else next();
											break handled;
										}
										if (touchPoint.x - startPoint.x < 0.0F) next();
										else previous();
										break handled;
									}
								}
								if ((MainActivity.leftRight3 & 2) != 0) {
									if (Math.abs(distY) >= swipeDistance && distY > distX) {
										// Vertical swipe. With zoomSwipeMode paging allowed it
										// calls next for an upward swipe; otherwise it goes
										// through setView, and only when both points are below y =
										// 50 px. An upward swipe (beginY > endY) is step 1, and
										// anything else is step -1.
										int zoomSwipe = MainActivity.zoomSwipeMode;
										if (zoomSwipe == 0 || zoomSwipe > 1 && zoom == 1.0F) {
											if (touchPoint.y - startPoint.y < 0.0F) next();
											else previous();
										} else {
											float endY = touchPoint.y;
											if (endY > 50.0F) {
												float beginY = startPoint.y;
												if (beginY > 50.0F) {
													if (beginY > endY) {
														step = 1;
													}
													setView(step);
												}
											}
										}
									}
								}
							} else if (dragged) {
								// Dragging set frame.recycled to stop animation frames. Clearing
								// it, saving the pan and invalidating resumes the animation at the
								// new position.
								dragged = false;
								if (frame.isAnimated()) {
									frame.recycled = false;
									savePosition();
									invalidate();
								}
							}
						} else {
							if (current == 7) {
								// Lifting the finger ends fast skip.
								stopFastSkip(true, false);
								return true;
							}
							int distX = (int) Math.abs(touchPoint.x - startPoint.x);
							int distY = (int) Math.abs(touchPoint.y - startPoint.y);
							if (distX < touchSlop && distY < touchSlop) {
								// During a slideshow, a tap only toggles pause.
								if (activity.autoNext) {
									toggleSlidePause();
									mode = 0;
									return true;
								}
								int tapState = mode;
								// With menuButton 4, a tap in the middle third of the view, both
								// horizontally and vertically, opens the options.
								if ((tapState == 5 || tapState == 4) && (MainActivity.menuButton & 0xff) == 4) {
									float y = touchPoint.y;
									if (y >= viewHeight / 3 && y <= viewHeight * 2 / 3) {
										float x = touchPoint.x;
										if (x >= viewWidth / 3 && x <= viewWidth * 2 / 3) {
											activity.showOpt(null);
											mode = 0;
											return true;
										}
									}
								}
							}
							mode = 0;
							// Tap paging needs paging bit 2, and the finger must have stayed
							// within touchSlop.
							if ((MainActivity.paging & 2) != 0) {
								if (distX < touchSlop && distY < touchSlop) {
									performClick();
									// The tap zones match startFastSkip. imageOneWay 1 always goes
									// forward. Modes 2 and 4 split the view into upper and lower
									// halves, and modes 0 and 3 into left and right halves. Any
									// other mode ignores taps.
									int tap = MainActivity.imageOneWay;
									if (tap != 1) {
										if (tap == 2) {
											if (touchPoint.y < viewHeight / 2) {
												previous();
												return true;
											}
										} else if (tap == 4) {
											if (!(touchPoint.y < viewHeight / 2)) {
												previous();
												return true;
											}
										} else if (tap == 0) {
											if (touchPoint.x < viewWidth / 2) {
												previous();
												return true;
											}
										} else {
											if (tap != 3) {
												return true;
											}
											if (touchPoint.x > viewWidth / 2) {
												previous();
												return true;
											}
										}
									}
									// Taps outside the previous-page zone, and every tap with
									// imageOneWay 1, go forward.
									next();
									return true;
								}
							}
						}
					} else if (action == MotionEvent.ACTION_MOVE) {
						int current = mode;
						// Long press done or fast skip: moves are ignored. In magnifier mode the
						// touch point has already been updated, so a redraw moves the lens.
						if (current == 6 || current == 7) {
							return true;
						}
						if (current == 3) {
							invalidate();
							return true;
						}
						float dx = touchPoint.x - lastPoint.x;
						float dy = touchPoint.y - lastPoint.y;
						float absX = Math.abs(dx);
						float absY = Math.abs(dy);
						// Moving beyond touchSlop pauses a running slideshow.
						if (activity.autoNext && !slidePaused) {
							if (absX > touchSlop || absY > touchSlop) {
								toggleSlidePause();
							}
						}
						int moveState = mode;
						// A drag starts only from mode 1, or from modes 5 and 4 after the finger
						// passes touchSlop. Leaving mode 4 also cancels the long press, because
						// the handler requires mode 4.
						if (moveState != 1) {
							if (moveState != 5 && moveState != 4) {
								break handled;
							}
							if (!(absX > touchSlop) && !(absY > touchSlop)) {
								break handled;
							}
						}
						mode = 1;
						if (loaded) {
							float width;
							if (secondWidth == 0.0F) {
								width = scaledWidth * zoom;
							} else {
								matrix.getValues(values);
								width = values[0] * imageWidth + values[0] * secondWidth + gap;
							}
							float height = scaledHeight * zoom;
							float overX = width - viewWidth;
							float overY = height - viewHeight;
							float moveX;
							float moveY;
							// Each axis is clamped so the translation stays within [-over, 0], and
							// an axis that fits gets no movement. Example: transX -100, over 300
							// and dx -250 would reach -350, so moveX becomes -200 and lands
							// exactly on -300.
							if (width <= viewWidth) {
								if (height <= viewHeight) {
									moveY = 0.0F;
								} else {
									float newY = transY + dy;
									if (!(newY > 0.0F)) {
										if (!(newY + overY < 0.0F)) {
											moveY = dy;
										} else {
											transY += overY;
											moveY = -transY;
										}
									} else {
										moveY = -transY;
									}
								}
								moveX = 0.0F;
							} else if (height <= viewHeight) {
								float newX = transX + dx;
								if (!(newX > 0.0F)) {
									if (!(newX < -overX)) {
										moveX = dx;
									} else {
										transX += overX;
										moveX = -transX;
									}
								} else {
									moveX = -transX;
								}
								moveY = 0.0F;
							} else {
								float newX = transX + dx;
								if (!(newX > 0.0F)) {
									if (!(newX < -overX)) {
										moveX = dx;
									} else {
										transX += overX;
										moveX = -transX;
									}
								} else {
									moveX = -transX;
								}
								float newY = transY + dy;
								if (!(newY > 0.0F)) {
									if (!(newY + overY < 0.0F)) {
										moveY = dy;
									} else {
										transY += overY;
										moveY = -transY;
									}
								} else {
									moveY = -transY;
								}
							}
							moved: {
								if (moveX != 0.0F || moveY != 0.0F) {
									// With swipe paging on and zoomSwipeMode 0 (or above 1 while
									// not zoomed), panning is blocked. The exception is mode 3
									// with a mostly vertical drag on a page taller than three
									// widths, or on a tall page when vertical swipes are off.
									if ((MainActivity.paging & 1) != 0) {
										int zoomSwipe = MainActivity.zoomSwipeMode;
										if (zoomSwipe != 1 && (zoomSwipe <= 1 || !(zoom > 1.0F))) {
											if (MainActivity.zoomSwipeMode != 3 || !(absY > absX)) {
												break moved;
											}
											if (frame.bitmap == null || frame.height <= frame.width * 3
													&& ((MainActivity.leftRight3 & 2) != 0 || !(scaledHeight > viewHeight))) {
												break moved;
											}
										}
									}
									marked: {
										// dragged is left unset when a horizontal push meets the
										// edge while horizontal swipes are on, or a vertical push
										// meets the edge while vertical swipes are on. Pushing
										// against an edge can therefore still turn the page on
										// lift.
										if (moveX == 0.0F && dx != 0.0F && absX > absY) {
											int swipe = MainActivity.leftRight3;
											if ((swipe & 1) != 0 || (swipe & 4) != 0) {
												break marked;
											}
										}
										if (moveY != 0.0F || dy == 0.0F || !(absX < absY)
												|| (MainActivity.leftRight3 & 2) == 0) {
											dragged = true;
											frame.recycled = true;
										}
									}
									matrix.postTranslate(moveX, moveY);
									// Keeps the second page's matrix aligned with the first after
									// the pan, as in fixPairBounds.
									if (secondWidth > 0.0F) {
										matrix.getValues(values);
										values[2] = values[2] + values[0] * imageWidth + gap;
										values[4] *= secondScaleY;
										secondMatrix.setValues(values);
									}
									setPageNo(true);
								}
							}
							lastPoint.set(touchPoint.x, touchPoint.y);
						}
					} else if (action == MotionEvent.ACTION_POINTER_UP) {
						// A second finger lifted after a pinch. Mode returns to 0, so the
						// remaining finger cannot pan until it is lifted and pressed again.
						if (activity.autoNext && slidePaused) {
							mode = 0;
							return true;
						}
						int previousMode = mode;
						mode = 0;
						if (previousMode == 3) {
							invalidate();
							return true;
						}
						if (previousMode == 6) {
							return true;
						}
					}
				}
				if (loaded) {
					invalidate();
				}
				return true;
			}
		});
	}

	private void stepSingle(boolean forward, int index) {
		int after;
		ContentPage target;
		// Moves to the next page, or stays on the last page; moves back one, or stays at 0. part
		// always resets to the whole page.
		if (forward && (after = index + 1) < source.size()) {
			target = source.positionAt(after);
		} else {
			if (!forward && index > 0) {
				index--;
			}
			target = source.positionAt(index);
		}
		position = target;
		part = 0;
	}

	private boolean fitsBitmapMax(ImageSource.ImageFrame target) {
		// On hardware layers, a longest side above getBitmapMax is rejected, and load then shows
		// error 3. Example: 5000x800 against 4096 fails.
		int max = Math.max(target.width, target.height);
		if (layerType != 1) {
			int bitmapMax = getBitmapMax();
			if (bitmapMax > 0 && max > bitmapMax) {
				return false;
			}
		}
		return true;
	}

	private void showError(int kind) {
		// Marks the view unloaded so onDraw draws the message for kind, and ends any slideshow.
		errorKind = kind;
		loaded = false;
		refresh();
		setPageNo(true);
		if(activity.autoNext) {
			activity.autoNext = false;
			stopSlide();
		}
	}

	static int lastPart(int pageMode) {
		// Part shown last on a page: R in mode 3 and L in mode 4. firstPart below is the
		// counterpart.
		if (pageMode == 3) {
			return 2;
		}
		if (pageMode == 4) {
			return 1;
		}
		return 0;
	}

	private boolean scrollVertical(boolean down) {
		// Scrolls one view height within a tall page, or up to the edge. It returns false in mode
		// 0 or when already at the edge, so next and previous turn the page instead. Example: over
		// 1200 and height 800 go from 0 to -800, then -1200, then false.
		int over = (int) (scaledHeight * zoom - viewHeight);
		if(over > 0 && viewMode != 0)
		{
			matrix.getValues(values);
			int top = (int) values[5];
			if(!down && top >= 0 || down && top * -1 - over >= edgeTolerance) {
				return false;
			}
			if (!down) {
				if(top + viewHeight < 0) {
					matrix.postTranslate(0.0F, viewHeight);
					if(secondWidth > 0) secondMatrix.postTranslate(0.0F, viewHeight);
				}
				else {
					float dy = top * -1;
					matrix.postTranslate(0.0F, dy);
					if(secondWidth > 0) secondMatrix.postTranslate(0.0F, dy);
				}
			}
			else {
				if(top - viewHeight > over * -1) {
					matrix.postTranslate(0.0F, -viewHeight);
					if(secondWidth > 0) secondMatrix.postTranslate(0.0F, -viewHeight);
				}
				else {
					float dy = (over + top) * -1;
					matrix.postTranslate(0.0F, dy);
					if(secondWidth > 0) secondMatrix.postTranslate(0.0F, dy);
				}
			}
			savePosition();
			invalidate();
			setPageNo(true);
			return true;
		}
		return false;
	}

	static int firstPart(int pageMode) {
		// Part shown first on a page. Mode 3 starts with L, and modes 4 and 2 return R.
		if (pageMode == 3) {
			return 1;
		}
		if (pageMode != 4 && pageMode != 2) {
			return 0;
		}
		return 2;
	}

	/**
	 * Assumes a ImageDecoder. Only content type 11 reaches this call. The rendered page is
	 * stamped with the colour mode used, so setFilter can tell when it is stale.
	 */
	private void renderRegion(boolean redraw) {
		matrix.getValues(values);
		// Asks the decoder for a tile covering the view at the current translation and zoomed
		// size. The tile is filtered when a GPUImage engine is set; if that fails, its state is
		// not stamped.
		ImageDecoder pdf = (ImageDecoder) source;
		renderedPage = pdf.renderTile(position, values[2], values[5], scaledWidth * zoom, scaledHeight * zoom, viewWidth,
				viewHeight, part);
		RenderedPage page = renderedPage;
		if (page != null) {
			if (filterEngine != null) {
				if (filterRendered(page)) {
					page = renderedPage;
					page.state = MainActivity.invertMode & 0xff;
				}
			} else {
				page.state = MainActivity.invertMode & 0xff;
			}
			if (redraw) {
				invalidate();
			}
		}
	}

	static int getBitmapMax() {
		// A value of 0 means onDraw has not measured the canvas yet.
		int max = bmpMax;
		return max == 0 ? 4096 : max;
	}

	private int getPageNo() {
		// With a loaded pair the index is used without +1, so the percentage in buildPageText
		// counts the pair as reaching its second page.
		if (isPaired() && frameRequest.loaded) {
			return source.indexOf(position);
		}
		return source.indexOf(position) + 1;
	}

	static int getSoftMax() {
		int max = softMax;
		return max == 0 ? 32766 : max;
	}

	static int getYellowColor() {
		// The alternate colour applies when the high byte of showLast is 1, the same switch that
		// selects the gray fast-skip icons.
		if ((MainActivity.showLast & 0xff00) == 256) {
			return -10075904;
		}
		return -11385;
	}

	static String partLabel(int pagePart) {
		if (pagePart == 1) {
			return "L";
		}
		if (pagePart == 2) {
			return "R";
		}
		return "";
	}

	private void computeScale() {
		// Places the arrows and menu buttons whenever the view has a size, even when no image is
		// loaded.
		if(viewWidth == 0) return;
		placeArrows(false);
		updateMenuButtons();
		if (!loaded) return;
		float scaleX;
		if (secondWidth > 0) {
			// Width fit for a pair counts both pages and the gap.
			scaleX = viewWidth * 1.0F / (imageWidth + secondWidth + gap);
		} else {
			scaleX = viewWidth * 1.0F / imageWidth;
		}
		float scaleY = viewHeight * 1.0F / imageHeight;
		float widthLimit = 2.0F;
		float factor = (MainActivity.keepRatio & 2) != 0 ? 1.97F : 2.0F;
		int fit = MainActivity.imageMin;
		// imageMin 1 fits the width, 2 the height, and 3 the whole image. 4 stretches each axis to
		// fill. Any other value uses the height-based default below.
		if (fit != 1) {
			if (fit == 2) {
				scaleX = scaleY;
			} else if (fit == 3) {
				scaleX = Math.min(scaleX, scaleY);
				scaleY = scaleX;
			} else if (fit == 4) {
				// Fit 4 keeps the two independent fits, so the image is stretched. When the page
				// orientation differs from the view, one axis is doubled so the page spans two
				// screens.
				if (viewWidth > viewHeight) {
					if (imageWidth < imageHeight && secondWidth == 0.0F) {
						// In landscape a single portrait image gets only scaleY multiplied (by 2,
						// or by 1.97 with keepRatio bit 2). The two axes then differ.
						scaleY *= factor;
					}
				} else if (imageWidth > imageHeight) {
					scaleX *= factor;
				}
			} else {
				// small images are shown at double size
				if ((MainActivity.keepRatio & 0x80) != 0
						&& (secondWidth > 0 ? imageWidth + secondWidth + gap < viewWidth / 2 && imageHeight < viewHeight / 3
								&& frameRequest.nextFrame.bitmap.getHeight() < viewHeight / 3
								: imageWidth < viewWidth / 3 && imageHeight < viewHeight / 3)) {
					scaleX = 2.0F;
				} else {
					// Default: start from the height fit with the width fit as a cap. Example:
					// portrait view 1080x1920 and a 2000x1000 image give min(1.92, 2 × 1080 /
					// 2000) = 1.08, so the page is 2160 px wide, two screens that next() scrolls
					// through.
					widthLimit = scaleX;
					scaleX = scaleY;
				}
				if (viewWidth > viewHeight) {
					if (!isPaired()) {
						if (!(imageWidth > imageHeight)) {
							// A single portrait page in landscape may grow to about twice the
							// height fit, within the width fit. Example: a 1000x1500 page in
							// 1920x1080 gets min(1.92, 1.44), so it is two screens tall.
							scaleX = Math.min(widthLimit, factor * viewHeight / imageHeight);
						} else {
							scaleX = Math.min(scaleX, widthLimit);
						}
					}
				} else {
					if (imageWidth > imageHeight) {
						scaleX = Math.min(scaleX, factor * viewWidth / imageWidth);
					} else {
						scaleX = Math.min(scaleX, widthLimit);
					}
				}
				scaleY = scaleX;
			}
		} else {
			// Width fit is applied uniformly to both axes.
			scaleY = scaleX;
		}
		fitScaleX = scaleX;
		fitScaleY = scaleY;
		scaledWidth = imageWidth * fitScaleX;
		scaledHeight = imageHeight * fitScaleY;
		float width = fitScaleX * zoom;
		float height = fitScaleY * zoom;

		matrix.reset();
		matrix.setScale(width, height);
		secondMatrix.reset();
		secondScaleY = 1.0F;
		// The second page's height is scaled to match the first page's height.
		if (secondWidth > 0 && frameRequest.nextFrame.bitmap.getHeight() > 0)
			secondScaleY = imageHeight / frameRequest.nextFrame.bitmap.getHeight();

		secondMatrix.setScale(width, secondScaleY * height);
		// A saved pan from a reload is restored. The second page is offset by the first page's
		// scaled width plus the gap.
		if (savedX != null && savedY != null) {
			matrix.postTranslate(savedX, savedY);
			if (secondWidth > 0)
				secondMatrix.postTranslate(savedX + scaledWidth * zoom + gap, savedY);
		} else {
			float left = centerX(width);
			matrix.postTranslate(left, centerY(height));
			secondMatrix.postTranslate(secondOffset(left, width), centerY(height));
		}
	}

	private void refresh()
	{
		// Without a bitmap, this only measures the view and places the controls, and invalidate
		// lets onDraw draw the error text.
		if (frame.bitmap != null)
		{
			clearMovingArrows();
			applyColorFilter();
			// reloadStep (-99) is below every other step. With keepRatio bit 0x1 clear, every
			// change except a reload resets zoom to 1. Animated frames always reset.
			layoutImage(frame.isAnimated() || ((MainActivity.keepRatio & 0x1) == 0 && direction > reloadStep));
		}
		else {
			invalidate();
			viewWidth = getWidth();
			viewHeight = getHeight();

			if (viewWidth == 0) return;

			placeArrows(false);

			updateMenuButtons();
		}
	}

	private void savePosition() {
		// Stores the current translation so the next reloadStep load keeps the pan.
		matrix.getValues(values);
		savedX = values[2];
		savedY = values[5];
	}

	int frameTime(int index, int duration, int count) {
		// Start offset of frame index when the total duration is split evenly. Example: 1000 ms
		// over 10 frames gives 300 for index 3.
		return duration * index / count;
	}

	String buildPageText(int style) {
		// Style 4 shows a percentage with one decimal: page 37 of 120 gives 37000 / 120 = 308, so
		// "30.8%". The last page always shows "100". Other styles show "page/total", or
		// "a-b/total" for a loaded pair.
		if (source.size() == 0) {
			if (style == 4) {
				return "-%";
			}
			return "-/-";
		}
		String label;
		if (viewMode > 2) {
			label = partLabel(part);
		} else {
			label = "";
		}
		if (position != null) {
			if (style == 4) {
				int pageNo = getPageNo();
				if (pageNo == source.size()) {
					return "100" + label + "%";
				}
				return pageNo * 1000 / source.size() / 10.0F + label + "%";
			}
			if (isPaired()) {
				if (frameRequest.loaded) {
					return source.indexOf(frameRequest.tailPosition) + 1 + "-"
							+ (source.indexOf(frameRequest.headPosition) + 1) + "/" + source.size();
				}
				return source.indexOf(frameRequest.tailPosition) + 1 + "/" + source.size();
			}
			return source.indexOf(position) + 1 + label + "/" + source.size();
		}
		if (style == 4) {
			return "-%";
		}
		return "-/" + source.size();
	}

	ImageSource.ImageFrame loadFrame(int index, int flags, int width, int height) {
		return source.decodeFrame(source.positionAt(index), width, height, flags);
	}

	void applyColorFilter()
	{
		// The low byte of invertMode selects a paint filter: 1 inverts, 2 turns gray, 3 and 4
		// apply an overlay or darken blend, and 7 gives sepia. Modes 5 and 6 use the GPUImage
		// engine set in open, so no paint filter is set. Each filter is built once and cached.
		int paintFilter = MainActivity.invertMode & 0xff;
		ColorFilter filter;
		if (paintFilter == 1) {
			if (invertFilter == null) {
				invertFilter = new ColorMatrixColorFilter(INVERT_MATRIX);
			}
			filter = invertFilter;
		} else if (paintFilter == 2) {
			if (grayFilter == null) {
				ColorMatrix gray = new ColorMatrix();
				gray.setSaturation(0.0F);
				grayFilter = new ColorMatrixColorFilter(gray);
			}
			filter = grayFilter;
		} else if (paintFilter == 3) {
			if (overlayFilter == null) {
				overlayFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.OVERLAY);
			}
			filter = overlayFilter;
		} else if (paintFilter == 4) {
			if (darkenFilter == null) {
				darkenFilter = new PorterDuffColorFilter(0x6f000000, PorterDuff.Mode.DARKEN);
			}
			filter = darkenFilter;
		} else if (paintFilter == 7) {
			if (sepiaFilter == null) {
				// Sepia is built by desaturating first and then scaling the green and blue
				// channels down.
				ColorMatrix sepia = new ColorMatrix();
				sepia.setSaturation(0.0F);
				ColorMatrix tint = new ColorMatrix();
				tint.setScale(1.0F, 0.95F, 0.82F, 1.0F);
				sepia.setConcat(tint, sepia);
				sepiaFilter = new ColorMatrixColorFilter(sepia);
			}
			filter = sepiaFilter;
		} else {
			filter = null;
		}
		imagePaint.setColorFilter(filter);
	}

	void goToPart(int index, int newPart) {
		// Jumps to a page and part. When the mode has no parts and a half is asked for, the user
		// confirms and the whole page loads. When the mode splits pages and no half is given, the
		// user picks left (part 1) or right (part 2).
		ContentPage targetPosition = source.positionAt(index);
		if (viewMode != 3 && viewMode != 4) {
			if (newPart == 1 || newPart == 2) {
				if (viewMode != 3 && viewMode != 4) {
					new ShowAgainDialog(activity, activity.getString(R.string.pageorder),
							activity.getString(R.string.onemode), false, false) {
						@Override
						public void getCurrentPath() {
							ImageViewView view = ImageViewView.this;
							view.position = targetPosition;
							view.part = 0;
							view.load(stayStep);
						}
					}.getIndex();
					return;
				}
			}
		} else if (newPart == 0) {
			ShowAgainDialog dialog = new ShowAgainDialog(activity, activity.getString(R.string.pageorder),
					activity.getString(R.string.selectpart), activity.getString(R.string.left),
					activity.getString(R.string.right)) {
				@Override
				public void getUri() {
					if (noClicked) {
						ImageViewView view = ImageViewView.this;
						view.position = targetPosition;
						view.part = 2;
						view.load(stayStep);
					}
				}

				@Override
				public void getCurrentPath() {
					ImageViewView view = ImageViewView.this;
					view.position = targetPosition;
					view.part = 1;
					view.load(stayStep);
				}
			};
			dialog.markDestructive();
			dialog.getIndex();
			return;
		}
		// Pair modes go through setView with alignStep so the pair is re-aligned. Other modes
		// reload only when the page or part actually changes.
		if (viewMode < 0) {
			position = targetPosition;
			part = newPart;
			setView(alignStep);
		} else if (!targetPosition.equals(position) || part != newPart) {
			position = targetPosition;
			part = newPart;
			load(stayStep);
		}
	}

	void drawMagnifier(Canvas canvas, Bitmap bitmap, Matrix transform)
	{
		// Maps the touch point into bitmap coordinates using the transform's scale and
		// translation.
		transform.getValues(values);
		int min = Math.min(viewWidth, viewHeight);
		// Lens size: 140 px on small views, otherwise scaled from the shorter side. Example: 1080
		// gives 300.
		int radius = min < 500 ? 140 : (min * 200 / 720);
		float x = (touchPoint.x - values[2]) / values[0];
		float y = (touchPoint.y - values[5]) / values[4];
		canvas.save();
		// Circular lens: drawn radius minus 40 px away from the finger, clipped to a circle,
		// showing a 100-view-pixel square enlarged to the lens size. Example: radius 300 gives
		// about 6x.
		if (MainActivity.longClickMenu == 1) {
			float size = radius;
			float x2;
			if (touchPoint.x > size) x2 = touchPoint.x - size + 40.0F;
			else x2 = touchPoint.x + size - 40.0F;
			float y2;
			if (touchPoint.y > size) y2 = touchPoint.y - size + 40.0F;
			else y2 = touchPoint.y + size - 40.0F;

			canvas.drawCircle(x2, y2, size, magnifierPaint);
			Path path = new Path();
			path.addCircle(x2, y2, radius - 4, Path.Direction.CCW);
			canvas.clipPath(path);
			float half = (int) (50.0F / values[0]);
			canvas.drawBitmap(bitmap, new Rect((int) (x - half), (int) (y - half), (int) (x + half), (int) (y + half)),
				new Rect((int) (x2 - size - 4.0F), (int) (y2 - size - 4.0F), (int) (x2 + size - 4.0F), (int) (y2 + size - 4.0F)),
				magnifierPaint);
		} else {
			// Rectangular lens: fills the half of the view opposite the finger. The source spans
			// 100 view pixels vertically, with the width scaled in the panel's proportions.
			int height = viewHeight;
			float half = (height - 100) / 2;
			int halfY = (int) (50.0F / values[4]);
			int width = viewWidth;
			int halfX = (int) (width * halfY / half);
			if (touchPoint.y < height / 2) {
				canvas.drawRect(new Rect(0, (int) (100.0F + half), width, height), magnifierPaint);
			} else {
				canvas.drawRect(new Rect(0, 0, width, (int) half), magnifierPaint);
			}
			float spanX = halfX;
			float spanY = halfY;
			Rect src = new Rect((int) (x - spanX), (int) (y - spanY), (int) (x + spanX), (int) (y + spanY));
			canvas.drawBitmap(bitmap, src,
				touchPoint.y < viewHeight / 2 ? new Rect(3, (int) half + 103, viewWidth - 3, viewHeight - 3)
					: new Rect(3, 3, viewWidth - 3, (int) half - 3), magnifierPaint);
		}
		canvas.restore();
	}

	void closeFile(Uri uri, boolean markFinished) {
		// Content type 10 is closed here; release skips that type. The result intent gives the
		// caller the file path, the last page title for a series, and marks the viewer as closed.
		if (markFinished) {
			finished = true;
		}
		if (source.getContentType() == 10) {
			source.close();
		}
		Intent intent = new Intent();
		intent.putExtra("file", uri.getPath());
		if (source.getLoadedCount() == 1) {
			ContentPage last = source.positionAt(source.size() - 1);
			intent.putExtra("lastfile", source.getPageTitle(last));
		}
		if (autoNextMode == 4) {
			intent.putExtra("autonext", 4);
		}
		intent.putExtra("viewer", "image");
		intent.putExtra("closed", true);
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	void setFilter(GPUImageFilter filter, boolean apply) {
		// Replaces the GPUImage engine, or removes it when filter is null. With apply set, a tile
		// stamped for mode 5 or 6 is rendered again, and a tile entering mode 5 or 6 is filtered
		// and stamped. The page then reloads in place.
		GPUImage previous = filterEngine;
		if (previous != null) {
			previous.deleteImage();
			filterEngine.requestRender();
		}
		if (filter == null) {
			filterEngine = null;
		} else {
			filterEngine = new GPUImage(activity);
			filterEngine.setFilter(filter);
		}
		if (apply) {
			int colorMode = MainActivity.invertMode & 0xff;
			RenderedPage page = renderedPage;
			if (page != null) {
				int current = page.state;
				if (current != colorMode) {
					if (current != 5 && current != 6) {
						if (current == 5 || current == 6 || colorMode != 5 && colorMode != 6 || filterRendered(renderedPage)) {
							renderedPage.state = colorMode;
						}
					} else {
						renderRegion(false);
					}
				}
			}
			load(reloadStep);
			frame.recycled = true;
		}
	}

	@SuppressLint("NewApi")
	void open(ImageSource src, ContentPage pos, int pageMode, int startPart, boolean toEnd) {
		// lastSortU > 0, or the circular magnifier below SDK 18, forces a software layer before
		// layerType is read. drawMagnifier clips a path in that mode.
		if (MainActivity.lastSortU > 0 || MainActivity.longClickMenu == 1 && Build.VERSION.SDK_INT < 18) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		layerType = getLayerType();
		source = src;
		// Read through as set: true when exactly one item is loaded and the content type is a
		// multiple of 100. setView then asks for confirmation on a step from index -1 to 0.
		archiveSeries = source.getLoadedCount() == 1 && source.getContentType() % 100 == 0;
		setZoomMax(MainActivity.keepRatio);
		viewMode = pageMode % 10;
		position = pos;
		part = startPart;
		scrollToEnd = toEnd;
		// Metrics scale with density. Example: density 3 gives swipeDistance 90, touchSlop 15,
		// edgeTolerance -3 and gap 6.
		float scale = density;
		swipeDistance = (int) (30.0F * scale);
		touchSlop = (int) (5.0F * scale);
		edgeTolerance = Math.round(scale * -1.0F);
		gap = (int) (density * 2.0F);
		if (position != null) {
			activity.rewindPending = position.index < 0;
			part = validatePosition(position, part, source, activity, pageMode);
		}
		int colorMode = MainActivity.invertMode & 0xff;
		if (colorMode != 5 && colorMode != 6) {
			setFilter(null, false);
		} else {
			setFilter(ColorSetupActivity2.createFilter(MainActivity.invertMode & 0xff), false);
		}
		activity.updateBackgrounds();
		updateStatusIcon();
	}

	void showFrame(ContentPage pos, int index) {
		// Advances an animation only while the same page is shown and the animation is not paused
		// by a drag. lastUpdate counts up, capped at lastTime when that is non-zero.
		if (frame.gif != null && !frame.recycled && position.equals(pos)) {
			long limit = frame.lastTime;
			if (limit == 0L || frame.lastUpdate < limit) {
				frame.lastUpdate += 1L;
			}
			frame.frameIndex = index;
			Bitmap reuse = null;
			// Above SDK 18 a pooled bitmap is obtained for the next frame and the current one is
			// recycled before decoding.
			if (Build.VERSION.SDK_INT > 18) {
				reuse = BitmapLoader.obtainBitmap(frame.width, frame.height);
				Bitmap old = frame.bitmap;
				if (old != null) {
					BitmapLoader.recycleBitmap(old, frame.quality);
				}
			}
			frame.bitmap = frame.gif.seekToFrameAndGet(index, reuse);
			BitmapLoader.prepareFrame(frame, 30, part);
			refresh();
		}
	}

	void layoutImage(boolean resetZoom) {
		if (resetZoom) {
			// The zoom reset on an animated frame warns once that enlarging is unavailable.
			if (frame.isAnimated() && zoom != 1.0F && !gifZoomShown) {
				gifZoomShown = true;
				Toast.makeText(activity, activity.getString(R.string.animatedgif_error)
						.replace("{0}", activity.getString(R.string.enlargeimage)), Toast.LENGTH_SHORT).show();
			}
			zoom = 1.0F;
		}
		viewWidth = getWidth();
		viewHeight = getHeight();
		if (needReopen) {
			loaded = false;
		} else {
			Bitmap bitmap = frame.bitmap;
			if (bitmap == null) {
				return;
			}
			imageWidth = bitmap.getWidth();
			imageHeight = frame.bitmap.getHeight();
			if (isPaired() && frameRequest.loaded) {
				secondWidth = frameRequest.nextFrame.bitmap.getWidth();
			} else {
				secondWidth = 0.0F;
			}
			// Any Throwable from computeScale, such as running out of memory, triggers System.gc
			// and a single retry.
			try {
				computeScale();
			} catch (Throwable e) {
				System.gc();
				computeScale();
			}
		}
		invalidate();
	}

	void advance(boolean forward, int index) {
		// Split modes walk through parts. Mode 3 goes L then R, and mode 4 goes R then L. Example
		// in mode 3: page 5 L goes forward to 5 R, then to 6 L, and back from 5 L to 4 R. At the
		// last R, or at page 0 L going back, nothing changes.
		if (viewMode == 3) {
			if (part != 2) {
				if (forward) {
					part = 2;
					return;
				}
				if (index > 0) {
					position = source.positionAt(index - 1);
					part = 2;
					return;
				}
			} else if (forward) {
				int after = index + 1;
				if (after >= source.size()) {
					return;
				}
				position = source.positionAt(after);
			}
			part = 1;
			return;
		}
		if (viewMode == 4) {
			if (part != 1) {
				if (forward) {
					part = 1;
					return;
				}
				if (index > 0) {
					position = source.positionAt(index - 1);
					part = 1;
					return;
				}
			} else if (forward) {
				int after = index + 1;
				if (after >= source.size()) {
					return;
				}
				position = source.positionAt(after);
			}
			part = 2;
			return;
		}
		stepSingle(forward, index);
	}

	/**
	 * closing stops a second close dialog from opening while one is pending. showDelete -2
	 * rewinds to the series offset and closes without marking the file finished.
	 */
	void confirmClose(boolean fromUser, Runnable onContinue) {
		if (closing) {
			return;
		}
		closing = true;
		Uri fileUri = source.getUri();
		int action = MainActivity.showDelete;
		// A negative showDelete with no continuation closes at once. -2 first stores the series
		// total as the index.
		if (action < 0 && onContinue == null) {
			if (fromUser) {
				if (action == -2) {
					position.index = source.getTotalCount();
					position.part = 0;
					closeFile(fileUri, false);
				} else {
					closeFile(fileUri, true);
				}
			}
			return;
		}
		boolean checked = (MainActivity.paging & 8) != 0;
		String path = fileUri.getPath();
		File file = new File(path);
		boolean series = source.getLoadedCount() == 1;
		// Local files get the delete dialog when they are not part of a series, or when showDelete
		// is 2, as long as showDelete is positive and there is no continuation.
		if ("file".equalsIgnoreCase(fileUri.getScheme()) && (!series || MainActivity.showDelete == 2)
				&& MainActivity.showDelete > 0 && onContinue == null) {
			new DeleteFileTask(this, activity, file, checked, fileUri, file, series).resizeDialog();
		} else {
			int closeText = R.string.closefile;
			// With a continuation, continuing runs it and restarts a slideshow that was running
			// before the prompt.
			if (onContinue != null) {
				boolean wasSliding = activity.autoNext;
				ShowAgainDialog dialog = new ShowAgainDialog(activity, activity.getString(R.string.fileclose),
						activity.getString(R.string.islast3), activity.getString(R.string.closefile),
						false, true, false, activity.getString(R.string.continue2), checked) {
					@Override
					public void getCurrentPath() {
						ImageViewView.this.closeFile(fileUri, false);
						ImageViewView.this.closing = false;
					}

					@Override
					public void getUri() {
						if (noClicked) {
							onContinue.run();
							if (wasSliding) {
								ImageViewView view = ImageViewView.this;
								view.activity.autoNext = true;
								view.startSlide();
							}
						}
						ImageViewView.this.closing = false;
					}
				};
				dialog.markDestructive();
				dialog.getIndex();
			} else {
				int setupText;
				if (MainActivity.keyboard > 0) {
					closeText = R.string.closefile2;
					setupText = R.string.setup2;
				} else {
					setupText = R.string.setup;
				}
				new ShowAgainDialog(activity, activity.getString(R.string.fileclose),
						activity.getString(R.string.islast), activity.getString(closeText), false, true, false,
						activity.getString(setupText), checked) {
					@Override
					public void getCurrentPath() {
						ImageViewView.this.closeFile(fileUri, true);
					}

					@Override
					public void getUri() {
						if (noClicked) {
							FileDeleteHelper.showCloseOptions(ImageViewView.this.activity, series);
						}
						ImageViewView.this.closing = false;
					}
				}.getIndex();
			}
		}
		// Every path that shows a prompt stops the slideshow. The continuation may restart it.
		if (activity.autoNext) {
			activity.autoNext = false;
			stopSlide();
		}
	}

	ContentPage alignPair(ContentPage pos, int index) {
		// Landscape pair alignment. In mode -2 an odd slot moves forward and an even non-zero slot
		// moves back, unless the next entry starts a new group or the page is last. In mode -4,
		// even slots move forward.
		if (viewMode == -2) {
			int slot = source.isBusy() ? pos.part : pos.index;
			if (slot == 0) {
				return pos;
			}
			int after = index + 1;
			if (after == source.size()) {
				return pos;
			}
			ContentPage next = source.positionAt(after);
			if ((source.isBusy() ? next.part : next.index) == 0) {
				return pos;
			}
			if (slot % 2 == 1) {
				return next;
			}
			return source.positionAt(index - 1);
		}
		if (viewMode == -4) {
			int after = index + 1;
			if (after == source.size()) {
				return pos;
			}
			int slot = source.isBusy() ? pos.part : pos.index;
			if (slot % 2 == 0) {
				return source.positionAt(after);
			}
			if (slot == 1) {
				return pos;
			}
			pos = source.positionAt(index - 1);
		}
		return pos;
	}

	void updatePageText() {
		// Style 0 hides the page text, so pageText keeps its previous value.
		int style = MainActivity.statusBar & 0xff;
		if (style == 0) {
			return;
		}
		pageText = buildPageText(style);
	}

	synchronized void load(int change) {
		if (source == null) {
			return;
		}
		// Recorded for refresh's zoom reset and for centerX, which uses its sign to choose which
		// end of a wide page to show.
		direction = change;
		if (!needReopen) {
			// Paired: both old frames are recycled before the request fills new ones. A reload
			// skips initRequest, so the same pages are requested again.
			if (isPaired()) {
				if (frameRequest.frame != null) {
					BitmapLoader.recycleBitmap(frameRequest.frame.getBitmap(), frameRequest.frame.quality);
					frameRequest.frame.reset();
				}
				if (frameRequest.nextFrame != null) {
					BitmapLoader.recycleBitmap(frameRequest.nextFrame.getBitmap(), frameRequest.nextFrame.quality);
					frameRequest.nextFrame.reset();
				}
				try {
					loading = true;
					frame.reset();
					clearRendered();
					if (change != reloadStep) {
						frameRequest.initRequest(change, position);
					}
					source.fillRequest(frameRequest, viewWidth, viewHeight, viewMode);
					if (frameRequest.frame != null) {
						// frame aliases the first page so single-frame checks (animation, bitmap
						// size, drawing) also work for pairs.
						frame = frameRequest.frame;
					}
					position = frameRequest.position;
				} finally {
					loading = false;
				}
			} else {
				// Single page: the old bitmap is recycled in the finally block, after the new
				// decode, whether or not the decode throws. A reload copies only bitmap, quality
				// and delay, so the frame object keeps its other state.
				Bitmap old = frame.getBitmap();
				int oldKind = frame.quality;
				try {
					loading = true;
					ImageSource.ImageFrame next = source.decodeFrame(position, viewWidth, viewHeight, part | rotationFlags(viewMode));
					if (next != null) {
						if (change != reloadStep) {
							frame.reset();
							clearRendered();
							frame = next;
							if (frame.loops > 1 && Build.VERSION.SDK_INT < 19)
								Toast.makeText(activity, R.string.animatedgif_error2, Toast.LENGTH_SHORT).show();
						} else {
							frame.bitmap = next.bitmap;
							frame.quality = next.quality;
							frame.delay = next.delay;
							next.reset();
						}
					} else {
						frame.reset();
						clearRendered();
					}
				} finally {
					loading = false;
					BitmapLoader.recycleBitmap(old, oldKind);
				}
			}
		} else {
			frame.reset();
			clearRendered();
		}
		// A reload keeps the pan. Any other change forgets it so computeScale re-centres.
		if (change == reloadStep) {
			savePosition();
		} else {
			clearSavedPosition();
		}
		// frame.delay carries an error code when no bitmap was produced. A code of 3 and a bitmap
		// that exceeds the size limit both end in showError(3).
		if (frame.delay != 3 && fitsBitmapMax(frame)) {
			if (frame.bitmap != null && !needReopen) {
				loaded = true;
				if (frame.isAnimated()) {
					// Animated frames: only the first applicable warning is shown. A lastSortU
					// limit forces a single loop.
					if (MainActivity.lastSortU > 0 && !gifLimitShown) {
						gifLimitShown = true;
						Toast.makeText(activity, R.string.gifani_limit2, Toast.LENGTH_SHORT).show();
						frame.loops = 1;
					} else if (frame.delay > 0) {
						Toast.makeText(activity, R.string.gifani_error, Toast.LENGTH_SHORT).show();
						frame.delay = 0;
					} else if (isPaired() && !gifPairShown) {
						gifPairShown = true;
						Toast.makeText(activity, R.string.animatedgif_error3, Toast.LENGTH_SHORT).show();
					} else if (filterEngine != null && !gifFilterShown) {
						gifFilterShown = true;
						Toast.makeText(activity, activity.getString(R.string.animatedgif_error)
								.replace("{0}", activity.getString(ColorSetupActivity2.FILTER_LABELS[MainActivity.invertMode & 0xff])),
								Toast.LENGTH_SHORT).show();
					}
				} else if (filterEngine != null) {
					if (isPaired() && frameRequest.loaded) {
						filterFrame(frameRequest.frame);
						filterFrame(frameRequest.nextFrame);
					} else if (renderedPage == null) {
						filterFrame(frame);
					}
				}
				refresh();
				setPageNo(true);
				if (activity.autoNext && mode != 7) {
					restartSlideTimer();
				}
				// Code 7 on a paired frame means the data is still arriving. When the source
				// reports it ready, the page reloads, but only if it is still shown.
				if (frameRequest.loaded && (frameRequest.frame != null && frameRequest.frame.delay == 7
						|| frameRequest.nextFrame != null && frameRequest.nextFrame.delay == 7)) {
					int entry = position.index;
					((FileImageSource) source).postWhenReady((frameRequest.frame != null && frameRequest.frame.delay == 7
							? frameRequest.tailPosition : frameRequest.headPosition).index, new Runnable() {
						@Override
						public void run() {
							if (Build.VERSION.SDK_INT > 18) {
								if (entry == position.index && isAttachedToWindow()) {
									load(stayStep);
								}
							} else {
								if (entry == position.index) {
									load(stayStep);
								}
							}
						}
					});
				}
			} else if (frame.delay != 0) {
				// Code 7 makes onDraw show the downloading text and a refresh button. Fast skip
				// and the slideshow stop, and the page reloads once ready if still shown.
				showError(frame.delay);
				if (frame.delay == 7) {
					stopFastSkip(true, true);
					int entry = (isPaired() ? frameRequest.tailPosition : position).index;
					((FileImageSource) source).postWhenReady(entry, new Runnable() {
						@Override
						public void run() {
							int current = (isPaired() ? frameRequest.tailPosition : position).index;
							if (Build.VERSION.SDK_INT > 18 ? entry == current && isAttachedToWindow() : entry == current) {
								load(stayStep);
							}
						}
					});
				}
			} else {
				showError(source.getPageCount());
			}
			return;
		}
		// An oversized bitmap is freed before error 3 is shown.
		BitmapLoader.recycleBitmap(frame.bitmap, frame.quality);
		showError(3);
	}

	void placeArrows(boolean force) {
		if (activity.isButtonsShown() || force) {
			// arrowIndex stores the bottom margin in ten-thousandths of the view height, and a
			// negative value means the middle. Example: height 1800 and index 2500 give 450 px.
			int saved = activity.arrowIndex;
			int bottom;
			if (saved < 0) {
				int height = viewHeight;
				bottom = height / 2;
				activity.arrowIndex = bottom * 10000 / height;
			} else {
				bottom = saved * viewHeight / 10000;
			}
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.buttons.getLayoutParams();
			layoutParams.bottomMargin = bottom;
			activity.buttons.setLayoutParams(layoutParams);
		}
	}

	int rotationFlags(int pageMode) {
		// Bits 8 to 11 of colorIdx become rotation decode flags, only in modes 0 to 2 for static
		// frames whose quality is not 2. setPageNo shows them as (bits × 90) % 360 degrees.
		if (pageMode >= 0 && pageMode <= 2 && !frame.isAnimated() && frame.quality != 2) {
			return MainActivity.colorIdx & 0xf00;
		}
		return 0;
	}

	void clearMovingArrows() {
		movingArrows = false;
	}

	boolean scrollHorizontal(boolean forward) {
		// Horizontal counterpart of scrollVertical. It moves one view width or to the edge, and
		// returns false when the edge is already reached.
		int over = (int) (scaledWidth * zoom - viewWidth);
		if(over > 0)
		{
			matrix.getValues(values);
			int left = (int) values[2];
			if(!forward && left >= 0 || forward && left * -1 - over >= edgeTolerance) {
				return false;
			}
			if (!forward) {
				if(left + viewWidth >= 0) matrix.postTranslate(left * -1, 0.0F);
				else matrix.postTranslate(viewWidth, 0.0F);
			}
			else {
				int end = (over + left) * -1;
				if(left - viewWidth <= over * -1) matrix.postTranslate(end, 0.0F);
				else matrix.postTranslate(-viewWidth, 0.0F);
			}

			savePosition();
			invalidate();
			setPageNo(true);
			return true;
		}
		return false;
	}

	void finishMovingArrows() {
		movingArrows = false;
		activity.updateBackgrounds();
		activity.setButtonsVisible(true);
	}

	void moveArrows(int y) {
		int height = activity.buttons.getHeight();
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) activity.buttons.getLayoutParams();
		int total = viewHeight;
		// Centres the bar on the finger, kept at least 10 px from the bottom and top. Example:
		// view 1800, bar 200 and y 300 give 1400, stored as 7777 ten-thousandths. A banner's
		// height is added when present.
		int bottom = Math.max(10, Math.min(total - (height + 10), total - (y + height / 2)));
		AdBanner panel = activity.adManager;
		if (panel != null) {
			bottom += panel.getContainerHeight();
		}
		layoutParams.bottomMargin = bottom;
		activity.buttons.setLayoutParams(layoutParams);
		activity.arrowIndex = bottom * 10000 / viewHeight;
		activity.saveState();
	}

	void checkBounds(boolean redraw) {
		// The clamp always runs. invalidate happens only when redraw is requested and the clamp
		// changed the matrix.
		if (secondWidth > 0.0F ? fixPairBounds() && redraw : fixBounds() && redraw) {
			invalidate();
		}
	}

	void updateStatusIcon() {
		statusBitmap = IconBitmaps.batteryBitmap(activity);
		if(statusBitmap == null) {
			activity.batteryIcon.setVisibility(View.GONE);
		} else {
			activity.batteryIcon.setVisibility(View.VISIBLE);
			activity.batteryIcon.setImageBitmap(statusBitmap);
		}
	}

	void showActionMenu(boolean withMenu) {
		if (activity.autoNext) {
			activity.autoNext = false;
			stopSlide();
		}
		Resources resources = activity.getResources();
		int arrows = MainActivity.menuButton;
		// A second byte of 2 or 3 in menuButton replaces the slideshow item with colour settings.
		boolean colorOption = (arrows >> 8 & 0xff) == 2 || (arrows >> 8 & 0xff) == 3;
		Bitmap[] bitmaps;
		String[] items;
		if (loaded) {
			if (colorOption) {
				if (withMenu) {
					items = new String[]{activity.getString(R.string.selectact1),
							activity.getString(R.string.selectact2),
							activity.getString(R.string.colorsettings),
							activity.getString(R.string.showmenu)};
					bitmaps = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(resources), IconBitmaps.arrowsIcon(resources),
							IconBitmaps.colorIcon(resources), IconBitmaps.menuIcon(resources)};
				} else {
					items = new String[]{activity.getString(R.string.selectact1),
							activity.getString(R.string.selectact2),
							activity.getString(R.string.colorsettings),
							activity.getString(R.string.info)};
					bitmaps = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(resources), IconBitmaps.arrowsIcon(resources),
							IconBitmaps.colorIcon(resources), IconBitmaps.helpIcon(resources)};
				}
			} else if (withMenu) {
				items = new String[]{activity.getString(R.string.selectact1),
						activity.getString(R.string.selectact2), activity.getString(R.string.slide),
						activity.getString(R.string.showmenu)};
				bitmaps = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(resources), IconBitmaps.arrowsIcon(resources),
						IconBitmaps.slideshowIcon(resources), IconBitmaps.menuIcon(resources)};
			} else {
				items = new String[]{activity.getString(R.string.selectact1),
						activity.getString(R.string.selectact2), activity.getString(R.string.slide),
						activity.getString(R.string.info)};
				bitmaps = new Bitmap[]{IconBitmaps.bookmarkMenuIcon(resources), IconBitmaps.arrowsIcon(resources),
						IconBitmaps.slideshowIcon(resources), IconBitmaps.helpIcon(resources)};
			}
		} else {
			items = new String[2];
			if (withMenu) {
				items[0] = activity.getString(R.string.selectact2);
				items[1] = activity.getString(R.string.showmenu);
				bitmaps = new Bitmap[]{IconBitmaps.arrowsIcon(resources), IconBitmaps.menuIcon(resources)};
			} else {
				items[0] = activity.getString(R.string.selectact2);
				items[1] = activity.getString(R.string.info);
				bitmaps = new Bitmap[]{IconBitmaps.arrowsIcon(resources), IconBitmaps.helpIcon(resources)};
			}
		}
		new ChoiceDialog(activity, activity.getString(R.string.selectact), items, bitmaps) {
			@Override
			public void onItemSelected() {
				ImageViewView view = ImageViewView.this;
				ImageViewActivity host = view.activity;
				// Items map by index to bookmark, arrows, slideshow or colour, then menu or info.
				// Without the menu item, the last choice falls through to openBlogLink.
				if (view.loaded) {
					int choice = selectedPosition;
					if (choice == 0) {
						ImageViewView.addBookmark(host, host, null);
						return;
					}
					if (choice == 1) {
						if (host.isButtonsShown()) {
							if (!view.movingArrows) {
								ImageViewView.showArrowSettings(host, view, host.prevButton, host.nextButton, host.buttons);
								return;
							}
							view.finishMovingArrows();
							return;
						}
						view.showArrowSetupDialog();
						return;
					}
					if (choice == 2) {
						if (colorOption) {
							host.showColorSettings();
							return;
						}
						new ImageSlideshowDialog(host, false, false, R.string.slide_desc, view.getPageLabel()).showDialog();
						return;
					}
					if (choice != 3) {
						return;
					}
					if (withMenu) {
						host.showOpt(null);
						return;
					}
				} else {
					int choice = selectedPosition;
					if (choice == 0) {
						if (host.isButtonsShown()) {
							if (!view.movingArrows) {
								ImageViewView.showArrowSettings(host, view, host.prevButton, host.nextButton, host.buttons);
								return;
							}
							view.finishMovingArrows();
							return;
						}
						view.showArrowSetupDialog();
						return;
					}
					if (choice != 1) {
						return;
					}
					if (withMenu) {
						host.showOpt(null);
						return;
					}
				}
				ImageViewActivity.openBlogLink(host);
			}
		}.show();
	}

	boolean isOnSecond() {
		// True when the last touch lies at or right of the second page's left edge.
		if (touchPoint == null) {
			return false;
		}
		secondMatrix.getValues(values);
		return values[2] <= touchPoint.x;
	}

	void release() {
		if (source != null) {
			if (isPaired() && frameRequest.loaded) {
				frameRequest.clear(true);
			} else {
				frame.getBitmap();
			}
			frame.reset();
			// Type 10 was already closed in closeFile. When the top byte of previewFlagsV0 is
			// neither 0 nor 1, type 11 sources stay open. A finished file is deleted after its
			// source closes.
			if (source.getContentType() != 10) {
				int cache = MainActivity.previewFlagsV0 & ~0xffffff;
				if (cache != 0 && cache != 16777216) {
					if (source.getContentType() != 11) {
						source.close();
						if (finished) {
							ActivityBinder.deleteFileFromUri(source.getUri(), activity);
						}
					}
				} else {
					source.close();
					if (finished) {
						ActivityBinder.deleteFileFromUri(source.getUri(), activity);
					}
				}
			}
		}
		handler.removeMessages(2);
	}

	String getLastInfo() {
		if (source == null) {
			return null;
		}
		// Modes 1 and 2 record part 2 when the page is scrolled past its centre.
		int infoPart = viewMode != 1 && viewMode != 2 || !pastCenter() ? part : 2;
		return buildLastInfo(source, position, infoPart, viewMode, -1, finished, dropHistory);
	}

	void startSlide() {
		if(slideTimer == null) {
			slideTimer = (ProgressBar) activity.findViewById(R.id.timer);
		}
		slideTimer.setVisibility(View.VISIBLE);
		// The progress bar counts tenths of a second. Example: a 5 s interval gives a maximum of
		// 49.
		slideTimer.setMax((MainActivity.lastSortO & 0xff) * 10 - 1);
		if((MainActivity.lastSortP & 0xff) > 0) Toast.makeText(activity, R.string.slide_start, Toast.LENGTH_SHORT).show();
		restartSlideTimer();
	}

	boolean pastCenter() {
		int width = (int) (scaledWidth * zoom);
		boolean result = false;
		if (width > viewWidth) {
			matrix.getValues(values);
			if (values[2] + width / 2 < viewWidth / 2) {
				result = true;
			}
		}
		return result;
	}

	boolean isPaired() {
		// Pairs exist only in landscape with a negative mode.
		return viewWidth > viewHeight && viewMode < 0;
	}

	boolean isLoading() {
		return loading;
	}

	@SuppressLint("NewApi")
	void updateMenuButtons() {
		// The low byte of menuButton is 1 for a top button, 3 for a bottom button, and 2 or 4 for
		// none. Other values leave the buttons as they are.
		switch (MainActivity.menuButton & 0x000000ff) {
		case 1:
			activity.menuButton2.setVisibility(View.GONE);
			showTopMenuButton();
			return;
		case 3:
			activity.menuButton.setVisibility(View.GONE);
			showBottomMenuButton();
			return;
		case 2: case 4:
			hideMenuButtons();
			return;
		}
	}

	synchronized void next() {
		if (movingArrows) {
			return;
		}
		if (!loaded) {
			setView(nextStep);
			return;
		}
		int step;
		// In modes above 0 the page is scrolled before turning: horizontally for wide pages in
		// portrait (rightward in mode 1) and vertically otherwise. A successful scroll restarts a
		// running slideshow's timer.
		if (viewMode > 0) {
			if (viewWidth < viewHeight) {
				if ((!(scaledWidth >= scaledHeight) || scrollHorizontal(1 == viewMode))
						&& (!(scaledWidth < scaledHeight) || scrollVertical(true))) {
					if (!activity.autoNext || slidePaused) {
						return;
					}
					restartSlideTimer();
					return;
				}
				step = nextStep;
			} else {
				if (scrollVertical(true)) {
					if (!activity.autoNext || slidePaused) {
						return;
					}
					restartSlideTimer();
					return;
				}
				step = nextStep;
			}
		} else {
			step = nextStep;
		}
		setView(step);
	}

	void scheduleNextFrame()
	{
		ImageSource.ImageFrame current = frame;
		// frame.loops is the frame count and decodeCount the cycle length. Example: cycle 1000 and
		// 10 frames put frame 4 at 400, so 350 ms into the cycle the next frame is posted after 50
		// ms. The captured page makes showFrame ignore it after a page change.
		int next = (current.frameIndex + 1) % current.loops;
		if (next == 0) current.startTime = SystemClock.uptimeMillis();
		long uptime = SystemClock.uptimeMillis();
		int elapsed = (int) Math.max(0L, (uptime - frame.startTime) % frame.decodeCount);
		int delay = frameTime(next, frame.decodeCount, frame.loops) - elapsed;
		ContentPage shown = position;
		if (delay > 0)
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showFrame(shown, next);
				}
			}, delay);
		else showFrame(position, next);
	}

	void toggleSlidePause() {
		// Pausing turns the absolute deadline into remaining milliseconds, and resuming adds the
		// current time back. Example: 3000 ms left survives any length of pause.
		if(!slidePaused) {
			slideActive = false;
			slidePaused = true;
			if((MainActivity.lastSortP & 0xff) > 0) Toast.makeText(activity, R.string.slide_pause, Toast.LENGTH_SHORT).show();
			slideDeadline -= System.currentTimeMillis();
		} else {
			slideDeadline += System.currentTimeMillis();
			slideActive = true;
			slidePaused = false;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The canvas limit is measured on the first draw for each layer type and feeds
		// getBitmapMax and getSoftMax.
		if(bmpMax == 0 && layerType != 1) {
			bmpMax = canvas.getMaximumBitmapWidth();
		} else if(softMax == 0 && layerType == 1) {
			softMax = canvas.getMaximumBitmapWidth();
		}
		if(loaded && frame.bitmap != null) {
			if(errorShown) {
				activity.helpButtons.setVisibility(View.GONE);
				errorShown = false;
			}
			if(renderedPage != null) {
				matrix.getValues(values);
				// Above zoom 1.2, a tile matching the current bounds is drawn unscaled at its
				// offset, unless a drag or pinch is in progress. A stale tile is freed.
				if (zoom > 1.2F) {
					if (renderedPage.matchesBounds(values[2], values[5], scaledWidth * zoom, scaledHeight * zoom)) {
						if (mode != 2 && mode != 1) {
							if (renderMatrix == null) {
								renderMatrix = new Matrix();
							} else {
								renderMatrix.reset();
							}
							renderMatrix.setScale(1.0F, 1.0F);
							renderMatrix.postTranslate(renderedPage.offsetX, renderedPage.offsetY);

							canvas.save();
							canvas.drawColor(MainActivity.borderColor);
							canvas.drawBitmap(renderedPage.bitmap, renderMatrix, imagePaint);
							if (mode == 3 && (MainActivity.longClickMenu == 1 || MainActivity.longClickMenu == 2)) {
								drawMagnifier(canvas, renderedPage.bitmap, renderMatrix);
							}
							canvas.restore();
							return;
						}
					} else {
						clearRendered();
					}
				} else {
					clearRendered();
				}
			}
			canvas.save();
			canvas.drawColor(MainActivity.borderColor);
			if (secondWidth > 0) {
				canvas.drawBitmap(frameRequest.frame.bitmap, matrix, imagePaint);
				canvas.drawBitmap(frameRequest.nextFrame.bitmap, secondMatrix, imagePaint);
			} else {
				canvas.drawBitmap(frame.bitmap, matrix, imagePaint);
			}
			// The magnifier works only on single pages. Pairs show a one-time toast instead.
			if (mode == 3 && (MainActivity.longClickMenu == 1 || MainActivity.longClickMenu == 2)) {
				if (secondWidth > 0) {
					if (!noEnlargeShown) {
						noEnlargeShown = true;
						Toast.makeText(activity, activity.getString(R.string.noenlarge),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					drawMagnifier(canvas, frame.bitmap, matrix);
				}
			}
			canvas.restore();
			// Fast skip continues after each drawn page. Otherwise an animation schedules its next
			// frame, or a zoomed single page of type 11 with keepRatio bit 8 requests a sharp
			// tile, which the next draw uses.
			if (mode == 7) {
				stopFastSkip(false, false);
			}
			else if(frame.isAnimated() && MainActivity.lastSortU == 0 && !frame.recycled) {
				scheduleNextFrame();
			} else if(source.getContentType() == 11 && (MainActivity.keepRatio & 0x8) != 0 && secondWidth == 0 && zoom > 1.2f
					&& mode != 1 && mode != 2) {
				renderRegion(true);
			}
			return;
		}
		canvas.drawColor(AppUtils.getDefaultBgColor());
		if (activity == null) {
			return;
		}
		String title;
		// Error titles are checked in order: reopen, error kinds 2, 3, 6 and 7, no source, empty
		// source, low memory, and a PDF access failure, which also sets errorKind 6 so the guide
		// button appears.
		if (needReopen) {
			title = null;
		} else if (errorKind == 2) {
			title = activity.getString(R.string.invalidimage4);
		} else if (errorKind == 3) {
			title = activity.getString(R.string.longimage);
		} else if (errorKind == 6) {
			title = activity.getString(R.string.pdfliberror);
		} else if (errorKind == 7) {
			title = activity.getString(R.string.downloading2);
		} else if (source == null) {
			return;
		} else if (source.size() == 0) {
			title = activity.getString(R.string.noimage);
		} else if (errorKind == 5) {
			title = activity.getString(R.string.toolowmem);
		} else if ("pdf".equals(AppUtils.getFileExtensionLower(source.getName())) && ImageDecoder.accessDenied) {
			title = activity.getString(R.string.pdfliberror);
			errorKind = 6;
		} else {
			title = activity.getString(R.string.invalidimage6);
		}
		String message;
		if (!needReopen) {
			if (errorKind == 2) {
				message = null;
			} else if (errorKind == 3) {
				message = activity.getString(R.string.longimage2);
			} else if (errorKind == 6) {
				message = activity.getString(R.string.pdfliberror2);
			} else if (errorKind == 7) {
				message = activity.getString(R.string.showafterdone);
			} else if (source.size() != 0 && errorKind == 5) {
				if (MainActivity.resolution == 3) {
					message = activity.getString(R.string.toolowmem2);
				} else if (Build.VERSION.SDK_INT > 18) {
					message = activity.getString(R.string.image_error);
				} else {
					message = activity.getString(R.string.image_error2);
				}
			} else {
				message = null;
			}
		} else {
			message = activity.getString(R.string.needreopen);
		}
		ContentPage shown = isPaired() ? frameRequest.tailPosition : position;
		int top = drawMessage(activity, source != null && shown != null ? source.getPageTitle(shown) : null,
				textPaint, canvas, getWidth(), getHeight(), title, message);
		RelativeLayout.LayoutParams lp;
		// Reopen closes types 10 and 11 and returns the file path, with "force-last" for a series,
		// so the caller can open it again.
		if (needReopen) {
			activity.helpButtons.setVisibility(View.VISIBLE);
			activity.helpButton1.setVisibility(View.VISIBLE);
			activity.helpButton2.setVisibility(View.GONE);
			activity.helpButton1.setText(R.string.reopen);
			activity.helpButton1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if(source.getContentType() == 10 || source.getContentType() == 11) {
						activity.saveState();
						closed = true;
						source.close();
					}
					Intent intent = new Intent();
					intent.putExtra("file", source.getUri().getPath());
					if(source.getLoadedCount() == 1) intent.putExtra("force-last", true);
					activity.setResult(Activity.RESULT_OK, intent);
					activity.finish();
				}
			});
			lp = (RelativeLayout.LayoutParams) activity.helpButtons.getLayoutParams();
			top += AppUtils.dpToPx(activity, 5.0F);
		} else if(errorKind == 2) {
			return;
		} else {
			if (errorKind == 3) {
				activity.helpButtons.setVisibility(View.VISIBLE);
				activity.helpButton1.setText(R.string.softacc);
				activity.helpButton1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.openSoftAccPrefs();
					}
				});
				activity.helpButton2.setVisibility(View.VISIBLE);
				activity.helpButton2.setText(R.string.ani);
				activity.helpButton2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.openAnimationPrefs();
					}
				});
			} else if (errorKind == 5) {
				activity.helpButtons.setVisibility(View.VISIBLE);
				activity.helpButton1.setText(R.string.reslvl);
				activity.helpButton1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.openResolutionPrefs();
					}
				});
				if (Build.VERSION.SDK_INT > 18) {
					activity.helpButton2.setVisibility(View.VISIBLE);
					activity.helpButton2.setText(R.string.cache);
					activity.helpButton2.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							activity.openCachePrefs();
						}
					});
				} else {
					activity.helpButton2.setVisibility(View.GONE);
				}
			} else if (errorKind == 6) {
				activity.helpButtons.setVisibility(View.VISIBLE);
				activity.helpButton1.setText(R.string.guide);
				activity.helpButton1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.openBlogPage();
						activity.finish();
					}
				});
				activity.helpButton2.setVisibility(View.GONE);
			} else if (errorKind == 7) {
				activity.helpButtons.setVisibility(View.VISIBLE);
				activity.helpButton1.setText(R.string.refresh);
				activity.helpButton1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						load(stayStep);
					}
				});
				activity.helpButton2.setVisibility(View.VISIBLE);
				activity.helpButton2.setText(R.string.setup);
				activity.helpButton2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						activity.openFileOptPrefs();
					}
				});
			} else {
				activity.helpButtons.setVisibility(View.GONE);
			}
			lp = (RelativeLayout.LayoutParams) activity.helpButtons.getLayoutParams();
		}
		// Places the help buttons just below the drawn text.
		lp.setMargins(0, top, 0, 0);
		activity.helpButtons.setLayoutParams(lp);
		errorShown = true;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		viewWidth = width;
		viewHeight = height;
		// In landscape, the request gets each page's target aspect: half the width minus the gap,
		// over the height. Example: 2400x1080 with gap 6 gives about 1.108.
		if (viewHeight > 0 && viewWidth > viewHeight) {
			frameRequest.setZoom((viewWidth - gap) / 2.0F / viewHeight);
		}
		load(stayStep);
		if(scrollToEnd) {
			scrollHorizontal(true);
			scrollToEnd = false;
		}
	}

	String getPageLabel() {
		// Gives the 1-based page with its part label. In a pair it uses the page under the last
		// touch.
		int index = source.indexOf(position);
		if (isPaired()) {
			ContentPage shown;
			if (frameRequest.loaded && isOnSecond()) {
				shown = frameRequest.headPosition;
			} else {
				shown = frameRequest.tailPosition;
			}
			index = source.indexOf(shown);
		}
		index++;
		return index + partLabel(part);
	}

	synchronized void previous() {
		if (movingArrows) {
			return;
		}
		if (!loaded) {
			setView(prevStep);
			return;
		}
		int step;
		// Mirrors next: modes above 0 scroll within the page first, leftward in mode 1 and
		// rightward in mode 2, and turn only at the edge.
		if (viewMode <= 0) {
			step = prevStep;
		} else if (viewWidth < viewHeight) {
			if ((!(scaledWidth >= scaledHeight) || scrollHorizontal(2 == viewMode))
					&& (!(scaledWidth < scaledHeight) || scrollVertical(false))) {
				return;
			}
			step = prevStep;
		} else {
			if (scrollVertical(false)) {
				return;
			}
			step = prevStep;
		}
		setView(step);
	}

	void clearRendered() {
		RenderedPage page = renderedPage;
		if (page != null) {
			BitmapPool.recycleBitmap(page.bitmap);
			renderedPage = null;
		}
	}

	void clearSavedPosition() {
		savedX = null;
		savedY = null;
	}

	void setPageNo(boolean refresh) {
		// Example label: "180° x1.5 12/100". Zoom is truncated to one decimal, so 1.57 shows as
		// 1.5.
		int degrees = (rotationFlags(viewMode) >> 8) * 90 % 360;
		String zoomText = "";
		String rotation = degrees > 0 ? degrees + "\u00b0 " : "";
		if (loaded && zoom != 1.0F) {
			zoomText = "x" + (int) (zoom * 10.0F) / 10.0F + " ";
		}
		if (refresh) {
			updatePageText();
		}
		activity.pageText.setText(rotation + zoomText + pageText);
	}

	void setView(int change) {
		// Central navigation. Example: alignStep 10 gives step 0 and realigns without moving.
		// Moving before page 0 is allowed only when the current page still has an earlier part.
		if (source == null) return;
		if (change == reloadStep) {
			load(change);
			return;
		}
		int index = source.indexOf(position);
		int step = change % 10;
		if ((viewMode == -3 || viewMode == -4) && viewWidth > viewHeight && frameRequest.loaded && step != 0 && index + step == 0) return;
		int target = index + step;
		if (target < 0) {
			if (viewMode == 3) {
				if (part == 1) return;
			} else if (viewMode != 4 || part == 2) {
				return;
			}
		}
		int current = viewMode;
		if (current < 0) {
			part = 0;
			if (viewHeight > viewWidth) {
				if (step != 0 && (current == -2 || current == -4)) {
					ContentPage pair = findPairPosition(step > 0, position, index);
					if (pair == null) {
						confirmClose(true, null);
						return;
					}
					position = pair;
					load(step);
					return;
				}
				if (step != 0) {
					stepSingle(step >= 0, index);
				} else {
					position = target >= 0 && target < source.size() ? source.positionAt(target) : source.positionAt(index);
				}
			} else if (change == alignStep) {
				position = alignPair(position, index);
			}
		}
		int atEnd;
		// atEnd is 0 only while a split page still has a later part, so a step past the last page
		// asks to close only from its last part.
		if (viewMode > 2 && (viewMode != 3 || part != 2) && (viewMode != 4 || part != 1)) {
			atEnd = 0;
		} else {
			atEnd = 1;
		}
		int size = source.size();
		// A negative size means the source must be reopened.
		if (size < 0) {
			needReopen = true;
			invalidate();
			return;
		}
		if (target >= size && atEnd != 0) {
			confirmClose(true, null);
			return;
		}
		// A forward step from index -1 to 0 in an archiveSeries asks first. The continuation
		// performs the same step.
		if (archiveSeries && step == 1 && target == 0 && atEnd != 0) {
			confirmClose(true, new Runnable() {
				@Override
				public void run() {
					if (viewMode >= 0) {
						advance(step > 0, index);
					}
					load(step);
				}
			});
			return;
		}
		if (viewMode >= 0) {
			advance(step > 0, index);
		}
		load(step);
	}

	void setZoomMax(int flags) {
		// Content type 11 with flag 8 allows 8x zoom, and everything else allows 5x.
		maxZoom = source.getContentType() == 11 && (flags & 8) != 0 ? 8.0F : 5.0F;
	}

	void restartSlideTimer() {
		if(slideTimer == null) return;
		slideActive = true;
		slidePaused = false;
		// The interval is the low byte of lastSortO in seconds, and the bar restarts full.
		slideDeadline = (MainActivity.lastSortO & 0xff) * 1000 + System.currentTimeMillis();
		slideTimer.setProgress((MainActivity.lastSortO & 0xff) * 10 - 1);
	}

	void tickSlide() {
		if(!slideActive) return;
		activity.ready = true;
		// Each call updates the bar in tenths (2350 ms gives 23) or, once the deadline has passed,
		// advances through next.
		long remaining = slideDeadline - System.currentTimeMillis();
		if (remaining <= 0L) {
			slideActive = false;
			next();
		} else slideTimer.setProgress(Math.max(0, (int) (remaining / 100L)));
	}

	void updateStatus() {
		int style = MainActivity.statusBar & 0xff;
		String text;
		// The low byte of statusBar is 1 or 8 for the clock, 2 or 16 for usage time, and 0 for
		// nothing. Values of 4 and above also show a name. Text views are written only when the
		// text changes.
		if (style != 1 && style != 8) {
			if (style != 2 && style != 16) {
				if (style == 0) {
					return;
				}
				text = "";
			} else {
				String using = getUsingTime(activity);
				if (using == null) {
					text = activity.getString(R.string.below1m);
				} else {
					text = using + " " + activity.getString(R.string.using);
				}
			}
		} else {
			now.setTime(System.currentTimeMillis());
			if (timeFormat == null) {
				timeFormat = AppUtils.createDateFormat();
			}
			text = timeFormat.format(now);
		}
		if (!text.equals(clockText)) {
			clockText = text;
			activity.timeText.setText(clockText);
		}
		if (style >= 4) {
			String name;
			// The source name is used unless the source is a single series, or keepRatio bit 0x10
			// is set with nothing loaded. In that case the page title, or both titles of a pair,
			// is used.
			if (source.getLoadedCount() != 1 && ((MainActivity.keepRatio & 0x10) == 0 || source.getLoadedCount() != 0)) {
				name = source.getName();
			} else if (isPaired()) {
				if (frameRequest.loaded) {
					name = source.getPageTitle(frameRequest.tailPosition) + " " + activity.getString(R.string.circleplus) + " "
							+ source.getPageTitle(frameRequest.headPosition);
				} else {
					name = source.getPageTitle(frameRequest.tailPosition);
				}
			} else {
				name = source.getPageTitle(position);
			}
			if (name != null && !name.equals(titleText)) {
				titleText = name;
				activity.fileText.setText(titleText);
			}
		}
		if (MainActivity.iconChanged) {
			updateStatusIcon();
			MainActivity.iconChanged = false;
		}
	}

	void stopSlide() {
		if(slideTimer != null) slideTimer.setVisibility(View.GONE);
		// ready is set only by tickSlide, so the stop toast appears only for a slideshow that
		// actually ran.
		if(activity.ready && (MainActivity.lastSortP & 0xff) > 0) Toast.makeText(activity, R.string.slide_stop, Toast.LENGTH_SHORT).show();
		slideActive = false;
		activity.ready = false;
	}
}
