/*
 * Runs the app under Robolectric through its scroll-mode text viewer. A long text file is written,
 * then the viewer is reached from the Files tab, from the settings screens or from a VIEW intent.
 * The tests check its pages, the bookmark jump, font size, colours and the saved place. Each
 * helper follows one activity into the next by reading the intent the previous one started and
 * building that activity, then pumping the main looper so posted layout and loading work runs.
 * MainActivity statics outlive a test, so book() resets the file statics and the @After puts the
 * paging mode back to 0.
 */
package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import neo.maruglobal.R;

/** The scroll-mode text viewer, reached from the app's start, with its font and colour screens. */
@RunWith(RobolectricTestRunner.class)
public class ScrollTextTest {
	/**
	 * Idles the main looper eight times with short real sleeps between. Work finished off the main
	 * thread then has time to post back and be run. A single idle() only runs what is already
	 * queued.
	 */
	static void settle() throws Exception {
		for (int i = 0; i < 8; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(15);
		}
	}

	/** A long text with no saved place yet. */
	static File book() throws Exception {
		MainActivity.lastFiles = null;
		MainActivity.currentDir = null; // statics naming an earlier test's storage
		// book.txt is written under homeDir, the emulated external storage, so the main screen's
		// Files tab lists it by name.
		MainActivity.homeDir = Environment.getExternalStorageDirectory();
		File f = new File(MainActivity.homeDir, "book.txt");
		StringBuilder sb = new StringBuilder();
		// 600 lines of about 80 characters each give well over three pages; the first test asserts
		// pageCount > 3.
		for (int i = 0; i < 600; i++)
			sb.append("Line ").append(i).append(" of a long text that is shown scrolling in the scroll mode viewer.\n");
		return write(f, sb.toString());
	}

	/** Builds the activity the given one started last, and lets it settle. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws Exception {
		// getNextStartedActivity consumes the recorded intent, so repeated calls on one activity
		// walk through its starts in order. The asserts fail when nothing was started or a
		// different class was.
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		// The recorded intent is passed to buildActivity so the new activity sees the same data
		// and extras the app sent. setup() takes it through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity(expected, i).setup();
		settle();
		return c;
	}

	static MainActivity launch() throws Exception {
		MainActivity m = buildMain().get();
		settle();
		return m;
	}

	/** The scroll mode as the app keeps it, for the tests that do not go through the settings. */
	static void scrollModeSaved() {
		// Bit 20 (0x100000) is the flag the first test sees set after choosing "scroll"; every
		// other paging bit is cleared here.
		MainActivity.pagingMode = 1 << 20;
		// Written to the stored settings so the static and the saved value agree before
		// MainActivity is built.
		MainActivity.saveSettings(RuntimeEnvironment.getApplication());
	}

	/** Taps the file's row in the Files tab; the app must start the scroll viewer. */
	static ActivityController<TextRecycleViewActivity> openFromFiles(MainActivity m, File f) throws Exception {
		// Matches the TextView whose text equals the file name exactly, so a file whose name is
		// only contained in another label is not taken.
		View row = find(m.getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getText().toString().equals(f.getName()));
		assertNotNull(row);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		// The label itself may carry no listener, so the loop above climbs to the first ancestor
		// that has one: the row the Files tab reacts to.
		row.performClick();
		settle();
		return next(m, TextRecycleViewActivity.class);
	}

	/** Sends the file the way another app does (README's route): the manifest picks TextViewLauncher. */
	static ActivityController<TextRecycleViewActivity> openFromView(File f) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
		// Robolectric's package manager is fed from the manifest, so this resolves the same
		// activity the system would pick for a text/plain VIEW.
		android.content.pm.ResolveInfo info = c.getPackageManager().resolveActivity(view, 0);
		assertEquals(TextViewLauncher.class.getName(), info.activityInfo.name);
		// Made explicit with the resolved class before the launcher is built from it.
		view.setClassName(c, info.activityInfo.name);
		TextViewLauncher l = Robolectric.buildActivity(TextViewLauncher.class, view).setup().get();
		settle();
		return next(l, TextRecycleViewActivity.class);
	}

	static RecyclerView list(TextRecycleViewActivity a) {
		return (RecyclerView) find(a.getWindow().getDecorView(), v -> v instanceof RecyclerView);
	}

	static MyView2 page(TextRecycleViewActivity a, int index) {
		RecyclerView.ViewHolder h = list(a).findViewHolderForAdapterPosition(index);
		// Null when no view holder is bound at that adapter position, i.e. the page is not laid
		// out near the visible area.
		return h == null ? null : (MyView2) h.itemView;
	}

	/** The viewer's menu button, then a button of its text menu. */
	static V14MenuActivity textMenu(TextRecycleViewActivity a) throws Exception {
		// The first ImageButton in the viewer's window is taken as its menu button.
		find(a.getWindow().getDecorView(), v -> v instanceof ImageButton).performClick();
		return next(a, V14MenuActivity.class).get();
	}

	@After
	public void pagedModeForOtherTests() {
		MainActivity.pagingMode = 0;
	}

	@Test
	public void scrollModeFromSettingsOpensFileScrollingAndJumpsToBookmark() throws Exception {
		File f = book();
		// Paged mode and the closed panel are saved before launch, so the scroll flag checked
		// below can only come from the settings change.
		MainActivity.pagingMode = 0;
		MainActivity.expandInfo = 0; // the bookmark panel closed
		MainActivity.saveSettings(RuntimeEnvironment.getApplication());
		// Settings: main menu -> settings -> page animation "scroll"
		MainActivity m = launch();
		m.showMenu(null);
		V14MenuActivity menu = next(m, V14MenuActivity.class).get();
		menu.showSettings(null);
		PrefActivity pref = next(menu, PrefActivity.class).get();
		// the choice "scroll" in the animation list, handed over as the list dialog does
		ListPreference ani = (ListPreference) pref.findPreference("dorvitra_ani");
		assertEquals("scroll", ani.getEntryValues()[2]);
		// Calls the change listener the way ListPreference's dialog does: setValue only runs when
		// the listener accepts the new value.
		if (ani.getOnPreferenceChangeListener().onPreferenceChange(ani, "scroll")) ani.setValue("scroll");
		settle();
		assertEquals(1 << 20, MainActivity.pagingMode & 0x100000);
		// a bookmark at source line 300, as the viewer stores it
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putString("bm-txt-" + f.getAbsolutePath(), "mark,300,0 Line 300 of").commit();

		TextRecycleViewActivity a = openFromFiles(m, f).get();
		assertTrue(a.pageCount > 3);
		assertEquals(0, a.visiblePage());
		assertEquals(0, page(a, 0).topLine);
		RecyclerView rv = list(a);
		// With each page one list height tall, twice the height plus 10 px lands just inside page
		// 2. For a height of 800 that is 1610 px: past pages 0 and 1, and 10 px into page 2.
		rv.scrollBy(0, rv.getHeight() * 2 + 10);
		settle();
		assertEquals(2, a.visiblePage());
		// A page's first line is its index times linesPerPage, so page 2 starts at 2 *
		// linesPerPage.
		assertEquals(2 * a.linesPerPage, page(a, 2).topLine);

		// menu -> bookmarks and page jump screen -> the bookmark
		textMenu(a).showSearch(null); // "search" opens bookmarks and page jump
		FSTextActivity fs = next(a, FSTextActivity.class).get();
		fs.findViewById(R.id.collaps).performClick(); // opens the bookmark panel
		settle();
		ListView list = fs.getListView();
		// Clicks row 0 of the bookmark list, the only bookmark stored above.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		// The selection's layout line and the source line number differ, so the source number 300
		// is read back through getLineStyle.
		assertEquals(300, a.textLayout.getLineStyle(a.selection.startLine)); // "Line 300 " selected
		// The page shown is the one holding the selected line: startLine / linesPerPage.
		assertEquals(a.selection.startLine / a.linesPerPage, a.visiblePage());
		assertTrue(a.visiblePage() > 2);
	}

	@Test
	public void fontSizeChangeFromTheTextMenu() throws Exception {
		scrollModeSaved();
		File f = book();
		TextRecycleViewActivity a = openFromFiles(launch(), f).get();
		float size = a.paint.getTextSize();
		int lines = a.linesPerPage, pages = a.pageCount;
		textMenu(a).findViewById(R.id.fontId).performClick();
		FontSetupActivity3 fs = next(a, FontSetupActivity3.class).get();
		TextView label = (TextView) fs.findViewById(R.id.fontSize);
		String before = label.getText().toString();
		((ViewGroup) label.getParent()).getChildAt(2).performClick(); // "+"
		settle();
		assertTrue(a.paint.getTextSize() > size);
		// Larger text fits fewer lines on a page and so needs more pages.
		assertTrue(a.linesPerPage < lines && a.pageCount > pages);
		assertNotEquals(before, label.getText().toString());
		// The adapter count must follow the new pageCount, showing the list was rebuilt and not
		// only redrawn.
		assertEquals(a.pageCount, list(a).getAdapter().getItemCount());
	}

	@Test
	public void colourSchemeFromTheTextMenu() throws Exception {
		scrollModeSaved();
		File f = book();
		TextRecycleViewActivity a = openFromFiles(launch(), f).get();
		textMenu(a).findViewById(R.id.colorsId).performClick();
		ColorSetupActivity3 cs = next(a, ColorSetupActivity3.class).get();
		android.widget.GridView grid = (android.widget.GridView) cs.findViewById(R.id.gridview);
		grid.getChildAt(1).performClick(); // black on white
		settle();
		assertEquals(0xffffffff, a.backgroundColor);
		assertEquals(0xff000000, a.textColor);
		assertEquals(0xff000000, a.paint.getColor());
		assertEquals(0xffffffff, ((android.graphics.drawable.ColorDrawable) list(a).getBackground()).getColor());
	}

	@Test
	public void reopeningReturnsToTheSavedPlace() throws Exception {
		scrollModeSaved();
		File f = book();
		ActivityController<TextRecycleViewActivity> c = openFromView(f);
		TextRecycleViewActivity a = c.get();
		RecyclerView rv = list(a);
		// Three list heights plus 10 px lands inside page 3, as in the first test.
		rv.scrollBy(0, rv.getHeight() * 3 + 10);
		settle();
		assertEquals(3, a.visiblePage());
		int line = page(a, 3).topLine;
		// Drives the lifecycle to destroy, the point where the viewer must have stored its place.
		c.pause().stop().destroy();
		MainActivity.lastFiles = null; // a cold start: the place comes back from the stored settings
		TextRecycleViewActivity b = openFromView(f).get();
		// The second viewer must open on the same page with the same top line.
		assertEquals(3, b.visiblePage());
		assertEquals(line, page(b, 3).topLine);
	}
}
