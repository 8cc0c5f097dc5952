/*
 * Builds sample files (solid-colour PNG and JPEG pages, zip, hand-written RAR 4, stored 7z, a
 * two-page PDF and a Deflate TIFF) and drives the image viewer on them under Robolectric with
 * native graphics. Files reach the viewer by an ACTION_VIEW intent resolved through the manifest,
 * by MainActivity.openFile, or by the structure viewer. start and next build each started activity
 * and poll the main looper until the first page bitmap exists. Menu choices go through
 * V14MenuActivity, whose result is handed back by hand. Viewer settings are static fields, so
 * every test starts from the zeros written in settings, and shown reads the path of the page or
 * pair on screen.
 */
package my.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import neo.maruglobal.R;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The page viewer for images, folders, zip/rar/7z archives, PDF and TIFF. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageViewerTest {
	/**
	 * A fresh folder per test for sample files; tests that go through MainActivity's file list
	 * write under external storage instead.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void settings() {
		// These settings are static, so a value one test sets could otherwise reach a later test
		// run in the same sandbox; zero is the starting value the expectations below are written
		// against.
		MainActivity.viewerMode = 0;
		MainActivity.lastFiles = null;
		MainActivity.fileOpt = 0;
		MainActivity.division = 0;
		MainActivity.invertMode = 0;
		MainActivity.colorIdx = 0;
		// The chained assignment puts 0 into all five fields, right to left.
		MainActivity.fileSystemType = MainActivity.menuButton = MainActivity.openPopup = MainActivity.fullScreen = MainActivity.adMode = 0;
		MainActivity.lockPassword = null;
		// Crop margins at 0 leave pages uncut, which cropMarginsCutThePage relies on for its
		// 30-pixel starting width.
		CropImageActivity.cropLeft = CropImageActivity.cropTop = CropImageActivity.cropRight = CropImageActivity.cropBottom = CropImageActivity.cropCenter = 0;
	}

	// ---- files ----

	static File image(File f, int w, int h, int color, Bitmap.CompressFormat format) throws Exception {
		// One solid colour of w by h pixels, so tests can tell pages apart by any pixel; the
		// quality 100 matters only for JPEG, since PNG is lossless and ignores it.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		// Parent folders are made first because callers pass paths in folders that need not exist
		// yet, such as pics under external storage.
		f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			b.compress(format, 100, out);
		}
		return f;
	}

	/** n 30x40 pages p1, p2... in dir, red, green, blue, yellow, cyan. */
	static File[] pages(File dir, int n) throws Exception {
		// One colour per page, so n must be at most 5; page i gets colors[i-1], making p1 red and
		// p3 blue.
		int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN};
		File[] files = new File[n];
		for (int i = 0; i < n; i++)
			files[i] = image(new File(dir, "p" + (i + 1) + ".png"), 30, 40, colors[i], Bitmap.CompressFormat.PNG);
		return files;
	}

	/**
	 * Writes each file as one flat entry named after it, in the order given; callers pass pages
	 * shuffled to show that the viewer sorts them.
	 */
	static File zip(File f, File... in) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			for (File e : in) {
				z.putNextEntry(new ZipEntry(e.getName()));
				z.write(Files.readAllBytes(e.toPath()));
			}
		}
		return f;
	}

	/** A RAR 4 archive with the files stored (method 0x30), as junrar reads it. */
	static File rar(File f, File... in) throws Exception {
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The fixed seven-byte marker block that opens a RAR 4 archive.
			out.write(new byte[]{'R', 'a', 'r', '!', 0x1a, 7, 0});
			// Main header of type 0x73 with size 13, which counts the two CRC bytes rarBlock
			// writes in front of this 11-byte buffer; the bytes not put stay zero.
			rarBlock(out, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x73).putShort((short) 0).putShort((short) 13));
			for (File e : in) {
				byte[] data = Files.readAllBytes(e.toPath()), name = e.getName().getBytes("US-ASCII");
				CRC32 crc = new CRC32();
				// The CRC32 of the whole entry goes into the file header, for the reader to check
				// the stored bytes against.
				crc.update(data);
				// File header of 30 + n bytes for a name of n bytes; its size field says 32 + n to
				// include the CRC prefix, and packed and unpacked sizes are both data.length
				// because the data is stored as is.
				rarBlock(out, ByteBuffer.allocate(30 + name.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x74).putShort((short) 0x8000)
						.putShort((short) (32 + name.length)).putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue())
						.putInt(0x21000000).put((byte) 20).put((byte) 0x30).putShort((short) name.length).putInt(0x20).put(name));
				// The entry's bytes follow its header directly, with no padding.
				out.write(data);
			}
			// End-of-archive block: 5 bytes plus the two-byte CRC prefix, hence its size of 7.
			rarBlock(out, ByteBuffer.allocate(5).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x7b).putShort((short) 0x4000).putShort((short) 7));
		}
		return f;
	}

	/**
	 * Writes a block as the low 16 bits of the CRC32 of header, low byte first, then header
	 * itself; header.array() is the whole backing array, so the buffer must be allocated to
	 * exactly the block's size, as every caller does.
	 */
	private static void rarBlock(OutputStream out, ByteBuffer header) throws Exception {
		CRC32 crc = new CRC32();
		crc.update(header.array());
		out.write(new byte[]{(byte) crc.getValue(), (byte) (crc.getValue() >> 8)});
		out.write(header.array());
	}

	/**
	 * Stores each file uncompressed (COPY) as an entry named after it, in the order given.
	 */
	static File sevenZip(File f, File... in) throws Exception {
		try (SevenZOutputFile z = new SevenZOutputFile(f)) {
			z.setContentCompression(SevenZMethod.COPY);
			for (File e : in) {
				z.putArchiveEntry(z.createArchiveEntry(e, e.getName()));
				z.write(Files.readAllBytes(e.toPath()));
				z.closeArchiveEntry();
			}
		}
		return f;
	}

	/** A PDF of two pages, made by PDFBox: 300x400 points with its top half red, 400x300 with its top half blue. */
	static File pdf(File f) throws Exception {
		try (PDDocument d = new PDDocument()) {
			// Each row is width, height and fill colour; the second page is landscape, so the test
			// can see the frame size change when it turns the page.
			for (int[] p : new int[][]{{300, 400, 0xff0000}, {400, 300, 0x0000ff}}) {
				PDPage page = new PDPage(new PDRectangle(p[0], p[1]));
				d.addPage(page);
				try (PDPageContentStream s = new PDPageContentStream(d, page)) {
					s.setNonStrokingColor(new java.awt.Color(p[2]));
					// PDF coordinates start at the bottom left, so a rectangle from y = h/2 with
					// height h/2 is the top half; for the first page that is y 200 to 400.
					s.addRect(0, p[1] / 2, p[0], p[1] / 2);
					s.fill();
				}
			}
			d.save(f);
		}
		return f;
	}

	/** A Deflate-compressed TIFF of w x h in one colour, written by ImageIO. */
	static File tiff(File f, int w, int h, int rgb) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Pixels are set one by one: index i maps to column i % w and row i / w, so for w = 30, i
		// = 31 is (1, 1).
		for (int i = 0; i < w * h; i++)
			b.setRGB(i % w, i / w, rgb);
		// Takes the first TIFF writer ImageIO offers; next() throws if none is registered.
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		// Explicit mode must be set before setCompressionType is accepted.
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType("Deflate");
		try (ImageOutputStream out = ImageIO.createImageOutputStream(f)) {
			writer.setOutput(out);
			writer.write(null, new IIOImage(b, null, null), param);
		}
		return f;
	}

	// ---- running the app ----

	static void settle() throws Exception {
		// Five rounds of running the main looper with a 10 ms sleep between, so work finished on
		// background threads during a pause is posted and then run.
		for (int i = 0; i < 5; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/**
	 * Polls done up to 150 times, 20 ms apart (about 3 s), running the main looper each round; it
	 * never fails on timeout, leaving the caller's assertion to report what was seen. The last
	 * idle runs anything posted during the final sleep.
	 */
	static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The class is read from the intent's component, so the intent must be explicit.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		// Activities other than the viewer return at once; the viewer is waited on until its first
		// page bitmap is decoded or it finishes, which is what shown and the pixel checks need.
		waitFor(() -> !(a instanceof ImageViewActivity) || ((ImageViewActivity) a).view.frame.bitmap != null || a.isFinishing());
		return a;
	}

	static <T extends Activity> T next(Activity from) throws Exception {
		Intent[] next = new Intent[1];
		// The array lets the lambda keep the intent it polled, since getNextStartedActivity takes
		// it off the queue.
		waitFor(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull("an activity is started", next[0]);
		return start(next[0]);
	}

	/** Sends f with ACTION_VIEW the way another app does; the manifest picks the activity. */
	static ImageViewActivity send(File f) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The MIME type comes from the lower-cased extension through the platform's map.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(AppUtils.getFileExtensionLower(f.getName()));
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), type);
		// The manifest's intent filters choose the receiving activity; when none matches,
		// resolveActivity gives null and this line throws.
		intent.setClassName(c, c.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// The resolved activity hands the file on to another activity; next waits for that one and
		// starts it.
		return next(start(intent));
	}

	/** The first TextView under v with this text, shown or not. */
	static View find(View v, String text) {
		return AppTest.find(v, x -> x instanceof TextView && text.equals(((TextView) x).getText().toString()));
	}

	/** Opens the viewer's menu and taps the item labelled label; the menu's answer goes back to the viewer. */
	static void menu(Activity a, int label) throws Exception {
		// The menu button starts V14MenuActivity for a result; that intent is taken from the queue
		// and the menu is built from it.
		a.findViewById(R.id.menub).performClick();
		ShadowActivity.IntentForResult menu = Shadows.shadowOf(a).getNextStartedActivityForResult();
		V14MenuActivity m = Robolectric.buildActivity(V14MenuActivity.class, menu.intent).setup().get();
		// The item is found by its shown text, so label must be a string the menu displays.
		find(m.getWindow().getDecorView(), m.getString(label)).performClick();
		// Robolectric does not return results by itself, so the menu's result code and intent are
		// delivered to the viewer by hand before the looper runs.
		Shadows.shadowOf(a).receiveResult(menu.intent, Shadows.shadowOf(m).getResultCode(), Shadows.shadowOf(m).getResultIntent());
		settle();
	}

	static void pick(int row) throws Exception {
		// Taps a row of the list in the dialog shown last; row counts from 0.
		Shadows.shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mylist)).performItemClick(row);
		settle();
	}

	static String shown(ImageViewActivity a) {
		ImageViewView v = a.view;
		// A paired layout with both frames loaded gives "first|second" as placed; otherwise the
		// single frame's path, or null while no bitmap is decoded.
		if (v.isPaired() && v.frameRequest.loaded)
			return v.frameRequest.frame.path + "|" + v.frameRequest.nextFrame.path;
		return v.frame.bitmap == null ? null : v.frame.path;
	}

	static int centerPixel(View v) {
		// Renders the view offscreen at its laid-out size and reads the middle pixel; the mask
		// drops alpha, so opaque red 0xffff0000 reads 0xff0000.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b.getPixel(v.getWidth() / 2, v.getHeight() / 2) & 0xffffff;
	}

	static MainActivity launchMain() throws Exception {
		MainActivity main = AppTest.buildMain().get();
		// Empties the queue of started activities, so that next(main) later sees only what the
		// test itself starts.
		while (Shadows.shadowOf(main).getNextStartedActivity() != null)
			; // the first start's settings screen
		return main;
	}

	// ---- one test per job ----

	/** An image, archive, PDF or TIFF sent by another app opens through ImageViewLauncher at its first page. */
	@Test
	public void filesSentByAnotherAppShowTheirFirstPage() throws Exception {
		File dir = tmp.newFolder("in");
		File[] p = pages(tmp.newFolder("pages"), 3);
		assertEquals("a.jpg", shown(send(image(new File(dir, "a.jpg"), 30, 40, Color.RED, Bitmap.CompressFormat.JPEG))));
		// Each archive gets its pages in a different order, yet p1.png is expected first every
		// time, so the viewer must sort entries by name.
		assertEquals("p1.png", shown(send(zip(new File(dir, "c.cbz"), p[1], p[0], p[2]))));
		assertEquals("p1.png", shown(send(rar(new File(dir, "c.rar"), p[2], p[0], p[1]))));
		assertEquals("p1.png", shown(send(sevenZip(new File(dir, "c.7z"), p[0], p[1], p[2]))));
		ImageViewActivity t = send(tiff(new File(dir, "t.tif"), 30, 40, 0x00ff00));
		// The colour 0x00ff00, written opaque, decodes to Color.GREEN.
		assertEquals(Color.GREEN, t.view.frame.bitmap.getPixel(5, 5));
		ImageViewActivity d = send(pdf(new File(dir, "d.pdf")));
		// The PDF frame reports the page's size in points, 300 by 400.
		assertEquals(300, d.view.frame.width);
		assertEquals(400, d.view.frame.height);
	}

	/**
	 * A folder of images opened from the file list pages on, by a tap on a fresh install and by
	 * the arrows, with the ad box shown whatever ad mode is saved; reopening returns to the saved page.
	 */
	@Test
	public void folderOfImagesPagesAndReopensAtTheSavedPage() throws Exception {
		// Written under external storage, the home folder MainActivity lists.
		File[] p = pages(new File(Environment.getExternalStorageDirectory(), "pics"), 3);
		MainActivity main = launchMain();
		// The ad mode is set after the main screen is up; the ad box is still expected to show.
		MainActivity.adMode = 1;
		main.openFile(p[0], null, false, false);
		ImageViewActivity a = next(main);
		assertEquals("p1.png", shown(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.adbox).getVisibility());
		long t = android.os.SystemClock.uptimeMillis();
		// A 50 ms tap at 90% of the width and mid-height turns to the next page.
		float x = a.view.getWidth() * 0.9f, y = a.view.getHeight() / 2f;
		a.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		assertEquals("p2.png", shown(a));
		a.nextButton.performClick();
		assertEquals("p3.png", shown(a));
		// finish then onPause make the viewer keep its place, p3.png, before the same file is
		// opened again.
		a.finish();
		a.onPause();
		main.openFile(p[0], null, false, false);
		assertEquals("p3.png", shown(next(main)));
	}

	/** The menu's image list opens the fast seek screen, whose seek bar jumps to a page. */
	@Test
	public void menuFastSeekJumpsToAPage() throws Exception {
		ImageViewActivity a = send(zip(tmp.newFile("c.zip"), pages(tmp.newFolder("p"), 3)));
		menu(a, R.string.searchimage);
		FSImageActivity fs = next(a);
		SeekBar bar = fs.findViewById(R.id.fastseek);
		// Progress counts pages from 0, so 2 asks for the third page, p3.png.
		Shadows.shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2, true);
		// The clock is moved on 300 ms so that a jump delayed by the seek screen can run before
		// polling.
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		waitFor(() -> "p3.png".equals(shown(a)));
		assertEquals("p3.png", shown(a));
	}

	/** Crop margins set in CropImageActivity cut the shown page. */
	@Test
	public void cropMarginsCutThePage() throws Exception {
		ImageViewActivity a = send(zip(tmp.newFile("c.zip"), pages(tmp.newFolder("p"), 3)));
		assertEquals(30, a.view.frame.bitmap.getWidth());
		menu(a, R.string.autocrop);
		ShadowActivity.IntentForResult crop = Shadows.shadowOf(a).getNextStartedActivityForResult();
		CropImageActivity c = start(crop.intent);
		// Ten taps on the left margin button cut 3 of the 30 columns, a 10% left margin as in
		// cropRectangleFromTheMargins, leaving 27.
		for (int i = 0; i < 10; i++)
			c.findViewById(R.id.leftP).performClick();
		// The crop screen's answer is delivered by hand as RESULT_OK; the height stays 40 because
		// only the left margin changed.
		Shadows.shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
		settle();
		assertEquals(27, a.view.frame.bitmap.getWidth());
		assertEquals(40, a.view.frame.bitmap.getHeight());
	}

	/** Invert chosen in the colour settings inverts what the page shows. */
	@Test
	public void invertFromTheColourSettings() throws Exception {
		ImageViewActivity a = send(zip(tmp.newFile("c.zip"), pages(tmp.newFolder("p"), 1)));
		// One red page: the centre pixel reads 0xff0000 before the change and its inverse,
		// 0x00ffff, after it.
		assertEquals(0xff0000, centerPixel(a.view));
		menu(a, R.string.invert);
		ColorSetupActivity2 colors = next(a);
		((ViewGroup) colors.filterGrid.getChildAt(1)).getChildAt(0).performClick();
		settle();
		assertEquals(0x00ffff, centerPixel(a.view));
	}

	/** The slideshow started from the touch menu turns the pages on its timer. */
	@Test
	public void slideshowTurnsPages() throws Exception {
		ImageViewActivity a = send(zip(tmp.newFile("c.zip"), pages(tmp.newFolder("p"), 3)));
		a.onWindowFocusChanged(true);
		menu(a, R.string.ui_more);
		// Row 2 of the list shown from the touch menu opens the slideshow dialog.
		pick(2);
		Dialog slide = ShadowDialog.getLatestDialog();
		((SeekBar) slide.findViewById(R.id.sb1)).setProgress(0);
		slide.findViewById(R.id.bg3).performClick();
		// Waits until the viewer reports the slideshow running, then moves the clock on 1.1 s for
		// its timer to turn to p2.png.
		waitFor(() -> a.view.slideActive);
		ShadowSystemClock.advanceBy(Duration.ofMillis(1100));
		waitFor(() -> "p2.png".equals(shown(a)));
		assertEquals("p2.png", shown(a));
	}

	/** In landscape, two pages side by side and their order, chosen in the page layout menu. */
	@Test
	@Config(qualifiers = "w640dp-h360dp-xhdpi")
	public void twoPageLayoutAndPageOrder() throws Exception {
		// The landscape qualifiers give a screen wider than tall, where two pages fit side by
		// side.
		ImageViewActivity a = send(zip(tmp.newFile("c.zip"), pages(tmp.newFolder("p"), 5)));
		menu(a, R.string.pageorder);
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.showagain)).performClick();
		d.findViewById(R.id.option3).performClick();
		pick(1);
		pick(2);
		// The first pair is p1 and p2, and the next arrow moves a whole pair on, to p3 and p4.
		assertEquals("p1.png|p2.png", shown(a));
		a.nextButton.performClick();
		assertEquals("p3.png|p4.png", shown(a));
		menu(a, R.string.pageorder);
		pick(1);
		pick(3);
		// The second choice keeps the same pair but swaps its sides, putting p4 on the left of p3.
		assertEquals("p4.png|p3.png", shown(a));
	}

	/** The pages of a PDF, through the platform's PdfRenderer, drawn. */
	@Test
	public void pdfTurnsToItsSecondPage() throws Exception {
		ImageViewActivity a = send(pdf(tmp.newFile("d.pdf")));
		// source holds one entry per PDF page.
		assertEquals(2, a.view.source.size());
		Bitmap b = a.view.frame.bitmap;
		// (10,10) lies in the red top half; 10 pixels above the bottom lies the unpainted half,
		// drawn white.
		assertEquals(Color.RED, b.getPixel(10, 10));
		assertEquals(Color.WHITE, b.getPixel(10, b.getHeight() - 10));
		a.nextButton.performClick();
		// The second page is landscape, 400 by 300 points, and blue at its top.
		assertEquals(400, a.view.frame.width);
		assertEquals(300, a.view.frame.height);
		assertEquals(Color.BLUE, a.view.frame.bitmap.getPixel(10, 10));
	}

	/** The file menu's structure viewer lists an archive's entries; tapping one opens that page. */
	@Test
	public void structureViewerListsEntries() throws Exception {
		// The archive is placed under external storage, the folder MainActivity lists.
		File c = zip(new File(Environment.getExternalStorageDirectory(), "c.zip"), pages(tmp.newFolder("p"), 3));
		MainActivity main = launchMain();
		// Opens the file's long-press menu; row 2 of it starts StructureActivity.
		DialogUtils.handleFileLongPress(main, c, 0, null);
		pick(2);
		StructureActivity s = next(main);
		// Waits for four rows: the archive itself and its three pages.
		waitFor(() -> s.listView.getChildCount() > 3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < s.listView.getChildCount(); i++)
			names.add(((TextView) s.listView.getChildAt(i).findViewById(R.id.label)).getText().toString());
		assertEquals("[c.zip, p1.png, p2.png, p3.png]", names.toString());
		// Row 2 is p2.png, and tapping it opens the viewer on that page, started from main.
		Shadows.shadowOf(s.listView).performItemClick(2);
		assertEquals("p2.png", shown(next(main)));
	}

	// ---- the rules the jobs rest on ----

	/** zip, rar and 7z list their images (not other files) in natural name order, and each page decodes. */
	@Test
	public void archivesListTheirImagesInNaturalOrder() throws Exception {
		File dir = tmp.newFolder("n");
		// The names are out of order and p10 is red, so a plain text sort (p1, p10, p2) fails the
		// order check, and a wrong mapping from position to entry fails the colour check.
		File[] in = {image(new File(dir, "p10.png"), 30, 40, Color.RED, Bitmap.CompressFormat.PNG),
				image(new File(dir, "p2.png"), 30, 40, Color.GREEN, Bitmap.CompressFormat.PNG),
				image(new File(dir, "p1.png"), 30, 40, Color.BLUE, Bitmap.CompressFormat.PNG), new File(dir, "notes.txt")};
		// A text file, which must not be listed as a page.
		Files.write(in[3].toPath(), "text".getBytes("US-ASCII"));
		Activity a = Robolectric.setupActivity(Activity.class);
		// The same four files go into each archive kind, and the folder itself is tried last.
		for (File f : new File[]{zip(tmp.newFile("a.zip"), in), rar(tmp.newFile("a.rar"), in), sevenZip(tmp.newFile("a.7z"), in), dir}) {
			BitmapLoader loader = new BitmapLoader(f, a);
			List<String> names = new ArrayList<>();
			for (int i = 0; i < loader.size(); i++)
				names.add(loader.getPageTitle(loader.positionAt(i)));
			assertEquals(f.getName(), "[p1.png, p2.png, p10.png]", names.toString());
			// Index 2 is p10.png, the red page, decoded at its full 30 by 40.
			assertEquals(f.getName(), Color.RED, loader.decodeFrame(loader.positionAt(2), 30, 40, 0).bitmap.getPixel(1, 1));
			loader.close();
		}
	}

	/**
	 * Moves the request by step from its last position (the first page when it has none), fills it
	 * for a 600 by 400 view in the given mode, and returns both paths when a pair was loaded, else
	 * the single page's path.
	 */
	private static String spread(ImageSource src, ImageSource.FrameRequest r, int mode, int step) {
		r.initRequest(step, r.position == null ? src.positionAt(0) : r.position);
		src.fillRequest(r, 600, 400, mode);
		return r.loaded ? r.frame.path + "|" + r.nextFrame.path : r.frame.path;
	}

	/** Modes -1/-2 keep the first page alone, -3/-4 pair from it; -2/-4 put the later page on the left. */
	@Test
	public void twoPagePairingRules() throws Exception {
		BitmapLoader src = new BitmapLoader(zip(tmp.newFile("c.zip"), pages(tmp.newFolder("p"), 5)), Robolectric.setupActivity(Activity.class));
		// In mode -1, p1 stands alone, then come p2|p3 and p4|p5; a step past the end keeps p4|p5,
		// and a step back gives p2|p3. Mode -3 pairs from p1, so p5 is left alone at the end.
		String[][] expected = {
				{"p1.png", "p2.png|p3.png", "p4.png|p5.png", "p4.png|p5.png", "p2.png|p3.png"},
				{"p1.png", "p3.png|p2.png", "p5.png|p4.png", "p5.png|p4.png", "p3.png|p2.png"},
				{"p1.png|p2.png", "p3.png|p4.png", "p5.png", "p5.png", "p3.png|p4.png"},
				{"p2.png|p1.png", "p4.png|p3.png", "p5.png", "p5.png", "p4.png|p3.png"}};
		// stayStep shows the starting page; then come three steps forward, the last already at the
		// end, and one step back.
		int[] steps = {ImageViewView.stayStep, 1, 1, 1, -1};
		// Modes -1 to -4 pick rows 0 to 3 of expected through -mode - 1.
		for (int mode = -1; mode >= -4; mode--) {
			// A new request per mode, so no position carries over between modes.
			ImageSource.FrameRequest r = new ImageSource.FrameRequest();
			for (int i = 0; i < steps.length; i++)
				assertEquals("mode " + mode + " step " + i, expected[-mode - 1][i], spread(src, r, mode, steps[i]));
		}
	}

	/** Crop margins in percent give the kept rectangle, turned with the page, and halves share the centre margin. */
	@Test
	public void cropRectangleFromTheMargins() {
		CropImageActivity.cropLeft = 10;
		CropImageActivity.cropTop = 5;
		CropImageActivity.cropBottom = 20;
		// Left 10% of 1000 is 100 and top 5% of 800 is 40; the bottom 20% removes 160, so the kept
		// area is 900 wide and 800 - 40 - 160 = 600 high.
		assertEquals("100,40 900x600", rect(ImageEnhancer.computeCropRect(1000, 800, 0, 0)));
		// Turned 90 degrees, the margins move with the page: 5% of 1000 (50) comes off the left,
		// 20% of 1000 (200) off the right and 10% of 800 (80) off the bottom, leaving 750 by 720
		// at 50,0.
		assertEquals("50,0 750x720", rect(ImageEnhancer.computeCropRect(1000, 800, 0, 90)));
		CropImageActivity.cropLeft = CropImageActivity.cropTop = CropImageActivity.cropBottom = 0;
		CropImageActivity.cropCenter = 2;
		// keepRatio is not reset in settings, so the finally block puts it back to 0 whatever the
		// assertions do.
		MainActivity.keepRatio = 2;
		try {
			// Half 1 is the left half and half 2 the right; each reaches 4 pixels past the middle
			// at 500, so the two overlap by 8 around the centre.
			assertEquals("0,0 504x800", rect(ImageEnhancer.computeCropRect(1000, 800, 1, 0)));
			assertEquals("496,0 504x800", rect(ImageEnhancer.computeCropRect(1000, 800, 2, 0)));
		} finally {
			MainActivity.keepRatio = 0;
		}
	}

	private static String rect(ImageSource.TrimInfo t) {
		// Prints left,top and then the right and bottom fields after the x, the form the expected
		// strings above are written in.
		return t.left + "," + t.top + " " + t.right + "x" + t.bottom;
	}
}
