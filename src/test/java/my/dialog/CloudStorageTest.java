/*
 * Drives the main screen through adding Dropbox, Google Drive and OneDrive storages against local
 * servers, then browsing, paging and token failures. The three servers start once per class and
 * share a temporary folder rule, and their addresses go out through system properties. Before each
 * test, the served roots are refilled with a.txt, b.jpg and sub, and the refused and expired token
 * sets are cleared. The helpers run in the order the app needs: addStorage opens the add menu,
 * started runs the screen the main screen launched, save fills in and confirms the setup form, and
 * finish hands the result back. browse and delete then act on the listed remote files.
 */
package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import com.dropbox.core.oauth.DbxCredential;
import neo.maruglobal.R;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import server.CloudServer;
import server.DriveServer;
import server.DropboxServer;
import server.GraphServer;

/** Dropbox, Google Drive and OneDrive accounts against their replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class CloudStorageTest {
	/**
	 * Static so the servers outlive each test; setUp takes a null dropbox to mean none have been
	 * started yet.
	 */
	static DropboxServer dropbox;
	static DriveServer drive;
	static GraphServer graph;
	/**
	 * Kept so addDropbox can pause and resume the main screen to mimic the return from sign-in.
	 */
	ActivityController<MainActivity> controller;
	MainActivity act;

	/**
	 * Its subfolders become the three served roots, and they are removed once the class ends.
	 */
	@ClassRule
	public static TemporaryFolder served = new TemporaryFolder();

	@AfterClass
	public static void stopServers() {
		// The null check covers a setUp that failed before all three servers were built.
		for (CloudServer s : new CloudServer[]{dropbox, drive, graph})
			if (s != null)
				s.stop();
		// Clearing dropbox makes the next class run's setUp build a new set of servers.
		dropbox = null;
	}

	/** The servers start once: the Dropbox client keeps the address it was first built with. */
	@Before
	public void setUp() throws Exception {
		AppTest.waitRounds = 250;
		if (dropbox == null) {
			dropbox = new DropboxServer(served.newFolder(), 0);
			drive = new DriveServer(served.newFolder(), 0);
			graph = new GraphServer(served.newFolder(), 0);
			// Set only on the first start, so every test in the class sees the same addresses.
			System.setProperty("dropbox.url", dropbox.url());
			System.setProperty("drive.url", drive.url());
			System.setProperty("graph.url", graph.url());
		}
		// Each test starts from the same server state: no refused tokens, pages of 100 entries,
		// and a refilled root, because tests delete a.txt and add c0.txt to c3.txt.
		for (CloudServer s : new CloudServer[]{dropbox, drive, graph}) {
			s.refused.clear();
			dropbox.expired.clear();
			s.pageSize = 100;
			fill(s.root);
		}
		freshFileTab();
		controller = buildMain();
		act = controller.get();
		// Later helpers click rows of the file list, so they must wait until the main screen has
		// built it.
		waitFor(() -> MainActivity.fileList != null);
		// Drains whatever the main screen started while launching, so that started() later sees
		// only the screens the test itself caused.
		while (intentForResult() != null || Shadows.shadowOf(act).getNextStartedActivity() != null)
			;
	}

	@After
	public void tearDown() {
		// remoteInfo is static and holds the storages a test added; clearing it keeps them out of
		// the next test.
		MainActivity.remoteInfo = null;
	}

	/** The served folder: a text file, a JPEG and a subfolder. */
	static void fill(File root) throws Exception {
		// Empties the root first, so files a test added or deleted do not carry over into the next
		// test.
		for (File f : root.listFiles())
			delete(f);
		write(new File(root, "a.txt"), "hello cloud");
		try (FileOutputStream out = new FileOutputStream(new File(root, "b.jpg"))) {
			// An 8x8 bitmap compressed as JPEG gives b.jpg real image data for the image viewer to
			// open.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		new File(root, "sub").mkdirs();
	}

	/**
	 * Deletes children first because File.delete fails on a folder that is not empty; listFiles
	 * returns null for a plain file, which ends the recursion.
	 */
	static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null)
			for (File c : list)
				delete(c);
		f.delete();
	}

	static Dialog dialog() throws Exception {
		// The latest dialog may be one that was already dismissed, so this waits until one is
		// actually showing.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	/** Runs the activity the main screen started (a sign-in or setup screen) as the system does. */
	Activity started(boolean forResult) throws Exception {
		// A one-element array lets the lambda store the intent it found.
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = forResult ? intentForResult() : Shadows.shadowOf(act).getNextStartedActivity()) != null);
		// Builds the named activity with the same intent and takes it through setup (create,
		// start, resume), so it runs as a launched screen would.
		return Robolectric.buildActivity(Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0])
				.setup().get();
	}

	/** The next activity started for a result (startActivity is recorded too, with request code -1). */
	Intent intentForResult() {
		// Each call takes an entry off the queue, so skipped plain starts are consumed along with
		// the one returned.
		for (ShadowActivity.IntentForResult r; (r = Shadows.shadowOf(act).getNextStartedActivityForResult()) != null; )
			if (r.requestCode >= 0)
				return r.intent;
		return null;
	}

	/** Hands a finished screen's result back to the main screen. */
	void finish(Activity screen) {
		ShadowActivity s = Shadows.shadowOf(screen);
		// The result is delivered with an intent that names the screen's class, and idle then lets
		// the main screen act on it.
		Shadows.shadowOf(act).receiveResult(new Intent(screen, screen.getClass()), s.getResultCode(), s.getResultIntent());
		idle();
	}

	/** The setup screen, once the account it shows is known; named and saved. */
	void save(Activity form, String name) throws Exception {
		// The username view is filled only after the screen has learned the account from the
		// server, so the name is typed only once it appears.
		waitFor(() -> ((TextView) form.findViewById(R.id.username)).getText().length() > 0);
		((EditText) form.findViewById(R.id.name)).setText(name);
		form.findViewById(R.id.bg3).performClick();
		// The log view's text becomes the failure message, so a refused save shows its reason.
		assertEquals(((TextView) form.findViewById(R.id.log)).getText().toString(), Activity.RESULT_OK,
				Shadows.shadowOf(form).getResultCode());
		finish(form);
	}

	/** Long-presses a file row and deletes it on the server through its menu. */
	void delete(String name, File served) throws Exception {
		// Takes the first entry of the long-press menu and confirms with bg3, then waits until the
		// file is gone from the server's own folder.
		row(name).performLongClick();
		ListView items = dialog().findViewById(R.id.mylist);
		items.performItemClick(null, 0, 0);
		dialog().findViewById(R.id.bg3).performClick();
		waitFor(() -> !served.exists());
	}

	/** Opens a.txt and b.jpg of the storage in their viewers, then deletes a.txt on the server. */
	void browse(String name, File served) throws Exception {
		openStorage(act, name);
		Intent viewer = openRemote(act, "a.txt");
		assertTrue(viewer.toString(), viewer.getComponent().getClassName().contains("Text"));
		// Reads the storage root's local copy, which shows that opening the file downloaded it.
		assertEquals("hello cloud", read(new File(storageRoot(act, name).toLocalFile(act), "a.txt")));
		viewer = openRemote(act, "b.jpg");
		assertTrue(viewer.toString(), viewer.getComponent().getClassName().contains("Image"));
		delete("a.txt", new File(served, "a.txt"));
	}

	/** The main menu's storage button, then the row with this label. */
	void addStorage(int label) throws Exception {
		act.showAddOtherMenu();
		ListView rows = dialog().findViewById(R.id.mylist);
		// Clicks every row whose text equals the label; idle then lets the chosen action run.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (act.getString(label).equals(String.valueOf(rows.getAdapter().getItem(i))))
				rows.performItemClick(null, i, i);
		idle();
	}

	/** Add storage -> Dropbox: its sign-in, then the setup screen the main screen opens on return. */
	void addDropbox(String name) throws Exception {
		addStorage(R.string.adddrop);
		dialog().findViewById(R.id.bg3).performClick();
		// The sign-in is a plain startActivity; the pause and resume that follow stand for the
		// return from it, after which the setup screen is started for a result.
		started(false);
		controller.pause().resume();
		save(started(true), name);
	}

	void addDrive(String name) throws Exception {
		addStorage(R.string.addgdr);
		// Drive's sign-in is started for a result, and that result must be handed back before the
		// setup screen appears.
		finish(started(true));
		save(started(true), name);
	}

	void addOneDrive(String name) throws Exception {
		addStorage(R.string.addoned);
		// OneDrive opens its setup screen directly, with no separate sign-in screen.
		save(started(true), name);
	}

	@Test
	public void dropboxAccountAddedListedOpenedAndDeleted() throws Exception {
		addDropbox("drop");
		// The stored URL entry must end with the account the server reports.
		assertTrue(StorageRegistry.getUrl("drop").endsWith(dropbox.account));
		browse("drop", dropbox.root);
	}

	@Test
	public void googleDriveAccountAddedListedOpenedAndDeleted() throws Exception {
		addDrive("gdrive");
		browse("gdrive", drive.root);
	}

	@Test
	public void oneDriveAccountAddedListedOpenedAndDeleted() throws Exception {
		addOneDrive("onedrive");
		browse("onedrive", graph.root);
	}

	/** Dropbox's has_more/cursor and Drive's nextPageToken are followed to the last page. */
	@Test
	public void listingsFollowEveryPage() throws Exception {
		addDropbox("drop");
		addDrive("gdrive");
		// Adding four files to the three entries gives seven; with pageSize 2, the listing spans
		// four pages, which the assertion needs all of.
		for (CloudServer s : new CloudServer[]{dropbox, drive}) {
			for (int i = 0; i < 4; i++)
				new File(s.root, "c" + i + ".txt").createNewFile();
			s.pageSize = 2;
		}
		for (String name : new String[]{"drop", "gdrive"}) {
			openStorage(act, name);
			assertEquals(name, "[a.txt, b.jpg, c0.txt, c1.txt, c2.txt, c3.txt, sub]", names(storageRoot(act, name).listFiles2(null)).toString());
		}
	}

	/**
	 * An expired Dropbox token is renewed with the refresh token; a Drive token the server refuses
	 * brings up the re-sign-in, which replaces the storage's token; a
	 * refused OneDrive token leaves the listing empty with its failure status.
	 */
	@Test
	public void expiredOrRefusedTokens() throws Exception {
		addDropbox("drop");
		// Takes the credential from the second record of the storage's URL entry and marks its
		// access token expired on the server; opening must still succeed.
		dropbox.expired.add(DbxCredential.Reader.readFully(StorageRegistry.getUrl("drop").split(StorageConstants.recordSeparator)[1].substring(3)).getAccessToken());
		openStorage(act, "drop");

		addDrive("gdrive");
		// The second record holds the Drive access token; the server refuses it from now on.
		String token = StorageRegistry.getUrl("gdrive").split(StorageConstants.recordSeparator)[1];
		drive.refused.add(token);
		act.getSharedPreferences("google_signin_standin", 0).edit().remove("grant:user@localhost").commit(); // revoked at Google
		// Opening the tab with the refused token brings up the re-sign-in dialog checked below.
		tab(act, "gdrive").performClick();
		Dialog reauth = dialog();
		assertEquals(act.getString(R.string.tokeninvalid), ((TextView) reauth.findViewById(R.id.desc)).getText().toString());
		reauth.findViewById(R.id.bg3).performClick();
		finish(started(true));
		Activity form = started(true);
		// The setup screen is told to replace the existing storage instead of adding a new one.
		assertTrue(form.getIntent().getBooleanExtra("replace", false));
		waitFor(() -> ((TextView) form.findViewById(R.id.username)).getText().length() > 0);
		form.findViewById(R.id.bg3).performClick();
		finish(form);
		assertNotEquals(token, StorageRegistry.getUrl("gdrive").split(StorageConstants.recordSeparator)[1]);
		openStorage(act, "gdrive");

		addOneDrive("onedrive");
		// From here the server refuses OneDrive's token, so listing returns nothing and the root's
		// status carries both flags.
		graph.refused.add(StorageRegistry.getUrl("onedrive").split(StorageConstants.recordSeparator)[1]);
		RemoteFile root = storageRoot(act, "onedrive");
		assertTrue(root.listFiles2(null).isEmpty());
		assertEquals(StorageConstants.flagSign | StorageConstants.kindLink, root.getStatus());
	}
}
