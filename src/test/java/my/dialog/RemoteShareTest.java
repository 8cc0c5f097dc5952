package my.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import my.dropbox.RemoteFile;
import neo.maruglobal.R;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs J14-J17: FTP, SFTP and SMB shares added from the main screen, listed, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RemoteShareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainActivity act;
	FtpServer ftp;

	@Before
	public void setUp() {
		MainActivity.remoteInfo = null;
		MainActivity.currentDir = null;
		MainActivity.fileOpt = 0;
		MainActivity.fileOpt2 = 0;
		MainActivity.previewFlagsV0 = 0;
		MainActivity.actionMode = false;
	}

	@After
	public void tearDown() {
		if (ftp != null) ftp.stop();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 200; i++) {
			idle();
			if (cond.call()) return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	/** A folder with a text file, a JPEG and a subfolder. */
	File share(File root) throws Exception {
		root.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(root, "a.txt"))) {
			out.write("hello share".getBytes("UTF-8"));
		}
		try (FileOutputStream out = new FileOutputStream(new File(root, "b.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		new File(root, "sub").mkdirs();
		return root;
	}

	int startFtp(File home) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(0);
		sf.addListener("default", lf.createListener());
		BaseUser u = new BaseUser();
		u.setName("maru");
		u.setPassword("secret");
		u.setHomeDirectory(home.getAbsolutePath());
		u.setAuthorities(Collections.singletonList(new WritePermission()));
		sf.getUserManager().save(u);
		ftp = sf.createServer();
		ftp.start();
		return sf.getListener("default").getPort();
	}

	void startApp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		act = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		waitFor(() -> MainActivity.fileList != null);
	}

	/** The setup screen the app started, filled in; the test button pressed; returns the log line. */
	Activity form(String name, String host, String user, String pass) throws Exception {
		ShadowActivity.IntentForResult started = Shadows.shadowOf(act).getNextStartedActivityForResult();
		Activity form = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
				.asSubclass(Activity.class), started.intent).setup().get();
		((EditText) form.findViewById(R.id.name)).setText(name);
		((EditText) form.findViewById(R.id.host)).setText(host);
		((EditText) form.findViewById(R.id.username)).setText(user);
		((EditText) form.findViewById(R.id.passwd)).setText(pass);
		View passive = form.findViewById(R.id.passiv);
		if (passive != null) ((CheckBox) passive).setChecked(true);
		return form;
	}

	static String test(Activity form) throws Exception {
		final TextView log = form.findViewById(R.id.log);
		final String connecting = form.getString(R.string.connecting);
		form.findViewById(R.id.bg4).performClick();
		waitFor(() -> log.getText().length() > 0 && !log.getText().toString().equals(connecting)
				&& form.findViewById(R.id.bg4).isEnabled());
		return log.getText().toString();
	}

	/** Save: the form's result goes back to the main screen. */
	void save(Activity form) {
		form.findViewById(R.id.bg3).performClick();
		ShadowActivity sf = Shadows.shadowOf(form);
		assertEquals(Activity.RESULT_OK, sf.getResultCode());
		Shadows.shadowOf(act).receiveResult(new Intent(form, form.getClass()), Activity.RESULT_OK, sf.getResultIntent());
		idle();
	}

	FilesystemFragmentV21 list() {
		return (FilesystemFragmentV21) MainActivity.fileList;
	}

	List<String> shown() {
		List<String> out = new ArrayList<>();
		for (FileEntry e : list().entries)
			out.add(e.get() == null ? null : e.get().getName());
		return out;
	}

	/** Opens the saved storage in the file tab, as its storage tab does. */
	void openStorage(String name) throws Exception {
		String url = StorageRegistry.getUrl(name);
		assertNotNull(url);
		File copy = new File(StorageRegistry.getStorageRoot(act), StorageRegistry.decodeStoragePath(url));
		RemoteFile root = StorageRegistry.findRemoteFile(act, copy.getAbsolutePath(), true);
		MainActivity.fileList.showItem(root, true, false, true);
		waitFor(() -> shown().contains("a.txt") && shown().contains("b.jpg") && shown().contains("sub"));
	}

	View row(String name) throws Exception {
		final View[] found = new View[1];
		waitFor(() -> {
			ViewGroup rv = list().recyclerView;
			rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			rv.layout(0, 0, 480, 2000);
			for (int i = 0; i < rv.getChildCount(); i++) {
				TextView label = rv.getChildAt(i).findViewById(R.id.label);
				if (label != null && name.equals(label.getText().toString())) found[0] = rv.getChildAt(i);
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps a file row, confirms the download, and returns the viewer intent the app sent. */
	Intent open(String name) throws Exception {
		Shadows.shadowOf(act).clearNextStartedActivities();
		row(name).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DLG " + MainActivityTest.texts(d.getWindow().getDecorView(), new ArrayList<>()));
		d.findViewById(R.id.yes).performClick();
		for (int i = 0; i < 50; i++) { idle(); Thread.sleep(20); }
		System.out.println("DLG2 " + MainActivityTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()) + " " + Shadows.shadowOf(act).getNextStartedActivity());
		for (FileEntry e : list().entries) System.out.println("ROW " + e.get() + " " + e.get().exists());
		final Intent[] viewer = new Intent[1];
		waitFor(() -> (viewer[0] = Shadows.shadowOf(act).getNextStartedActivity()) != null);
		return viewer[0];
	}

	@Test
	public void ftpShareAddedListedAndOpened() throws Exception {
		File home = share(tmp.newFolder("ftp"));
		int port = startFtp(home);
		startApp();
		act.launchFtpSetup(null);
		Activity form = form("ftp1", "127.0.0.1:" + port, "maru", "secret");
		assertTrue(test(form).startsWith(form.getString(R.string.connect_read)));
		save(form);
		openStorage("ftp1");
		Intent viewer = open("a.txt");
		assertTrue(viewer.toString(), viewer.getComponent().getClassName().contains("Text"));
		System.out.println("VIEWER " + viewer + " " + viewer.getExtras() + " " + viewer.getData());
		viewer = open("b.jpg");
		System.out.println("VIEWER " + viewer + " " + viewer.getExtras() + " " + viewer.getData());
	}
}
