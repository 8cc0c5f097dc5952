/*
 * Shows one shared banner slot inside a LinearLayout or RelativeLayout supplied by the caller,
 * switching between an AdMob banner and a bundled image ad. Callers get the instance through
 * obtain or its sized variants, which bind the activity and container, and then call start. start
 * paints a placeholder background, and runCurrentStep then walks the step codes in cycle, with
 * RefreshTasks posted on the Handler moving on through advanceStep or scheduleRefresh. The static
 * instance, density and bitmapCache are shared across activities, and obtain replaces the instance
 * whenever the activity or the dialog mode changes.
 */
package my.dialog;

import android.view.Gravity;
import android.content.res.Configuration;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import neo.maruglobal.R;

public class AdBanner
{
	interface RefreshTask extends Runnable {}

	/**
	 * Set once per process, just before the first MobileAds.initialize call, so later banners skip
	 * initialisation.
	 */
	static boolean mobileAdsInitialized;
	private static AdBanner instance;
	Handler handler = new Handler();
	/**
	 * Index into cycle; runCurrentStep, advanceStep and scheduleRefresh reset it to 0 when it is
	 * out of range.
	 */
	int stepIndex;
	/**
	 * Pixel width taken from the launching intent's "width" extra; 0 or less means no override.
	 */
	int widthOverride;
	/**
	 * Pixel height set through setHeight; 0 or less falls back to the adbox dimension, and
	 * loadBannerAd uses it to pick the ad size.
	 */
	int heightOverride;
	/**
	 * Last posted task, kept so that stop and scheduleRefresh can remove it from the handler
	 * before it fires.
	 */
	RefreshTask pendingTask;
	/**
	 * Guards loadImageAd so the image is decoded only once, until destroyAdView clears the flag.
	 */
	boolean imageRequested;
	boolean dialogMode;
	Activity activity;
	/**
	 * When true, leaving the app through either ad finishes a MainActivity host.
	 */
	boolean finishOnLeave;
	ViewGroup container;
	AdView adView;
	ImageView imageView;

	/**
	 * Sizes the container to banner proportions and returns the pixel height. When screenSize is
	 * below 10 in landscape it uses full width and the fixed dimension. Otherwise width is the
	 * display width and height is 50/320 of it, capped at 91 dp and snapped to whole dp. Example:
	 * width 1080 at density 3 gives 54000/320 = 168 px, 168/3 = 56 dp, so 168 px.
	 */
	public static final int sizeContainer(ViewGroup viewgroup, Activity activity1)
	{
		ViewGroup.LayoutParams layoutparams;
		int i;
		if (density == 0.0F)
			density = activity1.getResources().getDisplayMetrics().density;
		if (MainActivity.screenSize < 10 && activity1.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			layoutparams = viewgroup.getLayoutParams();
			// -1 is MATCH_PARENT.
			layoutparams.width = -1;
			i = activity1.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
		}
		else
		{
			int j = activity1.getWindowManager().getDefaultDisplay().getWidth();
			layoutparams = viewgroup.getLayoutParams();
			layoutparams.width = j;
			i = Math.round((density * Math.min(91, Math.round(((j * 50) / 320) / density))));
		}
		layoutparams.height = i;
		viewgroup.setLayoutParams(layoutparams);
		return layoutparams.height;
	}

	private int getAdHeight()
	{
		// Dialog mode always uses the dialog dimension and ignores heightOverride.
		if (dialogMode)
			return activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height_dialog);
		if (heightOverride > 0)
			return heightOverride;
		else
			return activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
	}

	/**
	 * Never returns less than the minwidth dimension. Without an override it uses the first
	 * positive width among container, decor view and display; with one, the override is capped by
	 * the container width when that is known. Example: override 600, container 1080 and minwidth
	 * 300 give max(300, min(1080, 600)) = 600.
	 */
	private int getAdWidth()
	{
		if (dialogMode)
			return activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_minwidth_dialog);
		int i = activity.getResources().getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
		int j = container.getWidth();
		if (widthOverride <= 0)
		{
			if (j > 0)
				return Math.max(i, j);
			j = activity.getWindow().getDecorView().getWidth();
			if (j > 0)
				return Math.max(i, j);
			else
				return Math.max(i, activity.getWindowManager().getDefaultDisplay().getWidth());
		}
		if (j > 0)
			return Math.max(i, Math.min(j, widthOverride));
		else
			return Math.max(i, widthOverride);
	}

	/**
	 * Fits the image into the ad box at a 320:50 shape and centres it. The container must be a
	 * LinearLayout or RelativeLayout, or the cast throws. Dialog mode measures against the
	 * non-dialog dimensions.
	 */
	private void layoutImage(View view)
	{
		ViewGroup.LayoutParams layoutparams;
		layoutparams = view.getLayoutParams();
		Resources resources = activity.getResources();
		int i;
		int j;
		float f;
		int k;
		int l;
		if (dialogMode)
		{
			i = resources.getDimensionPixelSize(R.dimen.maru_adbox_minwidth);
			j = resources.getDimensionPixelSize(R.dimen.maru_adbox_height);
		}
		else
		{
			i = getAdWidth();
			j = getAdHeight();
		}
		// The smaller scale keeps the whole image inside the box. Example: a 1080x150 box gives
		// min(3.375, 3.0) = 3, so the image is 960x150.
		f = Math.min((float)i / 320F, (float)j / 50F);
		k = (int)(320F * f);
		l = (int)(f * 50F);
		if (layoutparams != null)
		{
			layoutparams.width = k;
			layoutparams.height = l;
			view.setLayoutParams(layoutparams);
			if (!(container instanceof RelativeLayout))
			{
				((LinearLayout)container).setGravity(Gravity.CENTER);
				return;
			}
		} else
		{
			if (!(container instanceof RelativeLayout))
			{
				if (dialogMode)
					layoutparams = new LinearLayout.LayoutParams(k, l);
				else
					layoutparams = new LinearLayout.LayoutParams(k, l);
				((LinearLayout.LayoutParams)layoutparams).gravity = Gravity.CENTER;
				((LinearLayout)container).setGravity(Gravity.CENTER);
				view.setLayoutParams(layoutparams);
				return;
			}
			if (dialogMode)
				layoutparams = new RelativeLayout.LayoutParams(k, l);
			else
				layoutparams = new RelativeLayout.LayoutParams(k, l);
			((RelativeLayout.LayoutParams)layoutparams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			view.setLayoutParams(layoutparams);
		}
		((RelativeLayout)container).setGravity(Gravity.CENTER);
	}

	/**
	 * Detaching first lets a reused view be added to the current container, since addView rejects
	 * a child that still has a parent.
	 */
	private void removeFromParent(View view)
	{
		ViewGroup viewgroup = (ViewGroup)view.getParent();
		if (viewgroup != null)
		{
			viewgroup.removeView(view);
		}
	}

	/**
	 * Posts a delayed restart at step 0 only when stepIndex is non-zero and either past the end
	 * (then reset to 0) or on a code different from cycle[0], and that code equals i. Any earlier
	 * pending task is removed first, so only one timer is live, and the delay is read from delays
	 * at the same index. Example: with cycle {2, 10} at stepIndex 1, a call with 10 posts a
	 * restart after delays[1] ms, while a call with 9 returns.
	 */
	private void scheduleRefresh(int i)
	{
		if (stepIndex != 0 && (stepIndex >= cycle.length || cycle[stepIndex] != cycle[0]))
		{
			if (stepIndex < 0 || stepIndex >= cycle.length)
				stepIndex = 0;
			if (cycle[stepIndex] != i)
			{
				return;
			} else
			{
				if (pendingTask != null)
					handler.removeCallbacks(pendingTask);
				final int stepIndex = this.stepIndex;
				pendingTask = new RefreshTask() {

					private boolean cancelled;

					@Override
					public void run()
					{
						// A cancelled task destroys the banner instead of restarting the cycle.
						if (cancelled)
						{
							destroyAdView();
							return;
						}
						else
						{
							AdBanner.this.stepIndex = 0;
							runCurrentStep();
						}
					}
				};
				handler.postDelayed(pendingTask, ((long)(delays[stepIndex])));
				return;
			}
		}
	}

	/**
	 * Fills the container behind the ad while it loads, using the cached placeholder bitmap sized
	 * to the ad box.
	 */
	private void showBackground()
	{
		try
		{
			activity.getWindowManager().getDefaultDisplay().getWidth();
			if (density == 0.0F)
				density = activity.getResources().getDisplayMetrics().density;
			// Any failure, or a null bitmap (always null on API 21), falls through to a solid
			// colour picked by showLast.
			android.graphics.Bitmap bitmap = createPlaceholder(activity, getAdWidth(), getAdHeight());
			if (bitmap != null)
			{
				container.setBackgroundDrawable(new BitmapDrawable(bitmap));
				return;
			}
		}
		catch (Throwable throwable) { }
		// Reached when the bitmap is null or anything throws; the colour depends on whether bits 8
		// to 15 of showLast equal 1.
		if ((MainActivity.showLast & 0xff00) == 256)
		{
			container.setBackgroundDrawable(new ColorDrawable(-3158065));
			return;
		} else
		{
			container.setBackgroundDrawable(new ColorDrawable(0xff000000));
			return;
		}
	}

	// Step codes: 2 shows the AdMob banner, 9 the image ad, any other value waits 500 ms and advances
	private void runCurrentStep()
	{
		// An out-of-range index wraps to 0, and wrapping past the end also counts one finished
		// pass in cycleCount.
		if (stepIndex < 0)
			stepIndex = 0;
		else
		if (stepIndex >= cycle.length)
		{
			stepIndex = 0;
			cycleCount++;
		}
		try
		{
			// The banner step keeps an existing AdView, so it is loaded once and only re-attached
			// and resumed on later passes; this branch posts no timer.
			if (cycle[stepIndex] == 2)
			{
				if (adView == null)
				{
					loadBannerAd();
				}
				showAdView();
				return;
			}
			if (cycle[stepIndex] == 9)
			{
				if (!imageRequested)
				{
					imageRequested = true;
					loadImageAd();
				}
				if (imageView != null)
				{
					showImageAd();
					return;
				}
				// A failed image load leaves imageView null, so the cycle restarts at step 0
				// instead of showing an empty slot.
				stepIndex = 0;
				runCurrentStep();
				return;
			}
			// The task calls advanceStep(10), which moves on only if the current code is still 10.
			// Example: with cycle {2, 10} at step 1 the index becomes 2, and runCurrentStep wraps
			// it to 0 and shows the banner again.
			pendingTask = new RefreshTask() {
				boolean cancelled;

				@Override
				public void run()
				{
					if (cancelled)
					{
						destroyAdView();
						return;
					}
					else
					{
						advanceStep(10);
						return;
					}
				}
			};
			handler.postDelayed(pendingTask, 500L);
			return;
		}
		catch (Throwable throwable)
		{
			return;
		}
	}

	private void showImage()
	{
		removeFromParent(imageView);
		layoutImage(imageView);
		// Clears every other child so that only the image occupies the slot.
		container.removeAllViews();
		container.addView(imageView);
		container.requestLayout();
	}

	static void clearBitmapCache()
	{
		// Emptying the map drops its weak entries; later placeholders are drawn again.
		bitmapCache.clear();
	}

	/**
	 * Moves on only if the current code equals i, so a task posted for a different step does
	 * nothing.
	 */
	private void advanceStep(int i)
	{
		if (stepIndex < 0 || stepIndex >= cycle.length)
			stepIndex = 0;
		if (cycle[stepIndex] != i)
		{
			return;
		} else
		{
			stepIndex = 1 + stepIndex;
			runCurrentStep();
			return;
		}
	}

	private void bindTo(Activity activity1, ViewGroup viewgroup, boolean flag)
	{
		activity = activity1;
		// The old container's children are removed before switching, which detaches the reused ad
		// views from it.
		if (container != null)
			container.removeAllViews();
		container = viewgroup;
		container.setBackgroundColor(0xff000000);
		dialogMode = flag;
	}

	/**
	 * If the banner is already the first child, it only requests layout; otherwise it empties the
	 * container and adds the banner. In both cases resume is then called on the AdView.
	 */
	private void showAdView()
	{
		removeFromParent(adView);
		layoutAdView(adView);
		if (container.getChildCount() != 0)
		{
			if (container.getChildAt(0) == adView)
			{
				container.requestLayout();
			} else
			{
				container.removeAllViews();
				container.addView(adView);
			}
		} else
		{
			container.addView(adView);
		}
		adView.resume();
	}

	private void showImageAd()
	{
		showImage();
		scheduleRefresh(9);
	}

	public static final void pauseFor(Activity activity1)
	{
		// Acts only when the shared instance is bound to that activity.
		if (instance != null && instance.activity == activity1)
			instance.pause();
	}

	public void pause()
	{
	}

	public int getContainerHeight()
	{
		return container.getHeight();
	}

	/**
	 * Destroys and nulls the AdView so the next banner step creates a fresh one, and clears
	 * imageRequested so the next image step decodes again.
	 */
	void destroyAdView()
	{
		if (adView != null)
		{
			adView.destroy();
			adView = null;
		}
		imageRequested = false;
	}

	public static void clearInstance()
	{
		if (instance != null)
		{
			instance.destroyAdView();
			instance = null;
		}
	}

	/**
	 * Same as start with finishOnLeave off; it still repaints the background and runs the current
	 * step.
	 */
	public void hide()
	{
		start(false);
	}

	public void setHeight(int i)
	{
		heightOverride = i;
	}

	/**
	 * Sizes the container after obtain and passes the resulting height on as the override, which
	 * loadBannerAd then uses to choose the banner size.
	 */
	public static final AdBanner obtainSized(ViewGroup viewgroup, Activity activity1)
	{
		AdBanner adbanner = obtain(activity1, viewgroup, false);
		adbanner.setHeight(sizeContainer(viewgroup, activity1));
		return adbanner;
	}

	public static final AdBanner obtainWithHeight(ViewGroup viewgroup, Activity activity1, int i)
	{
		AdBanner adbanner = obtain(activity1, viewgroup, false);
		adbanner.setHeight(i);
		return adbanner;
	}

	/**
	 * Same rules as sizeContainer without touching a view, but the 91 dp cap is applied in pixels
	 * and the result is not snapped to whole dp. Example: width 1080 at density 3 gives min(273,
	 * 168) = 168.
	 */
	public static final int getBannerHeight(Activity activity1)
	{
		if (density == 0.0F)
			density = activity1.getResources().getDisplayMetrics().density;
		float i;
		if (MainActivity.screenSize < 10 && activity1.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			i = activity1.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
		else
			i = Math.min(91F * density, activity1.getWindowManager().getDefaultDisplay().getWidth() * 50 / 320);
		return Math.round(i);
	}

	public static final int sizeFullWidth(ViewGroup viewgroup, Activity activity1)
	{
		ViewGroup.LayoutParams layoutparams = viewgroup.getLayoutParams();
		// -1 is MATCH_PARENT; the height is always the fixed adbox dimension.
		layoutparams.width = -1;
		layoutparams.height = activity1.getResources().getDimensionPixelSize(R.dimen.maru_adbox_height);
		viewgroup.setLayoutParams(layoutparams);
		return layoutparams.height;
	}

	private int[] cycle;
	private int[] delays;

	/**
	 * Both cycles show the banner and then wait on code 10. delays is matched to cycle by index
	 * and is read only by scheduleRefresh.
	 */
	static final int[] shortCycle = new int[] {
		2, 10
	};
	static final int[] shortDelays = new int[] {
		30000, 1000
	};

	static final int[] longCycle = new int[] {
		2, 10
	};
	static final int[] longDelays = new int[] {
		50000, 1000
	};

	static float density;
	/**
	 * Keyed by "WxH". Values are weak, so the bitmaps can be reclaimed, leaving dead entries until
	 * clearBitmapCache.
	 */
	static HashMap<String, WeakReference<Bitmap>> bitmapCache = new HashMap();
	/**
	 * Incremented by runCurrentStep each time stepIndex wraps past the end.
	 */
	int cycleCount;

	private AdBanner()
	{
		cycle = shortCycle;
		delays = shortDelays;
	}

	/**
	 * Returns a cached or newly drawn RGB_565 placeholder of the given size, or null on any
	 * exception. A zero height falls back to the adbox dimension and a zero width to the display
	 * width.
	 */
	static Bitmap createPlaceholder(Activity activity1, int i, int j)
	{
		if (Build.VERSION.SDK_INT == 21) // skipped on Android 5.0
			return null;
		try
		{
			if (j == 0)
				j = (int)activity1.getResources().getDimension(R.dimen.maru_adbox_height);
			if (i == 0)
				i = activity1.getWindowManager().getDefaultDisplay().getWidth();
			String s = i + "x" + j;
			WeakReference weakreference = bitmapCache.get(s);
			if (weakreference != null)
			{
				Bitmap bitmap1 = (Bitmap)weakreference.get();
				if (bitmap1 != null)
					return bitmap1;
			}
			Bitmap bitmap = Bitmap.createBitmap(i, j, android.graphics.Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			Paint paint = new Paint();
			canvas.drawColor(0xff000000);
			paint.setColor(-4144960);
			float f = activity1.getResources().getDimension(R.dimen.maru_small_text);
			paint.setTextSize(f);
			String s1 = "\u2663    \u2663    \u2663    \u2663";
			// The text is centred horizontally, and its baseline at (height + textSize)/2 roughly
			// centres it vertically. Example: height 150 and text size 30 give a baseline at 90.
			canvas.drawText(s1, (i - paint.measureText(s1)) / 2.0F, ((float)j + f) / 2.0F, paint);
			bitmapCache.put(s, new WeakReference(bitmap));
			return bitmap;
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	public static final AdBanner obtain(Activity activity1, ViewGroup viewgroup, boolean flag)
	{
		// Reuses the shared instance only for the same activity and dialog mode; otherwise it
		// destroys the old banner and builds a new instance. The cycle is picked again from adMode
		// on every call.
		if (instance == null)
		{
			instance = new AdBanner();
			instance.resetStep(activity1);
		} else
		if (instance.activity != activity1 || instance.dialogMode != flag)
		{
			instance.destroyAdView();
			instance = new AdBanner();
			instance.resetStep(activity1);
		} else
		{
			// Reset so that a width from an earlier intent does not carry over.
			instance.widthOverride = 0;
		}
		if (MainActivity.adMode == 0)
		{
			instance.cycle = longCycle;
			instance.delays = longDelays;
		} else
		{
			instance.cycle = shortCycle;
			instance.delays = shortDelays;
		}
		instance.bindTo(activity1, viewgroup, flag);
		// Applied after bindTo, so a positive extra overrides the width for this binding.
		int i = activity1.getIntent().getIntExtra("width", 0);
		if (i > 0)
			instance.widthOverride = i;
		return instance;
	}

	void resetStep(Activity activity1)
	{
		stepIndex = 0;
	}

	public void start(boolean flag)
	{
		// Order matters: the background is set before runCurrentStep may add the banner or image.
		finishOnLeave = flag;
		showBackground();
		runCurrentStep();
	}

	public void stop()
	{
		// Only cancels the timer; the current ad view stays attached.
		if (pendingTask != null)
			handler.removeCallbacks(pendingTask);
	}

	/**
	 * Gives the AdView the full computed box and centres it, building params that match the
	 * container type when the view has none.
	 */
	private void layoutAdView(View view)
	{
		ViewGroup.LayoutParams layoutparams = view.getLayoutParams();
		if (layoutparams != null)
		{
			layoutparams.width = getAdWidth();
			layoutparams.height = getAdHeight();
			view.setLayoutParams(layoutparams);
			if (container instanceof RelativeLayout)
				((RelativeLayout)container).setGravity(Gravity.CENTER);
			else
				((LinearLayout)container).setGravity(Gravity.CENTER);
		} else
		{
			if (container instanceof RelativeLayout)
			{
				layoutparams = new RelativeLayout.LayoutParams(getAdWidth(), getAdHeight());
				((RelativeLayout.LayoutParams)layoutparams).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				((RelativeLayout)container).setGravity(Gravity.CENTER);
			} else
			{
				layoutparams = new LinearLayout.LayoutParams(getAdWidth(), getAdHeight());
				((LinearLayout.LayoutParams)layoutparams).gravity = Gravity.CENTER;
				((LinearLayout)container).setGravity(Gravity.CENTER);
			}
			view.setLayoutParams(layoutparams);
		}
	}

	/**
	 * Picks the size from heightOverride in dp. 90 or more gives LEADERBOARD. 60 to 89 gives
	 * FULL_BANNER, unless the width is under 468 dp, in which case a BANNER is scaled to fill the
	 * width. Dialogs, unknown density and lower heights get BANNER. Example: 210 px at density 3
	 * is 70 dp, and 1080 px is 360 dp, so a BANNER scaled by 360/320 = 1.125.
	 */
	private void loadBannerAd()
	{
		if (!mobileAdsInitialized)
		{
			mobileAdsInitialized = true;
			MobileAds.initialize(activity);
		}
		adView = new AdView(activity);
		if (dialogMode)
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		else
		if (heightOverride > 0 && density > 0.0F)
		{
			int i = Math.round((float)heightOverride / density);
			if (i >= 90)
				adView.setAdSize(com.google.android.gms.ads.AdSize.LEADERBOARD);
			else
			if (i >= 60)
			{
				int j = getAdWidth();
				if (j > 0 && (float)j / density < 468F)
				{
					float f = ((float)j / density) / 320F;
					adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
					adView.setScaleX(f);
					adView.setScaleY(f);
				} else
				{
					adView.setAdSize(com.google.android.gms.ads.AdSize.FULL_BANNER);
				}
			} else
			{
				adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
			}
		} else
		{
			adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		}
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdListener(new AdListener() {
			@Override public void onAdLoaded() { }
			@Override public void onAdFailedToLoad(LoadAdError adError) { }
			// Leaving the app through the banner closes a MainActivity host when start was called
			// with true.
			@Override public void onAdLeftApplication()
			{
				if (finishOnLeave && activity instanceof MainActivity)
					activity.finish();
			}
		});
		adView.loadAd(new AdRequest.Builder().build());
	}

	/**
	 * Builds the image ad, picking one of two artwork and store-link pairs from the parity of
	 * uptime. On any error imageView is set to null, which runCurrentStep treats as no image.
	 */
	private void loadImageAd()
	{
		try
		{
			imageView = new ImageView(activity);
			final long variant = SystemClock.uptimeMillis() % 2;
			imageView.setOnClickListener(new android.view.View.OnClickListener() {
				public void onClick(View v) {
					Intent i;
					if (variant == 1) {
						i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=example.appone"));
					} else {
						i = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=example.apptwo"));
					}
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
					try {
						activity.startActivity(i);
					} catch (ActivityNotFoundException e) {
						// A missing store app is reported with a toast, and the host is still
						// finished afterwards when finishOnLeave is set.
						Toast.makeText(activity, R.string.est_error, Toast.LENGTH_SHORT).show();
					}
					try {
						if (finishOnLeave && activity instanceof MainActivity) {
							activity.finish();
						}
					} catch (Exception e2) {
					}
				}
			});
			BitmapFactory.Options opt = new BitmapFactory.Options();
			InputStream ins;
			if(variant == 1) {
				ins = activity.getResources().openRawResource(R.drawable.myad5);
			}
			else {
				ins = activity.getResources().openRawResource(R.drawable.myad);
			}
			if(container.getHeight() > 0)
			{
				// The bounds-only pass reads the image height without allocating pixels. Example:
				// outHeight 300 in a 150 px container gives inSampleSize 2.
				opt.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(ins, null, opt);
				// That pass consumed the stream, so it is rewound with reset when marks are
				// supported, otherwise closed and reopened.
				if(!ins.markSupported())
				{
					ins.close();
					if(variant == 1) {
						ins = activity.getResources().openRawResource(R.drawable.myad5);
					}
					else {
						ins = activity.getResources().openRawResource(R.drawable.myad);
					}
				}
				else
					ins.reset();
				opt.inSampleSize = Math.max(1, opt.outHeight / container.getHeight());
			}
			opt.inJustDecodeBounds = false;
			opt.inPreferredConfig = android.graphics.Bitmap.Config.RGB_565;
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			if(variant == 1) {
				imageView.setBackgroundResource(R.drawable.selector_myad5);
			}
			else {
				imageView.setBackgroundResource(R.drawable.selector_myad);
			}
			imageView.setImageBitmap(BitmapFactory.decodeStream(ins, null, opt));
			return;
		}
		catch (Throwable throwable)
		{
			imageView = null;
			return;
		}
	}
}
