/*
 * An ImageView that shows one bookmarked page of a fullscreen bookmark screen, or a text message
 * in its place. It works with two host activities, told apart by the context's type:
 * FSImageActivity pages load through loadFromActivity, and FSRecycleImageActivity pages load
 * through loadFromSource with its viewer. The state field drives onDraw: 0 is an image, 1 is no
 * bookmark, 2 is an invalid image and 3 is an image too large. onSizeChanged does the first load
 * from the host's bookmark page unless sizeLocked is set, and it sets laidOut, which setImage
 * needs.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import neo.maruglobal.R;

public class FSImageView extends ImageView {
	/**
	 * Page and sub-page currently shown, where -1 means none; setPosition reloads only when either
	 * value changes.
	 */
	int index = -1;
	int subIndex = -1;
	Paint paint;
	int state;
	/**
	 * When set, size changes skip the host setup and the reload.
	 */
	boolean sizeLocked;
	boolean laidOut;
	Matrix matrix;
	
	public FSImageView(Context context) {
		super(context);
		initView();
	}
	
	public FSImageView(Context context, AttributeSet attr) {
		super(context, attr);
		initView();
	}
	
	public FSImageView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		initView();
	}
	
	@SuppressLint("NewApi")
	private void initView() {
		paint = new Paint();
		matrix = new Matrix();
		
		setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Context context = getContext();
				if (context instanceof FSImageActivity)
					((FSImageActivity)getContext()).openCurrentBookmark();
				else if (context instanceof FSRecycleImageActivity)
					((FSRecycleImageActivity)getContext()).openFirstBookmark();
				return true;
			}
		});
		
		// Caption paint; onDraw resets its color and size before each message.
		paint.setTextSize(AppUtils.dpToPx(getContext(), 10));
		paint.setColor(0xffc0c0c0);
		paint.setTypeface(MainActivity.regularTypeface);
		paint.setTextSkewX(-0.25f);
		paint.setAntiAlias(true);
	}
	
	/**
	 * Shows the no-bookmark message and clears the image.
	 */
	void reset() {
		state = 1;
		index = -1;
		setImageDrawable(null);
		forceLayout();
	}
	
	/**
	 * Returns the load result, or true when the position is unchanged or the host is neither
	 * activity.
	 */
	public boolean setPosition(int pageNumber, int subPage) {
		if (index != pageNumber || subIndex != subPage) {
			index = pageNumber;
			subIndex = subPage;
			Context context = getContext();
			if (context instanceof FSImageActivity)
				return loadFromActivity(getWidth(), getHeight());
			else if (context instanceof FSRecycleImageActivity)
				return loadFromSource(((FSRecycleImageActivity)context).viewer, getWidth(), getHeight());
		}
		return true;
	}
	
	/**
	 * Renders at the padded content size. A delay value of 3 or a longer side over getBitmapMax
	 * gives state 3, and a null frame or bitmap gives 2. On any failure the drawable is cleared
	 * and false is returned.
	 */
	boolean loadFromSource(ViewerController viewer, int width, int height) {
		int w = width - getPaddingLeft() - getPaddingRight();
		int h = height - getPaddingTop() - getPaddingBottom();
		boolean good;
		
		ImageSource.ImageFrame frame = viewer.renderFrame(index, subIndex, w, h);
		if (frame != null) {
			if (frame.delay == 3) {
				state = 3;
			} else if (frame.bitmap == null) {
				state = 2;
			} else if (Math.max(frame.width, frame.height) > ImageViewView.getBitmapMax()) {
				state = 3;
			} else {
				state = 0;
				showBitmap(frame.bitmap, w, h);
				good = true;
				return good;
			}
		} else state = 2;
		
		setImageDrawable(null);
		forceLayout();
		good = false;
		return good;
	}
	
	boolean loadFromActivity(int width, int height) {
		int w = width - getPaddingLeft() - getPaddingRight();
		int h = height - getPaddingTop() - getPaddingBottom();
		boolean good;
		
		// Unlike loadFromSource, a delay of 3 is checked here only when the bitmap is null, so a
		// frame with a bitmap depends only on the size limit.
		ImageSource.ImageFrame frame = ImageViewActivity.instance.view.loadFrame(index, subIndex, w, h);
		if (frame != null) {
			if (frame.bitmap != null) {
				if (Math.max(frame.width, frame.height) > ImageViewView.getBitmapMax()) {
					state = 3;
				} else {
					state = 0;
					showBitmap(frame.bitmap, w, h);
					good = true;
					return good;
				}
			} else if (frame.delay != 3) state = 2;
			else state = 3;
		} else state = 2;
		
		setImageDrawable(null);
		forceLayout();
		good = false;
		return good;
	}
	
	/**
	 * Page title for the caption under an error message; null when the host is neither activity.
	 */
	String getFileName() {
		Context context = getContext();
		if (context instanceof FSImageActivity) {
			ImageSource source = ((FSImageActivity)context).imageView.source;
			return source.getPageTitle(source.copyPosition(index));
		} else if (context instanceof FSRecycleImageActivity)
			return ((FSRecycleImageActivity)context).viewer.getPageTitle(index);
		return null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (state > 0) {
			// The same showLast test picks dark text here and a dark backdrop in showBitmap.
			if ((MainActivity.showLast & 0xff00) == 256)
				paint.setColor(0xff303030);
			else paint.setColor(0xffd0d0d0);
			paint.setTextSize(AppUtils.dpToPx(getContext(), 12));
			
			canvas.save();
			canvas.drawColor(0);
			// The message sits two fifths of the way down, and the file name goes two text heights
			// below it.
			float y = getHeight() * 2 / 5;
			
			if (state == 1) {
				String nobook = getContext().getString(R.string.nobookmark);
				float x = (getWidth() - paint.measureText(nobook)) / 2;
				canvas.drawText(nobook, x, y, paint);
			} else {
				String noimage = state == 3 
						? getContext().getString(R.string.longimage6) 
						: getContext().getString(R.string.invalidimage2);
				float x = (getWidth() - paint.measureText(noimage)) / 2;
				canvas.drawText(noimage, x, y, paint);
				
				// The file name is drawn only when a page index has been set.
				if (index >= 0) {
					String fname = getFileName();
					if (fname == null) fname = "?";
					x = (getWidth() - paint.measureText(fname)) / 2;
					y += 2 * paint.getTextSize();
					canvas.drawText(fname, x, y, paint);
				}
			}
			
			canvas.restore();
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		if (!sizeLocked) {
			Context context = getContext();
			int newIndex, newSubindex;
			
			if (context instanceof FSImageActivity) {
				FSImageActivity activity = (FSImageActivity)context;
				activity.setupInfoHeader();
				activity.setupSlidePanel();
				if (activity.bookmarks.size() > 0) {
					newIndex = activity.targetPage;
					newSubindex = activity.subIndex;
					if (index != newIndex || subIndex != newSubindex) {
						index = newIndex;
						subIndex = newSubindex;
						loadFromActivity(w, h);
					}
				} else reset();
				
			} else if (context instanceof FSRecycleImageActivity) {
				FSRecycleImageActivity activity = (FSRecycleImageActivity)context;
				activity.showInfoHeader();
				activity.setupCollapse();
				if (activity.bookmarks.size() > 0) {
					newIndex = activity.bookmarkPage;
					newSubindex = activity.subPage;
					if (index != newIndex || subIndex != newSubindex) {
						index = newIndex;
						subIndex = newSubindex;
						loadFromSource(activity.viewer, w, h);
					}
				} else reset();
			}
		}
		laidOut = true;
	}
	
	public void setImage(Bitmap bm) {
		// Ignored before the first layout, because the content size is unknown until then.
		if (laidOut) {
			if (bm != null) {
				state = 0;
				showBitmap(bm, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
			} else {
				state = 2;
				setImageDrawable(null);
			}
		}
	}
	
	// draws the bitmap scaled to fit inside a frame of about one dp on each side
	private void showBitmap(Bitmap bm, int w, int h) {
		setVisibility(View.VISIBLE);
		setScaleType(ScaleType.MATRIX);
		matrix.reset();
		int iw = bm.getWidth();
		int ih = bm.getHeight();
		// Density is cut to an int, so 2.625 gives a 2-pixel border on each side.
		int density = (int)getContext().getResources().getDisplayMetrics().density;
		int margin = density * 2;
		// Example: w 1000, h 1600, a 500x800 image and density 2 give margin 4 and f about 1.992.
		// That makes rw 996 and rh 1593, and the result is 1000x1597.
		float f = Math.min(1.0f*(w-margin)/iw, 1.0f*(h-margin)/ih);
		int rw = Math.min(w-margin, (int)(f*iw));
		int rh = Math.min(h-margin, (int)(f*ih));
		Bitmap.Config bc = bm.getConfig();
		// Bitmaps with no known config are copied as ARGB_8888.
		if (bc == null) bc = Bitmap.Config.ARGB_8888;
		Bitmap dret = Bitmap.createBitmap(rw+margin, rh+margin, bc);
		Canvas cv = new Canvas(dret);
		cv.drawColor((MainActivity.showLast&0xff00) == 256 ? 0xff101010 : 0xffefefef);
		cv.drawBitmap(bm, new Rect(0, 0, iw, ih), new Rect(density, density, rw+density, rh+density), null);
		
		// Centers the framed image across the width and keeps it at the top; max prevents a
		// negative offset.
		matrix.postTranslate(Math.max(0, (w - dret.getWidth())/2), 0);
		setImageBitmap(dret);
		setImageMatrix(matrix);
	}
}
