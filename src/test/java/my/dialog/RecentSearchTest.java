package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import neo.maruglobal.R;
import org.apache.commons.compress.archivers.sevenz.SevenZMethod;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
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

/** Recent files, bookmarks, search, backup/restore and maintenance. */
@RunWith(RobolectricTestRunner.class)
public class RecentSearchTest {
	SharedPreferences sp;

	@Before
	public void fresh() {
		sp = RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		sp.edit().clear().commit();
		MainActivity.lastFiles = null;
		MainActivity.currentDir = null;
		MainActivity.homeDir = null;
		MainActivity.backupFlags = 2 | 0x4000 | 0x8000; // first-run help, arrow and search guides seen
		MainActivity.guideFlags = 3;
		MainActivity.shownGuides = 1;
		MainActivity.ratingDone = true;
		MainActivity.pagingMode = 4; // arrow buttons
		MainActivity.showBookmark = true;
		MainActivity.searchFolder = null;
		MainActivity.searchFlags = 0;
		MainActivity.actionMode = false;
		MainActivity.fileOpt = 0;
		MainActivity.viewerMode = 0;
		MainActivity.fileOpt2 = 0;
		DriveChooser.sdCardDirs = null;
		ReadStateManager.states.clear();
		controllers.clear();
		MainActivity.loadSettings(sp); // home folder of this test
		MainActivity.saveSettings(RuntimeEnvironment.getApplication()); // not a first run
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
	static void close(Activity a, Activity caller) throws Exception {
		assertTrue(a.isFinishing());
		controllers.remove(a).pause().stop().destroy();
		ShadowActivity s = Shadows.shadowOf(a);
		Shadows.shadowOf(caller).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
		settle();
	}

	static MainActivity main() throws Exception {
		return start(launchIntent());
	}

	static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		ShadowActivity.IntentForResult next = Shadows.shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.intent.getComponent().getClassName());
		return start(next.intent);
	}

	/** The row (or button) showing text, in the given view. */
	static View row(View in, String text) {
		View v = find(in, text);
		assertNotNull(text + " not shown in " + texts(in, new ArrayList<>()), v);
		while (!v.hasOnClickListeners() && !v.isLongClickable() && v.getParent() instanceof View)
			v = (View) v.getParent();
		return v;
	}

	static void click(View in, String text) throws Exception {
		assertTrue(row(in, text).performClick());
		settle();
	}

	static void longClick(View in, String text) throws Exception {
		assertTrue(row(in, text).performLongClick());
		settle();
	}

	/** Picks an entry of the choice dialog on top. */
	static void choose(int position) throws Exception {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		list.performItemClick(null, position, position);
		settle();
	}

	/** Presses the yes button of the dialog on top. */
	static void confirm() throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.bg3).performClick();
		settle();
	}

	/** Taps the title of the main screen's tab 1 (recent) or 2 (search). */
	static View tab(MainActivity main, int position) throws Exception {
		click(main.findViewById(R.id.tabs), main.getString(position == 1 ? R.string.tab_recent : R.string.tab_search));
		assertEquals(position, MainActivity.pager.getCurrentItem());
		return ((Fragment) (position == 1 ? MainActivity.bookmarkFragment : MainActivity.fileFragment)).getView();
	}

	/** The texts a dialog shows. */
	static List<String> dialogTexts() {
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
	}

	static void back(TextViewActivity viewer, Activity caller) throws Exception {
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		close(viewer, caller);
	}

	/** The main menu's button with this text; the menu hands its action back to the main screen. */
	static void menu(MainActivity main, int text) throws Exception {
		main.showMenu(null);
		V14MenuActivity menu = next(main, V14MenuActivity.class);
		click(menu.getWindow().getDecorView(), main.getString(text));
		close(menu, main);
	}

	@Test
	public void recentListsOpenedFilesNewestFirstAndReopensAtTheSavedPage() throws Exception {
		write(new File(home(), "r18a.txt"), lines("Line", 300));
		write(new File(home(), "r18b.txt"), lines("Line", 300));
		MainActivity main = main();
		click(main.getWindow().getDecorView(), "r18a.txt");
		TextViewActivity viewer = next(main, TextViewActivity.class);
		viewer.nextButton.performClick();
		settle();
		viewer.nextButton.performClick();
		settle();
		assertEquals(2, viewer.textView.currentPage);
		back(viewer, main);
		click(main.getWindow().getDecorView(), "r18b.txt");
		back(next(main, TextViewActivity.class), main);

		View recent = tab(main, 1);
		List<String> shown = texts(recent, new ArrayList<>());
		assertTrue(shown.toString(), shown.indexOf("r18b.txt") >= 0 && shown.indexOf("r18b.txt") < shown.indexOf("r18a.txt"));
		click(recent, "r18a.txt");
		viewer = next(main, TextViewActivity.class);
		assertEquals(2, viewer.textView.currentPage);
	}

	@Test
	public void excludeTrimAndRevealRecentFiles() throws Exception {
		File x = write(new File(home(), "r19/x.txt"), lines("Line", 30));
		File y = write(new File(home(), "r19/y.txt"), lines("Line", 10));
		File z = write(new File(home(), "r19/z.txt"), lines("Line", 10));
		sp.edit().putString("lastfiles", x + "\t5\t-\t40%\n" + y + "\t0\t-\t100%\n" + z + "\t0\t-\t10%").commit();
		MainActivity main = main();
		View recent = tab(main, 1);
		assertEquals(ReadStateManager.stateColor(1), ((TextView) find(recent, "x.txt")).getCurrentTextColor()); // being read
		assertEquals(ReadStateManager.stateColor(2), ((TextView) find(recent, "y.txt")).getCurrentTextColor()); // read through
		longClick(recent, "x.txt");
		choose(1); // exclude from the list
		confirm();
		assertEquals(y + "\t0\t-\t100%\n" + z + "\t0\t-\t10%", MainActivity.lastFiles);
		assertTrue(x.exists());

		y.delete();
		longClick(recent, "y.txt");
		choose(2); // trim missing files
		assertTrue(dialogTexts().toString(), dialogTexts().contains(main.getString(R.string.trimlist_desc2).replace("{0}", "1").replace("{1}", "1")));
		confirm();
		assertEquals(z + "\t0\t-\t10%", MainActivity.lastFiles);
		assertNull(find(recent, "y.txt"));

		longClick(recent, "z.txt");
		choose(4); // go to the folder
		assertEquals(0, MainActivity.pager.getCurrentItem());
		assertEquals(z.getParentFile(), MainActivity.currentDir);
	}

	@Test
	public void nameAndDeleteABookmarkRow() throws Exception {
		File a = write(new File(home(), "r20/a.txt"), lines("Line", 50));
		sp.edit().putString("lastfiles", a + "\t0\t-\t10%").putString("bm-txt-" + a, ",1,0 Line 0. It has").commit();
		MainActivity main = main();
		View recent = tab(main, 1);
		MainActivity.fileOpt = 4; // in select mode a tap on the bookmark row leaves it out of the delete
		longClick(recent, "a.txt");
		choose(3); // select to delete
		click(recent, "Line 0. It has");
		main.deletefile(null);
		settle();
		assertTrue(dialogTexts().toString(), dialogTexts().toString().contains("a.txt"));
		ShadowDialog.getLatestDialog().dismiss();
		main.cnl(null);
		MainActivity.fileOpt = 0;
		longClick(recent, "Line 0. It has");
		choose(0); // name it
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.newname)).setText("intro");
		confirm();
		assertEquals("intro,1,0 Line 0. It has", sp.getString("bm-txt-" + a, null));
		longClick(recent, "intro");
		choose(1); // delete it
		confirm();
		assertNull(sp.getString("bm-txt-" + a, null));
		assertNull(find(recent, "intro"));
	}

	/** A RAR 4 archive holding one stored (uncompressed) file. */
	static void rar(File f, String name, byte[] data) throws Exception {
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(data);
		java.nio.ByteBuffer h = java.nio.ByteBuffer.allocate(32 + name.length()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		h.putShort((short) 0).put((byte) 0x74).putShort((short) 0x8000).putShort((short) (32 + name.length()));
		h.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue()).putInt(0x21000000);
		h.put((byte) 20).put((byte) 0x30).putShort((short) name.length()).putInt(0x20).put(name.getBytes("UTF-8"));
		byte[] main = {0, 0, 0x73, 0, 0, 13, 0, 0, 0, 0, 0, 0, 0};
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[] {0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0});
			for (byte[] b : new byte[][] {main, h.array()}) {
				crc.reset();
				crc.update(b, 2, b.length - 2);
				b[0] = (byte) crc.getValue();
				b[1] = (byte) (crc.getValue() >> 8);
				out.write(b);
			}
			out.write(data);
		}
	}

	static byte[] png() {
		android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		bm.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/** Picks the mode, types the query and presses the search button; gives the labels of the result rows. */
	static List<String> search(View tab, int mode, String query) throws Exception {
		SearchFragment sf = MainActivity.fileFragment;
		sf.conditionSpinner.setSelection(mode);
		settle();
		((EditText) tab.findViewById(R.id.searchtext)).setText(query);
		tab.findViewById(R.id.research).performClick();
		for (int i = 0; i < 50 && sf.searching; i++)
			settle();
		settle();
		List<String> rows = new ArrayList<>();
		for (FileEntry e : sf.displayItems)
			rows.add(e.getLabel().toString());
		return rows;
	}

	@Test
	public void searchByNameContentAndImageIntoArchives() throws Exception {
		File dir = new File(home(), "r21");
		write(new File(dir, "apple.txt"), "the quick brown fox\n");
		write(new File(dir, "banana.txt"), "lazy dog\n");
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "pack.zip")))) {
			z.putNextEntry(new ZipEntry("inner/cherry.txt"));
			z.write("a fox in a box\n".getBytes("UTF-8"));
			z.putNextEntry(new ZipEntry("photo1.png"));
			z.write(png());
		}
		rar(new File(dir, "pack.rar"), "date.txt", "fox hole\n".getBytes("UTF-8"));
		try (SevenZOutputFile z = new SevenZOutputFile(new File(dir, "pack.7z"))) {
			z.setContentCompression(SevenZMethod.COPY);
			z.putArchiveEntry(z.createArchiveEntry(new File(dir, "apple.txt"), "elder.txt"));
			z.write("red fox\n".getBytes("UTF-8"));
			z.closeArchiveEntry();
		}
		try (FileOutputStream out = new FileOutputStream(new File(dir, "photo2.png"))) {
			out.write(png());
		}
		// the search folder and the "search archives too" option are saved settings
		sp.edit().putString("searchFolder", dir.getAbsolutePath()).putInt("searchFlags", 0x100000).commit();
		MainActivity main = main();
		View tab = tab(main, 2);
		List<String> rows = search(tab, 0, "apple");
		assertTrue(rows.toString(), rows.contains("apple.txt") && !rows.contains("banana.txt"));
		for (String archive : new String[] {"pack.zip", "pack.rar"}) // each archive searched is closed again
			for (File fd : new File("/proc/self/fd").listFiles())
				assertFalse(archive, new File(dir, archive).getCanonicalFile().equals(fd.getCanonicalFile()));
		rows = search(tab, 1, "fox");
		for (String hit : new String[] {"the quick brown fox", "a fox in a box", "fox hole", "red fox"})
			assertTrue(rows.toString(), rows.contains(hit));
		assertTrue(search(tab, 1, "zebra").isEmpty());
		rows = search(tab, 2, "photo");
		assertTrue(rows.toString(), rows.contains("photo1.png") && rows.contains("photo2.png"));
	}

	@Test
	public void backupOnLeavingThenRestoreOnAFreshApp() throws Exception {
		File a = write(new File(home(), "r49/a.txt"), lines("Line", 10));
		File card1 = new File(home(), "card1"), card2 = new File(home(), "card2");
		write(new File(card2, "b.txt"), lines("Line", 10)); // the card's book, seen under another mount path
		DriveChooser.sdCardDirs = java.util.Collections.singletonList(card1);
		String records = a + "\t3\t-\t30%\n" + card1 + "/b.txt\t1\t-\t5%";
		sp.edit().putString("lastfiles", records).putInt("viewerMode", 2).putInt("fileOpt2", 0x80).commit();
		MainActivity main = main();
		main.onBackPressed(); // with "autobackup" on, leaving the app writes the backup
		controllers.remove(main).pause().stop().destroy();
		assertEquals(1, ActivityBinder.listBackupFiles().size());

		fresh();
		DriveChooser.sdCardDirs = java.util.Collections.singletonList(card2);
		MainActivity.viewerMode = 0;
		main = main();
		assertNull(MainActivity.lastFiles);
		menu(main, R.string.restore);
		choose(2); // restore settings and history
		assertTrue(dialogTexts().toString(), dialogTexts().toString().contains(main.getString(R.string.backuver) + ": 3.0"));
		ShadowDialog.getLatestDialog().findViewById(R.id.showagain).performClick(); // memory card records too
		confirm();
		confirm(); // restart
		MainActivity again = next(main, MainActivity.class);
		assertEquals(records + "\n" + card2 + "/b.txt\t1\t-\t5%", MainActivity.lastFiles);
		assertEquals(2, MainActivity.viewerMode);
		List<String> shown = texts(tab(again, 1), new ArrayList<>());
		assertTrue(shown.toString(), shown.contains("a.txt") && shown.contains("b.txt"));
	}

	@Test
	public void leavingAViewerStartedFromOutsideEmptiesTheCache() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		write(new File(c.getCacheDir(), "old.zip/page1.jpg"), "x");
		write(new File(c.getCacheDir(), "part.tmp"), "y");
		File txt = write(new File(home(), "r50.txt"), lines("Line", 20));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(txt), "text/plain");
		android.content.pm.ResolveInfo info = c.getPackageManager().resolveActivity(view, 0);
		view.setComponent(new android.content.ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		Activity launcher = start(view);
		back(next(launcher, TextViewActivity.class), launcher);
		assertTrue(launcher.isFinishing());
		for (int i = 0; i < 20 && c.getCacheDir().list().length > 0; i++)
			settle();
		assertEquals(java.util.Arrays.toString(c.getCacheDir().list()), 0, c.getCacheDir().list().length);
	}

	@Test
	public void menuHelpShowsTheMainHelpImage() throws Exception {
		MainActivity main = main();
		menu(main, R.string.ui_help);
		HelpActivity help = next(main, HelpActivity.class);
		android.widget.ImageView image = help.findViewById(R.id.helpview);
		assertEquals(R.drawable.help_main, Shadows.shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void errorReportIsSentByMail() throws Exception {
		MainActivity main = main();
		AppUtils.sendErrorMail(main, AppUtils.stackTraceToString(new IllegalStateException("broken page")), R.string.errormail_title);
		settle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent chooser = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: broken page"));
	}

	@Test
	public void v2RecordIsUpgradedToV3WhenRewound() throws Exception {
		File zip = new File(home(), "r2/pics.zip");
		zip.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			for (int i = 1; i <= 3; i++) {
				z.putNextEntry(new ZipEntry(i + ".png"));
				z.write(png());
			}
		}
		sp.edit().putString("lastfiles", "v2:" + zip + "\t2:1\t1:0\t66\t0:0:0:0:0:0").commit();
		MainActivity main = main();
		View recent = tab(main, 1);
		assertNotNull(find(recent, "66%"));
		longClick(recent, "pics.zip");
		choose(0); // back to the start
		confirm();
		assertEquals("v3:" + zip + "\t0:0:0/0/0/-\t1:0\t0%\t0:0:0:0:0:0", MainActivity.lastFiles);
	}

	@Test
	public void recentListKeepsOneRecordPerFileUpToTheMaximum() {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < 100; i++)
			b.append(i == 0 ? "" : "\n").append("/sd/f").append(i).append(".txt\t0\t-\t1%");
		MainActivity.lastFiles = b.toString();
		Context c = RuntimeEnvironment.getApplication();
		ImageViewActivity.addRecentFile("/sd/f50.txt\t9\t-\t20%", c); // reopened: moves to the front
		String[] rows = MainActivity.lastFiles.split("\n");
		assertEquals(100, rows.length);
		assertEquals("/sd/f50.txt\t9\t-\t20%", rows[0]);
		assertEquals("/sd/f99.txt\t0\t-\t1%", rows[99]);
		ImageViewActivity.addRecentFile("v3:/sd/new.zip\t0:0:3/0/0/-\t1:0\t33\t0:0:0:0:0:0", c);
		rows = MainActivity.lastFiles.split("\n");
		assertEquals(100, rows.length);
		assertTrue(rows[0].startsWith("v3:/sd/new.zip\t"));
		assertEquals("/sd/f98.txt\t0\t-\t1%", rows[99]);
	}

	@Test
	public void damagedBackupIsRefusedAndLeavesTheSettings() throws Exception {
		write(new File(home(), ".mvwrautobak_20240101.101010"), "\u0000\u0013garbage PK\u0003\u0004");
		sp.edit().putInt("viewerMode", 1).commit();
		MainActivity main = main();
		menu(main, R.string.restore);
		choose(2);
		assertTrue(dialogTexts().toString(), dialogTexts().contains(main.getString(R.string.restore_fail2)));

		// a readable header with a broken value: nothing is restored
		write(new File(home(), ".mvwrautobak_20240102.101010"), "version\t3\nsdk\t35\ntime\t20240102.101010\nviewerMode\ti\t2\nfileOpt\ti\tx7\n");
		menu(main, R.string.restore);
		choose(2);
		confirm();
		assertEquals(1, MainActivity.viewerMode);
		assertEquals(1, sp.getInt("viewerMode", 0));
	}
}
