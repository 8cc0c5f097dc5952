/*
 * Lets the user pick an image filter and a border color for an image viewer, and applies each
 * choice to the calling viewer right away. Two grids show the filter icons and the color swatches;
 * when the layout has a ViewFlipper, border and filter switch between them.
 * MainActivity.invertMode stores the filter index in its low byte and the flipper page in its top
 * byte, and MainActivity.borderColor stores the color. Filters 5 and 6 use GPUImage objects and
 * are disabled, and reset in onCreate, when the caller is a recycle view, the image is an animated
 * GIF, OpenGL ES 2 is missing, or MainActivity.lastSortU is above 0. Selections are pushed to the
 * caller by refreshing its adapter, setting its filter or invalidating its view.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import neo.maruglobal.R;

/**
 * 색 선택 화면
 *
 */
@SuppressLint("NewApi")
public class ColorSetupActivity2 extends Activity {
	// 8개
	private static final int[] FILTER_ICONS=new int[] {
		R.drawable.gpu, R.drawable.gpu_invert, R.drawable.gpu_grey, R.drawable.gpu_contrast,
		R.drawable.gpu_darken, R.drawable.gpu_gama, R.drawable.gpu_sharpen,R.drawable.gpu_sepia
	};

	/**
	 * Parallel to FILTER_ICONS: the adapter indexes both arrays with the same position, so both
	 * must keep the same length and order.
	 */
	static final int[] FILTER_LABELS=new int[] {
		R.string.gpu_none, R.string.invert, R.string.gpu_grey, R.string.gpu_contrast,
		R.string.gpu_darken, R.string.gpu_gama, R.string.gpu_sketch,R.string.gpu_sepia
	};
	
	/**
	 * Opaque ARGB values with alpha 0xff. A swatch's position in the grid is its index here.
	 */
	static final int[] COLOR_VALUES=new int[] {
			0xff000000, 0xff323232, 0xff808080, 0xffd9d9db, 0xffffffff, 0xffccffff, 0xffffccff, 0xfffff2d1
	};

	// 5, 6번만 GPU 필터 객체가 있고 나머지는 null
	static GPUImageFilter createFilter(int i)
	{
		// Any position other than 5 or 6 returns null, and the click handler passes that null
		// straight to setFilter.
		GPUImageFilter filter=null;
		switch (i) {
		case 5:filter=new GPUImageGammaFilter();break;
		case 6:filter=new GPUImageSharpenFilter(0.5f); break;
		default:break;
		}
		return filter;
	}
	
	GridView filterGrid, colorGrid;
	ViewFlipper flipper;
	String callerClass;
	/**
	 * True when the caller is either recycle view activity. Set in onCreate before the grids get
	 * their adapters, because getView reads it.
	 */
	boolean fromRecycleView;
	/**
	 * animatedGif is computed only for an ImageViewActivity caller and stays false otherwise.
	 * hardwareAccelerated comes from GPUImage.supportsOpenGLES2.
	 */
	boolean animatedGif, hardwareAccelerated;
	View decorView;
	
	/**
	 * Builds a fresh LinearLayout for every call and ignores convertView. Child 0 is the icon and
	 * child 1 is the label, which is the order highlightSelected reads back.
	 */
	class FilterIconAdapter extends BaseAdapter
	{
		private ColorSetupActivity2 activity;
		
		@Override
		public int getCount() {
			return FILTER_ICONS.length;
		}

		public FilterIconAdapter(ColorSetupActivity2 a) 
        {
			activity=a;
        }

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			LinearLayout ll=new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.CENTER);

			ImageView iv = new ImageView(activity);
			Bitmap bm;

			if((MainActivity.lastSortU>0 || fromRecycleView || animatedGif || !hardwareAccelerated) && (position==5 || position==6))
			{
				bm=BitmapFactory.decodeResource(activity.getResources(), R.drawable.gpu_invalid);
			}
			else
				bm=BitmapFactory.decodeResource(activity.getResources(), FILTER_ICONS[position]);
			
			iv.setImageBitmap(bm); 
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			// The height is the bitmap's own pixel height, and the width wraps its content.
			iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, bm.getHeight()));
			ll.addView(iv);
			
			iv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					// Only the first matching reason produces a message. For example, a recycle
					// view caller always gets filterlimit2, even when lastSortU is above 0.
					if(position==5 || position==6)
					{
						if(fromRecycleView)
						{
							new ShowAgainDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter)
									, getString(R.string.filterlimit2).replace("{0}", getString(FILTER_LABELS[position]))
									, false, false).getIndex();
							return;
						}
						if(animatedGif)
						{
							new ShowAgainDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter)
									, getString(R.string.animatedgif_error).replace("{0}", getString(FILTER_LABELS[position]))
									, false, false).getIndex();
							return;
						}
						
						if(MainActivity.lastSortU>0)
						{
							new ShowAgainDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter)
									, getString(R.string.filterlimit).replace("{0}", getString(FILTER_LABELS[position]))
									, false, false).getIndex();
							return;						
						}
						if(!hardwareAccelerated)
						{
							new ShowAgainDialog(ColorSetupActivity2.this, getString(R.string.gpu_filter)
									, getString(R.string.filterlimit4).replace("{0}", getString(FILTER_LABELS[position]))
									, false, false).getIndex();
							return;
						}
					}
					// Keeps the upper 24 bits and replaces the low byte. For example, 0x01000003
					// with position 6 becomes 0x01000006, so the stored flipper page survives.
					MainActivity.invertMode=(MainActivity.invertMode & 0xffffff00) | position;
					
					MainActivity.saveSettings((Context) ColorSetupActivity2.this);
					
					if(fromRecycleView)
					{
						if("ImageRecycleViewHorizontal".equals(callerClass)) {
							ImageRecycleViewHorizontal.currentInstance.refreshAdapter();
						}
						else if("ImageRecycleViewActivity".equals(callerClass)) {
							ImageRecycleViewActivity.instance.refreshAdapter();
						}
					}
					else
					{
						// For a single-image caller, the filter object, or null, goes to the view
						// and the backgrounds are updated there. Recycle view callers only refresh
						// and read invertMode themselves.
						GPUImageFilter filter=createFilter(position);
						ImageViewActivity.instance.view.setFilter(filter, true);
						ImageViewActivity.instance.updateBackgrounds();
					}
					// Repaints the existing child views in place instead of rebuilding the grid
					// through the adapter.
					highlightSelected(position);
				}});
			
			TextView t1=new TextView(activity);
			t1.setGravity(Gravity.CENTER);
			t1.setTypeface(null, Typeface.NORMAL);
			
			t1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
			t1.setTextColor(0xffffffff);
			t1.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			ll.addView(t1);
			
			// A disabled item never gets the selection highlight, even if the low byte of
			// invertMode equals its position.
			if((MainActivity.lastSortU>0 || fromRecycleView || animatedGif || !hardwareAccelerated) && (position==5 || position==6))
			{
				t1.setText(getString(FILTER_LABELS[position]));
				// A second byte of showLast equal to 1 selects the other palette: the black
				// selection background, black selected text and grey unselected text.
				if((MainActivity.showLast&0xff00)==256)
					t1.setTextColor(0xff666666);
				else 
					t1.setTextColor(0xffffffff);
				iv.setBackgroundColor(0x00000000);
			}
			else
			{
				// Uses the resource-id overload of setText, while the disabled branch passes the
				// resolved string.
				t1.setText(FILTER_LABELS[position]);

				if((MainActivity.showLast&0xff00)==256)
				{
					if((MainActivity.invertMode&0xff)==position)
					{
						iv.setBackgroundResource(R.drawable.gpu_bg_sel_black);
						t1.setTextColor(0xff000000);
						t1.setTypeface(null, Typeface.BOLD);
					}
					else
					{
						iv.setBackgroundColor(0x00000000);
						t1.setTextColor(0xff666666);
					}
				}
				else
				{
					if((MainActivity.invertMode&0xff)==position)
					{
						iv.setBackgroundResource(R.drawable.gpu_bg_sel);
						t1.setTextColor(0xffffd387);
						t1.setTypeface(null, Typeface.BOLD);
					}
					else
					{
						iv.setBackgroundColor(0x00000000);
						t1.setTextColor(0xffffffff);
					}
				}
			}

			convertView = ll;
			return convertView;
		}
	}
	
	/**
	 * Matches each child's index in the grid against index and applies the same two palettes as
	 * getView. Both must change together, or the highlight will differ after a click.
	 */
	void highlightSelected(final int index)
	{
		for(int i=0, n=filterGrid.getChildCount(); i<n; i++)
		{
			LinearLayout ll=(LinearLayout)filterGrid.getChildAt(i);
			TextView tv=(TextView)ll.getChildAt(1);
			View iv=ll.getChildAt(0);
			
			if((MainActivity.showLast&0xff00)==256)
			{
				if(i==index)
				{
					iv.setBackgroundResource(R.drawable.gpu_bg_sel_black);
					tv.setTextColor(0xff000000);
					tv.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					iv.setBackgroundColor(0x00000000);
					tv.setTextColor(0xff666666);
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
			else
			{
				if(i==index)
				{
					iv.setBackgroundResource(R.drawable.gpu_bg_sel);
					tv.setTextColor(0xffffd387);
					tv.setTypeface(null, Typeface.BOLD);
				}
				else
				{
					iv.setBackgroundColor(0x00000000);
					tv.setTextColor(0xffffffff);
					tv.setTypeface(null, Typeface.NORMAL);
				}
			}
		}
	}

	/**
	 * Unlike FilterIconAdapter, this adapter reuses convertView, so per-position state must be
	 * reset on every bind.
	 */
	class ColorSwatchAdapter extends BaseAdapter
	{
		private ColorSetupActivity2 activity;
		
		@Override
		public int getCount() {
			return COLOR_VALUES.length;
		}

		public ColorSwatchAdapter(ColorSetupActivity2 a) 
        {
			activity=a;
        }

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			final RoundButtonView rbv;
			
			if(convertView==null)
			{
				// The second argument tells RoundButtonView whether the layout has a ViewFlipper.
				rbv=new RoundButtonView(activity, flipper!=null, false)
                    {
						@Override
                		public void onClick(View v)
						{
                			// The tag holds the position this view currently displays.
                			MainActivity.borderColor=COLOR_VALUES[(Integer)getTag()];
                			// Saves first, then notifies the caller. The horizontal recycle view
                			// refreshes its adapter, the vertical one refreshes its text colors,
                			// and a single image only redraws.
                			MainActivity.saveSettings((Context) ColorSetupActivity2.this);

            				if(fromRecycleView)
            				{
            					if("ImageRecycleViewHorizontal".equals(callerClass)) {
            						ImageRecycleViewHorizontal.currentInstance.refreshAdapter();
            					}
            					else if("ImageRecycleViewActivity".equals(callerClass))
            						ImageRecycleViewActivity.instance.refreshTextColors();
            				}
            				else ImageViewActivity.instance.view.invalidate();
                		}
                	};
			}
			else rbv=(RoundButtonView)convertView;
			// Set on every bind, not only when the view is created, so a recycled button reports
			// its new position when clicked.
			rbv.setTag(position);
			rbv.setColors(COLOR_VALUES[position], 0xffffffff);
			return rbv;
		}
	}
	
	/**
	 * Requires flipper, which is only set when the layout's flipper view is a ViewFlipper. The
	 * animation axis follows the screen orientation.
	 */
	public void border(View view)
	{
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipin_y));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipout_y));
		}
		else
		{
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipin));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipout));
		}
		flipper.showNext();
		
		// Clears the top byte and sets it to 1, which records the color page. For example,
		// 0x00000005 becomes 0x01000005. This does not save; onPause does.
		MainActivity.invertMode=(MainActivity.invertMode & 0xffffff) | 0x1000000;
	}
	
	// 닫기 버튼..
	public void cls(View view)
	{
		finish();
	}

	public void filter(View view)
	{
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipin_reverse_y));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipout_reverse_y));
		}
		else
		{
			flipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flipin_reverse));
			flipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flipout_reverse));
		}
		flipper.showNext();
		
		// Clearing the top byte records page 0, the filter grid, and leaves the filter index
		// intact.
		MainActivity.invertMode=(MainActivity.invertMode & 0xffffff);
	}
	
	public void goHelp(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.example/colorsetup"));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callerClass=getIntent().getStringExtra("class");
		
		// Each caller has its own static instance to check. A missing one shows a toast and ends
		// the activity before any layout work.
		if("ImageRecycleViewActivity".equals(callerClass))
		{
			if(ImageRecycleViewActivity.instance==null )
			{
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		else if("ImageRecycleViewHorizontal".equals(callerClass))
		{
			if(ImageRecycleViewHorizontal.currentInstance==null )
			{
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			
		}
		else
		{
			if(ImageViewActivity.instance==null || ImageViewActivity.instance.view==null)
			{
				Toast.makeText(this, R.string.noimageactivity, Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}

		AppUtils.applyTheme(this, true);

		setContentView(R.layout.colorsheme2);
		
		// Computed after the instance checks, so the later code can rely on the matching instance
		// being present.
		fromRecycleView="ImageRecycleViewActivity".equals(callerClass) || "ImageRecycleViewHorizontal".equals(callerClass);
		
		animatedGif=false;
		if(!fromRecycleView && ImageViewActivity.instance!=null)
			animatedGif=ImageViewActivity.instance.view.frame.isAnimated();

		hardwareAccelerated=GPUImage.supportsOpenGLES2(this);
		
		// 필터 5, 6을 쓸 수 없는 상태(애니메이션, 하드웨어 가속 등)면 필터를 리셋
		{
			// The message gives the first reason that applies. The lastSortU-only case falls
			// through to softacc. The low byte is cleared to 0 and saved, and a live
			// ImageViewActivity also has its filter removed.
			int f=MainActivity.invertMode & 0xff;
			if((MainActivity.lastSortU>0 || fromRecycleView || animatedGif || !hardwareAccelerated) && (f==5 || f==6))
			{
				String msg;
				
				if(fromRecycleView)
					msg=getString(R.string.ani);
				else if(animatedGif)
					msg=getString(R.string.gifani);
				else if(!hardwareAccelerated)
					msg=getString(R.string.hardware);
				else
					msg=getString(R.string.softacc);
				
				Toast.makeText(this, getString(R.string.filter_reset).replace("{0}", msg), Toast.LENGTH_SHORT).show();
				
				MainActivity.invertMode=(MainActivity.invertMode &0xffffff00);
				MainActivity.saveSettings((Context) this);			
				if(ImageViewActivity.instance!=null) ImageViewActivity.instance.view.setFilter((GPUImageFilter) null, true);
			}
		}
		
		decorView = getWindow().getDecorView();
		if(MainActivity.fullScreen>0)
		{
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			if(MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18)
				decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener()
                {
                    @Override
                    public void onSystemUiVisibilityChange(int flagList)
                    {
                        if((flagList&View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)==0)
                        {
                            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                        }
                    }
                });
		}
		
		filterGrid=(GridView) findViewById(R.id.gridview);
		filterGrid.setAdapter(new FilterIconAdapter(this));

		colorGrid=(GridView) findViewById(R.id.gridview2);
		colorGrid.setAdapter(new ColorSwatchAdapter(this));
		
		// flipper stays null when this layout has no ViewFlipper. Otherwise it opens on the page
		// stored in the top byte of invertMode.
		View v=findViewById(R.id.flipper);
		if(v instanceof ViewFlipper)
		{
			flipper=(ViewFlipper)v;
			flipper.setDisplayedChild((MainActivity.invertMode >>24) & 0xff);
		}

		// The same showLast test as the grids: the filter and border buttons get the greyb6_w
		// background for the alternate palette.
		if((MainActivity.showLast&0xff00)==256)
		{
			v=findViewById(R.id.filter);
			if(v!=null) v.setBackgroundResource(R.drawable.greyb6_w);
			v=findViewById(R.id.bordercolor);
			if(v!=null) v.setBackgroundResource(R.drawable.greyb6_w);
		}
		
		// adBox is looked up only when adMode is 1. startAd uses it only under the same condition,
		// so it is never read while null.
		if(MainActivity.adMode==1)
		{
			adBox = (ViewGroup) findViewById(R.id.adbox);
			adBox.setVisibility(View.VISIBLE);
		}
	}
		
  	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if(adManager!=null) adManager.stop();
    }
  	
  	@Override
	public void onPause()
	{
		super.onPause();
		// border and filter change invertMode without saving, so settings are saved here when the
		// screen goes away.
		MainActivity.saveSettings((Context) this);
	}
  	
  	@Override
	public void onResume()
	{
		super.onResume();
		
		// Passes the same caller instance that onCreate checked, chosen by the same callerClass
		// tests.
		ActivityBinder.applyOrientation(this, 
				"ImageRecycleViewActivity".equals(callerClass)
				? ImageRecycleViewActivity.instance
				: "ImageRecycleViewHorizontal".equals(callerClass) 
				? ImageRecycleViewHorizontal.currentInstance
				: ImageViewActivity.instance);

		AppUtils.setBrightnessSetting(getWindow(), MainActivity.brightness);
		
		// Re-applies immersive sticky mode on resume, because the system may show the navigation
		// bar again while the activity is paused.
		if(MainActivity.fullScreen==2 && Build.VERSION.SDK_INT>18) 
			decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus)
  	{
		if(hasFocus)
			startAd();
		else {
			if(adManager!=null) {
				adManager.stop();
				adManager=null;
			}
		}
	}
	
	ViewGroup	adBox;
	AdBanner adManager;

	/**
	 * Stops any running banner before obtaining a new one for adBox, which is then hidden.
	 */
	public void startAd()
	{
		if(adManager!=null) adManager.stop();

		if(MainActivity.adMode==1)
		{
			adManager=AdBanner.obtain(this, adBox, true);
			adManager.hide();
		}
	}
}
