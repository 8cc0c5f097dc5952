package my.dialog;

import static my.dialog.AppTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import my.dropbox.DropboxFile2;
import my.dropbox.RemoteFile;
import my.dropbox.StorageConstants;
import neo.maruglobal.R;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** FTP, SFTP and SMB shares added from the main screen, listed, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class RemoteShareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	MainActivity act;
	FtpServer ftp;
	SshServer sshd;

	@Before
	public void setUp() {
		AppTest.waitRounds = 200;
		freshFileTab();
	}

	@After
	public void tearDown() throws Exception {
		MainActivity.remoteInfo = null;
		MainActivity.currentDir = null;
		MainActivity.currentSource = null;
		DropboxFile2.closeIdleClients();
		if (ftp != null) ftp.stop();
		if (sshd != null) sshd.stop(true);
	}

	/** A folder with a text file, a JPEG and a subfolder. */
	File share(File root) throws Exception {
		write(new File(root, "a.txt"), "hello share");
		try (FileOutputStream out = new FileOutputStream(new File(root, "b.jpg"))) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		write(new File(root, "sub/c.txt"), "");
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

	int startSftp(File home) throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		keys.setKeySize(256);
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, pass, session) -> "maru".equals(user) && "secret".equals(pass));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
		sshd.start();
		return sshd.getPort();
	}

	void startApp() throws Exception {
		act = buildMain().get();
		waitFor(() -> MainActivity.fileList != null);
	}

	/** The setup screen the app started, with the form filled in (passive mode for FTP). */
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

	/** Presses the form's connection test and returns the log line it ends with. */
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

	/** The main menu's storage button, then the row with this label. */
	void addStorage(int label) {
		act.showAddOtherMenu();
		ListView rows = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (act.getString(label).equals(String.valueOf(rows.getAdapter().getItem(i)))) rows.performItemClick(null, i, i);
		idle();
	}

	/** Long-presses a row, picks the item from its menu and confirms. */
	void rowAction(String name, int item) throws Exception {
		row(name).performLongClick();
		idle();
		ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mylist);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (act.getString(item).equals(String.valueOf(menu.getAdapter().getItem(i)))) menu.performItemClick(null, i, i);
		idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.bg3).performClick();
	}

	/**
	 * Adds the storage through its setup screen, lists it, opens a text and an image (each copied
	 * to the cache first), syncs a folder and deletes the text on the server.
	 */
	void addListOpenDelete(int addLabel, String name, String host, File home) throws Exception {
		startApp();
		addStorage(addLabel);
		Activity form = form(name, host, "maru", "secret");
		assertTrue(test(form).startsWith(form.getString(R.string.connect_read)));
		save(form);
		openStorage(act, name);
		Intent viewer = openRemote(act, "a.txt");
		assertEquals(TextViewActivity.class.getName(), viewer.getComponent().getClassName());
		File copy = (File) viewer.getSerializableExtra("file");
		assertEquals("hello share", read(copy));
		viewer = openRemote(act, "b.jpg");
		assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(new File(home, "b.jpg").length(), ((File) viewer.getSerializableExtra("file")).length());
		rowAction("sub", R.string.syncserver);
		File synced = new File(copy.getParentFile(), "sub/c.txt");
		waitFor(synced::exists);
		rowAction("a.txt", R.string.deletefile);
		waitFor(() -> !shown().contains("a.txt"));
		assertFalse(new File(home, "a.txt").exists());
	}

	@Test
	public void ftpShareAddedListedOpenedAndDeleted() throws Exception {
		File home = share(tmp.newFolder("ftp"));
		int port = startFtp(home);
		addListOpenDelete(R.string.addftp, "ftp1", "127.0.0.1:" + port, home);
	}

	@Test
	public void sftpShareAddedListedOpenedAndDeleted() throws Exception {
		File home = share(tmp.newFolder("sftp"));
		int port = startSftp(home);
		addListOpenDelete(R.string.addsftp, "ssh1", "127.0.0.1:" + port, home);
	}

	/**
	 * SMB: the samba share that .ci/run starts; SMB_SHARE is what the user types as the server
	 * (host:port/share) and SMB_SHARE_DIR the folder it serves.
	 */
	@Test
	public void smbShareAddedListedOpenedAndDeleted() throws Exception {
		String host = System.getenv("SMB_SHARE");
		Assume.assumeTrue("no SMB_SHARE", host != null);
		File home = new File(System.getenv("SMB_SHARE_DIR"));
		share(home);
		addListOpenDelete(R.string.addsmb, "smb1", host, home);
	}

	/** The record AddFtpActivity saves for maru's account, passive mode, root folder. */
	static String ftpUrl(int port) {
		String rs = StorageConstants.recordSeparator;
		return "ftp://127.0.0.1:" + port + "/" + rs + "maru" + rs + "secret" + rs + "true" + rs + "UTF-8" + rs + "/";
	}

	/**
	 * Each client hands the filter every entry's name with whether it is a file, never "." or
	 * "..", keeps only what it accepts, and a child folder lists with the account saved for its
	 * storage (its own path carries no password). A second FTP server or SMB share lists its own files.
	 */
	@Test
	public void listingsFilterByNameAndKindAndChildFoldersUseTheSavedAccount() throws Exception {
		String rs = StorageConstants.recordSeparator;
		int ftpPort = startFtp(share(tmp.newFolder("f")));
		int sshPort = startSftp(share(tmp.newFolder("s")));
		StorageRegistry.add("f", ftpUrl(ftpPort));
		StorageRegistry.add("s", "ssh://127.0.0.1:" + sshPort + "/" + rs + "maru" + rs + "secret" + rs + "-" + rs + "-" + rs + "/");
		List<String> names = new ArrayList<>(java.util.Arrays.asList("f", "s"));
		if (System.getenv("SMB_SHARE") != null) {
			share(new File(System.getenv("SMB_SHARE_DIR")));
			StorageRegistry.add("m", "smb://" + System.getenv("SMB_SHARE") + rs + "maru" + rs + "secret");
			names.add("m");
		}
		Activity activity = Robolectric.setupActivity(Activity.class);
		for (String name : names) {
			final java.util.Map<String, Boolean> seen = new java.util.TreeMap<>();
			List<RemoteFile> kept = storageRoot(activity, name).listFiles2((n, readable, isFile) -> {
				seen.put(n, isFile);
				return !n.endsWith(".jpg");
			});
			assertEquals(name, "{a.txt=true, b.jpg=true, sub=false}", seen.toString());
			assertEquals(name, "[a.txt, sub]", names(kept).toString());
			RemoteFile sub = kept.get(kept.get(0).name().equals("sub") ? 0 : 1);
			assertTrue(sub.isDirectory2());
			assertEquals(name, "[c.txt]", names(sub.listFiles2(null)).toString());
		}
		// a file read on one FTP server, then a second server lists its own files
		File f2 = tmp.newFolder("f2");
		write(new File(f2, "d.txt"), "");
		FtpServer first = ftp;
		StorageRegistry.add("f2", ftpUrl(startFtp(f2)));
		for (RemoteFile file : storageRoot(activity, "f").listFiles2(null))
			if (file.name().equals("a.txt")) {
				java.io.InputStream in = file.openStream(0, 0);
				assertEquals("hello share", new String(in.readAllBytes(), "UTF-8"));
				file.releaseStream(in);
			}
		assertEquals("[d.txt]", names(storageRoot(activity, "f2").listFiles2(null)).toString());
		first.stop();
		if (System.getenv("SMB_SHARE") != null) { // a second share on that server lists its own files
			write(new File(System.getenv("SMB_SHARE_DIR") + "2", "d.txt"), "");
			StorageRegistry.add("m2", "smb://" + System.getenv("SMB_SHARE") + "2" + rs + "maru" + rs + "secret");
			assertEquals("[d.txt]", names(storageRoot(activity, "m2").listFiles2(null)).toString());
		}
	}

	/**
	 * A wrong password is refused with the code's message, for each protocol, and the refused
	 * FTP connection is not the one a saved storage's listing then takes.
	 */
	@Test
	public void wrongPasswordIsRefused() throws Exception {
		int ftpPort = startFtp(share(tmp.newFolder("f")));
		int sshPort = startSftp(share(tmp.newFolder("s")));
		startApp();
		act.launchFtpSetup(null);
		Activity form = form("ftp2", "127.0.0.1:" + ftpPort, "maru", "wrong");
		assertEquals(form.getString(R.string.cannotconnect_anonym2), test(form));
		StorageRegistry.add("f", ftpUrl(ftpPort));
		assertEquals("[a.txt, b.jpg, sub]", names(storageRoot(act, "f").listFiles2(null)).toString());
		act.launchSftpSetup(null);
		form = form("ssh2", "127.0.0.1:" + sshPort, "maru", "wrong");
		assertEquals(form.getString(R.string.cannotconnect_anonym2), test(form));
		if (System.getenv("SMB_SHARE") != null) {
			act.launchSmbSetup(null);
			form = form("smb2", System.getenv("SMB_SHARE"), "maru", "wrong");
			assertEquals(form.getString(R.string.cannotconnect_anonym2), test(form));
		}
	}
}
