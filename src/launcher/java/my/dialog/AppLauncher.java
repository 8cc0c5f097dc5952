/*
 * Runs one app start inside a Robolectric test. The pref.* system properties are written to the
 * app's preferences and committed before any activity exists, so the first onCreate already sees
 * them. The launch intent is resolved against the manifest and made explicit. start() then builds
 * each activity and pumps the main looper, and the loop follows each activity that one starts in
 * turn. The collected stack is drawn back to front into one bitmap sized by the first window, and
 * that bitmap is written as a PNG.
 */
package my.dialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, as Android does: the launcher intent (or, with -Dopen=FILE, an
 * ACTION_VIEW intent for that file, the way another app sends it) is resolved from the manifest, the activity
 * is started and each activity it starts in turn, and a PNG of the screen is written to -Dpng (app.png): the
 * windows of those activities drawn one over the other, as the device stacks them.
 * Settings saved on the device before the start are given as -Dpref.NAME=VALUE (the app's preferences file).
 * Run: mvn test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dopen=/path/file] [-Dpng=out.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
	@Test
	public void start() throws Exception {
		android.content.Context context = RuntimeEnvironment.getApplication();
		// Mode 0 opens the file private to the app. One editor gathers every pref.* property, so
		// all of them land in a single commit.
		android.content.SharedPreferences.Editor prefs = context.getSharedPreferences("guelga-pref", 0).edit();
		for (String name : System.getProperties().stringPropertyNames()) {
			if (!name.startsWith("pref.")) continue;
			String value = System.getProperty(name);
			// substring(5) drops the five-char "pref." prefix. A value made of an optional minus
			// and digits is stored as an int (-Dpref.size=-3 puts int -3 under "size"), so a digit
			// string too large for int makes parseInt throw and ends the run.
			if (value.matches("-?\\d+")) prefs.putInt(name.substring(5), Integer.parseInt(value));
			else if (value.equals("true") || value.equals("false")) prefs.putBoolean(name.substring(5), Boolean.parseBoolean(value));
			else prefs.putString(name.substring(5), value);
		}
		// commit writes synchronously, so the values are stored before the first activity reads
		// them.
		prefs.commit();
		String open = System.getProperty("open", "");
		Intent intent;
		if (open.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		} else {
			File file = new File(open).getAbsoluteFile();
			String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase();
			String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		}
		ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
		if (info == null) throw new IllegalStateException("no activity takes " + intent);
		// start() loads the class named by the component, so the intent must be explicit before it
		// is handed over.
		intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
		java.util.List<Activity> stack = new java.util.ArrayList<>();
		Activity activity = start(intent);
		stack.add(activity);
		// At most five further activities are followed. An implicit intent has no component to
		// load, so it ends the chain.
		for (int i = 0; i < 5; i++) {
			Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
			if (next == null || next.getComponent() == null) break;
			activity = start(next);
			stack.add(activity);
		}
		View bottom = stack.get(0).getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(bottom.getWidth(), bottom.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (Activity a : stack) {
			if (a.isFinishing()) continue;
			View v = a.getWindow().getDecorView(); // a floating (dialog) window stands in the middle
			// save and restoreToCount undo each window's translation, so offsets do not add up
			// from one window to the next.
			int save = canvas.save();
			// When the first window fills this config's 720x1280 px screen (360x640 dp at xhdpi),
			// a 600x400 window is drawn at (60, 440), and a full-screen window gets offset 0.
			canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
			canvas.restoreToCount(save);
		}
		File png = new File(System.getProperty("png", "app.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("started " + activity.getClass().getName() + ", screen written to " + png);
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume and makes it visible. The
		// twenty idle-and-sleep rounds then give about two seconds for tasks posted to the main
		// looper, including tasks posted from other threads during the sleeps, before the caller
		// looks for started activities or draws.
		Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
		for (int i = 0; i < 20; i++) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return activity;
	}
}
