package my.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The paged text and e-book reader (jobs J3, J22-J25, J28-J31, J43). */
@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {
	static File home() {
		return Environment.getExternalStorageDirectory();
	}

	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	static String lines(String prefix, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(prefix).append(' ').append(i).append(". It has some words. Another one here!\n");
		return b.toString();
	}

	/** An EPUB with two chapters; the stylesheet hides the element of class "hide". */
	static File epub(File f) throws Exception {
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			String[][] entries = {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two Chapters</dc:title><dc:identifier id=\"id\">b1</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"css\" href=\"style.css\" media-type=\"text/css\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
				{"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Two Chapters</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>First</text></navLabel><content src=\"c1.xhtml\"/></navPoint><navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Second</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>"},
				{"OEBPS/style.css", ".hide { display: none; }"},
				{"OEBPS/c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body><p>Chapter one text.</p><p class=\"hide\">Hidden note.</p><p>More of chapter one.</p></body></html>"},
				{"OEBPS/c2.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c2</title></head><body><p>Chapter two text.</p></body></html>"},
			};
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes("UTF-8"));
				z.closeEntry();
			}
		}
		return f;
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background work (AsyncTask, executors, threads) finish and the main looper run what they posted. */
	static void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			Thread.sleep(30);
		}
		idle();
	}

	static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.put(c.get(), c);
		settle();
		return c.get();
	}

	/** Ends a finishing activity the way the system does and hands its result to the caller. */
	static void close(Activity a, Activity caller, int requestCode) throws Exception {
		assertTrue(a.isFinishing());
		controllers.remove(a).pause().stop().destroy();
		ShadowActivity s = Shadows.shadowOf(a);
		caller.onActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
		settle();
	}

	/** The launcher's main screen with its file list. */
	static MainActivity main() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		return start(c.getPackageManager().getLaunchIntentForPackage(c.getPackageName()));
	}

	static View find(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return f;
			}
		return null;
	}

	/** Taps the row (or button) that shows text. */
	static void click(Activity a, String text) throws Exception {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text + " not shown", v);
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		assertTrue(v.performClick());
		settle();
	}

	/** Sends intent the way another app does: the manifest picks the activity. */
	static Activity send(Intent intent) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ResolveInfo info = c.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity takes " + intent, info);
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		return start(intent);
	}

	/** The viewer the launcher (or main screen) started in turn. */
	static TextViewActivity viewerOf(Activity from) throws Exception {
		ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no viewer started", next);
		assertEquals(TextViewActivity.class.getName(), next.intent.getComponent().getClassName());
		return start(next.intent);
	}

	static String page(TextViewActivity a) {
		TextViewView v = a.textView;
		StringBuilder b = new StringBuilder();
		for (int i = v.firstLine; i < Math.min(v.firstLine + v.linesPerPage, v.textLayout.getLineCount()); i++)
			b.append(v.textLayout.getLine(i)).append('\n');
		return b.toString();
	}

	/** Names a file served by content URI (display name and size only), as a mail or chat app does. */
	public static class Provider extends ContentProvider {
		static File file;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {file.getName(), file.length()});
			return c;
		}
		@Override public String getType(Uri uri) { return "application/epub+zip"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void fresh() {
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity.lastFiles = null;
		MainActivity.backupFlags = 2; // the first-run help image was seen
		MainActivity.openPopup = 0;
		MainActivity.lockPassword = null;
	}

	@Test
	public void j3_textAndEpubSentByAnotherAppOpenInTheViewer() throws Exception {
		File txt = write(new File(home(), "sent/a.txt"), lines("Line", 200).getBytes("UTF-8"));
		Activity launcher = send(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(txt), "text/plain"));
		assertEquals(TextViewLauncher.class, launcher.getClass());
		TextViewActivity viewer = viewerOf(launcher);
		assertTrue(page(viewer), page(viewer).startsWith("Line 0. It has some words."));

		Provider.file = epub(new File(home(), "sent/book.epub"));
		Robolectric.setupContentProvider(Provider.class, "test.files");
		Uri uri = Uri.parse("content://test.files/7");
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(Provider.file);
			} catch (FileNotFoundException e) {
				throw new RuntimeException(e);
			}
		});
		launcher = send(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip"));
		settle();
		viewer = viewerOf(launcher);
		assertTrue(viewer.textView.textSource instanceof ChapterReader);
		assertTrue(page(viewer), page(viewer).contains("Chapter one text."));
	}

	@Test
	public void j22_fileListOpensEucKrTextAndReopensAtTheSavedPage() throws Exception {
		write(new File(home(), "k22.txt"), lines("\uD55C\uAD6D\uC5B4 \uBB38\uC7A5", 300).getBytes("EUC-KR"));
		MainActivity.pagingMode = 4; // arrow buttons
		MainActivity main = main();
		click(main, "k22.txt");
		TextViewActivity viewer = viewerOf(main);
		assertEquals("EUC-KR", viewer.textView.textSource.getCharset());
		assertTrue(page(viewer), page(viewer).startsWith("\uD55C\uAD6D\uC5B4 \uBB38\uC7A5 0."));
		viewer.nextButton.performClick();
		viewer.nextButton.performClick();
		settle();
		assertEquals(2, viewer.textView.currentPage);
		String shown = page(viewer);
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		close(viewer, main, MainActivity.REQ_VIEWER);

		click(main, "k22.txt");
		viewer = viewerOf(main);
		assertEquals(2, viewer.textView.currentPage);
		assertEquals(shown, page(viewer));
	}
}
