/*
 * Runs the app's settings-related flows under Robolectric. It covers the preference screen and its
 * sub-screens, the PIN lock, first-run theme, orientation, brightness presets, arrow guide, ad
 * box, exit and rating prompts, and the mapping from list values to MainActivity statics. start()
 * records each activity's controller so that close() can later destroy it and hand its result to a
 * caller; next() follows whatever intent an activity started. fresh() snapshots the current
 * statics into the "p10-before" preferences before setting a known baseline, and restore() reloads
 * that snapshot so other test classes find the settings they had.
 */
package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.File;
import java.io.FileOutputStream;
import neo.maruglobal.R;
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

/** Settings, lock, brightness, orientation, arrows, first run, ads and prompts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Filled by start() and emptied by close(), so close() only works on activities started
	 * through start().
	 */
	static final java.util.Map<Activity, ActivityController<?>> controllers = new java.util.HashMap<>();

	/** Puts back the settings other test classes found, and the network as it was. */
	@org.junit.After
	public void restore() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		MainActivity.lockPassword = MainActivity.brightSet = MainActivity.lastFiles = null; // a string left unset is not saved
		// Reloads the snapshot fresh() wrote, after the proxy properties are cleared so later
		// tests reach the network as before.
		MainActivity.loadSettings(RuntimeEnvironment.getApplication().getSharedPreferences("p10-before", Context.MODE_PRIVATE));
	}

	@Before
	public void fresh() {
		// Written before any baseline change, so it captures what the previous test class left.
		SharedPreferences.Editor before = RuntimeEnvironment.getApplication().getSharedPreferences("p10-before", Context.MODE_PRIVATE).edit();
		MainActivity.writeSettings(before);
		before.commit();
		// The update check (https) goes to a closed local port instead of the network.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
		Context c = RuntimeEnvironment.getApplication();
		// Emptying the app preferences leaves only showLast, so the app does not treat the start
		// as a first run; firstRunThemeIsChosenAndSaved clears it too to get InitSettings.
		c.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().clear().putInt("showLast", 0).commit();
		MainActivity.loadSettings(c.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE));
		MainActivity.lastFiles = null;
		MainActivity.currentDir = null;
		MainActivity.backupFlags = 2 | 0x4000 | 0x100000; // first-run help, arrow and EPUB guides seen
		// Guides, rating, pop-ups, PIN, orientation and ads are set so that no prompt covers the
		// screens a test expects.
		MainActivity.guideFlags = 3;
		MainActivity.shownGuides = 1;
		MainActivity.ratingDone = true;
		MainActivity.openPopup = 0;
		MainActivity.lockPassword = null;
		MainActivity.pagingMode = 4;
		MainActivity.orientation = -1;
		MainActivity.adMode = MainActivity.adMode2 = 0;
		// Persisted so activities that load the stored settings start from the same baseline as
		// the statics.
		MainActivity.saveSettings(c);
	}

	/**
	 * n numbered lines of filler text; 300 lines are enough for the page turns the tests make.
	 */
	static String lines(int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append("Line ").append(i).append(". Some words to fill the page.\n");
		return b.toString();
	}

	static void settle() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Each round advances the looper clock by 100 ms, about 1.2 s of simulated time in
			// all, so delayed posts also run.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			TextViewActivity v = TextViewActivity.instance;
			if (v != null && !v.isDestroyed() && v.textView != null && v.textView.getWidth() > 0)
				v.textView.draw(new Canvas(Bitmap.createBitmap(v.textView.getWidth(), v.textView.getHeight(), Bitmap.Config.ARGB_8888)));
			Thread.sleep(20);
		}
	}

	/** Runs what the main thread has due in the next 200 ms (no background work waited for). */
	static void idle() {
		// Does no drawing and no real sleep, so it is quicker than settle() between single taps.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The class is read from the intent's component, so only explicit intents can be started
		// this way.
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// Window focus is given after setup because some screens react to focus.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
		controllers.put(c.get(), c);
		settle();
		return c.get();
	}

	/** Ends a finishing activity the way the system does and hands its result to the caller. */
	static void close(Activity a, Activity caller) throws Exception {
		// Only an activity that has already called finish() may be closed.
		assertTrue(a.isFinishing());
		controllers.remove(a).pause().stop().destroy();
		ShadowActivity s = Shadows.shadowOf(a);
		if (caller != null)
			Shadows.shadowOf(caller).receiveResult(a.getIntent(), s.getResultCode(), s.getResultIntent());
		settle();
	}

	static MainActivity main() throws Exception {
		return start(launchIntent());
	}

	/** The activity from started next (for a result or not), started in turn. */
	static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		Intent next = Shadows.shadowOf(from).getNextStartedActivity();
		// Consumes the recorded start, like the helper in the scroll tests.
		assertNotNull("nothing started", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return start(next);
	}

	/** Taps the view that shows text in a's window, or with a null a in the dialog on top. */
	static void click(Activity a, String text) throws Exception {
		// With a null activity, the search covers the most recent dialog instead of a window.
		View v = find(a != null ? a.getWindow().getDecorView() : ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text + " not shown", v);
		// The climb stops at the root, whose parent is not a View, when no ancestor has a
		// listener.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View)
			v = (View) v.getParent();
		// performClick returns true only when a listener ran, so a dead label fails here.
		assertTrue(v.performClick());
		settle();
	}

	/** Chooses a list entry the way the preference's own dialog does. */
	static void choose(PreferenceActivity a, String key, String value) throws Exception {
		ListPreference p = (ListPreference) a.findPreference(key);
		if (p.getOnPreferenceChangeListener().onPreferenceChange(p, value))
			p.setValue(value);
		idle();
	}

	static int countShown(PreferenceGroup g) {
		int n = 0;
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			Preference p = g.getPreference(i);
			// Only leaf preferences are counted; a group counts through its children.
			n += p instanceof PreferenceGroup ? countShown((PreferenceGroup) p) : 1;
		}
		return n;
	}

	/** Taps a preference row the way the list does. */
	static void tap(PreferenceActivity a, String key) throws Exception {
		ListView list = a.getListView();
		Preference p = a.findPreference(key);
		// The row is found by identity with the preference object. The adapter also holds rows
		// that are not leaf preferences, which is why its count is compared with the leaf count
		// plus 3.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == p) {
				// A null view is passed; the list's item-click handling works from the position
				// and id.
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				settle();
				return;
			}
		throw new AssertionError(key + " not listed");
	}

	/** Main menu -> settings; every preference is listed and changed values reach the next viewer. */
	@Test
	public void settingsFromTheMenuReachTheNextViewer() throws Exception {
		write(new File(Environment.getExternalStorageDirectory(), "s44.txt"), lines(300));
		MainActivity main = main();
		main.showMenu(null);
		V14MenuActivity menu = next(main, V14MenuActivity.class);
		menu.onWindowFocusChanged(false); // a menu without a brightness bar regains focus
		menu.onWindowFocusChanged(true);
		// Opens the settings screen by the visible label of the setup entry.
		click(menu, main.getString(R.string.setup));
		PrefActivity pref = next(menu, PrefActivity.class);
		assertEquals(32, countShown(pref.getPreferenceScreen())); // dorvitra_scroll2 is dropped from API 20
		assertEquals(32 + 3, pref.getListView().getAdapter().getCount());
		// The orientation "0" and the paging "volume" chosen here are checked on the text viewer
		// at the end.
		choose(pref, "dorvitra_orientation2", "0");
		choose(pref, "dorvitra_paging2", "volume");
		// The paging choice opens a follow-up dialog, which is dismissed so the sub-screens can be
		// tapped.
		ShadowDialog.getLatestDialog().dismiss();
		String[] subs = {"dorvitra_fileopt", "dorvitra_fileopt2", "dorvitra_imageopt", "dorvitra_openpopup", "dorvitra_textopt"};
		Class<?>[] screens = {FileOptActivity.class, FileOpt2Activity.class, ImageOptActivity.class, OpenPopupActivity.class, TextOptActivity.class};
		// Expected leaf counts, in the same order as subs and screens.
		int[] counts = {14, 4, 6, 6, 7};
		for (int i = 0; i < subs.length; i++) {
			tap(pref, subs[i]);
			@SuppressWarnings("unchecked")
			PreferenceActivity sub = (PreferenceActivity) next(pref, (Class<Activity>) screens[i]);
			assertEquals(subs[i], counts[i], countShown(sub.getPreferenceScreen()));
			if (sub instanceof TextOptActivity)
				tap(sub, "dorvitra_textopt_2column");
			sub.finish();
			close(sub, null);
		}
		File books = new File(Environment.getExternalStorageDirectory(), "books");
		books.mkdirs();
		tap(pref, "dorvitra_default");
		Activity dir = next(pref, SelectDirActivity.class);
		ListView rows = ((android.app.ListActivity) dir).getListView();
		for (int i = 0; i < rows.getChildCount(); i++)
			if (find(rows.getChildAt(i), "books") != null)
				rows.performItemClick(rows.getChildAt(i), i + rows.getFirstVisiblePosition(), i);
		settle();
		dir.findViewById(R.id.bg30).performClick(); // use this folder
		// The pref screen is the caller, so its result handling is what moves homeDir to the
		// chosen folder.
		close(dir, pref);
		assertEquals(books, MainActivity.homeDir);
		pref.finish();
		close(pref, main);

		// Opens the file written at the start from the main screen's list.
		click(main, "s44.txt");
		TextViewActivity viewer = next(main, TextViewActivity.class);
		assertEquals(0, viewer.getRequestedOrientation());
		assertTrue(viewer.textView.twoPageMode);
		assertEquals(View.GONE, viewer.controlsView.getVisibility()); // no arrows: volume keys only
		viewer.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		settle();
		// A single volume-down press moves from page 0 to page 1.
		assertEquals(1, viewer.textView.currentPage);
	}

	/** Picks row i of the list in the dialog on top (ChoiceDialog and AlertDialog lists). */
	static void pick(int i) throws Exception {
		// Looks up the first ListView in the top dialog by class, so AlertDialog lists and others
		// work alike.
		ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		assertNotNull("no list shown", list);
		// The child index is relative to the first visible row, while position and id are the
		// absolute row.
		list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
		settle();
	}

	static void keys(Activity lock, String pin) throws Exception {
		for (char c : pin.toCharArray()) {
			// Each digit key is found by its one-character label.
			find(lock.getWindow().getDecorView(), String.valueOf(c)).performClick();
			idle();
		}
	}

	static TextViewActivity textViewer() throws Exception {
		File f = write(new File(Environment.getExternalStorageDirectory(), "t.txt"), lines(300));
		MainActivity.saveSettings(RuntimeEnvironment.getApplication()); // what the test set
		MainActivity main = main();
		click(main, "t.txt");
		return next(main, TextViewActivity.class);
	}

	/** The PIN is set in the settings; a viewer started by another app waits for it, refuses a wrong one. */
	@Test
	public void pinSetInSettingsLocksAViewerOpenedFromOutside() throws Exception {
		PrefActivity pref = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
		tap(pref, "dorvitra_lockscreen");
		LockScreenActivity set = next(pref, LockScreenActivity.class);
		// The same PIN twice, as setting a PIN requires.
		keys(set, "2580");
		keys(set, "2580");
		assertEquals("2580", MainActivity.lockPassword);
		close(set, null);
		pref.finish();
		close(pref, null);

		// The file lies outside homeDir, as one sent from another app would.
		File f = write(new File(Environment.getExternalStorageDirectory(), "sent/l.txt"), lines(100));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(f), "text/plain");
		// Made explicit with the resolved component so start() can read the activity class from
		// it.
		view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
		Activity launcher = start(view);
		TextViewActivity viewer = next(launcher, TextViewActivity.class);
		// With a PIN stored, the viewer starts the lock screen before showing text.
		LockScreenActivity lock = next(viewer, LockScreenActivity.class);
		assertEquals(lock.getString(R.string.inputtitle), ((android.widget.TextView) lock.findViewById(R.id.lock_title)).getText().toString());
		assertEquals(lock.getString(R.string.inputpw), lock.descriptionView.getText().toString());
		// A wrong PIN must shake the dots, keep the prompt text and leave the lock screen open.
		keys(lock, "1111");
		assertEquals("the dots shake", 1, Shadows.shadowOf(lock.pwGroup).getAnimations().size());
		assertEquals(lock.getString(R.string.inputpw), lock.descriptionView.getText().toString());
		assertTrue(!lock.isFinishing());
		keys(lock, "2580");
		assertTrue(lock.isFinishing());
		// The viewer is the caller, so unlocked comes from the result the lock screen set.
		close(lock, viewer);
		assertTrue(viewer.unlocked);

		MainActivity.pagingMode |= 0x100000; // the scroll viewer: Back on its lock screen closes it too
		MainActivity.saveSettings(RuntimeEnvironment.getApplication());
		// Starting the same intent again yields the launcher, which now starts the scroll viewer
		// instead of TextViewActivity.
		TextRecycleViewActivity scroll = next(start(view), TextRecycleViewActivity.class);
		lock = next(scroll, LockScreenActivity.class);
		lock.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		assertTrue(scroll.isFinishing());
	}

	/** The first start opens InitSettings; choosing the colour theme again reopens the picker and OK saves it. */
	@Test
	public void firstRunThemeIsChosenAndSaved() throws Exception {
		// Emptied preferences make MainActivity treat this as the first start and open
		// InitSettings.
		RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity main = main();
		InitSettings init = next(main, InitSettings.class);
		init.themeSpinner.setSelection(0); // the colour theme, already selected
		// Row 2 of the theme dialog; the static and then the stored preference must both carry the
		// choice in the low byte of showLast.
		pick(2);
		click(init, init.getString(R.string.ook));
		assertEquals(3, MainActivity.showLast & 0xff);
		// Closing with main as caller hands the result back before the stored value is read.
		close(init, main);
		assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).getInt("showLast", 0) & 0xff);
	}

	/** The main menu's orientation button leads to the orientation list; the choice is kept. */
	@Test
	public void orientationChosenFromTheMainMenu() throws Exception {
		MainActivity main = main();
		main.showMenu(null);
		V14MenuActivity menu = next(main, V14MenuActivity.class);
		click(menu, main.getString(R.string.orientation));
		// The menu finishes itself; passing its result to main opens the orientation list.
		close(menu, main);
		pick(3); // landscape
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, MainActivity.orientation);
		// The choice must also be stored under "orientation", not only in the static.
		assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).getInt("orientation", -1));
	}

	/** The day/night presets are set from the viewer's brightness dialog and the day preset lights the window. */
	@Test
	public void brightnessPresetIsAppliedToTheViewerWindow() throws Exception {
		MainActivity.openPopup = 1; // brightness dialog when a file opens
		MainActivity.brightSet = null;
		TextViewActivity viewer = textViewer();
		android.app.Dialog mode = ShadowDialog.getLatestDialog();
		// This button opens the day/night dialog.
		mode.findViewById(R.id.bg5).performClick();
		settle();
		android.app.Dialog dayNight = ShadowDialog.getLatestDialog();
		((android.widget.CheckBox) dayNight.findViewById(R.id.use)).setChecked(true);
		((android.widget.SeekBar) dayNight.findViewById(R.id.sb1)).setProgress(70);
		((android.widget.SeekBar) dayNight.findViewById(R.id.sb2)).setProgress(20);
		dayNight.findViewById(R.id.bg3).performClick();
		settle();
		// The stored string joins the checkbox state and both bars: checked, 70 and 20 give
		// "1,70,20".
		assertEquals("1,70,20", MainActivity.brightSet);
		android.app.Dialog presets = ShadowDialog.getLatestDialog();
		assertTrue(presets != mode && presets.isShowing());
		presets.findViewById(R.id.bg3).performClick(); // daytime
		settle();
		// The day bar's progress of 70 becomes a window brightness of 70 / 100 = 0.70.
		assertEquals(0.70f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
	}

	/** The first arrow guide leads to the arrow menu; position and style are stored and the arrows turn pages. */
	@Test
	public void arrowPositionAndStyleFromTheArrowGuide() throws Exception {
		MainActivity.backupFlags = 2 | 0x100000; // the arrow guide not seen yet
		MainActivity.arrowType = 0;
		TextViewActivity viewer = textViewer();
		click(null, viewer.getString(R.string.showsetting));
		pick(1); // arrow position
		pick(2); // bottom right
		// The arrow position is kept in bits 16 to 23 of arrowType.
		assertEquals(2, MainActivity.arrowType >> 16 & 0xff);
		// Reopens the arrow menu directly for the second choice.
		ImageViewView.showArrowSettings(viewer, viewer.textView, viewer.prevButton, viewer.nextButton, viewer.controlsView);
		settle();
		pick(2); // arrow style
		pick(2); // clover
		// Position 2 in the high part and style 2 in the low part: 2 << 16 | 2 = 0x20002.
		assertEquals(0x20002, MainActivity.arrowType);
		viewer.nextButton.performClick();
		settle();
		// The on-screen next arrow turns from page 0 to page 1.
		assertEquals(1, viewer.textView.currentPage);
	}

	/** With ads on (settings), the settings screen's ad box shows the app's own placeholder when AdMob has no ad. */
	@Test
	public void adBoxShowsTheFallback() throws Exception {
		PrefActivity pref = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
		choose(pref, "dorvitra_ad", "1");
		pref.finish();
		close(pref, null);
		// A new settings screen is started so its ad box is set up with the new mode in force.
		pref = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
		assertEquals(1, MainActivity.adMode);
		ViewGroup box = pref.findViewById(R.id.adbox);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertTrue(box.getBackground() instanceof android.graphics.drawable.BitmapDrawable);
		assertTrue(box.getChildAt(0) instanceof com.google.android.gms.ads.AdView);
	}

	/** Back on the main screen asks first; on a rating round it leads to the rating and the store page. */
	@Test
	public void exitDialogRatingAndUpdateCheck() throws Exception {
		MainActivity.ratingDone = false;
		MainActivity.runCount = 79; // the next start is a rating round, past the 50 runs of the buy prompt
		MainActivity.showBuyPrompt = true;
		TextViewActivity viewer = textViewer();
		MainActivity main = MainActivity.instance;
		click(null, viewer.getString(R.string.ook)); // the ad-free version: only its store page opens
		assertEquals("market://details?id=noad.dorvitra", Shadows.shadowOf(viewer).getNextStartedActivity().getDataString());
		viewer.finish();
		close(viewer, main);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
		// Back first asks; est_close and then ook lead to the rating and the store page.
		click(null, main.getString(R.string.est_close));
		click(null, main.getString(R.string.ook));
		assertTrue(MainActivity.ratingDone);
		assertEquals("market://details?id=neo.maruglobal", Shadows.shadowOf(main).getNextStartedActivity().getDataString());
		// The store page opens and the main screen finishes after the rating.
		assertTrue(main.isFinishing());

		PrefActivity pref = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
		Preference version = pref.findPreference("dorvitra_version");
		// The https proxy set in fresh() makes the update check fail, so the version row shows
		// checkfail.
		assertEquals(pref.getString(R.string.checkfail), String.valueOf(version.getSummary()));
	}

	/**
	 * Gives each lambda a target type; a lambda cannot be placed directly in an Object[] element.
	 */
	static java.util.function.IntSupplier f(java.util.function.IntSupplier s) {
		return s;
	}

	/** Each settings list value lands in the MainActivity field the viewers read. */
	@Test
	public void listValuesSetTheFieldsTheViewersRead() throws Exception {
		PrefActivity pref = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
		// Each row holds the key, the string value chosen, the int expected and a supplier reading
		// the field; masks pick out the byte a setting owns.
		Object[][] cases = {
			{"dorvitra_orientation2", "8", 8, f(() -> MainActivity.orientation)},
			{"dorvitra_lockbright2", "1", 1, f(() -> MainActivity.lastSortD1)},
			{"dorvitra_fullscreen2", "1", 1, f(() -> MainActivity.fullScreenPref)},
			{"dorvitra_longclickm", "3", 3, f(() -> MainActivity.longClickMenu)},
			{"dorvitra_softacc", "1", 1, f(() -> MainActivity.lastSortU)},
			{"dorvitra_longclickt", "4", 4, f(() -> MainActivity.bookmarkMode)},
			{"dorvitra_reslvl", "2", 2, f(() -> MainActivity.resolution)},
			{"dorvitra_back", "2", 2, f(() -> MainActivity.backspace)},
			{"dorvitra_fstype", "3", 3, f(() -> MainActivity.fileSystemType)},
			{"dorvitra_showdelete2", "-2", -2, f(() -> MainActivity.showDelete)},
			{"dorvitra_menu", "3", 3, f(() -> MainActivity.menuButton & 0xff)},
			{"dorvitra_nextalg", "2", 2, f(() -> MainActivity.nextAlgorithm & 0xff)},
			{"dorvitra_cache", "2", 2, f(() -> MainActivity.cache)},
			{"dorvitra_textsearch", "1", 1, f(() -> MainActivity.searchType)},
			{"dorvitra_textalign", "1", 1, f(() -> MainActivity.previewFlagsX >> 8 & 0xff)},
			{"dorvitra_ad", "1", 1, f(() -> MainActivity.adMode2)},
			{"dorvitra_paging2", "tap|arrow", 1 | 4, f(() -> MainActivity.pagingMode)},
			{"dorvitra_ani", "slide", 1 << 14 | 1 << 8, f(() -> MainActivity.pagingMode)},
			{"dorvitra_paging3", "2|8", 2 | 8, f(() -> MainActivity.paging)},
			{"dorvitra_setminsize", "3", 3, f(() -> MainActivity.imageMin)},
			{"dorvitra_ani2", "2", 2, f(() -> MainActivity.viewerMode & 0xff)},
		};
		for (Object[] c : cases) {
			choose(pref, (String) c[0], (String) c[1]);
			// The key is the failure message, so a wrong row is named.
			assertEquals((String) c[0], c[2], ((java.util.function.IntSupplier) c[3]).getAsInt());
			// Any follow-up dialog a choice opens is dismissed before the next row.
			for (android.app.Dialog d : ShadowDialog.getShownDialogs())
				d.dismiss(); // follow-up questions
		}
		choose(pref, "dorvitra_statusbar", "2");
		// The status bar choice opens a list; row 1 is checked as batteryType 1.
		pick(1); // battery as an icon
		assertEquals(1, MainActivity.batteryType);
		assertEquals(2, MainActivity.statusBar & 0xff);
	}

	/** The image viewer chosen in the settings is the one the launcher starts for an image from another app. */
	@Test
	public void imageViewerChoiceReachesTheLauncher() throws Exception {
		File png = new File(Environment.getExternalStorageDirectory(), "sent/p.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// A real 40 x 60 PNG, so the launcher gets a readable image.
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PrefActivity pref = start(new Intent(RuntimeEnvironment.getApplication(), PrefActivity.class));
		choose(pref, "dorvitra_ani2", "2");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.fromFile(png), "image/png");
		// Made explicit with the resolved component, as in the PIN test.
		view.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).getComponentInfo().getComponentName());
		Activity launcher = start(view);
		// Only the class the launcher starts is checked; the image viewer itself is not built.
		assertEquals(ImageRecycleViewHorizontal.class.getName(), Shadows.shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	/** The PIN check: setting needs the same PIN twice; clearing needs the stored PIN. */
	@Test
	public void pinIsSetOnlyWhenRepeatedAndClearedOnlyWithTheRightOne() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		// The "setting" extra picks the mode: 1 sets a PIN, 2 clears it, each with its own title.
		LockScreenActivity set = start(new Intent(c, LockScreenActivity.class).putExtra("setting", 1));
		assertEquals(set.getString(R.string.inputtitle2), ((android.widget.TextView) set.findViewById(R.id.lock_title)).getText().toString());
		keys(set, "1234");
		// Two different PINs leave lockPassword unset, keep the screen open and reset the prompt
		// text.
		keys(set, "4321");
		assertEquals(null, MainActivity.lockPassword);
		assertEquals(set.getString(R.string.inputpw), set.descriptionView.getText().toString());
		keys(set, "1234");
		keys(set, "1234");
		assertEquals("1234", MainActivity.lockPassword);
		assertTrue(set.isFinishing());

		MainActivity.orientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		LockScreenActivity clear = start(new Intent(c, LockScreenActivity.class).putExtra("setting", 2));
		assertEquals(clear.getString(R.string.inputtitle3), ((android.widget.TextView) clear.findViewById(R.id.lock_title)).getText().toString());
		assertEquals(clear.getString(R.string.inputpw), clear.descriptionView.getText().toString());
		// A wrong PIN neither clears the stored one nor closes the screen.
		keys(clear, "1243");
		assertEquals("1234", MainActivity.lockPassword);
		assertTrue(!clear.isFinishing());
		keys(clear, "1234");
		// Only the stored PIN clears it and finishes the screen.
		assertEquals(null, MainActivity.lockPassword);
		assertTrue(clear.isFinishing());
	}
}
