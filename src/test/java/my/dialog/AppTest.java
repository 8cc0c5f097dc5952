/*
 * Static helpers for the Robolectric tests, which drive the main looper by hand through idle,
 * waitFor and settle because background tasks only post their results back to it. waitFor polls a
 * condition between idles and throws an AssertionError after waitRounds tries, so row, openStorage
 * and openRemote all share that limit. View lookups walk trees depth first. File-tab helpers read
 * MainActivity's statics, which freshFileTab resets because they outlive activities between tests.
 */
package my.dialog;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import my.dropbox.RemoteFile;
import neo.maruglobal.R;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Helpers the test classes share: files, the main looper, the app's start, views, the file tab and saved storages. */
final class AppTest {
	/** How many 20 ms rounds waitFor waits at most; the server tests set their longer wait in @Before. */
	static int waitRounds = 150;

	/** The device's storage, where the file tab starts. */
	static File home() {
		return Environment.getExternalStorageDirectory();
	}

	/** Writes data to f, making its folder; gives f. */
	static File write(File f, byte[] data) throws Exception {
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	/** Writes text to f in UTF-8, making its folder; gives f. */
	static File write(File f, String text) throws Exception {
		return write(f, text.getBytes("UTF-8"));
	}

	/** The UTF-8 text of f. */
	static String read(File f) throws Exception {
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** n lines "prefix i. It has some words. Another one here!". */
	static String lines(String prefix, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++)
			b.append(prefix).append(' ').append(i).append(". It has some words. Another one here!\n");
		return b.toString();
	}

	/** Runs what the main looper has due now. */
	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds (background tasks post back to it), at most waitRounds times 20 ms. */
	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < waitRounds; i++) {
			// Idles before each check so posted results land first; the sleep gives worker threads
			// time to run.
			idle();
			if (cond.call()) return;
			Thread.sleep(20);
		}
		// Reached after waitRounds checks, which with the default of 150 is about 3 seconds of
		// sleeping.
		throw new AssertionError("timed out");
	}

	/** Lets background work finish and the main looper run 8 x 100 ms, drawing the text viewer's page as the display would. */
	static void settle() throws Exception {
		for (int i = 0; i < 8; i++) {
			// idleFor moves the looper's clock forward, so posts delayed by up to 100 ms also run.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			TextViewActivity v = TextViewActivity.instance; // the reader turns its page when drawn
			// A width of 0 means the view is not laid out yet, so there is nothing to draw.
			if (v != null && !v.isDestroyed() && v.textView != null && v.textView.getWidth() > 0)
				v.textView.draw(new Canvas(Bitmap.createBitmap(v.textView.getWidth(), v.textView.getHeight(), Bitmap.Config.ARGB_8888)));
			Thread.sleep(25);
		}
		// A last idle runs whatever workers posted during the final sleep.
		idle();
	}

	/** The app's launcher intent, as the home screen sends it. */
	static Intent launchIntent() {
		Context c = RuntimeEnvironment.getApplication();
		return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
	}

	/** MainActivity started (set up) from the launcher intent. */
	static ActivityController<MainActivity> buildMain() {
		// setup takes the activity through create, start and resume, so the activity returned is
		// already visible.
		return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
	}

	/** The texts of the shown TextViews under v, in order, added to out. */
	static List<String> texts(View v, List<String> out) {
		// isShown also needs every ancestor to be visible, so text in hidden panels is left out.
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	/** The first view of v's tree (v first, depth first) that match accepts, or null. */
	static View find(View v, Predicate<View> match) {
		// Pre-order, so a match on a parent wins over its children.
		if (match.test(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), match);
				if (f != null) return f;
			}
		return null;
	}

	/** The first shown TextView under v with this text, or null. */
	static View find(View v, String text) {
		return find(v, x -> x instanceof TextView && x.isShown() && text.equals(((TextView) x).getText().toString()));
	}

	/** The first view of this type under v, or null. */
	static <T> T find(View v, Class<T> type) {
		// cast passes null through, so a miss gives null rather than an exception.
		return type.cast(find(v, type::isInstance));
	}

	/** Puts back the main screen's statics that the storage tests change: no storages, folder, options or selection. */
	static void freshFileTab() {
		// Statics outlive each activity, so without this one test's storage, folder or selection
		// would carry into the next.
		MainActivity.remoteInfo = null;
		MainActivity.currentDir = null;
		MainActivity.fileOpt = 0;
		MainActivity.fileOpt2 = 0;
		MainActivity.previewFlagsV0 = 0;
		MainActivity.actionMode = false;
	}

	/** The file tab's list. */
	static FilesystemFragmentV21 list() {
		return (FilesystemFragmentV21) MainActivity.fileList;
	}

	/** The names the file list shows, in order (null: the add row). */
	static List<String> shown() {
		List<String> out = new ArrayList<>();
		// Reads the list's entries rather than its row views, so rows not yet laid out still
		// count.
		for (FileEntry e : list().entries)
			out.add(e.get() == null ? null : e.get().getName());
		return out;
	}

	/** The row view of the file list showing this name, once shown (the list laid out 480 x 2000). */
	static View row(String name) throws Exception {
		final View[] found = new View[1];
		waitFor(() -> {
			ViewGroup rv = list().recyclerView;
			// Laid out by hand on each try because no window does it; only rows placed within 480
			// x 2000 can be found.
			rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			rv.layout(0, 0, 480, 2000);
			for (int i = 0; i < rv.getChildCount(); i++) {
				TextView label = rv.getChildAt(i).findViewById(R.id.label);
				// There is no break, so if several rows share the name the last one wins.
				if (label != null && name.equals(label.getText().toString())) found[0] = rv.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The storage tab with this label above the file tab. */
	static View tab(Activity act, String name) {
		ViewGroup strip = act.findViewById(R.id.storages);
		for (int i = 0; i < strip.getChildCount(); i++)
			if (name.equals(((TextView) strip.getChildAt(i)).getText().toString())) return strip.getChildAt(i);
		throw new AssertionError("no tab " + name);
	}

	/** Opens a saved storage in the file tab through its storage tab; waits for its a.txt, b.jpg and sub. */
	static void openStorage(Activity act, String name) throws Exception {
		tab(act, name).performClick();
		// All three names must show, so a listing that is still partly loaded keeps the wait
		// going.
		waitFor(() -> shown().contains("a.txt") && shown().contains("b.jpg") && shown().contains("sub"));
	}

	/** Taps a remote file's row, confirms the download and gives the viewer intent the app sent. */
	static Intent openRemote(Activity act, String name) throws Exception {
		// Cleared first, so the intent taken below is the one this tap starts and not an earlier
		// one.
		Shadows.shadowOf(act).clearNextStartedActivities();
		row(name).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.bg3).performClick();
		final Intent[] viewer = new Intent[1];
		// Assigns inside the condition, so the last poll leaves the intent in viewer.
		waitFor(() -> (viewer[0] = Shadows.shadowOf(act).getNextStartedActivity()) != null);
		return viewer[0];
	}

	/** The root folder of a saved storage, found through its local copy's folder as the app does. */
	static RemoteFile storageRoot(Activity act, String name) {
		String url = StorageRegistry.getUrl(name);
		// Fails at once when no storage of that name is saved.
		assertNotNull(url);
		// The local copy sits under the storage root, at the path decoded from the saved url.
		File copy = new File(StorageRegistry.getStorageRoot(act), StorageRegistry.decodeStoragePath(url));
		return StorageRegistry.findRemoteFile(act, copy.getAbsolutePath(), true);
	}

	/** The names of remote files, sorted. */
	static List<String> names(List<RemoteFile> list) {
		List<String> out = new ArrayList<>();
		for (RemoteFile f : list) out.add(f.name());
		// Sorted so tests can compare names without depending on listing order.
		Collections.sort(out);
		return out;
	}
}
