package my.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J4-J10: the file tab of the main screen and what it does with local files. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	File dir;
	MainActivity act;

	@Before
	public void setUp() throws Exception {
		MainActivity.currentDir = null;
		MainActivity.previewFlagsV0 = 0;
		MainActivity.fileFilter = 0x2f;
		MainActivity.fileOpt = 0;
		MainActivity.fileOpt2 = 0;
		MainActivity.actionMode = false;
		MainActivity.clipboard = null;
		MainActivity.lastDest = null;
		MainActivity.favorites = null;
		dir = new File(Environment.getExternalStorageDirectory(), "fbtest");
		write(new File(dir, "b.txt"), "bee");
		write(new File(dir, "c.zip"), "zipzip");
		write(new File(dir, "d.mp3"), "mp3!");
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "a.jpg"))) {
			bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		new File(dir, "sub").mkdirs();
	}

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(text.getBytes("UTF-8"));
		}
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (background tasks post back to it). */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 150; i++) {
			idle();
			if (cond.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	FilesystemFragmentV21 list() {
		return (FilesystemFragmentV21) MainActivity.fileList;
	}

	/** The names the file list shows, in order. */
	List<String> shown() {
		List<String> out = new ArrayList<>();
		for (FileEntry e : list().entries)
			out.add(e.get() == null ? null : e.get().getName());
		return out;
	}

	/** Starts the app from the launcher intent and opens dir in the file tab. */
	void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		waitFor(() -> MainActivity.fileList != null && list().entries.size() > 0);
		list().openFile(dir);
		waitFor(() -> dir.equals(MainActivity.currentDir) && shown().contains("sub"));
	}

	/** The row view of the file list showing this name. */
	View row(String name) throws Exception {
		final View[] found = new View[1];
		waitFor(() -> {
			ViewGroup rv = list().recyclerView;
			rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			rv.layout(0, 0, 480, 2000);
			for (int i = 0; i < rv.getChildCount(); i++) {
				TextView label = rv.getChildAt(i).findViewById(neo.maruglobal.R.id.label);
				if (label != null && name.equals(label.getText().toString())) found[0] = rv.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks the row with this text in the latest list dialog. */
	static void pick(String item) {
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

	@SuppressWarnings("unchecked")
	static <T> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	String str(int id) {
		return act.getString(id);
	}

	@Test
	public void j4_opensFolderAndFilesInTheirViewers() throws Exception {
		start();
		row("sub").performClick();
		waitFor(() -> new File(dir, "sub").equals(MainActivity.currentDir));
		list().openFile(dir);
		waitFor(() -> dir.equals(MainActivity.currentDir));
		row("b.txt").performClick();
		Intent sent = Shadows.shadowOf(act).getNextStartedActivity();
		while (sent != null && !sent.hasExtra("file")) sent = Shadows.shadowOf(act).getNextStartedActivity();
		assertNotNull(sent);
		assertEquals(TextViewActivity.class.getName(), sent.getComponent().getClassName());
		assertEquals(new File(dir, "b.txt"), sent.getSerializableExtra("file"));
		assertTrue(sent.getBooleanExtra("fromMain", false));
		TextViewActivity text = Robolectric.buildActivity(TextViewActivity.class, sent).setup().get();
		idle();
		System.out.println("TEXT finishing=" + text.isFinishing());
		row("a.jpg").performClick();
		waitFor(() -> {
			Intent i = Shadows.shadowOf(act).getNextStartedActivity();
			found = i != null && i.hasExtra("file") ? i : null;
			return found != null;
		});
		assertEquals(ImageViewActivity.class.getName(), found.getComponent().getClassName());
		assertEquals(new File(dir, "a.jpg"), found.getSerializableExtra("file"));
		ImageViewActivity image = Robolectric.buildActivity(ImageViewActivity.class, found).setup().get();
		idle();
		System.out.println("IMAGE finishing=" + image.isFinishing());
	}
	Intent found;

	@Test
	public void j5_sortFilterAndPreviewFromTheMenus() throws Exception {
		start();
		assertEquals("[a.jpg, b.txt, c.zip, sub]", shown().toString());
		// the file tab's sort button: size, largest first, then folders before files
		list().sortButton.performClick();
		idle();
		pick(str(neo.maruglobal.R.string.sort_size_dw));
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().toString().equals("[sub, a.jpg, c.zip, b.txt]"));
		assertEquals(13, MainActivity.previewFlagsV0 & 0xff);
		// main menu -> more -> preview: medium tiles show the picture's size under its name
		Intent more = menuMore();
		pick(str(neo.maruglobal.R.string.preview));
		pick(str(neo.maruglobal.R.string.preview_simple_tile2));
		assertEquals(2, MainActivity.previewFlagsV0 >> 24 & 0xf);
		waitFor(() -> {
			TextView size = row("a.jpg").findViewById(neo.maruglobal.R.id.size);
			return size.getText().toString().contains(":40x30");
		});
		// main menu -> more -> filter: images off, audio on
		Shadows.shadowOf(act).receiveResult(more, android.app.Activity.RESULT_OK, new Intent().putExtra("action", 10));
		idle();
		pick(str(neo.maruglobal.R.string.extfilter));
		pickAt(1, 5);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().toString().equals("[sub, c.zip, d.mp3, b.txt]"));
	}

	/** Opens the main menu sheet and presses its "more" button; returns the menu's intent. */
	Intent menuMore() throws Exception {
		act.showMenu(null);
		Intent menu = Shadows.shadowOf(act).getNextStartedActivity();
		while (!V14MenuActivity.class.getName().equals(menu.getComponent().getClassName()))
			menu = Shadows.shadowOf(act).getNextStartedActivity();
		V14MenuActivity sheet = Robolectric.buildActivity(V14MenuActivity.class, menu).setup().get();
		List<View> buttons = new ArrayList<>();
		collect(sheet.getWindow().getDecorView(), buttons);
		for (View b : buttons)
			if (((TextView) b).getText().toString().equals(str(neo.maruglobal.R.string.ui_more))) b.performClick();
		assertTrue(sheet.isFinishing());
		Shadows.shadowOf(act).receiveResult(menu, Shadows.shadowOf(sheet).getResultCode(), Shadows.shadowOf(sheet).getResultIntent());
		idle();
		return menu;
	}

	static void collect(View v, List<View> out) {
		if (v instanceof android.widget.Button) out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Long-presses the row with this name and picks the menu entry. */
	void menu(String name, int item) throws Exception {
		View r = row(name);
		System.out.println("ROW " + name + " pos=" + list().recyclerView.getChildAdapterPosition(r) + " shown=" + shown());
		assertTrue(r.performLongClick());
		idle();
		pick(str(item));
	}

	static void type(String text) {
		((TextView) dialog().findViewById(neo.maruglobal.R.id.newname)).setText(text);
	}

	Intent started(Class<?> cls) {
		for (Intent i; (i = Shadows.shadowOf(act).getNextStartedActivity()) != null;)
			if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) return i;
		throw new AssertionError("not started: " + cls);
	}

	@Test
	public void j6_longPressMenuActions() throws Exception {
		write(new File(dir, "n.txt"), "One two.\nThree four.\nFive six.\nSeven eight.");
		start();
		menu("sub", neo.maruglobal.R.string.shortcut_add2);
		press(neo.maruglobal.R.id.bg3);
		assertEquals("sub\t" + new File(dir, "sub").getAbsolutePath(), MainActivity.favorites);
		assertEquals(str(neo.maruglobal.R.string.shortcut), list().previousButton.getText().toString());
		menu("c.zip", neo.maruglobal.R.string.showstructure);
		assertEquals(new File(dir, "c.zip"), started(StructureActivity.class).getSerializableExtra("file"));
		menu("b.txt", neo.maruglobal.R.string.renamefile);
		type("e");
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("e.txt") && !shown().contains("b.txt"));
		assertEquals("bee", new String(java.nio.file.Files.readAllBytes(new File(dir, "e.txt").toPath()), "UTF-8"));
		menu("a.jpg", neo.maruglobal.R.string.deletefile);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> !new File(dir, "a.jpg").exists() && !shown().contains("a.jpg"));
		String part = str(neo.maruglobal.R.string.divide);
		menu("n.txt", neo.maruglobal.R.string.divide_file);
		pick(str(neo.maruglobal.R.string.divide2));
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> new File(dir, "n-" + part + "02.txt").exists() && shown().contains("n-" + part + "02.txt"));
		assertEquals("One two.\nThree four.", read(new File(dir, "n-" + part + "01.txt")));
		String sentences = str(neo.maruglobal.R.string.reorganize2);
		menu("n.txt", neo.maruglobal.R.string.sentence);
		press(neo.maruglobal.R.id.bg3);
		waitFor(() -> shown().contains("n-" + sentences + ".txt"));
		System.out.println("SENT=[" + read(new File(dir, "n-" + sentences + ".txt")) + "]");
		menu("n.txt", neo.maruglobal.R.string.edittext);
		Intent edit = started(TextViewActivity.class);
		assertEquals(new File(dir, "n.txt"), edit.getSerializableExtra("file"));
		assertTrue(edit.getBooleanExtra("edit", false));
	}

	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}
}
