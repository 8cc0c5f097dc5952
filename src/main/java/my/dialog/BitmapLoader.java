/*
 * Pages through images. PageLoader scans a folder or archive into entries (Files or archive
 * entries), and sourceFor wraps each entry as a PageDataSource. decodeImage reads the bounds, then
 * decodes with a power-of-two sample size, and prepareFrame applies crops and turns. fillRequest
 * records the zoom size that getPreview decodes at, then fills single frames or two-page spreads
 * through fillSpread. The statics are shared by every source: the bitmapSet and softRefs reuse
 * pools and decodeState, which the last decode sets whichever source ran it.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.compress.utils.IOUtils;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.tiff.TiffBitmapFactory;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;

import neo.maruglobal.R;

/**
 * Image source over a folder of images or a zip, rar or 7z archive of images, in natural name
 * order. Opened on an image file, it pages through the images of that file's folder and starts at
 * that file. Its statics are the shared decode, two-page and bitmap reuse helpers of every source.
 */
public class BitmapLoader implements ImageSource {

	/**
	 * One page's data: type 0 hands out a new InputStream on every get(), type 1 a byte array valid
	 * up to size(), type 3 a File.
	 */
	interface PageDataSource {
		Object get();
		int getType();
		String getName();
		String getExtension();
		void clear();
		int size();
	}

	/**
	 * Bitmaps handed back for reuse, behind soft references so memory pressure can take them.
	 */
	static final Set<SoftReference<Bitmap>> bitmapSet = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());
	/**
	 * Byte buffers handed back for reuse by allocBytes.
	 */
	static final List<SoftReference<?>> softRefs = Collections.synchronizedList(new ArrayList<SoftReference<?>>());
	/**
	 * Result of the last decodeImage: 0 fine, 5 out of memory.
	 */
	static int decodeState;

	private final File file;
	private final Activity activity;
	private final PageLoader scan;
	private final List<Object> entries;
	/**
	 * True when opened on an image file rather than on a folder or archive.
	 */
	private final boolean single;
	/**
	 * Position of the opened file among its folder's images; stays 0 for a folder, an archive, or
	 * no match.
	 */
	private int startIndex;
	/**
	 * Size asked for by the last decodeFrame or fillRequest; getPreview decodes at it, and at 0
	 * only the getBitmapMax limit reduces the image.
	 */
	private int zoomWidth;
	private int zoomHeight;
	/**
	 * Copied from frame.delay by loadPage and set by fillRequest's out-of-memory path; 5 marks a
	 * page that ran out of memory.
	 */
	private int loadState;
	private int rangeMin;
	private int rangeMax;

	public BitmapLoader(File file, Activity activity) throws IOException {
		this.file = file;
		this.activity = activity;
		// Opened on an image file, the scan covers the file's parent folder.
		this.single = file.isFile() && AppUtils.isImageExt(AppUtils.getFileExtensionLower(file.getName()));
		// Integer.MAX_VALUE as page index keeps every image entry, counts the other kinds and
		// extracts nothing.
		this.scan = new PageLoader(single ? file.getParentFile() : file, Integer.MAX_VALUE, activity);
		this.entries = scan.getEntries();
		if (single) {
			for (int i = 0; i < entries.size(); i++) {
				// File.equals compares path names, so the opened file is found only when the scan
				// lists it in the same path form; otherwise startIndex stays 0.
				if (file.equals(entries.get(i))) {
					startIndex = i;
					break;
				}
			}
		}
	}

	/**
	 * The extra arguments are ignored; this is the same as the two-argument constructor.
	 */
	public BitmapLoader(File file, Activity activity, Object unused, boolean pictureFolder) throws IOException {
		this(file, activity);
	}

	// ---- the source over this folder or archive ----

	private String entryName(int index) {
		Object entry = entries.get(index);
		if (entry instanceof File)
			return ((File) entry).getName();
		if (entry instanceof ZipArchiveEntry)
			return ((ZipArchiveEntry) entry).getName();
		if (entry instanceof RarEntry)
			return ((RarEntry) entry).getName();
		return ((Zip7Entry) entry).getName();
	}

	private PageDataSource sourceFor(int index) {
		return sourceFor(entries.get(index), entryName(index), scan.archive, file, activity);
	}

	/**
	 * The data of entry, a File or an entry of archive; a big archive entry is copied into the
	 * cache folder of owner (the folder or archive opened).
	 */
	static PageDataSource sourceFor(final Object entry, final String name, final Object archive, final File owner,
			final Activity activity) {
		// TIFF is recognised by extension only; such entries are always type 3, because
		// TiffBitmapFactory decodes from files.
		final String ext = AppUtils.getFileExtensionLower(name);
		final boolean tiff = "tif".equals(ext) || "tiff".equals(ext);
		return new PageDataSource() {
			File full;

			@Override
			public Object get() {
				try {
					if (entry instanceof File)
						return tiff ? entry : new BufferedInputStream(new FileInputStream((File) entry), 32768);
					if (entry instanceof Zip7Entry) {
						((Zip7Archive) archive).extractAll(activity, Collections.singletonList((Zip7Entry) entry), null);
						return ((Zip7Archive) archive).getFile((Zip7Entry) entry, activity);
					}
					if (getType() == 3) {
						// A cached copy is reused while its length equals the entry size;
						// otherwise the entry is extracted again into the owner's cache folder.
						if (full != null && full.isFile() && full.length() == size())
							return full;
						full = AppUtils.getCacheFileIn(owner, name, activity);
						if (entry instanceof RarEntry) {
							((RarFile) archive).extract(name, full, null);
						} else {
							FileOutputStream fos = new FileOutputStream(full);
							IOUtils.copy(((ZipFile) archive).getInputStream((ZipArchiveEntry) entry), fos, 32768);
							IOUtils.closeQuietly(fos);
						}
						return full;
					}
					if (entry instanceof RarEntry) {
						// A small rar entry is read whole into a pooled buffer, which can be
						// longer than the entry; size() tells decoders where the data ends.
						byte[] buf = allocBytes(size());
						((RarFile) archive).getBytes(name, buf);
						return buf;
					}
					return new BufferedInputStream(((ZipFile) archive).getInputStream((ZipArchiveEntry) entry), 32768);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			public int getType() {
				// A 600 KB rar entry (614400 > 524288 bytes) becomes a cached file of type 3, and
				// a 100 KB one a byte array of type 1. Zip entries and plain non-TIFF files are
				// streams of type 0.
				if (tiff || entry instanceof Zip7Entry)
					return 3;
				if (entry instanceof RarEntry)
					return size() > 512 * 1024 ? 3 : 1;
				return 0;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public String getExtension() {
				return ext;
			}

			@Override
			public void clear() {
			}

			@Override
			public int size() {
				long size;
				if (entry instanceof File)
					size = ((File) entry).length();
				else if (entry instanceof ZipArchiveEntry)
					size = ((ZipArchiveEntry) entry).getSize();
				else if (entry instanceof RarEntry)
					size = ((RarEntry) entry).getSize();
				else
					size = ((Zip7Entry) entry).getSize();
				// Long sizes are clamped into int range: a negative size gives 0, and a size over
				// Integer.MAX_VALUE gives Integer.MAX_VALUE.
				return (int) Math.max(0, Math.min(Integer.MAX_VALUE, size));
			}
		};
	}

	/**
	 * An index out of range gives an empty frame. For a JPEG, the EXIF orientation is stored in
	 * frame.sequence for prepareFrame and getFrameInfo to apply.
	 */
	private ImageFrame loadPage(int index, int width, int height, boolean infoOnly) {
		if (index < 0 || index >= entries.size())
			return new ImageFrame();
		try {
			PageDataSource source = sourceFor(index);
			ImageFrame frame = decodeImage(source, width, height, MainActivity.resolution, infoOnly);
			if (ImageEnhancer.isJpegFile(frame.path))
				frame.sequence = ImageEnhancer.readOrientation(source);
			loadState = frame.delay;
			return frame;
		} catch (IOException e) {
			return new ImageFrame();
		}
	}

	ImageFrame decodePage(ContentPage position, int width, int height) {
		return loadPage(position.index, width, height, false);
	}

	void showMessage(final String message) {
		// The text view may only be changed on the UI thread, so the update is posted there; a
		// missing view is ignored.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView view = (TextView) activity.findViewById(R.id.txt);
				if (view != null)
					view.setText(message);
			}
		});
	}

	@Override
	public int indexOf(ContentPage position) {
		return position == null ? 0 : position.index;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public ImageFrame decodeFrame(ContentPage position, int width, int height, int flags) {
		// Clears the load state and records the size, so getPreview decodes this page at width x
		// height.
		loadState = 0;
		zoomWidth = width;
		zoomHeight = height;
		return prepareFrame(getPreview(position), getLoadedCount(), flags);
	}

	@Override
	public ContentPage positionAt(int index) {
		ContentPage position = new ContentPage();
		position.index = index;
		position.total = entries.size();
		return position;
	}

	/**
	 * The range of pages read around the start, as min and max distance.
	 */
	@Override
	public void setSize(int min, int max) {
		rangeMin = min;
		rangeMax = max;
	}

	/**
	 * For example, a width of 1080 gives zoomWidth 540 at resolution 0. At resolution 1 the width
	 * stays 1080 and the height is doubled.
	 */
	@Override
	public void fillRequest(FrameRequest request, int width, int height, int mode) {
		// Two pages share the width: modes 0 and 3 halve it, the others double the height instead.
		int resolution = MainActivity.resolution;
		if (resolution != 0 && resolution != 3) {
			zoomWidth = width;
			height *= 2;
		} else {
			zoomWidth = width / 2;
		}
		zoomHeight = height;
		try {
			// A request at reloadStep redraws its current position: one frame if not yet loaded,
			// else the stored pair. Modes -1 to -4 step to a spread, and any other mode leaves the
			// request untouched.
			if (request.index == ImageViewView.reloadStep) {
				if (!request.loaded)
					request.setFrame(prepareFrame(getPreview(request.tailPosition), getLoadedCount(), mode), request.targetPosition, request.tailPosition, request.ready);
				else
					fillPair(this, request, getPreview(request.tailPosition), getPreview(request.headPosition), request.targetPosition, request.tailPosition, request.headPosition);
			} else if (mode == -1) {
				fillForward(this, request, true);
			} else if (mode == -2) {
				fillForward(this, request, false);
			} else if (mode == -3) {
				fillBackward(this, request, true);
			} else if (mode == -4) {
				fillBackward(this, request, false);
			}
		} catch (OutOfMemoryError e) {
			// The frame gets delay 5 so the viewer can tell the page ran out of memory; one is
			// created when the request has none.
			if (request.frame == null)
				request.frame = new ImageFrame();
			request.frame.delay = 5;
			loadState = 5;
		}
	}

	/**
	 * The state of the last load: 0, or 5 after running out of memory.
	 */
	@Override
	public int getPageCount() {
		return loadState;
	}

	@Override
	public String getPageTitle(ContentPage position) {
		if (position == null || position.index < 0 || position.index >= entries.size())
			return null;
		return entryName(position.index);
	}

	/**
	 * Only a sliced source has positions of its own; this one has none, as getDelegate says.
	 */
	@Override
	public ContentPage copyPosition(int index) {
		return null;
	}

	@Override
	public String getProgress() {
		return rangeMin + "/" + rangeMax;
	}

	@Override
	public ImageFrame getFrameInfo(ContentPage position) {
		if (position == null)
			return new ImageFrame();
		// Reads only the size. A JPEG turned by 90 or 270 degrees has width and height swapped, so
		// a 4000x3000 photo reports 3000x4000.
		ImageFrame frame = loadPage(position.index, 0, 0, true);
		int rotation = ImageEnhancer.isJpegFile(frame.path) ? ImageEnhancer.getRotationDegrees(frame.sequence) : 0;
		if (rotation == 90 || rotation == 270) {
			int tmp = frame.width;
			frame.width = frame.height;
			frame.height = tmp;
		}
		return frame;
	}

	@Override
	public void close() {
		try {
			// Closes a zip or rar archive held by the scan; an IOException on close is ignored.
			if (scan.archive instanceof ZipFile)
				((ZipFile) scan.archive).close();
			else if (scan.archive instanceof RarFile)
				((RarFile) scan.archive).close();
		} catch (IOException e) {
		}
	}

	@Override
	public ImageFrame getPreview(ContentPage position) {
		if (position == null)
			return new ImageFrame();
		return loadPage(position.index, zoomWidth, zoomHeight, false);
	}

	/**
	 * Pages are never sub-entries here, so pairing goes by the page index.
	 */
	@Override
	public boolean isBusy() {
		return false;
	}

	/**
	 * True when the folder or archive holds text besides (or instead of) images.
	 */
	@Override
	public boolean isReady() {
		return scan.getTextCount() > 0;
	}

	@Override
	public ImageSource getDelegate() {
		return null;
	}

	/**
	 * 1 for the images of a folder opened on one of them, 0 for a folder or an archive.
	 */
	@Override
	public int getLoadedCount() {
		return single ? 1 : 0;
	}

	@Override
	public int getContentType() {
		return 0;
	}

	@Override
	public Context getContext() {
		return activity;
	}

	@Override
	public String getName() {
		return file.getName();
	}

	/**
	 * The index the source opened at.
	 */
	@Override
	public int getTotalCount() {
		return startIndex;
	}

	@Override
	public int size() {
		return entries.size();
	}

	// ---- decoding ----

	/**
	 * Decodes one page. With width and height above 0 it is subsampled by powers of two while it
	 * still covers that size; -1 keeps the full size. Resolution -1 asks 20% more, 0, 2 and 3 ask
	 * 20% less. Every result stays within ImageViewView.getBitmapMax(). infoOnly reads the size
	 * only. Running out of memory gives a frame with delay 5, and decodeState 5.
	 */
	static ImageFrame decodeImage(PageDataSource source, int width, int height, int resolution, boolean infoOnly) throws IOException {
		String ext = source.getExtension();
		boolean tiff = "tif".equals(ext) || "tiff".equals(ext);
		int type = source.getType();
		int ow, oh;
		TiffBitmapFactory.Options tiffOptions = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		Object data = source.get();
		if (data == null)
			return new ImageFrame();
		if (tiff) {
			// TIFF decoding needs a File; any other data gives an empty frame.
			if (!(data instanceof File))
				return new ImageFrame();
			tiffOptions = new TiffBitmapFactory.Options();
			tiffOptions.inJustDecodeBounds = true;
			TiffBitmapFactory.decodeFile((File) data, tiffOptions);
			ow = tiffOptions.outWidth;
			oh = tiffOptions.outHeight;
		} else {
			options.inJustDecodeBounds = true;
			decodeData(data, type, source.size(), options);
			ow = options.outWidth;
			oh = options.outHeight;
		}
		// No size means the data is not a readable image.
		if (ow <= 0 || oh <= 0) {
			source.clear();
			return new ImageFrame();
		}
		if (infoOnly) {
			source.clear();
			return new ImageFrame(ow, oh, source.getName());
		}
		float factor = resolution == -1 ? 1.2f : (resolution == 0 || resolution == 2 || resolution == 3) ? 0.8f : 1.0f;
		int sample = 1;
		if (width > 0 && height > 0) {
			// A 4000x3000 image for 1000x750 at factor 1.0 goes to sample 2 (2000x1500), then 4
			// (1000x750, still covering), and stops before 8 (500 < 1000), so sample is 4.
			while (ow / (sample * 2) >= width * factor && oh / (sample * 2) >= height * factor)
				sample *= 2;
		}
		int max = ImageViewView.getBitmapMax();
		// With a maximum of 4096, a 10000 px tall image goes from sample 1 to 2 (5000) to 4
		// (2500).
		while (ow / sample > max || oh / sample > max)
			sample *= 2;
		try {
			Bitmap bitmap;
			int quality;
			if (tiff) {
				tiffOptions.inJustDecodeBounds = false;
				tiffOptions.inSampleSize = sample;
				// A positive MainActivity.lastSortU selects the low-memory config RGB_565.
				tiffOptions.inPreferredConfig = MainActivity.lastSortU > 0 ? TiffBitmapFactory.ImageConfig.RGB_565 : TiffBitmapFactory.ImageConfig.ARGB_8888;
				bitmap = TiffBitmapFactory.decodeFile((File) source.get(), tiffOptions);
				quality = tiffOptions.inPreferredConfig == TiffBitmapFactory.ImageConfig.RGB_565 ? 70 : 60;
			} else {
				options.inJustDecodeBounds = false;
				options.inSampleSize = sample;
				quality = getConfigCode(options) == 20 ? 60 : 70;
				// decodeData closed the bounds-pass stream, so a type 0 source must hand out a
				// fresh stream for the real decode.
				if (type == 0)
					data = source.get();
				bitmap = decodeData(data, type, source.size(), options);
			}
			if (bitmap == null)
				return new ImageFrame();
			decodeState = 0;
			return new ImageFrame(bitmap, quality, source.getName());
		} catch (OutOfMemoryError e) {
			decodeState = 5;
			ImageFrame frame = new ImageFrame(ow, oh, source.getName());
			frame.delay = 5;
			return frame;
		} finally {
			// The byte array of a type 1 source goes back to the softRefs pool for allocBytes;
			// returns before the decode attempt do not pool it.
			if (type == 1)
				softRefs.add(new SoftReference<Object>(data));
			source.clear();
		}
	}

	/**
	 * Type 1 decodes only the first size bytes of the array. Type 3 opens the file, and any stream
	 * is closed after the pass.
	 */
	private static Bitmap decodeData(Object data, int type, int size, BitmapFactory.Options options) throws IOException {
		if (type == 1)
			return BitmapFactory.decodeByteArray((byte[]) data, 0, size, options);
		InputStream in = type == 3 ? new FileInputStream((File) data) : (InputStream) data;
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/**
	 * Picks the decode config: 20 for ARGB_8888, 70 for RGB_565 in low-memory mode. Decoded
	 * bitmaps are mutable so they can be reused.
	 */
	static int getConfigCode(BitmapFactory.Options options) {
		// Mutable bitmaps can be kept by recycleBitmap, which accepts only mutable ones, and
		// reconfigured for later pages.
		options.inMutable = true;
		if (MainActivity.lastSortU > 0) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			return 70;
		}
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return 20;
	}

	/**
	 * Applies the crop margins, the half of a split page (flags bits 0-7: 1 first, 2 second), the
	 * quarter turns of flags bits 8-11 and a JPEG's EXIF orientation. Negative flags only crop.
	 */
	static ImageFrame prepareFrame(ImageFrame frame, int kind, int flags) {
		if (frame == null || frame.bitmap == null)
			return frame;
		// The low byte is the side, and bits 8-11 count quarter turns: flags 0x201 gives side 1
		// and 180 degrees, and 0x501 gives 450 % 360 = 90.
		int side = flags < 0 ? 0 : flags & 0xff;
		int rotation = flags < 0 ? 0 : ((flags >> 8) & 0xf) * 90 % 360;
		if (ImageEnhancer.isJpegFile(frame.path))
			rotation = (rotation + ImageEnhancer.getRotationDegrees(frame.sequence)) % 360;
		// && binds before ||, so cropCenter counts only for half of a split page; the other
		// margins always count.
		boolean crop = CropImageActivity.cropLeft > 0 || CropImageActivity.cropTop > 0 || CropImageActivity.cropRight > 0
				|| CropImageActivity.cropBottom > 0 || side != 0 && CropImageActivity.cropCenter > 0;
		if (side == 0 && rotation == 0 && !crop)
			return frame;
		ImageSource.TrimInfo trim = ImageEnhancer.computeCropRect(frame.bitmap.getWidth(), frame.bitmap.getHeight(), side, rotation);
		// An empty crop rectangle leaves the frame as decoded.
		if (trim.right > 0 && trim.bottom > 0)
			ImageEnhancer.rotateAndCrop(frame, rotation, trim);
		return frame;
	}

	/**
	 * Crop rectangle of a page for cropArea = side | quarter turns << 8, in TrimInfo's order (left,
	 * top, width, height, stride, shaded edge).
	 */
	static ImageSource.TrimInfo getCropRect(int width, int height, int cropArea) {
		int side = cropArea < 0 ? 0 : cropArea & 0xff;
		return ImageEnhancer.computeCropRect(width, height, side, 0);
	}

	/**
	 * Thumbnail of an image file, subsampled for width x height and turned by its EXIF
	 * orientation. Unless whole is set, it is cut to the width:height aspect.
	 */
	static ImageFrame loadFileBitmap(final File file, int width, int height, boolean whole) {
		// The File branches of sourceFor never touch archive, owner or activity, so null is passed
		// for them.
		PageDataSource source = sourceFor(file, file.getName(), null, null, null);
		ImageFrame frame = source.getType() == 3 ? PageLoader.decodeTiffScaled(source, width, height) : PageLoader.decodeScaled(source, width, height);
		if (frame.bitmap == null)
			return frame;
		if (ImageEnhancer.isJpegFile(frame.path)) {
			frame.sequence = ImageEnhancer.readOrientation(source);
			int rotation = ImageEnhancer.getRotationDegrees(frame.sequence);
			if (rotation != 0)
				ImageEnhancer.rotate(frame, rotation);
		}
		if (!whole)
			ImageEnhancer.cropToAspect(frame, width, height);
		return frame;
	}

	/**
	 * The saved position key and percent of the first page of an image file's source, as a
	 * rewound record stores them.
	 */
	static String[] readMeta(File file, Activity activity) {
		try {
			// A loader is built only to count the pages. The percent is 100 / size in integer
			// steps, so 8 pages give 12, and 0 pages give 0 without dividing.
			BitmapLoader loader = new BitmapLoader(file, activity);
			int size = loader.size();
			loader.close();
			return new String[]{loader.positionAt(0).toStorageString(false), String.valueOf(size == 0 ? 0 : 100 / size)};
		} catch (IOException e) {
			return new String[]{"0:0:0", "0"};
		}
	}

	/**
	 * The image files of the folder of file, from start+min to start+max, which a record with that
	 * range has read.
	 */
	static List<File> listPageFiles(Activity activity, File file, int min, int max) {
		List<File> list = new ArrayList<File>();
		try {
			BitmapLoader loader = new BitmapLoader(file, activity);
			int start = loader.getTotalCount();
			// start is the opened file's index. With start 5, min -2 and max 3, indexes 3 to 8 are
			// read, clamped to 0 and to the entry count; archive entries are skipped.
			for (int i = Math.max(0, start + min); i <= start + max && i < loader.size(); i++) {
				if (loader.entries.get(i) instanceof File)
					list.add((File) loader.entries.get(i));
			}
			loader.close();
		} catch (IOException e) {
		}
		return list;
	}

	/**
	 * Width of an image shown at the view height less the label row, at most the view width in
	 * paging modes 1 and 2. 0 when the image has no size.
	 */
	static int fitWidth(int imageWidth, int imageHeight, int viewWidth, int viewHeight, int pagingMode, int labelHeight) {
		if (imageWidth <= 0 || imageHeight <= 0)
			return 0;
		// The product is taken in long so a large image times the view height cannot overflow int.
		// A 1000x1500 image in a view 1600 high with a 100 label row gives 1000 * 1500 / 1500 =
		// 1000.
		int width = (int) ((long) imageWidth * (viewHeight - labelHeight) / imageHeight);
		if (pagingMode == 1 || pagingMode == 2)
			width = Math.min(width, viewWidth);
		return width;
	}

	// ---- two-page spreads ----

	/**
	 * First page of the spread holding index. With coverAlone the first page stands alone and the
	 * spreads are (1,2), (3,4)...; otherwise (0,1), (2,3)...
	 */
	static int spreadStart(int index, boolean coverAlone) {
		// With coverAlone, index 3 gives 3 and index 4 gives 4 - 1 = 3, so pages 3 and 4 pair up.
		// Without it, index 5 gives 4.
		if (coverAlone)
			return index == 0 ? 0 : index - (index + 1) % 2;
		return index - index % 2;
	}

	static int spreadEnd(int start, int size, boolean coverAlone) {
		// The cover spread is a single page. Otherwise the pair is clamped to the last page, so
		// with size 6, start 5 stands alone.
		if (coverAlone && start == 0)
			return 0;
		return Math.min(size - 1, start + 1);
	}

	/**
	 * Loads the spread the request steps to (the last digit of its index is the step), the first
	 * page standing alone: 1, 2-3, 4-5 (modes -1 and -2). leftToRight puts the earlier page on the
	 * left, else the later one (1, 3-2, 5-4). A step past either end stays on the end spread.
	 */
	static void fillForward(ImageSource source, FrameRequest request, boolean leftToRight) {
		fillSpread(source, request, true, !leftToRight);
	}

	/**
	 * As fillForward with spreads from the first page on: 1-2, 3-4 or 2-1, 4-3 (modes -3 and -4).
	 */
	static void fillBackward(ImageSource source, FrameRequest request, boolean leftToRight) {
		fillSpread(source, request, false, !leftToRight);
	}

	/**
	 * An empty source gets an empty frame marked ready. Otherwise the current index is clamped
	 * into range before the spread is computed.
	 */
	private static void fillSpread(ImageSource source, FrameRequest request, boolean coverAlone, boolean rightToLeft) {
		int size = source.size();
		if (size <= 0) {
			request.setFrame(new ImageFrame(), null, null, true);
			request.index = ImageViewView.reloadStep;
			return;
		}
		int current = Math.max(0, Math.min(size - 1, source.indexOf(request.position)));
		int start = spreadStart(current, coverAlone);
		// Java's % keeps the sign, so index -3 gives step -3, which moves back. With coverAlone,
		// size 6, current 2 and step 1: the spread 1-2 ends at 2, so start moves to 3 and pages
		// 3-4 are filled.
		int step = request.index % 10;
		if (step > 0) {
			int next = spreadEnd(start, size, coverAlone) + 1;
			if (next < size)
				start = next;
		} else if (step < 0 && start > 0) {
			start = spreadStart(start - 1, coverAlone);
		}
		int end = spreadEnd(start, size, coverAlone);
		ContentPage first = source.positionAt(start);
		// Marks the request ready once the spread reaches the last page.
		boolean last = end >= size - 1;
		request.position = first;
		if (end == start) {
			request.setFrame(prepareFrame(source.getPreview(first), source.getLoadedCount(), -1), first, first, last);
		} else {
			ContentPage second = source.positionAt(end);
			// Right to left swaps the pages, so the later page becomes tail and is drawn on the
			// left.
			ContentPage tail = rightToLeft ? second : first;
			ContentPage head = rightToLeft ? first : second;
			fillPair(source, request, source.getPreview(tail), source.getPreview(head), first, tail, head);
			request.ready = last;
		}
		// Setting the index back to reloadStep makes the next fillRequest redraw this spread
		// instead of stepping again.
		request.index = ImageViewView.reloadStep;
	}

	/**
	 * Stores a spread: tail's frame is drawn first (left), head's second.
	 */
	static void fillPair(ImageSource source, FrameRequest request, ImageFrame tailFrame, ImageFrame headFrame,
			ContentPage target, ContentPage tail, ContentPage head) {
		// Flags -1 let prepareFrame only crop, with no half-page split or quarter turns.
		request.setFrames(prepareFrame(tailFrame, source.getLoadedCount(), -1), prepareFrame(headFrame, source.getLoadedCount(), -1), target, tail, head);
	}

	// ---- bitmap and buffer reuse ----

	/**
	 * Keeps a mutable bitmap for reuse. kind is the frame's quality code.
	 */
	static void recycleBitmap(Bitmap bitmap, int kind) {
		if (bitmap != null && bitmap.isMutable() && !bitmap.isRecycled())
			bitmapSet.add(new SoftReference<Bitmap>(bitmap));
	}

	/**
	 * Takes a kept bitmap owning at least width x height x bytesPerPixel bytes. The caller
	 * reconfigures it.
	 */
	static Bitmap findReusableBitmap(int width, int height, int bytesPerPixel) {
		// need is computed in long to avoid int overflow. The first large-enough bitmap is taken,
		// not the closest fit, and cleared or recycled references are pruned on the way. Iterating
		// a synchronized set needs the manual lock.
		long need = (long) width * height * bytesPerPixel;
		synchronized (bitmapSet) {
			Iterator<SoftReference<Bitmap>> iterator = bitmapSet.iterator();
			while (iterator.hasNext()) {
				Bitmap b = iterator.next().get();
				if (b == null || b.isRecycled()) {
					iterator.remove();
				} else if (b.getAllocationByteCount() >= need) {
					iterator.remove();
					return b;
				}
			}
		}
		return null;
	}

	static Bitmap findReusableBitmapOfConfig(int width, int height, Bitmap.Config config) {
		// Bytes per pixel: 2 for RGB_565 and ARGB_4444, 1 for ALPHA_8, 4 otherwise.
		return findReusableBitmap(width, height, config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444 ? 2 : config == Bitmap.Config.ALPHA_8 ? 1 : 4);
	}

	/**
	 * A kept bitmap reconfigured to width x height ARGB_8888, or null.
	 */
	static Bitmap obtainBitmap(int width, int height) {
		Bitmap b = findReusableBitmap(width, height, 4);
		if (b != null) {
			try {
				// The bitmap has already left the pool, so a failed reconfigure drops it and
				// returns null.
				b.reconfigure(width, height, Bitmap.Config.ARGB_8888);
			} catch (Exception e) {
				return null;
			}
		}
		return b;
	}

	/**
	 * A kept RGB_565 bitmap sized for a width x height image decoded with sample size scale, or
	 * null.
	 */
	static Bitmap allocBitmap(int width, int height, int scale) {
		// Rounds the size up as subsampling does: 1001 px at scale 2 gives 501.
		int w = (width + scale - 1) / scale, h = (height + scale - 1) / scale;
		Bitmap b = findReusableBitmap(w, h, 2);
		if (b != null) {
			try {
				b.reconfigure(w, h, Bitmap.Config.RGB_565);
			} catch (Exception e) {
				return null;
			}
		}
		return b;
	}

	/**
	 * A kept byte buffer of at least size bytes, or a new one.
	 */
	static byte[] allocBytes(int size) {
		// The first pooled array long enough is returned and may be longer than size, so callers
		// carry the size separately. Cleared references are pruned while searching.
		synchronized (softRefs) {
			Iterator<SoftReference<?>> iterator = softRefs.iterator();
			while (iterator.hasNext()) {
				Object o = iterator.next().get();
				if (!(o instanceof byte[])) {
					iterator.remove();
				} else if (((byte[]) o).length >= size) {
					iterator.remove();
					return (byte[]) o;
				}
			}
		}
		return new byte[size];
	}
}
