/*
 * Checks that the launcher intent named in the manifest opens MainActivity on its file list, and
 * that saveSettings and loadSettings carry the static settings through the guelga-pref
 * preferences.
 */
package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start from the launcher intent, and the settings every screen reads. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** Starts MainActivity the way the launcher does and waits for its file list. */
	static MainActivity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Clears saved preferences and the remembered folder, so the list starts from the default
		// home folder.
		context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE).edit().clear().commit();
		MainActivity.currentDir = null;
		Intent launch = launchIntent();
		assertNotNull("the manifest names a launcher activity", launch);
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
		MainActivity act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		// Thirty rounds of 50 ms, about 1.5 s, for the folder listing to be posted back and shown.
		for (int i = 0; i < 30; i++) {
			idle();
			Thread.sleep(50);
		}
		return act;
	}

	@Test
	public void launcherShowsTabsAndListsTheHomeFolder() throws Exception {
		File home = Environment.getExternalStorageDirectory();
		write(new File(home, "alpha.txt"), "hello");
		write(new File(home, "books/beta.txt"), "world");
		MainActivity act = launch();
		List<String> shown = texts(act.getWindow().getDecorView(), new ArrayList<>());
		assertTrue(shown.toString(), shown.contains("alpha.txt"));
		// The subfolder is listed under its own name.
		assertTrue(shown.toString(), shown.contains("books"));
		assertTrue(shown.toString(), shown.contains(act.getString(neo.maruglobal.R.string.tab_recent)));
	}

	@Test
	public void settingsSurviveSaveAndLoadAndStartFromDefaults() {
		Context context = RuntimeEnvironment.getApplication();
		SharedPreferences sp = context.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		sp.edit().clear().commit();
		// Loading from empty preferences sets homeDir to external storage, the default.
		MainActivity.loadSettings(sp);
		assertEquals(Environment.getExternalStorageDirectory(), MainActivity.homeDir);
		MainActivity.viewerMode = 2;
		MainActivity.fileOpt = 0x10000000;
		MainActivity.lastFiles = "/sdcard/a.txt\t3\t-\t10%";
		MainActivity.homeDir = new File("/sdcard/books");
		MainActivity.saveSettings(context);
		// Zeroing the fields before loading shows that the values came back from the preferences
		// and not from memory.
		MainActivity.viewerMode = 0;
		MainActivity.fileOpt = 0;
		MainActivity.lastFiles = null;
		MainActivity.homeDir = null;
		MainActivity.loadSettings(sp);
		assertEquals(2, MainActivity.viewerMode);
		assertEquals(0x10000000, MainActivity.fileOpt);
		assertEquals("/sdcard/a.txt\t3\t-\t10%", MainActivity.lastFiles);
		assertEquals(new File("/sdcard/books"), MainActivity.homeDir);
	}
}
