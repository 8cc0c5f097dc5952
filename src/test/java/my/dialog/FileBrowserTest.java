/*
 * Tests the file tab of the main screen on a folder fbtest under external storage, covering
 * opening, sorting, filtering, the long-press menu, copy and paste, new entries, removable-storage
 * grants, the drive chooser and storage tabs. MainActivity keeps its options, clipboard and
 * storage list in statics, so tearDown resets them and setUp calls it first as well. Each test
 * sets any options it needs, then calls start, which launches the app and opens fbtest. It then
 * works the screen through the row, pick, pickAt and press helpers and waits for the list or the
 * files on disk to change. Screens the main screen launches are found afterwards with started, and
 * menu results are fed back with receiveResult.
 */
package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The file tab of the main screen and what it does with local files. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	/**
	 * Recreated in setUp with a.jpg, b.txt, c.zip, d.mp3 and an empty books folder.
	 */
	File dir;
	MainActivity act;

	/** Puts back the statics these tests change (other test classes share the JVM). */
	@After
	public void tearDown() {
		// Resets every static a test here may change, so the order of tests and test classes does
		// not matter.
		DriveChooser.sdCardDirs = null;
		PathUtils.grantedUris.clear();
		MainActivity.previewFlagsV0 = 0;
		MainActivity.fileFilter = 0x2f;
		MainActivity.fileOpt = 0;
		MainActivity.actionMode = false;
		MainActivity.clipboard = null;
		MainActivity.lastDest = null;
		MainActivity.favorites = null;
		MainActivity.showDriveWarn = true;
		MainActivity.currentDir = null;
		MainActivity.remoteInfo = null;
	}

	@Before
	public void setUp() throws Exception {
		// Calling tearDown first also clears statics left behind by another class in the same JVM;
		// fileOpt2 is reset only here.
		tearDown();
		MainActivity.fileOpt2 = 0;
		// the device's storage has room (Robolectric reports 0 free bytes otherwise)
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 900, 900);
		dir = new File(Environment.getExternalStorageDirectory(), "fbtest");
		write(new File(dir, "b.txt"), "bee");
		write(new File(dir, "c.zip"), "zipzip");
		// d.mp3 is written, but the default filter keeps it out of the list until the filter test
		// turns audio on.
		write(new File(dir, "d.mp3"), "mp3!");
		// The 40x30 size is what the medium-tile preview is expected to show as ":40x30".
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "a.jpg"))) {
			bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		new File(dir, "books").mkdirs();
	}

	/** Starts the app from the launcher intent and opens dir in the file tab. */
	void start() throws Exception {
		act = buildMain().get();
		// Waits for the fbtest row in the starting folder, opens it, and waits for both currentDir
		// and the listing to reach it.
		waitFor(() -> MainActivity.fileList != null && shown().contains(dir.getName()));
		row(dir.getName()).performClick();
		waitFor(() -> dir.equals(MainActivity.currentDir) && shown().contains("books"));
	}

	static Dialog dialog() {
		// Returns the latest dialog even if it has been dismissed; callers use it right after the
		// step that opened one.
		return ShadowDialog.getLatestDialog();
	}

	/** Picks the row with this text in the latest list dialog. */
	static void pick(String item) {
		// Matches rows by their text; if nothing matches, the error lists every row, so a renamed
		// string is easy to spot.
		ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (item.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
				lv.performItemClick(null, i, i);
				idle();
				return;
			}
		List<String> items = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) items.add(String.valueOf(lv.getAdapter().getItem(i)));
		throw new AssertionError("no " + item + " in " + items);
	}

	/** Picks rows of the latest list dialog by position (a row view is made for dialogs that read it). */
	static void pickAt(int... positions) {
		ListView lv = find(dialog().getWindow().getDecorView(), ListView.class);
		for (int i : positions)
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		idle();
	}

	static void press(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	String str(int id) {
		return act.getString(id);
	}

	@Test
	public void opensFolderAndFilesInTheirViewers() throws Exception {
		start();
		row("books").performClick();
		waitFor(() -> new File(dir, "books").equals(MainActivity.currentDir) && shown().isEmpty());
		act.findViewById(neo.maruglobal.R.id.goparent).performClick();
		waitFor(() -> dir.equals(MainActivity.currentDir));
		row("b.txt").performClick();
		Intent text = started(TextViewActivity.class);
		assertEquals(new File(dir, "b.txt"), text.getSerializableExtra("file"));
		assertTrue(text.getBooleanExtra("fromMain", false));
		assertTrue(!Robolectric.buildActivity(TextViewActivity.class, text).setup().get().isFinishing());
		row("a.jpg").performClick();
		Intent image = started(ImageViewActivity.class);
		assertEquals(new File(dir, "a.jpg"), image.getSerializableExtra("file"));
		assertTrue(!Robolectric.buildActivity(ImageViewActivity.class, image).setup().get().isFinishing());
	}

	@Test
	public void sortFilterAndPreviewFromTheMenus() throws Exception {
		start();
		// The starting order puts files by name first and the folder last, with d.mp3 left out by
		// the default filter.
		assertEquals("[a.jpg, b.txt, c.zip, books]", shown().toString());
		// the file tab's sort button: size, largest first, then folders before files
		list().sortButton.performClick();
		idle();
		pick(str(neo.maruglobal.R.string.sort_size_dw));
		press(neo.maruglobal.R.id.bg3);
		// After size, largest first, books leads, then a.jpg, then c.zip (6 bytes, "zipzip")
		// before b.txt (3 bytes, "bee").
		waitFor(() -> shown().toString().equals("[books, a.jpg, c.zip, b.txt]"));
		// The chosen sort is expected to be stored in the low byte of previewFlagsV0 as 13.
		assertEquals(13, MainActivity.previewFlagsV0 & 0xff);
		// main menu -> more -> preview: medium tiles show the picture's size under its name
		Intent more = menuMore();
		pick(str(neo.maruglobal.R.string.preview));
		pick(str(neo.maruglobal.R.string.preview_simple_tile2));
		// The medium-tile choice is expected to be stored in bits 24 to 27 as 2.
		assertEquals(2, MainActivity.previewFlagsV0 >> 24 & 0xf);
		waitFor(() -> {
			TextView size = row("a.jpg").findViewById(neo.maruglobal.R.id.size);
			return size.getText().toString().contains(":40x30");
		});
		// main menu -> more -> filter: images off, audio on
		Shadows.shadowOf(act).receiveResult(more, android.app.Activity.RESULT_OK, new Intent().putExtra("action", 10));
		idle();
		pick(str(neo.maruglobal.R.string.extfilter));
		// Toggles rows 1 and 5; the resulting list drops a.jpg and shows d.mp3.
		pickAt(1, 5);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().toString().equals("[books, c.zip, d.mp3, b.txt]"));
	}

	Intent menuMore() throws Exception {
		return menuButton(neo.maruglobal.R.string.ui_more);
	}

	/** Opens the main menu sheet and presses the button with this label; returns the menu's intent. */
	Intent menuButton(int label) throws Exception {
		// showMenu may start other activities first, so intents are skipped until the menu sheet's
		// intent appears.
		act.showMenu(null);
		Intent menu = Shadows.shadowOf(act).getNextStartedActivity();
		while (!V14MenuActivity.class.getName().equals(menu.getComponent().getClassName()))
			menu = Shadows.shadowOf(act).getNextStartedActivity();
		V14MenuActivity sheet = Robolectric.buildActivity(V14MenuActivity.class, menu).setup().get();
		List<View> buttons = new ArrayList<>();
		collect(sheet.getWindow().getDecorView(), buttons);
		for (View b : buttons)
			if (((TextView) b).getText().toString().equals(str(label))) b.performClick();
		// Pressing the labelled button must finish the sheet; its result is then passed back as
		// the system would.
		assertTrue(sheet.isFinishing());
		Shadows.shadowOf(act).receiveResult(menu, Shadows.shadowOf(sheet).getResultCode(), Shadows.shadowOf(sheet).getResultIntent());
		idle();
		return menu;
	}

	/**
	 * Walks the view tree depth first and gathers every Button, so buttons nested in layouts are
	 * found too.
	 */
	static void collect(View v, List<View> out) {
		if (v instanceof android.widget.Button) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Long-presses the row with this name and picks the menu entry. */
	void menu(String name, int item) throws Exception {
		assertTrue(row(name).performLongClick());
		idle();
		pick(str(item));
	}

	static void type(String text) {
		((TextView) dialog().findViewById(neo.maruglobal.R.id.newname)).setText(text);
	}

	/** The next activity the main screen started of this class (null: the next one sent by action). */
	Intent started(Class<?> cls) {
		return started(cls == null ? null : cls.getName());
	}

	Intent started(String cls) {
		// A null class matches only intents without a component, such as the folder picker's.
		// Intents passed over are consumed, and the test fails if none matches.
		for (Intent i; (i = Shadows.shadowOf(act).getNextStartedActivity()) != null;)
			if (cls == null ? i.getComponent() == null : i.getComponent() != null && cls.equals(i.getComponent().getClassName())) return i;
		throw new AssertionError("not started: " + cls);
	}

	@Test
	public void longPressMenuActions() throws Exception {
		// Four sentences, one per line, give the divide and sentence actions something to split.
		write(new File(dir, "n.txt"), "One two.\nThree four.\nFive six.\nSeven eight.");
		start();
		// Adding a shortcut stores "name\tpath" in favorites and relabels the previous button as
		// shortcut.
		menu("books", neo.maruglobal.R.string.shortcut_add2);
		press(neo.maruglobal.R.id.bg3);
		assertEquals("books\t" + new File(dir, "books").getAbsolutePath(), MainActivity.favorites);
		assertEquals(str(neo.maruglobal.R.string.shortcut), list().previousButton.getText().toString());
		menu("c.zip", neo.maruglobal.R.string.showstructure);
		assertEquals(new File(dir, "c.zip"), started(StructureActivity.class).getSerializableExtra("file"));
		menu("b.txt", neo.maruglobal.R.string.renamefile);
		// Only the base name is typed; the extension is kept, so b.txt becomes e.txt.
		type("e");
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("e.txt") && !shown().contains("b.txt"));
		assertEquals("bee", read(new File(dir, "e.txt")));
		menu("a.jpg", neo.maruglobal.R.string.deletefile);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> !new File(dir, "a.jpg").exists() && !shown().contains("a.jpg"));
		String part = str(neo.maruglobal.R.string.divide);
		menu("n.txt", neo.maruglobal.R.string.divide_file);
		pick(str(neo.maruglobal.R.string.divide2));
		// This split gives n-<divide>01.txt with the first three lines and n-<divide>02.txt with
		// the last one.
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> new File(dir, "n-" + part + "02.txt").exists() && shown().contains("n-" + part + "02.txt"));
		assertEquals("One two.\nThree four.\nFive six.", read(new File(dir, "n-" + part + "01.txt")));
		assertEquals("Seven eight.", read(new File(dir, "n-" + part + "02.txt")));
		String sentences = str(neo.maruglobal.R.string.reorganize2);
		menu("n.txt", neo.maruglobal.R.string.sentence);
		// With addspace pressed, each sentence ends in a space before the line break, as in "One
		// two. \n".
		press(neo.maruglobal.R.id.addspace);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("n-" + sentences + ".txt"));
		assertTrue(read(new File(dir, "n-" + sentences + ".txt")).startsWith("One two. \nThree four. \n"));
		menu("n.txt", neo.maruglobal.R.string.edittext);
		Intent edit = started(TextViewActivity.class);
		assertEquals(new File(dir, "n.txt"), edit.getSerializableExtra("file"));
		assertTrue(edit.getBooleanExtra("edit", false));
	}

	/** Waits for a dialog whose yes button reads this text. */
	static void waitForDialog(String yes) throws Exception {
		waitFor(() -> {
			Dialog d = dialog();
			TextView t = d == null || !d.isShowing() ? null : d.findViewById(neo.maruglobal.R.id.yes);
			return t != null && yes.equals(t.getText().toString());
		});
	}

	@Test
	public void multiSelectCopyPasteAndBatchDelete() throws Exception {
		// With this fileOpt, the copy entry of the long-press menu starts a selection: clicking
		// c.zip adds it, and the action button takes the copy label.
		MainActivity.fileOpt = 4;
		start();
		File books = new File(dir, "books");
		menu("b.txt", neo.maruglobal.R.string.movefile4);
		row("c.zip").performClick();
		TextView action = (TextView) list().deleteAllButton;
		assertEquals(str(neo.maruglobal.R.string.movefile4), action.getText().toString());
		action.performClick();
		idle();
		press(neo.maruglobal.R.id.bg3);
		// Both selected files, b.txt and c.zip, are held on the clipboard until they are pasted.
		assertEquals(2, MainActivity.clipboard.fileList.size());
		row("books").performClick();
		waitFor(() -> books.equals(MainActivity.currentDir) && list().pasteButton.isShown());
		list().pasteButton.performClick();
		waitForDialog(str(neo.maruglobal.R.string.execute));
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("b.txt") && shown().contains("c.zip"));
		assertEquals("zipzip", read(new File(books, "c.zip")));
		// Paste copies: c.zip is now in books and still in fbtest.
		assertTrue(new File(dir, "c.zip").exists());
		// The delete entry starts a new selection in books; b.txt joins it, and the action button
		// now reads delete.
		menu("c.zip", neo.maruglobal.R.string.deletefile);
		row("b.txt").performClick();
		assertEquals(str(neo.maruglobal.R.string.delete), action.getText().toString());
		action.performClick();
		idle();
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().isEmpty());
		assertEquals(0, books.list().length);
	}

	@Test
	public void directCopyAsksBeforeOverwritingAndACopyInPlaceAsksForANewName() throws Exception {
		File books = new File(dir, "books");
		write(new File(books, "b.txt"), "old");
		// lastDest gives the copy dialog a direct target; bg4 copies there at once, and the b.txt
		// already in books triggers the overwrite question.
		MainActivity.lastDest = books.getAbsolutePath();
		start();
		menu("b.txt", neo.maruglobal.R.string.movefile4);
		press(neo.maruglobal.R.id.bg4);
		waitForDialog(str(neo.maruglobal.R.string.overwrite));
		// Nothing is written before the overwrite is confirmed, so the old content is still there.
		assertEquals("old", read(new File(books, "b.txt")));
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> books.equals(MainActivity.currentDir) && "bee".equals(read(new File(books, "b.txt"))));
		// copy, then paste into the same folder: a new name is asked for and checked
		menu("b.txt", neo.maruglobal.R.string.movefile4);
		press(neo.maruglobal.R.id.bg3);
		list().pasteButton.performClick();
		waitForDialog(str(neo.maruglobal.R.string.execute));
		// Taken before pressing, since the same dialog stays open and shows the warning when the
		// copy would keep the name b.txt in its own folder.
		TextView warn = dialog().findViewById(neo.maruglobal.R.id.warntext);
		press(neo.maruglobal.R.id.bg3);
		assertEquals(str(neo.maruglobal.R.string.invalidfile3), warn.getText().toString());
		// Typing c2 keeps the extension, so the copy is saved as c2.txt.
		type("c2");
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("c2.txt"));
		assertEquals("bee", read(new File(books, "c2.txt")));
	}

	/** A direct copy larger than the free space is warned of, and no waiting dialog is left open. */
	@Test
	public void aCopyWithNoFreeSpaceIsWarnedOf() throws Exception {
		MainActivity.lastDest = new File(dir, "books").getAbsolutePath();
		start();
		// Free space drops to zero only after start, so the copy below is the first step that
		// meets the shortage.
		org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
		menu("b.txt", neo.maruglobal.R.string.movefile4);
		press(neo.maruglobal.R.id.bg4);
		waitFor(() -> dialog().isShowing() && str(neo.maruglobal.R.string.warning).equals(((TextView) dialog().findViewById(neo.maruglobal.R.id.alertTitle)).getText().toString()));
		// The waiting dialog is the one with a txt view; no such dialog may still be showing.
		for (Dialog d : ShadowDialog.getShownDialogs())
			assertTrue(!d.isShowing() || d.findViewById(neo.maruglobal.R.id.txt) == null);
	}

	@Test
	public void newFolderAndNewFileFromTheAddRow() throws Exception {
		// With this fileOpt, the list ends with an add row, whose name shown() reports as null.
		MainActivity.fileOpt = 0x4000;
		start();
		assertEquals(null, shown().get(shown().size() - 1));
		row(str(neo.maruglobal.R.string.addfile2)).performClick();
		idle();
		pick(str(neo.maruglobal.R.string.afolder));
		TextView warn = dialog().findViewById(neo.maruglobal.R.id.warntext);
		// Each name holds a forbidden character or is only a space, and each must leave the dialog
		// open with the invalid-folder warning.
		for (String bad : new String[] {"a|b", "a?", "a*", "a<", "a\"", "a:", "a>", "a/b", " "}) {
			type(bad);
			press(neo.maruglobal.R.id.bg3);
			assertEquals(bad, str(neo.maruglobal.R.string.invalidfolder), warn.getText().toString());
		}
		type("books");
		press(neo.maruglobal.R.id.bg3);
		// A name already used in the folder gets its own warning.
		assertEquals(str(neo.maruglobal.R.string.invalidfolder3), warn.getText().toString());
		type("new");
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("new"));
		assertTrue(new File(dir, "new").isDirectory());
		row(str(neo.maruglobal.R.string.addfile2)).performClick();
		idle();
		pick(str(neo.maruglobal.R.string.addfile2));
		type("memo");
		// continue_edit makes the new file open in the editor once it is created.
		press(neo.maruglobal.R.id.continue_edit);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("memo.txt"));
		Intent edit = started(TextViewActivity.class);
		assertEquals(new File(dir, "memo.txt"), edit.getSerializableExtra("file"));
		assertTrue(edit.getBooleanExtra("edit", false));
	}

	/** The system's grant check: a folder tree's access can be kept only after the picker granted it. */
	@Implements(ContentResolver.class)
	public static class ShadowGrants extends ShadowContentResolver {
		static final Set<Uri> picked = new HashSet<>();

		@Implementation
		protected void takePersistableUriPermission(Uri uri, int flags) {
			if (!picked.contains(uri)) throw new SecurityException("No persistable permission grants found for " + uri);
			super.takePersistableUriPermission(uri, flags);
		}
	}

	@Test
	@Config(shadows = ShadowGrants.class)
	public void deleteOnRemovableStorageAsksForTheFolderGrant() throws Exception {
		start();
		// a card the app found (no volume can be made on the host), and the storage menu's delete of a file on it
		DriveChooser.sdCardDirs = java.util.Collections.singletonList(dir);
		DialogUtils.deleteOnVolume(act, new File(dir, "b.txt"), 1, null);
		assertEquals(str(neo.maruglobal.R.string.needperm2), ((TextView) dialog().findViewById(neo.maruglobal.R.id.desc)).getText().toString());
		press(neo.maruglobal.R.id.bg3);
		// The folder picker is an action intent without a component, so it is found with a null
		// class.
		Intent pick = started((String) null);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
		Uri tree = PathUtils.buildTreeUri(dir.getName());
		// Adding the tree to picked before the result arrives is what lets
		// takePersistableUriPermission succeed.
		ShadowGrants.picked.add(tree);
		Shadows.shadowOf(act).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(tree));
		idle();
		assertTrue(PathUtils.grantedUris.containsKey(tree));
		// The toast's {0} is filled in with the folder name.
		assertEquals(str(neo.maruglobal.R.string.addwritable).replace("{0}", dir.getName()), ShadowToast.getTextOfLatestToast());
		// the delete goes on: its question now names the file
		assertTrue(((TextView) dialog().findViewById(neo.maruglobal.R.id.desc)).getText().toString().contains("b.txt"));
	}

	@Test
	public void driveChooserStartsAnInstalledCloudAppAndExplainsAMissingOne() throws Exception {
		MainActivity.showDriveWarn = true;
		String proxy = "com.google.android.apps.docs.app.NewMainProxyActivity";
		// Registers this activity so the chooser finds a Drive app installed; no Dropbox app is
		// registered, so entry 2 ends with dropbox_error.
		Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addActivityIfNotPresent(new android.content.ComponentName("com.google.android.apps.docs", proxy));
		start();
		menuButton(neo.maruglobal.R.string.ui_drives);
		pick(str(neo.maruglobal.R.string.shortcut2));
		pickAt(1);
		// Unchecking show-again before going on is what sets showDriveWarn to false.
		press(neo.maruglobal.R.id.showagain);
		press(neo.maruglobal.R.id.bg3);
		Intent drive = started(proxy);
		assertEquals("http://drive.google.com/", drive.getDataString());
		assertEquals(false, MainActivity.showDriveWarn);
		menuButton(neo.maruglobal.R.string.ui_drives);
		pick(str(neo.maruglobal.R.string.shortcut2));
		pickAt(2);
		assertEquals(str(neo.maruglobal.R.string.dropbox_error), ((TextView) dialog().findViewById(neo.maruglobal.R.id.desc)).getText().toString());
		// peek leaves the queue alone; whatever was started last must not target the Dropbox app.
		Intent last = Shadows.shadowOf(act).peekNextStartedActivity();
		assertTrue(last == null || last.getComponent() == null || !last.getComponent().getPackageName().equals("com.dropbox.android"));
	}

	/** The storage strip's labels, in order. */
	List<String> tabs() {
		ViewGroup strip = act.findViewById(neo.maruglobal.R.id.storages);
		List<String> out = new ArrayList<>();
		// Reads each child's label in order, so the local tab comes first and the remote ones
		// follow as listed in remoteInfo.
		for (int i = 0; i < strip.getChildCount(); i++) out.add(((TextView) strip.getChildAt(i)).getText().toString());
		return out;
	}

	@Test
	public void storageTabsOpenMoveAndAddAStorage() throws Exception {
		String rs = my.dropbox.StorageConstants.recordSeparator;
		// Two storages, one per line, each given as a name, a tab, then fields joined by
		// recordSeparator; the tabs show them as f and s after the local tab.
		MainActivity.remoteInfo = "f\tftp://127.0.0.1:21/" + rs + "u" + rs + "p" + rs + "true" + rs + "UTF-8" + rs + "/\n"
				+ "s\tssh://127.0.0.1:22/" + rs + "u" + rs + "p" + rs + "-" + rs + "-" + rs + "/";
		start();
		assertEquals("[" + str(neo.maruglobal.R.string.storage_local) + ", f, s]", tabs().toString());
		tab(act, str(neo.maruglobal.R.string.storage_local)).performClick();
		waitFor(() -> Environment.getExternalStorageDirectory().equals(MainActivity.currentDir) && shown().contains(dir.getName()));
		assertTrue(tab(act, "f").performLongClick());
		pick(str(neo.maruglobal.R.string.moveright));
		// Moving f to the right rewrites remoteInfo, so s now comes first in it.
		assertTrue(MainActivity.remoteInfo.startsWith("s\t"));
		assertEquals("[" + str(neo.maruglobal.R.string.storage_local) + ", s, f]", tabs().toString());
		menuButton(neo.maruglobal.R.string.ui_drives);
		pick(str(neo.maruglobal.R.string.addftp));
		started(my.dropbox.AddFtpActivity.class);
	}

	@Test
	public void sortCodesOrderFoldersNamesDatesSizesAndTypes() throws Exception {
		File sort = new File(dir, "sort");
		new File(sort, "m").mkdirs();
		// Sizes of 5, 1 and 3 bytes and modification times of 3000, 2000 and 1000 s make each
		// order distinct; m is the only folder.
		String[][] files = {{"b2.txt", "12345", "3000"}, {"b10.txt", "1", "1000"}, {"a.jpg", "123", "2000"}};
		for (String[] f : files) {
			write(new File(sort, f[0]), f[1]);
			new File(sort, f[0]).setLastModified(Long.parseLong(f[2]) * 1000);
		}
		// Traced from the data: 0 puts b2.txt before b10.txt and the folder last, while 3 gives
		// b2.txt, a.jpg, b10.txt, following the times 3000, 2000 and 1000 s.
		String[][] expected = {
				{"0", "[a.jpg, b2.txt, b10.txt, m]"}, {"6", "[m, a.jpg, b2.txt, b10.txt]"},
				{"1", "[b10.txt, b2.txt, a.jpg, m]"}, {"3", "[b2.txt, a.jpg, b10.txt, m]"},
				{"12", "[m, b10.txt, a.jpg, b2.txt]"}, {"8", "[a.jpg, b2.txt, b10.txt, m]"},
				{"15", "[m, b10.txt, b2.txt, a.jpg]"}};
		for (String[] e : expected) {
			MainActivity.previewFlagsV0 = Integer.parseInt(e[0]);
			List<File> list = new ArrayList<>(java.util.Arrays.asList(sort.listFiles()));
			// A new comparator is made after each code is set, one per case.
			java.util.Collections.sort(list, FileBrowserFragment.createSortComparator());
			List<String> names = new ArrayList<>();
			for (File f : list) names.add(f.getName());
			assertEquals("sort " + e[0], e[1], names.toString());
		}
	}
}
