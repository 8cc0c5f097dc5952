/*
 * Checks the scroll-mode image viewers, using five tall PNGs packed into a zip and opened through
 * an ACTION_VIEW intent. The viewer mode saved in preferences before launch decides the activity:
 * mode 1 opens the vertical ImageRecycleViewActivity and mode 2 the horizontal viewer. open then
 * waits until page 0 shows a bitmap. From the viewer, menu and next lead on to the crop and
 * fast-seek screens. The MainActivity and CropImageActivity statics persist between tests, so they
 * are reset first.
 */
package my.dialog;

import static my.dialog.ImageViewerTest.menu;
import static my.dialog.ImageViewerTest.image;
import static my.dialog.ImageViewerTest.next;
import static my.dialog.ImageViewerTest.settle;
import static my.dialog.ImageViewerTest.start;
import static my.dialog.ImageViewerTest.waitFor;
import static my.dialog.ImageViewerTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import java.io.File;
import java.time.Duration;
import neo.maruglobal.R;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The vertical and horizontal scroll viewers, their fast seek and bookmarks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScrollImageTest {
	/**
	 * Holds the page images and the zip for each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File tall;

	@Before
	public void fiveTallImages() throws Exception {
		// These statics outlive any one activity. Zero crop margins mean every page starts at its
		// full width of 20.
		MainActivity.lastFiles = null;
		MainActivity.invertMode = 0;
		MainActivity.colorIdx = 0;
		MainActivity.fileSystemType = MainActivity.menuButton = MainActivity.openPopup = MainActivity.fullScreen = 0;
		MainActivity.lockPassword = null;
		CropImageActivity.cropLeft = CropImageActivity.cropTop = CropImageActivity.cropRight = CropImageActivity.cropBottom = CropImageActivity.cropCenter = 0;
		File[] p = new File[5];
		for (int i = 0; i < 5; i++)
			p[i] = image(new File(tmp.getRoot(), "t" + (i + 1) + ".png"), 20, 120, Color.rgb(40 * i, 200, 100), Bitmap.CompressFormat.PNG);
		tall = zip(tmp.newFile("tall.zip"), p);
	}

	/** Opens the zip the way another app sends it, with the scroll mode chosen in the settings. */
	static ImageRecycleViewHorizontal open(File f, int viewerMode) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// commit writes the value before the activity starts, so the viewer reads the chosen mode.
		c.getSharedPreferences("guelga-pref", 0).edit().putInt("viewerMode", viewerMode).commit();
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "application/zip");
		// Resolves the activity the app declares for zip views, so launching goes through the same
		// intent filter another app would hit.
		intent.setClassName(c, c.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		ImageRecycleViewHorizontal a = next(start(intent));
		// A width above zero means page 0 has its bitmap bound.
		waitFor(() -> a.adapter != null && shownWidth(a, 0) > 0);
		return a;
	}

	/** Width of the bitmap the page at position shows. */
	static int shownWidth(ImageRecycleViewHorizontal a, int position) {
		// Returns -1 when the page has no view holder or no drawable yet, which the waits tell
		// apart from a real width.
		ImageViewHolder holder = (ImageViewHolder) a.recyclerView.findViewHolderForAdapterPosition(position);
		android.graphics.drawable.Drawable d = holder == null ? null : holder.thumbnail.getDrawable();
		return d == null ? -1 : d.getIntrinsicWidth();
	}

	/** Pages scroll vertically (mode 1) and horizontally (mode 2); a crop narrows the pages. */
	@Test
	public void scrollViewersScrollAndCrop() throws Exception {
		ImageRecycleViewHorizontal v = open(tall, 1);
		assertTrue(v instanceof ImageRecycleViewActivity);
		assertEquals(0, v.getFirstVisiblePosition());
		// Scrolling further than one page's height must make page 1 the first visible page.
		v.recyclerView.scrollBy(0, 5000);
		settle();
		assertEquals(1, v.getFirstVisiblePosition());
		menu(v, R.string.autocrop);
		CropImageActivity crop = next(v);
		// Ten presses of the left crop control narrow the shown page from 20 to 18 pixels. The
		// width is polled until the page shows the crop.
		for (int i = 0; i < 10; i++)
			crop.findViewById(R.id.leftP).performClick();
		waitFor(() -> shownWidth(v, 1) == 18);
		assertEquals(18, shownWidth(v, 1));

		ImageRecycleViewHorizontal h = open(tall, 2);
		assertEquals(ImageRecycleViewHorizontal.class, h.getClass());
		assertEquals(0, h.getFirstVisiblePosition());
		h.recyclerView.scrollBy(5000, 0);
		settle();
		assertTrue(h.getFirstVisiblePosition() > 0);
		// The horizontal scroll reaches the end, so the last of the five pages (index 4) is
		// visible.
		assertEquals(4, h.layoutManager.findLastVisibleItemPosition());
	}

	/** The fast seek list's number wheel jumps the scroll viewer to a page, and a bookmark is added for it. */
	@Test
	public void fastSeekJumpAndBookmark() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit().putInt("fileSystemType", 1).commit();
		ImageRecycleViewHorizontal v = open(tall, 1);
		menu(v, R.string.searchimage);
		FSRecycleImageActivity fs = next(v);
		// The wheel picks index 3. The clock is moved on 300 ms so that any delayed jump runs,
		// then the test waits for the viewer to reach that page.
		fs.fastSeekWheel.setCurrentItem(3);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		waitFor(() -> v.getFirstVisiblePosition() == 3);
		assertEquals(3, v.getFirstVisiblePosition());
		fs.findViewById(R.id.addbook).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.bg3).performClick();
		settle();
		// The bookmark for position 3 is stored as ",4:0" under a key that includes the zip's
		// path, so the stored page number is one more than the position.
		assertEquals(",4:0", RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0)
				.getString("bm-img-" + tall.getPath(), null));
	}

	/** The scroll position is saved when the viewer pauses and restored when the file opens again. */
	@Test
	public void scrollPositionIsSavedAndRestored() throws Exception {
		ImageRecycleViewHorizontal h = open(tall, 2);
		h.layoutManager.scrollToPositionWithOffset(2, 0);
		settle();
		// finish comes before onPause, so the pause runs as it does when the viewer closes and
		// saves the position.
		h.finish();
		h.onPause();
		// The last-files entry for this path must carry position 2, and reopening the zip must
		// restore that position.
		assertTrue(MainActivity.lastFiles, MainActivity.lastFiles.contains(tall.getPath() + "\t2:0:5/"));
		ImageRecycleViewHorizontal again = open(tall, 2);
		assertEquals(2, again.getCurrentPosition());
	}
}
