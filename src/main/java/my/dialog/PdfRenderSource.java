/*
 * Renders PDF pages through a plugin class that is loaded by reflection from a separately
 * installed package. The constructor checks for the package, loads the plugin once for the whole
 * process, calls its init with the file, and looks up the render methods. decodeFrame, getPreview
 * and fillRequest all lead to renderBitmap, which picks a render scale from the screen density and
 * MainActivity.resolution. fillRequest also sets the view size that later getPreview calls reuse.
 * The plugin and its method handles are static, so each new instance rebinds them for every open
 * instance.
 */
package my.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import dalvik.system.PathClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Set;

import neo.maruglobal.R;

public class PdfRenderSource implements ImageSource {
	private Context context;
	int viewWidth;
	int viewHeight;

	/**
	 * This class only reads it: 2 makes renderBitmap return empty frames and getPageTitle return
	 * null.
	 */
	int state;
	boolean closed;

	private float scale;
	private static Method renderMethod;
	private static Method renderWithHintsMethod;
	private static Object plugin;
	private static Class pluginClass;

	private File file;
	/**
	 * -1 means the plugin has not yet been asked for its page count.
	 */
	private int cachedSize = -1;

	public PdfRenderSource(File file, Context context) throws OpenFailedException {
		this.file = file;
		this.context = context;

		cachedSize = -1;
		try {
			// A missing package surfaces here as NameNotFoundException and is reported as
			// OpenFailedException.
			checkPluginInstalled();
		} catch (Throwable e) {
			throw new OpenFailedException();
		}
		// loadPlugin swallows its errors, so a failed load shows up only as a null plugin.
		if (plugin == null)
			throw new OpenFailedException();
		pluginClass = plugin.getClass();

		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		scale = dm.density;
		// extra render scale: larger for low-density screens
		scale = scale < 1.6f ? .6f : (scale < 2.6f ? .3f : 0.0f);
		try {
			// init must run before initMethods, which asks the initialized plugin for its version.
			pluginClass.getDeclaredMethod("init", File.class).invoke(plugin, file);
			initMethods();
		} catch (Exception e) {
			throw new OpenFailedException();
		}
	}

	static PackageInfo findPluginPackage(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo("plugin.dorvitra." + MainActivity.cpuAbi, 0);
			return pi;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private synchronized ImageFrame renderBitmap(int index, int width, int height) {
		if (state == 2)
			return new ImageFrame();

		// A density of 2.0 gives 1.3, which becomes 1.04 at resolution 0 or 1.56 at resolution -1.
		float s = scale + 1.0f;
		if (MainActivity.resolution == 0 || MainActivity.resolution == 3 || MainActivity.resolution == 2)
			s *= .8f;
		else if (MainActivity.resolution == -1)
			s *= 1.2f;

		ImageFrame bookmark = new ImageFrame();
		Bitmap bitmap = null;
		try {
			if (renderWithHintsMethod != null)
				bitmap = (Bitmap) renderWithHintsMethod.invoke(plugin, index, width, height, s, 0.0f, ImageViewView.getBitmapMax(), BitmapLoader.bitmapSet);
			else
				bitmap = (Bitmap) renderMethod.invoke(plugin, index, width, height, s, 0.0f);
		} catch (Exception e) {
			// A reflection failure returns a ImageFrame with no bitmap, while running out of memory
			// is reported as status 5.
			return bookmark;
		} catch (OutOfMemoryError e) {
			// A delay of 5 marks the frame as failed from lack of memory.
			bookmark.delay = 5;
			return bookmark;
		}
		bookmark.bitmap = bitmap;
		bookmark.quality = 2;
		return bookmark;
	}

	@Override
	public String getProgress() {
		return "0/0";
	}

	@Override
	public void close() {
		// This guard means the plugin's close is called at most once; the instance counts as
		// closed even if that call throws.
		if (closed)
			return;
		try {
			pluginClass.getDeclaredMethod("close").invoke(plugin);
		} catch (Exception e) {
		}
		closed = true;
	}

	static void openMarketPage(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=plugin.dorvitra." + MainActivity.cpuAbi));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.est_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void initMethods() throws NoSuchMethodException {
		renderMethod = pluginClass.getDeclaredMethod("get", int.class, int.class, int.class, float.class, float.class);
		// The method that takes hints is used only on API 19 and above with a plugin version of at
		// least 1.0.3. If get2 is then missing, the exception makes construction fail.
		if (Build.VERSION.SDK_INT >= 19 && AppUtils.compareVersions(getPluginVersion(), "1.0.3") >= 0) {
			renderWithHintsMethod = null;
			renderWithHintsMethod = pluginClass.getDeclaredMethod("get2", int.class, int.class, int.class, float.class, float.class, int.class, Set.class);
		} else
			renderWithHintsMethod = null;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public int getPageCount() {
		return 0;
	}

	@Override
	public int size() {
		try {
			// A failed query returns -1 without caching it, so the next call asks again.
			if (cachedSize < 0)
				cachedSize = ((Integer) pluginClass.getDeclaredMethod("size").invoke(plugin)).intValue();
			return cachedSize;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	public boolean isReady() {
		return false;
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public int getLoadedCount() {
		return state;
	}

	@Override
	public ImageFrame getFrameInfo(ContentPage position) {
		return new ImageFrame();
	}

	@Override
	public ImageFrame decodeFrame(ContentPage position, int viewWidth, int viewHeight, int quality) {
		// The size is saved so that later getPreview calls render at the same size.
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		return BitmapLoader.prepareFrame(renderBitmap(position.index, this.viewWidth, this.viewHeight), 2, quality);
	}

	@Override
	public int indexOf(ContentPage position) {
		return position.index;
	}

	@Override
	public ContentPage positionAt(int index) {
		ContentPage position = new ContentPage();
		position.index = index;
		position.part = 0;
		// total can be -1 when the plugin cannot report its size.
		position.total = size();
		return position;
	}

	@Override
	public void setSize(int width, int height) {
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public int getContentType() {
		return 10;
	}

	@Override
	public int getTotalCount() {
		return 2;
	}

	@Override
	public String getPageTitle(ContentPage position) {
		if (state == 2)
			return null;
		return (position.index + 1) + " " + context.getString(R.string.page);
	}

	@Override
	public ImageSource getDelegate() {
		return null;
	}

	@Override
	public ContentPage copyPosition(int index) {
		return null;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public void fillRequest(FrameRequest request, int bitmapMax, int totalSize, int recycleModeFlags) {
		// With bitmapMax 2048 and totalSize 1000, resolutions 0, 2 and 3 give 1024x1000 and every
		// other resolution gives 2048x2000.
		if (MainActivity.resolution == 0 || MainActivity.resolution == 3 || MainActivity.resolution == 2) {
			viewWidth = bitmapMax / 2;
		} else {
			viewWidth = bitmapMax;
			totalSize *= 2;
		}
		viewHeight = totalSize;

		try {
			// On the reload step, an unloaded request gets one preview of its tail position; a
			// loaded one gets tail and head rendered as a pair.
			if (request.index == ImageViewView.reloadStep) {
				if (!request.loaded)
					request.setFrame(BitmapLoader.prepareFrame(getPreview(request.tailPosition), 2, recycleModeFlags), request.targetPosition, request.tailPosition, request.ready);
				else
					BitmapLoader.fillPair(this, request, getPreview(request.tailPosition), getPreview(request.headPosition), request.targetPosition, request.tailPosition, request.headPosition);
			} else if (recycleModeFlags == -1) {
				// Negative flags from -1 to -4 choose the fill direction and the boolean passed
				// on; any other value leaves the request as it is.
				BitmapLoader.fillForward(this, request, true);
			} else if (recycleModeFlags == -2) {
				BitmapLoader.fillForward(this, request, false);
			} else if (recycleModeFlags == -3) {
				BitmapLoader.fillBackward(this, request, true);
			} else if (recycleModeFlags == -4) {
				BitmapLoader.fillBackward(this, request, false);
			}
		} catch (OutOfMemoryError e) {
			// A frame is created if needed so the out-of-memory status of 5 can still reach the
			// caller.
			if (request.frame == null)
				request.frame = new ImageFrame();
			request.frame.delay = 5;
		}
	}

	void loadPlugin(PackageInfo pi) {
		try {
			String sapk = pi.applicationInfo.sourceDir;
			// The plugin's APK is loaded with this class's loader as parent, so both share the
			// app's classes.
			PathClassLoader dexClassLoader = new PathClassLoader(sapk, getClass().getClassLoader());
			Class cls = Class.forName("plugin.dorvitra.PDFContentSo", true, dexClassLoader);
			// The first public constructor receives the package info; any failure leaves plugin
			// null.
			plugin = cls.getConstructors()[0].newInstance(pi);
		} catch (Throwable e) {
		}
	}

	public String getPluginVersion() {
		try {
			// Null on any failure; compareVersions then receives null.
			return (String) plugin.getClass().getDeclaredMethod("getVersion").invoke(plugin);
		} catch (Exception e) {
			return null;
		}
	}

	void checkPluginInstalled() throws PackageManager.NameNotFoundException {
		PackageInfo pi = context.getPackageManager().getPackageInfo("plugin.dorvitra." + MainActivity.cpuAbi, 0);
		if (pi != null) {
			// The plugin is loaded once per process because the field is static.
			if (plugin == null) {
				loadPlugin(pi);
			} else if ((!"1.0.6".equals(pi.versionName) || !"1.0.5".equals(getPluginVersion()))
					&& !pi.versionName.equals(getPluginVersion())
					) {
				// If the installed version differs from the version the loaded plugin reports, a
				// toast puts the installed version into the {0} placeholder. Installed 1.0.6 with
				// loaded 1.0.5 gives no toast.
				Toast.makeText(context, context.getString(R.string.applyplugin).replace("{0}", pi.versionName), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public ImageFrame getPreview(ContentPage position) {
		// The size used is whatever decodeFrame or fillRequest set last, and 0x0 before either has
		// run.
		return renderBitmap(position.index, viewWidth, viewHeight);
	}
}
