/*
 * Drives the reader app end to end under Robolectric, the way a user or another app would. start
 * builds each activity and records its controller in a shared map. close later finishes one: it
 * tears it down, hands its result to the caller and gives the caller focus again, and end destroys
 * whatever is still alive. click, menu, next, viewerOf and send chain those steps, each settling
 * queued work so the next assertion sees the outcome. fresh clears the preferences and
 * MainActivity's static settings before every test, since statics outlive a single activity. Other
 * test classes reuse these helpers through static imports.
 */
package my.dialog;

import static my.dialog.AppTest.*;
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
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import neo.maruglobal.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The paged text and e-book reader. */
@RunWith(RobolectricTestRunner.class)
public class TextReaderTest {
	/** An EPUB with two chapters; the stylesheet hides the paragraph of class "hide" (zero font size). */
	static File epub(File f) throws Exception {
		// The parent folder may not exist yet (for example sent/ under home), and FileOutputStream
		// would then throw FileNotFoundException.
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			// Each row is {entry path, contents}. The spine lists c1 before c2, and the NCX labels
			// them First and Second with hrefs c1.xhtml and c2.xhtml, which the chapter-list test
			// compares against. Only c1 links style.css, so only its "hide" paragraph is affected.
			String[][] entries = {
				{"mimetype", "application/epub+zip"},
				{"META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>"},
				{"OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Two Chapters</dc:title><dc:identifier id=\"id\">b1</dc:identifier></metadata><manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/><item id=\"css\" href=\"style.css\" media-type=\"text/css\"/><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"c2\" href=\"c2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine toc=\"ncx\"><itemref idref=\"c1\"/><itemref idref=\"c2\"/></spine></package>"},
				{"OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>Two Chapters</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>First</text></navLabel><content src=\"c1.xhtml\"/></navPoint><navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Second</text></navLabel><content src=\"c2.xhtml\"/></navPoint></navMap></ncx>"},
				{"OEBPS/style.css", "p.hide { font-size: 0; }"},
				{"OEBPS/c1.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title><link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\"/></head><body><p>Chapter one text.</p><p class=\"hide\">Hidden note.</p><p>More of chapter one.</p></body></html>"},
				{"OEBPS/c2.xhtml", "<?xml version=\"1.0\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c2</title></head><body><p>Chapter two text.</p><img src=\"p.png\"/></body></html>"},
			};
			// Entries are written in array order, so the mimetype entry is always the first in the
			// archive.
			for (String[] e : entries) {
				z.putNextEntry(new ZipEntry(e[0]));
				z.write(e[1].getBytes("UTF-8"));
				// Closing each entry before the next putNextEntry keeps the contents of one entry
				// from running into the next.
				z.closeEntry();
			}
		}
		// Returning the same file lets callers write and use it in one expression, as in
		// Provider.file = epub(...).
		return f;
	}

	/**
	 * Static so the helpers and end share it across tests and classes. Keyed by the activity
	 * instance, so close and end can find the controller from the activity alone. end clears it
	 * after every test.
	 */
	static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent must carry an explicit component, or getComponent() is null and this throws
		// NullPointerException. send sets one, and started intents already have one.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start and resume. Focus is then given so the window behaves like a
		// foreground activity's.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
		controllers.put(c.get(), c);
		// Work posted during startup runs before the caller looks at the activity.
		settle();
		return c.get();
	}

	/** Ends a finishing activity the way the system does, hands its result to the caller and gives it the focus back. */
	static void close(Activity a, Activity caller) throws Exception {
		// Precondition: the activity must already have called finish(); otherwise the assertion
		// fails here.
		assertTrue(a.isFinishing());
		ActivityController<?> c = controllers.remove(a);
		// An activity that already destroyed itself is skipped, because driving its controller
		// through destroy again would be out of order.
		if (!a.isDestroyed())
			c.pause().stop().destroy();
		ShadowActivity s = Shadows.shadowOf(a);
		// Robolectric matches a's intent against the caller's startActivityForResult record, so
		// the caller's onActivityResult gets the matching request code with a's result code and
		// data.
		Shadows.shadowOf(caller).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
		// A caller not started through start has no controller here, and then the focus step is
		// skipped.
		ActivityController<?> back = controllers.get(caller);
		if (back != null)
			back.windowFocusChanged(true); // the caller's window is on top again
		settle();
	}

	/** The launcher's main screen with its file list. */
	static MainActivity main() throws Exception {
		return start(launchIntent());
	}

	/**
	 * Depth-first search that collects every shown TextView whose text equals text exactly. Hidden
	 * views are skipped so an invisible copy is never tapped. It returns out so the call can feed
	 * a loop directly.
	 */
	static java.util.List<View> findAll(View v, String text, java.util.List<View> out) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				findAll(((ViewGroup) v).getChildAt(i), text, out);
		return out;
	}

	/** Taps the button or list row that shows text in a's window, or with a null a in the dialog on top. */
	static void click(Activity a, String text) throws Exception {
		// With a null a and no dialog shown, getLatestDialog() returns null and this throws
		// NullPointerException.
		View root = a != null ? a.getWindow().getDecorView() : ShadowDialog.getLatestDialog().getWindow().getDecorView();
		for (View v : findAll(root, text, new java.util.ArrayList<>())) {
			// Climbs from the matched label through its ancestors. The first one that is a list
			// row or has a click listener takes the tap, so a label inside a clickable layout
			// still works.
			for (; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
				// Rows are checked first because performItemClick goes to the list's item
				// listener. A row usually has no click listener of its own.
				if (v.getParent() instanceof AdapterView) { // a list row
					AdapterView<?> list = (AdapterView<?>) v.getParent();
					int position = list.getPositionForView(v);
					// performItemClick returns false when the list has no item listener, which
					// fails the test instead of silently doing nothing.
					assertTrue(list.performItemClick(v, position, list.getItemIdAtPosition(position)));
					settle();
					return;
				}
				if (v.hasOnClickListeners()) {
					assertTrue(v.performClick());
					settle();
					return;
				}
			}
		}
		// Reached when nothing matches, or no ancestor of a match is clickable or a row.
		throw new AssertionError(text + " not shown as a button or row");
	}


	/** Sends intent the way another app does: the manifest picks the activity. */
	static Activity send(Intent intent) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// Resolution goes through the manifest's intent filters, so this checks that the app
		// really accepts the action and type.
		ResolveInfo info = c.getPackageManager().resolveActivity(intent, 0);
		assertNotNull("no activity takes " + intent, info);
		// start needs an explicit class name, so the resolved activity is written into the intent.
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		return start(intent);
	}

	/** The viewer the launcher (or main screen) started in turn. */
	static TextViewActivity viewerOf(Activity from) throws Exception {
		// The launcher may start the viewer only after work of its own, so this waits. peek leaves
		// the record in place, and the next line consumes it.
		waitFor(() -> Shadows.shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("no viewer started", next);
		// Fails if the launcher chose a different screen, such as one for images.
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
		/**
		 * Static because Robolectric creates the provider instance. Tests set it before each send.
		 */
		static File file;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
			c.addRow(new Object[] {file.getName(), file.length()});
			return c;
		}
		/**
		 * Always the EPUB type, even when a text file is served. The tests pass the type
		 * explicitly in the intent.
		 */
		@Override public String getType(Uri uri) { return "application/epub+zip"; }
		@Override public android.os.ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// The mode argument is ignored, and the file is always opened read-only.
			return android.os.ParcelFileDescriptor.open(file, android.os.ParcelFileDescriptor.MODE_READ_ONLY);
		}
		/**
		 * The write operations do nothing, since the tests only query and open.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Opens file from the main screen's file list in the text viewer. */
	static TextViewActivity open(MainActivity main, String name) throws Exception {
		// Taps the file-list row whose text is the file name.
		click(main, name);
		return viewerOf(main);
	}

	/** The activity a started with startActivity(ForResult), started in turn. */
	static <T extends Activity> T next(Activity a, Class<T> cls) throws Exception {
		Intent i = Shadows.shadowOf(a).getNextStartedActivity();
		assertNotNull(cls.getSimpleName() + " not started", i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return start(i);
	}

	/** The viewer's menu, then one of its buttons. */
	static void menu(TextViewActivity viewer, int label) throws Exception {
		// The menu is a separate activity started by the viewer, so next picks up the intent the
		// button recorded.
		viewer.menuButton.performClick();
		V14MenuActivity menu = next(viewer, V14MenuActivity.class);
		click(menu, menu.getString(label));
		// Some buttons finish the menu and some leave it open. Only a finishing menu is closed,
		// which delivers its result to the viewer.
		if (menu.isFinishing())
			close(menu, viewer);
	}

	static String string(int id) {
		// Reads a label from the application, so helpers can look it up without an activity at
		// hand.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@After
	public void end() {
		// Any activity a test left alive is destroyed, so it cannot run into the next test.
		for (ActivityController<?> c : controllers.values())
			if (!c.get().isDestroyed())
				c.pause().stop().destroy();
		// Without clearing, the static map would keep stale controllers from earlier tests.
		controllers.clear();
	}

	@Before
	public void fresh() {
		Context c = RuntimeEnvironment.getApplication();
		// Settings persisted by earlier tests are wiped so every test starts from defaults.
		c.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().clear().commit();
		// MainActivity keeps these settings in static fields, which survive between tests in one
		// JVM, so each is reset by hand.
		MainActivity.lastFiles = null;
		MainActivity.currentDir = null;
		MainActivity.expandInfo = 0; // the bookmark and chapter panel starts closed
		// 0 is the default. Tests that tap nextButton set 4, the arrow buttons.
		MainActivity.pagingMode = 0;
		MainActivity.searchType = 0;
		MainActivity.menuButton = 0;
		MainActivity.showDelete = 0;
		MainActivity.fileOpt2 = 0;
		MainActivity.homeDir = null;
		MainActivity.backupFlags = 2 | 0x4000 | 0x100000; // first-run help, arrow and EPUB guides seen
		MainActivity.guideFlags = 3;
		MainActivity.shownGuides = 1;
		MainActivity.ratingDone = true;
		MainActivity.openPopup = 0;
		MainActivity.lockPassword = null;
	}

	@Test
	public void textAndEpubSentByAnotherAppOpenInTheViewer() throws Exception {
		File txt = write(new File(home(), "sent/a.txt"), lines("Line", 200).getBytes("UTF-8"));
		Activity launcher = send(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(txt), "text/plain"));
		assertEquals(TextViewLauncher.class, launcher.getClass());
		TextViewActivity viewer = viewerOf(launcher);
		assertTrue(page(viewer), page(viewer).startsWith("Line 0. It has some words."));

		// Registers Provider under the authority test.files, so content URIs with that authority
		// reach it.
		Robolectric.setupContentProvider(Provider.class, "test.files");
		Provider.file = txt; // a text shared by content URI, read through the provider's file descriptor
		// The path segment is ignored by Provider, which serves whatever Provider.file is.
		launcher = send(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://test.files/6"), "text/plain"));
		settle();
		viewer = viewerOf(launcher);
		assertTrue(page(viewer), page(viewer).startsWith("Line 0. It has some words."));

		Provider.file = epub(new File(home(), "sent/book.epub"));
		Uri uri = Uri.parse("content://test.files/7");
		// openInputStream on this URI now calls the supplier, which opens the current file anew
		// each time, so every read starts at its first byte.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(Provider.file);
			} catch (FileNotFoundException e) {
				// Supplier cannot throw a checked exception, so it is wrapped.
				throw new RuntimeException(e);
			}
		});
		launcher = send(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/epub+zip"));
		settle();
		viewer = viewerOf(launcher);
		// ChapterReader as the source shows the EPUB was read as a book, not as text.
		assertTrue(viewer.textView.textSource instanceof ChapterReader);
		assertTrue(page(viewer), page(viewer).contains("Chapter one text."));
	}

	@Test
	public void fileListOpensEucKrTextAndReopensAtTheSavedPage() throws Exception {
		// The lines are encoded in EUC-KR, and 300 of them span several pages.
		write(new File(home(), "k22.txt"), lines("\uD55C\uAD6D\uC5B4 \uBB38\uC7A5", 300).getBytes("EUC-KR"));
		MainActivity.pagingMode = 4; // arrow buttons
		MainActivity main = main();
		click(main, "k22.txt");
		TextViewActivity viewer = viewerOf(main);
		assertEquals("EUC-KR", viewer.textView.textSource.getCharset());
		assertTrue(page(viewer), page(viewer).startsWith("\uD55C\uAD6D\uC5B4 \uBB38\uC7A5 0."));
		// Two taps from page 0 leave the viewer on page 2.
		viewer.nextButton.performClick();
		settle();
		viewer.nextButton.performClick();
		settle();
		assertEquals(2, viewer.textView.currentPage);
		String shown = page(viewer);
		// Back makes the viewer finish, and close then returns control to the main screen.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		close(viewer, main);

		// Reopening the same file should restore page 2 with the same lines shown.
		click(main, "k22.txt");
		viewer = viewerOf(main);
		assertEquals(2, viewer.textView.currentPage);
		assertEquals(shown, page(viewer));
	}

	/** Chapter two ends with an image, so its text ends with the image's placeholder. */
	@Test
	public void epubShowsChaptersInSpineOrderWithoutHiddenElements() throws Exception {
		epub(new File(home(), "e22.epub"));
		MainActivity.pagingMode = 4;
		MainActivity main = main();
		click(main, "e22.epub");
		TextViewActivity viewer = viewerOf(main);
		// The cast fails the test if the EPUB was not given to a ChapterReader.
		ChapterReader book = (ChapterReader) viewer.textView.textSource;
		assertTrue(page(viewer), page(viewer).contains("Chapter one text.") && page(viewer).contains("More of chapter one."));
		// The stylesheet gives p.hide a zero font size, and such paragraphs are expected to be
		// left out.
		assertTrue(page(viewer), !page(viewer).contains("Hidden note."));
		viewer.nextButton.performClick(); // past the last page of chapter one
		settle();
		// Chapter paths are spine positions counted from 0, so "1" is c2.
		assertEquals("1", book.getCurrentPath());
		assertTrue(page(viewer), page(viewer).contains("Chapter two text."));
	}

	@Test
	public void zipOfTextsOpensAsTextAndReadsEntriesInTurn() throws Exception {
		File zip = new File(home(), "z22.zip");
		// b.txt is stored before a.txt, yet a.txt is expected first, so entries are read in name
		// order rather than stored order.
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			z.putNextEntry(new ZipEntry("b.txt"));
			z.write("Second entry text.\n".getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("a.txt"));
			z.write("First entry text.\n".getBytes("UTF-8"));
		}
		MainActivity.pagingMode = 4;
		MainActivity main = main();
		click(main, "z22.zip");
		// A zip opens another screen first. The test starts it and picks the text viewer in its
		// dialog.
		Intent shown = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
		Activity images = start(shown);
		click((Activity) null, images.getString(neo.maruglobal.R.string.textviewer));
		// Closing that screen hands its choice to the main screen, which then starts the viewer.
		close(images, main);
		TextViewActivity viewer = viewerOf(main);
		assertTrue(viewer.textView.textSource instanceof ArchiveReader);
		assertTrue(page(viewer), page(viewer).startsWith("First entry text."));
		viewer.nextButton.performClick();
		settle();
		assertTrue(page(viewer), page(viewer).startsWith("Second entry text."));
	}

	@Test
	public void menuOpensAndItsMoreActionShowsTheTouchMenu() throws Exception {
		write(new File(home(), "m23.txt"), lines("Line", 50).getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "m23.txt");
		viewer.menuButton.performClick();
		V14MenuActivity menu = next(viewer, V14MenuActivity.class);
		// Finding the font button shows the menu laid out its entries.
		assertNotNull(find(menu.getWindow().getDecorView(), menu.getString(neo.maruglobal.R.string.ui_font)));
		// "More" finishes the menu, and the viewer then shows its touch menu as a dialog.
		click(menu, menu.getString(neo.maruglobal.R.string.ui_more));
		close(menu, viewer);
		assertNotNull("touch menu", find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), viewer.getString(neo.maruglobal.R.string.edittext)));
	}

	@Test
	public void bookmarkAddedFromTheListJumpsBackAndTheSeekBarJumps() throws Exception {
		write(new File(home(), "b24.txt"), lines("Line", 300).getBytes("UTF-8"));
		MainActivity.pagingMode = 4;
		MainActivity main = main();
		TextViewActivity viewer = open(main, "b24.txt");
		viewer.nextButton.performClick();
		settle();
		// The text of page 1 is kept for comparison after the jumps below.
		String marked = page(viewer);
		viewer.menuButton.performClick();
		V14MenuActivity menu = next(viewer, V14MenuActivity.class);
		// This menu entry opens the list with bookmarks, chapters and the seek bar.
		click(menu, menu.getString(neo.maruglobal.R.string.searchtxt));
		FSTextActivity list = next(viewer, FSTextActivity.class);
		// The bookmark panel starts closed (expandInfo 0), so it is expanded before adding.
		list.findViewById(neo.maruglobal.R.id.collaps).performClick();
		settle();
		list.findViewById(neo.maruglobal.R.id.addbook).performClick();
		AddBookActivity add = start(Shadows.shadowOf(list).getNextStartedActivityForResult().intent);
		// The bookmark position is chosen by the first line of the marked page.
		click(add, marked.substring(0, marked.indexOf('\n'))); // the first line of the page
		click(null, list.getString(neo.maruglobal.R.string.ook));
		assertTrue(list.bookmarks.toString(), list.bookmarks.size() == 1);

		// the seek bar moves to page 5, then the bookmark brings back page 2
		android.widget.SeekBar seek = list.fastSeek;
		// Progress 4 is page index 4, the fifth page. The listener is called directly as if the
		// user dragged.
		Shadows.shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 4, true);
		settle();
		assertEquals(4, viewer.textView.currentPage);
		// Row 0 is the only bookmark, and it should bring back the page that was marked.
		list.getListView().performItemClick(list.getListView().getChildAt(0), 0, 0);
		settle();
		assertEquals(marked, page(viewer));
	}

	@Test
	public void searchFromTheMenuFindsTheTextOnALaterPage() throws Exception {
		// The needle follows 200 generated lines, so it is on a later page than the first.
		write(new File(home(), "s25.txt"), (lines("Line", 200) + "The needle is here.\n").getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "s25.txt");
		menu(viewer, R.string.ui_more);
		click(null, string(R.string.selectact3)); // the touch menu's search
		click(null, string(R.string.searchtype1)); // next/previous search
		SearchActivity search = next(viewer, SearchActivity.class);
		// Typing the needle and pressing next should move the viewer to the page that holds it.
		search.searchInput.setText("needle");
		search.findViewById(R.id.nextsearch).performClick();
		settle();
		assertTrue(page(viewer), page(viewer).contains("The needle is here."));
		// searchLine is the display line of the match within the layout.
		assertEquals("The needle is here.", viewer.textView.textLayout.getLine(viewer.textView.searchLine));
	}

	@Test
	public void editSavedToDiskAndShownInTheViewer() throws Exception {
		File f = write(new File(home(), "e28.txt"), "First line.\nSecond line.\n".getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "e28.txt");
		menu(viewer, R.string.ui_more);
		click(null, string(R.string.edittext));
		EditActivity edit = start(Shadows.shadowOf(viewer).getNextStartedActivityForResult().intent);
		// The file's trailing newline is not part of the editor text.
		assertEquals("First line.\nSecond line.", edit.editText.getText().toString());
		edit.editText.setText("First line.\nChanged line.");
		click(edit, string(R.string.saveclose));
		close(edit, viewer);
		String saved = read(f);
		// Only the ending is checked, since the saved file may begin with more than the edited
		// text.
		assertTrue(saved, saved.endsWith("First line.\nChanged line."));
		// The viewer reloads and shows the edited text without reopening.
		assertTrue(page(viewer), page(viewer).startsWith("First line.\nChanged line."));
	}

	@Test
	public void fontSizeButtonEnlargesTheViewerText() throws Exception {
		write(new File(home(), "f29.txt"), lines("Line", 50).getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "f29.txt");
		float size = viewer.textView.getTextSize();
		int lines = viewer.textView.linesPerPage;
		menu(viewer, R.string.ui_font);
		FontSetupActivity font = next(viewer, FontSetupActivity.class);
		// Called with a null view, as its button handler would be called.
		font.plusSize(null);
		settle();
		assertTrue(viewer.textView.getTextSize() > size);
		// Larger text fits the same or fewer lines on a page.
		assertTrue(viewer.textView.linesPerPage <= lines);
	}

	@Test
	public void colourSwatchRecolorsTheViewerAndIsSaved() throws Exception {
		write(new File(home(), "c30.txt"), lines("Line", 50).getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "c30.txt");
		menu(viewer, R.string.ui_color);
		ColorSetupActivity colors = next(viewer, ColorSetupActivity.class);
		android.widget.GridView grid = colors.findViewById(R.id.gridview);
		// Child 1 of the grid is the black-on-white swatch. The colours are ARGB values.
		grid.getChildAt(1).performClick(); // black on white
		settle();
		assertEquals(0xffffffff, viewer.textView.getBGColor());
		assertEquals(0xff000000, viewer.textView.getColor());
		// Saving writes the text colour to the preferences under "tcolor".
		viewer.savePreferences();
		assertEquals(0xff000000, viewer.getSharedPreferences("guelga-pref", 0).getInt("tcolor", 0));
	}

	@Test
	public void choosingTheCharsetRedecodesTheText() throws Exception {
		StringBuilder text = new StringBuilder("\uD55C\uAD6D\n"); // too little to detect
		for (int i = 0; i < 100; i++)
			text.append("line ").append(i).append('\n');
		write(new File(home(), "k31.txt"), text.toString().getBytes("EUC-KR"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "k31.txt");
		// The short header alone is expected not to be detected as EUC-KR.
		assertTrue(!"EUC-KR".equals(viewer.textView.textSource.getCharset()));
		menu(viewer, R.string.ui_charset);
		// Picking a charset in the dialog redecodes the whole file.
		click(null, "EUC-KR");
		assertEquals("EUC-KR", viewer.textView.textSource.getCharset());
		assertTrue(viewer.textView.pageCount > 1);
		assertEquals(0, viewer.textView.currentPage); // the page shown stays
		assertTrue(page(viewer).startsWith("\uD55C\uAD6D\nline 0\n"));
	}

	@Test
	public void endOfTheLastPageOffersTheNextFile() throws Exception {
		// Both files sit in one folder, so n43b follows n43a in the list.
		write(new File(home(), "n43a.txt"), "Only page.\n".getBytes("UTF-8"));
		write(new File(home(), "n43b.txt"), "Next file.\n".getBytes("UTF-8"));
		MainActivity.pagingMode = 4;
		MainActivity.showDelete = 0;
		MainActivity main = main();
		TextViewActivity viewer = open(main, "n43a.txt");
		// Next on the only page goes past the end and brings up the end-of-file dialog.
		viewer.nextButton.performClick();
		settle();
		// The dialog's label depends on MainActivity.fileOpt, so the matching label is tapped.
		click(null, string(MainActivity.fileOpt > 0 ? R.string.closefile2 : R.string.closefile));
		close(viewer, main);
		// The main screen then asks about the next file in the folder.
		QuestionActivity question = start(Shadows.shadowOf(main).getNextStartedActivityForResult().intent);
		assertEquals(new File(home(), "n43b.txt"), question.file);
		// goLast is called as its button would be, and the main screen then opens the question's
		// file in a new viewer.
		question.goLast(null);
		close(question, main);
		viewer = viewerOf(main);
		// The one-line file fits on one page.
		assertEquals("Next file.\n", page(viewer));
	}

	@Test
	public void epubChapterListFollowsTheTocAndOpensTheChosenChapter() throws Exception {
		epub(new File(home(), "toc.epub"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "toc.epub");
		menu(viewer, R.string.searchtxt);
		FSTextActivity list = next(viewer, FSTextActivity.class);
		// collaps2 opens the chapter panel.
		list.findViewById(R.id.collaps2).performClick();
		settle();
		// Each entry is tab-separated: "0", the NCX label and the href, listed in NCX order.
		assertEquals(java.util.Arrays.asList("0\tFirst\tc1.xhtml", "0\tSecond\tc2.xhtml"), list.tmps);
		click(list, "Second");
		assertTrue(page(viewer), page(viewer).contains("Chapter two text."));
	}

	@Test
	public void charsetIsDetectedWithAndWithoutByteOrderMark() throws Exception {
		String korean = "\uD55C\uAD6D\uC5B4 \uBB38\uC7A5\uC785\uB2C8\uB2E4. \uB450 \uBC88\uC9F8 \uBB38\uC7A5.";
		// Each row: prefix bytes, the encoding of the line, and the expected charset. The last two
		// rows have no prefix, so the charset must come from the bytes themselves.
		Object[][] cases = {
			{new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, "UTF-8", "UTF-8"},
			{new byte[] {(byte) 0xFF, (byte) 0xFE}, "UTF-16LE", "UTF-16LE"},
			{new byte[0], "UTF-8", "UTF-8"},
			{new byte[0], "EUC-KR", "EUC-KR"},
		};
		for (Object[] c : cases) {
			java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
			b.write((byte[]) c[0]);
			b.write((korean + "\n").getBytes((String) c[1]));
			// The same path is overwritten for every case.
			TextFileSource source = new TextFileSource(write(new File(home(), "cs.txt"), b.toByteArray()));
			// A null charset leaves the choice to detection. The paginator test below passes
			// "UTF-8" to force it.
			source.selectEntry(null);
			assertEquals(c[2], source.getCharset());
			assertEquals(0, source.getPosition()); // detected
			source.init();
			assertEquals(korean, source.readLine()); // the mark itself is not part of the text
			source.close();
		}
		TextFileSource ascii = new TextFileSource(write(new File(home(), "cs.txt"), "plain\n".getBytes("UTF-8")));
		ascii.selectEntry(null);
		assertEquals(-1, ascii.getPosition()); // nothing to detect: the locale's charset
		assertEquals(AppUtils.getCharsetForLocale(), ascii.getCharset());
	}

	@Test
	public void paginatorBreaksLinesAtWordsKeepsNumbersAndFillsPages() throws Exception {
		// A monospace font makes every character equally wide, so widths can be counted in
		// characters.
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setTypeface(android.graphics.Typeface.MONOSPACE);
		paint.setTextSize(20);
		TextFileSource source = new TextFileSource(write(new File(home(), "p.txt"),
				"abc def ghijkl\nxxxxxxxxxxxxxxx\nab 12.345678\n".getBytes("UTF-8")));
		source.selectEntry("UTF-8");
		Paginator layout = Paginator.obtain();
		layout.reset();
		// 10.5 widths leave room for exactly ten characters, and the half keeps rounding from
		// letting a tenth fall short.
		layout.setup(source, paint, false, 0, (int) (paint.measureText("x") * 10.5f), false); // ten characters wide
		layout.paginate();
		// "abc def ghijkl" breaks before the word that does not fit. The 15 x's have no space, so
		// they are cut at ten (10 then 5). "ab 12.345678" moves the nine-character number whole to
		// a new line instead of splitting it.
		String[] expected = {"abc def ", "ghijkl", "xxxxxxxxxx", "xxxxx", "ab ", "12.345678"};
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < layout.getLineCount(); i++)
			shown.append(layout.getLine(i)).append('|');
		assertEquals(String.join("|", expected) + "|", shown.toString());
		assertEquals(1, layout.getLineStyle(2)); // the source line each display line came from
		assertTrue(layout.isBreakAt(2)); // cut inside a word
		assertTrue(!layout.isBreakAt(0));

		write(new File(home(), "pages.txt"), lines("Line", 100).getBytes("UTF-8"));
		MainActivity main = main();
		TextViewActivity viewer = open(main, "pages.txt");
		TextViewView v = viewer.textView;
		int perPage = v.linesPerPage, count = v.textLayout.getLineCount();
		// Ceiling division: for example, 250 lines at 24 per page give (250 + 23) / 24 = 11 pages.
		assertEquals((count + perPage - 1) / perPage, v.pageCount);
		v.setView(v.pageCount - 1);
		settle();
		// The last page starts at (pageCount - 1) * linesPerPage, even when it is not full.
		assertEquals((v.pageCount - 1) * perPage, v.firstLine);
		assertTrue(page(viewer), page(viewer).endsWith("Line 99. It has some words. Another one here!\n"));
		assertEquals(-1, v.nextPageStart(true)); // nothing after the last page
	}

	@Test
	public void metStreamReadsBackWhatWasWritten() throws Exception {
		// The plain text begins with a U+FEFF mark before the two lines.
		byte[] plain = "\uFEFFSecret line one.\nSecond line.\n".getBytes("UTF-8");
		java.io.ByteArrayOutputStream met = new java.io.ByteArrayOutputStream();
		// Reading plain through ReadableStream with the key from KEY_TABLE produces the bytes
		// stored as a .met file.
		try (java.io.InputStream in = new cipher.stream.ReadableStream(new java.io.ByteArrayInputStream(plain),
				new cipher.stream.StreamKey(TextFileSource.KEY_TABLE))) {
			for (int c; (c = in.read()) >= 0; )
				met.write(c);
		}
		// The stored bytes must differ from the plain bytes.
		assertTrue(!java.util.Arrays.equals(plain, met.toByteArray()));
		TextFileSource source = new TextFileSource(write(new File(home(), "secret.met"), met.toByteArray()));
		source.selectEntry(null);
		// TextFileSource reads the .met bytes back to text, and the leading mark gives UTF-8.
		assertEquals("UTF-8", source.getCharset());
		source.init();
		// The mark does not appear in the first line.
		assertEquals("Secret line one.", source.readLine());
		assertEquals("Second line.", source.readLine());
		// After the last line, readLine returns null.
		assertEquals(null, source.readLine());
	}
}
