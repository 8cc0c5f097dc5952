package my.dialog;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import neo.maruglobal.R;

/** J32 scroll-mode text viewer, reached from the app's start, with its font (J29) and colour (J30) screens. */
@RunWith(RobolectricTestRunner.class)
public class ScrollTextTest {
	static void settle() throws Exception {
		for (int i = 0; i < 20; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	static File book() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), "book.txt");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 600; i++)
			sb.append("Line ").append(i).append(" of a long text that is shown scrolling in the scroll mode viewer.\n");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(sb.toString().getBytes("UTF-8"));
		}
		return f;
	}

	/** Builds the activity the given one started last, and lets it settle. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> expected) throws Exception {
		Intent i = Shadows.shadowOf(from).getNextStartedActivity();
		assertNotNull(i);
		assertEquals(expected.getName(), i.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(expected, i).setup();
		settle();
		return c;
	}

	static MainActivity launch() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent i = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
		MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
		settle();
		return m;
	}

	/** The scroll mode as the app keeps it, for the tests that do not go through the settings. */
	static void scrollModeSaved() {
		MainActivity.pagingMode = 1 << 20;
		MainActivity.saveSettings(RuntimeEnvironment.getApplication());
	}

	static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** Taps the file's row in the Files tab; the app must start the scroll viewer. */
	static ActivityController<TextRecycleViewActivity> openFromFiles(File f) throws Exception {
		MainActivity m = launch();
		View row = find(m.getWindow().getDecorView(), f.getName());
		assertNotNull(row);
		while (!row.hasOnClickListeners()) row = (View) row.getParent();
		row.performClick();
		settle();
		return next(m, TextRecycleViewActivity.class);
	}

	/** Sends the file the way another app does (README's route): the manifest picks TextViewLauncher. */
	static ActivityController<TextRecycleViewActivity> openFromView(File f) throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
		android.content.pm.ResolveInfo info = c.getPackageManager().resolveActivity(view, 0);
		assertEquals(TextViewLauncher.class.getName(), info.activityInfo.name);
		view.setClassName(c, info.activityInfo.name);
		TextViewLauncher l = Robolectric.buildActivity(TextViewLauncher.class, view).setup().get();
		settle();
		return next(l, TextRecycleViewActivity.class);
	}

	static MyView2 page(TextRecycleViewActivity a, int index) {
		RecyclerView rv = (RecyclerView) ((MyView2) find(a, MyView2.class)).getParent();
		RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(index);
		return h == null ? null : (MyView2) h.itemView;
	}

	static View find(Activity a, Class<?> type) {
		return findType(a.getWindow().getDecorView(), type);
	}

	static View findType(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findType(((ViewGroup) v).getChildAt(i), type);
				if (f != null) return f;
			}
		return null;
	}

	/** The viewer's menu button, then a button of its text menu. */
	static V14MenuActivity textMenu(TextRecycleViewActivity a) throws Exception {
		find(a, android.widget.ImageButton.class).performClick();
		return next(a, V14MenuActivity.class).get();
	}

	@Test
	public void scrollModeFromSettingsOpensFileScrollingAndJumpsToBookmark() throws Exception {
		File f = book();
		MainActivity.pagingMode = 0;
		MainActivity.saveSettings(RuntimeEnvironment.getApplication());
		// Settings: main menu -> settings -> page animation "scroll"
		MainActivity m = launch();
		m.showMenu(null);
		V14MenuActivity menu = next(m, V14MenuActivity.class).get();
		menu.showSettings(null);
		PrefActivity pref = next(menu, PrefActivity.class).get();
		((MyListPreference) pref.findPreference("dorvitra_ani")).showPicker();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		System.out.println("DBG " + d + " " + d.isShowing() + " " + d.getListView().getAdapter().getCount() + d.getListView().getAdapter().getItem(2) + d.getListView().getOnItemClickListener() + " " + ((ListPreference) pref.findPreference("dorvitra_ani")).getValue());
		d.getListView().performItemClick(null, 2, 2);
		java.lang.reflect.Field fi = ListPreference.class.getDeclaredField("mClickedDialogEntryIndex"); fi.setAccessible(true);
		java.lang.reflect.Field fw = android.preference.DialogPreference.class.getDeclaredField("mWhichButtonClicked"); fw.setAccessible(true);
		System.out.println("DBG2 " + fi.get(pref.findPreference("dorvitra_ani")) + " " + fw.get(pref.findPreference("dorvitra_ani")));
		settle();
		System.out.println("DBG " + d.getWindow().getDecorView().isAttachedToWindow() + (((ListPreference) pref.findPreference("dorvitra_ani")).getDialog()==d) + d.isShowing() + " " + ((ListPreference) pref.findPreference("dorvitra_ani")).getValue() + " " + MainActivity.pagingMode);
		assertEquals(1 << 20, MainActivity.pagingMode & 0x100000);
		// a bookmark at source line 300, as the viewer stores it
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", 0).edit()
				.putString("bm-txt-" + f.getAbsolutePath(), "mark,300,0 Line 300 of").commit();

		TextRecycleViewActivity a = openFromFiles(f).get();
		assertTrue(a.pageCount > 3);
		assertEquals(0, a.visiblePage());
		assertEquals(0, page(a, 0).topLine);
		RecyclerView rv = (RecyclerView) page(a, 0).getParent();
		rv.scrollBy(0, rv.getHeight() * 2 + 10);
		settle();
		assertEquals(2, a.visiblePage());
		assertEquals(2 * a.linesPerPage, page(a, 2).topLine);

		// menu -> bookmarks and page jump screen -> the bookmark
		textMenu(a).showSearch(null);
		FSTextActivity fs = next(a, FSTextActivity.class).get();
		if ((MainActivity.expandInfo & 0xff00) != 0x100)
			fs.expand(null);
		settle();
		ListView list = fs.getListView();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		settle();
		assertEquals(300 / a.linesPerPage, a.visiblePage());
		assertEquals(300, a.selection.startLine);
	}
}
