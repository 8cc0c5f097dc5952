/*
 * Runs the app's launcher screen and keeps the app-wide state that every other screen reads
 * through static fields. loadSettings copies each preference of the private preferences file into
 * a static field, and writeSettings writes them back; onCreate, onPause, the list toggles and the
 * backup code all go through this pair, so a new setting needs its key in both. The activity
 * builds a three-tab pager whose adapter records the live fragments in static fields, adds a strip
 * of storage buttons built from the device roots and from remoteInfo, and sends each file to the
 * image viewer, the text viewer or another app. Results of every screen it starts come back
 * through onActivityResult, keyed by request code. The backup code writes the preferences to a
 * tab-separated text file and restores them from it.
 */
package my.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import my.dorvitra.ext.AppInfo;
import my.dropbox.AddDropActivity;
import my.dropbox.AddFtpActivity;
import my.dropbox.AddGDriveActivity;
import my.dropbox.AddMSOnedriveActivity;
import my.dropbox.AddSftpActivity;
import my.dropbox.AddSmbActivity;
import my.dropbox.AuthManager;
import my.dropbox.DriveAuth;
import my.dropbox.DropboxHelper;
import my.dropbox.Entry;
import my.dropbox.RemoteFile;

import neo.maruglobal.R;

/**
 * Launcher screen: a pager with the file list, the recent list and the search tab. It also holds
 * the settings every screen reads, stored in the "guelga-pref" preferences, one key per field.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * A file list taken for a later copy or move, with the operation mode.
	 */
	public static class FileSelection {
		/**
		 * The listed files, held until the copy, move or delete that took them runs.
		 */
		public List<RemoteFile> fileList;
		/**
		 * Operation mode chosen when the list was taken; it is stored only and read by the code
		 * that performs the operation.
		 */
		public int index;

		/**
		 * Keeps the given list itself, not a copy, so later changes to that list show here.
		 */
		public FileSelection(List<RemoteFile> fileList, int index) {
			this.fileList = fileList;
			this.index = index;
		}
	}

	/**
	 * What to do with a file once the folder access the user is asked for (request code 42) is
	 * granted.
	 */
	public static class PendingAction {
		/**
		 * File whose folder needs write access; onActivityResult hands it to
		 * PathUtils.requestWritableAccess once access is granted.
		 */
		final File file;
		/**
		 * List position of the file, handed unchanged to the access callback.
		 */
		final int position;
		/**
		 * Action code, handed unchanged to StorageAccessCallback or UriPickCallback so the same
		 * action runs again.
		 */
		final int action;

		public PendingAction(File file, int position, int action) {
			this.file = file;
			this.position = position;
			this.action = action;
		}
	}

	// Settings, saved by writeSettings and read back by loadSettings.
	public static int adMode = 0;
	/**
	 * Mirror of adMode that writeSettings saves; loadSettings sets both fields from the one key.
	 */
	public static int adMode2 = 0;
	public static int adFreeLevel = 0; // raised only by buying the ad-free version; nothing here sets it
	public static boolean aniSound = false;
	public static int arrowType = 0;
	public static boolean showBuyPrompt = true;
	public static int backspace = 0;
	public static int backupFlags = 0;
	public static int batteryType = 0;
	public static int bookmarkMode = 0;
	/**
	 * Opaque black in ARGB, the value used until a border colour is saved.
	 */
	public static int borderColor = 0xff000000;
	public static String brightSet = null;
	public static int brightness = 0x132;
	public static int cache = 0;
	public static int centerAlign = 0;
	public static int colorIdx = 0;
	public static int division = 0;
	public static int expandInfo = 0;
	public static String favorites = null;
	public static int fileFilter = 0x2f;
	public static int fileOpt = 0;
	public static int fileOpt2 = 0;
	public static int fileSystemType = 0;
	public static int fontIdx = 0;
	public static int fullScreen = 0;
	public static int fullScreenPref = 0;
	public static int guideFlags = 0;
	public static int imageMin = 0;
	public static int imageOneWay = 0;
	public static int invertMode = 0;
	public static int keepRatio = 0;
	public static int keyboard = 0;
	public static String lastDest = null;
	public static String lastFiles = null;
	public static int lastLang = 0;
	public static long lastPromptTime = 0;
	public static int lastSortC = 0;
	public static int lastSortD1 = 0;
	public static int lastSortK = 0;
	public static int lastSortL = 0;
	public static int lastSortM = 0;
	/**
	 * Packs 15 into the second byte and 5 into the low byte, giving 0xf05 until a saved value
	 * replaces it.
	 */
	public static int lastSortO = 15 << 8 | 5;
	public static int lastSortP = 0;
	public static int lastSortU = 0;
	// A first start turns pages with every input the settings offer (tap, drag, arrows, volume keys),
	// dragging left and right, as the settings' direction dialogs preselect; each can be turned off there.
	public static int leftRight = 1;
	public static int leftRight3 = 1;
	public static String lockPassword = null;
	public static int longClickMenu = 0;
	public static int menuButton = 0;
	public static int nextAlgorithm = 0;
	public static int oneWay = 0;
	public static int openPopup = 0;
	/**
	 * Minus one is the starting value until the orientation dialog saves a choice.
	 */
	public static int orientation = -1;
	public static int paging = 1 | 2 | 4 | 8;
	public static int pagingMode = 1 | 2 | 4 | 8;
	public static int previewFlagsV0 = 0;
	public static int previewFlagsX = 0;
	public static boolean ratingDone = false;
	public static int recentFile = 0;
	public static String remoteInfo = null;
	public static int resolution = 0;
	public static int runCount = 0;
	public static int searchFlags = 0;
	public static String searchFolder = null;
	public static int searchType = 0;
	public static boolean showBookmark = true;
	public static int showDelete = 0;
	public static boolean showDriveWarn = true;
	public static int showLast = 0;
	public static boolean showMagnifier = false;
	public static boolean showPath = false;
	public static int showProgress = 0;
	public static int shownGuides = 0;
	public static boolean silentModeAllowed = false;
	public static int sortFlags = 0;
	/**
	 * Colon-separated fields kept as one string under "speechInfo"; it is stored and restored
	 * whole.
	 */
	public static String speechInfo = "3:0:1:0";
	public static int statusBar = 0;
	public static String ttsConfig = null;
	public static int viewerMode = 0;
	public static int zoomSwipeMode = 0;

	/** Backup format version this build writes and can restore. */
	public static int maxRecent = 3;
	/**
	 * Set by every loadSettings call, to the saved path or to the primary external storage, so it
	 * is never null after settings were loaded once.
	 */
	public static File homeDir;

	// State shared by the screens while the app runs.
	public static MainActivity instance;
	/**
	 * File tab fragment, recorded by TabAdapter.instantiateItem and cleared in onDestroy; every
	 * user checks it for null.
	 */
	public static ListHost fileList;
	/**
	 * Search tab fragment; sort and research call it directly.
	 */
	public static SearchFragment fileFragment;
	/**
	 * Recent tab fragment, used only through FileTaskListener after an instanceof check.
	 */
	public static Fragment bookmarkFragment;
	/**
	 * Pager of the current MainActivity; the file-list click handlers and storage buttons switch
	 * tabs through it.
	 */
	public static ViewPager pager;
	/**
	 * Folder the file list shows; goparent opens its parent, and onCreate sets it to homeDir only
	 * when it is still null.
	 */
	public static File currentDir;
	public static Entry currentSource;
	public static RemoteFile lastRemoteDir;
	/** List position per folder, saved when the folder is left. */
	public static HashMap<Object, String> positions = new HashMap<Object, String>();
	/**
	 * Files taken for a later paste.
	 */
	public static FileSelection clipboard;
	/**
	 * Files waiting for the delete confirmation.
	 */
	public static FileSelection pendingDelete;
	/**
	 * Action that waits for folder access; onActivityResult reads and clears it for request codes
	 * 42 and 44.
	 */
	public static PendingAction pendingAction;
	public static ArchiveEntrySource pendingAction2;
	public static MessageDialog pendingDialog;
	public static File pendingFile;
	public static ImageSource pendingSettings;
	public static File backupTarget;
	/**
	 * busy is cleared whenever a viewer or the question screen returns; actionMode makes the back
	 * key end the selection instead of asking to exit.
	 */
	public static boolean actionMode, busy, estimated, listNeedsRefresh, filesChanged, iconChanged;
	public static boolean pendingFlag, pendingFlagK, pendingFlagM, selectionMode, selectionStarted;
	public static boolean dropboxLinkPending, policyAccessGranted;
	/** The tab shown: 0 files, 1 recent, 2 search. */
	public static int expand;
	/**
	 * Screen diagonal set by initScreenSize during onCreate.
	 */
	public static int screenSize;
	public static String latestVersion;
	/** USB storage root; UsbPaths turns paths below it into usb: uris. */
	public static String sharedPrefValue = "";
	/**
	 * First entry of the device's supported ABI list, read once when the class loads.
	 */
	public static String cpuAbi = Build.SUPPORTED_ABIS[0];
	/** Typefaces of the list labels and of the image viewer's status text. */
	public static Typeface typeface = Typeface.DEFAULT, regularTypeface = Typeface.DEFAULT, boldTypeface = Typeface.DEFAULT_BOLD;
	/** Start of the reading session, for the elapsed time the viewers show. */
	public static long sessionStart = System.currentTimeMillis();

	/**
	 * Cleared by openFileWith each time a viewer starts.
	 */
	boolean busy2;
	boolean dirty;
	/**
	 * Sent to the viewer as "autonext" and reset to zero right after.
	 */
	int currentPosition;
	Object cloudAccess;
	View fabMenu;
	SlidingTabLayout tabs;
	/**
	 * False while a lock password is set and the lock screen has not reported success.
	 */
	boolean unlocked;

	/**
	 * Name of the private preferences file; all settings, bookmarks and recent records live in it.
	 */
	static final String PREFS = "guelga-pref";
	/**
	 * Request codes of the screens this activity starts; onActivityResult branches on them.
	 */
	static final int REQ_VIEWER = 1;
	static final int REQ_MENU = 2;
	static final int REQ_QUESTION = 3;
	static final int REQ_INIT = 4;
	static final int REQ_PREF = 5;
	static final int REQ_STORAGE = 6;

	/**
	 * Reads every setting; a missing key keeps the field's current value, so the first run keeps
	 * the defaults above.
	 */
	public static void loadSettings(SharedPreferences sp) {
		// adMode2 and fullScreenPref hold a choice made in the settings; it is saved under the
		// key of the setting in use and takes effect when the next screen loads the settings.
		adMode = adMode2 = sp.getInt("adMode", adMode2);
		// Each getter passes the field itself as the default, so a key that is absent leaves the
		// field unchanged.
		aniSound = sp.getBoolean("aniSound", aniSound);
		arrowType = sp.getInt("arrowType", arrowType);
		showBuyPrompt = sp.getBoolean("showBuyPrompt", showBuyPrompt);
		backspace = sp.getInt("backspace", backspace);
		backupFlags = sp.getInt("backupFlags", backupFlags);
		batteryType = sp.getInt("batteryType", batteryType);
		bookmarkMode = sp.getInt("bookmarkMode", bookmarkMode);
		borderColor = sp.getInt("borderColor", borderColor);
		brightSet = sp.getString("brightSet", brightSet);
		brightness = sp.getInt("brightness", brightness);
		cache = sp.getInt("cache", cache);
		centerAlign = sp.getInt("centerAlign", centerAlign);
		colorIdx = sp.getInt("colorIdx", colorIdx);
		division = sp.getInt("division", division);
		expandInfo = sp.getInt("expandInfo", expandInfo);
		favorites = sp.getString("favorites", favorites);
		fileFilter = sp.getInt("fileFilter", fileFilter);
		fileOpt = sp.getInt("fileOpt", fileOpt);
		fileOpt2 = sp.getInt("fileOpt2", fileOpt2);
		fileSystemType = sp.getInt("fileSystemType", fileSystemType);
		fontIdx = sp.getInt("fontIdx", fontIdx);
		// Same pattern as adMode: the key is saved from fullScreenPref and both fields take the
		// loaded value.
		fullScreen = fullScreenPref = sp.getInt("fullScreen", fullScreenPref);
		guideFlags = sp.getInt("guideFlags", guideFlags);
		imageMin = sp.getInt("imageMin", imageMin);
		imageOneWay = sp.getInt("imageOneWay", imageOneWay);
		invertMode = sp.getInt("invertMode", invertMode);
		keepRatio = sp.getInt("keepRatio", keepRatio);
		keyboard = sp.getInt("keyboard", keyboard);
		lastDest = sp.getString("lastDest", lastDest);
		// The key is "lastfiles" in lower case; removeBookmarks and readBackupMeta use the same
		// spelling.
		lastFiles = sp.getString("lastfiles", lastFiles);
		lastLang = sp.getInt("lastLang", lastLang);
		lastPromptTime = sp.getLong("lastPromptTime", lastPromptTime);
		lastSortC = sp.getInt("lastSortC", lastSortC);
		lastSortD1 = sp.getInt("lastSortD1", lastSortD1);
		lastSortK = sp.getInt("lastSortK", lastSortK);
		lastSortL = sp.getInt("lastSortL", lastSortL);
		lastSortM = sp.getInt("lastSortM", lastSortM);
		lastSortO = sp.getInt("lastSortO", lastSortO);
		lastSortP = sp.getInt("lastSortP", lastSortP);
		lastSortU = sp.getInt("lastSortU", lastSortU);
		leftRight = sp.getInt("leftRight", leftRight);
		leftRight3 = sp.getInt("leftRight3", leftRight3);
		lockPassword = sp.getString("lockPassword", lockPassword);
		longClickMenu = sp.getInt("longClickMenu", longClickMenu);
		menuButton = sp.getInt("menuButton", menuButton);
		nextAlgorithm = sp.getInt("nextAlgorithm", nextAlgorithm);
		oneWay = sp.getInt("oneWay", oneWay);
		openPopup = sp.getInt("openPopup", openPopup);
		orientation = sp.getInt("orientation", orientation);
		paging = sp.getInt("paging", paging);
		// The pagingMode field is saved under the key "paging2".
		pagingMode = sp.getInt("paging2", pagingMode);
		previewFlagsV0 = sp.getInt("previewFlagsV0", previewFlagsV0);
		previewFlagsX = sp.getInt("previewFlagsX", previewFlagsX);
		ratingDone = sp.getBoolean("ratingDone", ratingDone);
		recentFile = sp.getInt("recentFile", recentFile);
		remoteInfo = sp.getString("remoteInfo", remoteInfo);
		resolution = sp.getInt("resolution", resolution);
		runCount = sp.getInt("runCount", runCount);
		searchFlags = sp.getInt("searchFlags", searchFlags);
		searchFolder = sp.getString("searchFolder", searchFolder);
		searchType = sp.getInt("searchType", searchType);
		showBookmark = sp.getBoolean("showBookmark", showBookmark);
		showDelete = sp.getInt("showDelete", showDelete);
		showDriveWarn = sp.getBoolean("showDriveWarn", showDriveWarn);
		showLast = sp.getInt("showLast", showLast);
		showMagnifier = sp.getBoolean("showMagnifier", showMagnifier);
		showPath = sp.getBoolean("showPath", showPath);
		showProgress = sp.getInt("showProgress", showProgress);
		shownGuides = sp.getInt("shownGuides", shownGuides);
		silentModeAllowed = sp.getBoolean("silentModeAllowed", silentModeAllowed);
		sortFlags = sp.getInt("sortFlags", sortFlags);
		speechInfo = sp.getString("speechInfo", speechInfo);
		statusBar = sp.getInt("statusBar", statusBar);
		ttsConfig = sp.getString("ttsConfig", ttsConfig);
		viewerMode = sp.getInt("viewerMode", viewerMode);
		zoomSwipeMode = sp.getInt("zoomSwipeMode", zoomSwipeMode);
		// homeDir is stored as an absolute path; when the key is missing the primary external
		// storage is used.
		String home = sp.getString("homeDir", null);
		homeDir = home != null ? new File(home) : Environment.getExternalStorageDirectory();
	}

	/**
	 * Puts every setting into ed; the caller applies it.
	 */
	public static void writeSettings(SharedPreferences.Editor ed) {
		// Saves adMode2, not adMode, so a choice made in the settings survives even while adMode
		// still holds the older value.
		ed.putInt("adMode", adMode2);
		ed.putBoolean("aniSound", aniSound);
		ed.putInt("arrowType", arrowType);
		ed.putBoolean("showBuyPrompt", showBuyPrompt);
		ed.putInt("backspace", backspace);
		ed.putInt("backupFlags", backupFlags);
		ed.putInt("batteryType", batteryType);
		ed.putInt("bookmarkMode", bookmarkMode);
		ed.putInt("borderColor", borderColor);
		ed.putString("brightSet", brightSet);
		ed.putInt("brightness", brightness);
		ed.putInt("cache", cache);
		ed.putInt("centerAlign", centerAlign);
		ed.putInt("colorIdx", colorIdx);
		ed.putInt("division", division);
		ed.putInt("expandInfo", expandInfo);
		ed.putString("favorites", favorites);
		ed.putInt("fileFilter", fileFilter);
		ed.putInt("fileOpt", fileOpt);
		ed.putInt("fileOpt2", fileOpt2);
		ed.putInt("fileSystemType", fileSystemType);
		ed.putInt("fontIdx", fontIdx);
		// fullScreenPref is saved rather than fullScreen, matching how loadSettings reads the key
		// back.
		ed.putInt("fullScreen", fullScreenPref);
		ed.putInt("guideFlags", guideFlags);
		ed.putInt("imageMin", imageMin);
		ed.putInt("imageOneWay", imageOneWay);
		ed.putInt("invertMode", invertMode);
		ed.putInt("keepRatio", keepRatio);
		ed.putInt("keyboard", keyboard);
		ed.putString("lastDest", lastDest);
		// Lower-case key, matching loadSettings.
		ed.putString("lastfiles", lastFiles);
		ed.putInt("lastLang", lastLang);
		ed.putLong("lastPromptTime", lastPromptTime);
		ed.putInt("lastSortC", lastSortC);
		ed.putInt("lastSortD1", lastSortD1);
		ed.putInt("lastSortK", lastSortK);
		ed.putInt("lastSortL", lastSortL);
		ed.putInt("lastSortM", lastSortM);
		ed.putInt("lastSortO", lastSortO);
		ed.putInt("lastSortP", lastSortP);
		ed.putInt("lastSortU", lastSortU);
		ed.putInt("leftRight", leftRight);
		ed.putInt("leftRight3", leftRight3);
		ed.putString("lockPassword", lockPassword);
		ed.putInt("longClickMenu", longClickMenu);
		ed.putInt("menuButton", menuButton);
		ed.putInt("nextAlgorithm", nextAlgorithm);
		ed.putInt("oneWay", oneWay);
		ed.putInt("openPopup", openPopup);
		ed.putInt("orientation", orientation);
		ed.putInt("paging", paging);
		ed.putInt("paging2", pagingMode);
		ed.putInt("previewFlagsV0", previewFlagsV0);
		ed.putInt("previewFlagsX", previewFlagsX);
		ed.putBoolean("ratingDone", ratingDone);
		ed.putInt("recentFile", recentFile);
		ed.putString("remoteInfo", remoteInfo);
		ed.putInt("resolution", resolution);
		ed.putInt("runCount", runCount);
		ed.putInt("searchFlags", searchFlags);
		ed.putString("searchFolder", searchFolder);
		ed.putInt("searchType", searchType);
		ed.putBoolean("showBookmark", showBookmark);
		ed.putInt("showDelete", showDelete);
		ed.putBoolean("showDriveWarn", showDriveWarn);
		ed.putInt("showLast", showLast);
		ed.putBoolean("showMagnifier", showMagnifier);
		ed.putBoolean("showPath", showPath);
		ed.putInt("showProgress", showProgress);
		ed.putInt("shownGuides", shownGuides);
		ed.putBoolean("silentModeAllowed", silentModeAllowed);
		ed.putInt("sortFlags", sortFlags);
		ed.putString("speechInfo", speechInfo);
		ed.putInt("statusBar", statusBar);
		ed.putString("ttsConfig", ttsConfig);
		ed.putInt("viewerMode", viewerMode);
		ed.putInt("zoomSwipeMode", zoomSwipeMode);
		// A null homeDir writes nothing, so the key keeps whatever path was saved before.
		if (homeDir != null)
			ed.putString("homeDir", homeDir.getAbsolutePath());
	}

	/**
	 * Builds the editor, fills it through writeSettings and applies it in the background; callers
	 * do not wait for the disk write.
	 */
	public static void saveSettings(Context c) {
		SharedPreferences.Editor ed = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		writeSettings(ed);
		ed.apply();
	}

	/**
	 * Settings and locale for a screen that is started without MainActivity (from another app,
	 * a shortcut or after the process was recreated). force reloads the settings first.
	 */
	public static void loadLastState(SharedPreferences sp, boolean force, Activity act) {
		// loadSettings always gives homeDir a value, so a null homeDir shows the settings were
		// never loaded in this process.
		if (force || homeDir == null)
			loadSettings(sp);
		// The locale is applied on every call, even when the settings were already loaded.
		AppUtils.applyLocale(act);
	}

	/**
	 * Saves the settings when a viewer is left or recreated; sync writes them before returning.
	 */
	public static void persistState(Activity act, boolean sync) {
		SharedPreferences.Editor ed = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		writeSettings(ed);
		// commit blocks until the file is written, for callers that may be killed right after;
		// apply returns at once.
		if (sync)
			ed.commit();
		else
			ed.apply();
	}

	/**
	 * Type bits of a file name: 1 image, 2 text, 4 archive, 8 pdf, 16 epub, 32 audio, 0 other.
	 */
	public static int getFileType(String name) {
		// The checks run in order and the first match wins, so an extension matched by two helpers
		// gets the earlier type.
		String ext = AppUtils.getFileExtensionLower(name);
		if (AppUtils.isImageExt(ext))
			return 1;
		if (AppUtils.isTextExt(ext))
			return 2;
		if (AppUtils.isArchiveExt(ext))
			return 4;
		if ("pdf".equals(ext))
			return 8;
		if ("epub".equals(ext))
			return 16;
		if (AppUtils.isAudioExt(ext))
			return 32;
		return 0;
	}

	public static void initScreenSize(Activity act) {
		// Stored once in the static field screenSize.
		screenSize = AppUtils.getScreenDiagonalInches(act.getWindowManager().getDefaultDisplay());
	}

	/**
	 * The USB root is the last storage root that is not the primary external storage.
	 */
	public static void setUsbPath(Activity act) {
		// The primary storage is skipped; every other root overwrites the value, so the last one
		// in the list wins.
		String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
		for (File root : PathUtils.getStorageRoots(act)) {
			// With no other root, sharedPrefValue keeps its previous value, which is the empty
			// string on a first run.
			if (!root.getAbsolutePath().equals(primary))
				sharedPrefValue = root.getAbsolutePath();
		}
	}

	/**
	 * Folders of camera pictures (below a DCIM folder) are shown in picture mode.
	 */
	public static boolean isBookmarked(File dir) {
		// Walks up from dir to the root, so a folder at any depth below DCIM matches; a null dir
		// returns false at once.
		for (File f = dir; f != null; f = f.getParentFile()) {
			// Compared without case, so "dcim" also matches.
			if ("DCIM".equalsIgnoreCase(f.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Shows the changed bookmarks in the recent tab when it is on screen (force: whenever it is
	 * attached); otherwise the tab rebuilds its list when it resumes.
	 */
	public static void reloadBookmarks(SharedPreferences sp, boolean force, Context c) {
		// Without force only the resumed tab reloads; the pager resumes only the visible fragment,
		// so a hidden tab waits until it is shown.
		if (bookmarkFragment instanceof FileTaskListener && (force ? bookmarkFragment.isAdded() : bookmarkFragment.isResumed()))
			((FileTaskListener) bookmarkFragment).onFilesChangedWithPrefs(null, null, sp);
	}

	/**
	 * Forgets a file, or everything below a folder: its bookmarks and its recent entries.
	 */
	public static void removeBookmarks(SharedPreferences sp, String path, boolean folder) {
		// All removals go into one editor, together with the shortened recent list, and are
		// applied at once.
		SharedPreferences.Editor ed = sp.edit();
		for (String key : sp.getAll().keySet()) {
			// Both prefixes are seven characters long, so substring(7) leaves exactly the path
			// part of the key.
			if (key.startsWith("bm-img-") || key.startsWith("bm-txt-")) {
				String p = key.substring(7);
				// Appending the slash keeps a sibling such as "/a/bc" from matching when path is
				// "/a/b".
				if (p.equals(path) || folder && p.startsWith(path + "/"))
					ed.remove(key);
			}
		}
		// Updates the static lastFiles, which the next line copies into the same editor.
		removeEntries(path);
		ed.putString("lastfiles", lastFiles);
		ed.apply();
		// Reloads only when the recent tab is resumed; otherwise the tab rebuilds its list when it
		// resumes.
		reloadBookmarks(sp, false, null);
	}

	/**
	 * Drops the recent entries of path and of everything below it.
	 */
	public static void removeEntries(String path) {
		// Rows are separated by newlines; each row is passed to recordPath to get its path.
		if (lastFiles == null)
			return;
		StringBuilder sb = new StringBuilder();
		// With path "/a/b", the rows "/a/b\tx" and "v3:/a/b/c\ty" are dropped while "/a/bc\tz"
		// stays.
		for (String row : lastFiles.split("\n")) {
			String p = recordPath(row);
			if (!p.equals(path) && !p.startsWith(path + "/"))
				sb.append('\n').append(row);
		}
		// Every kept row starts with a newline in sb, so substring(1) removes the first one; when
		// no row is left lastFiles becomes null, not empty.
		lastFiles = sb.length() > 0 ? sb.substring(1) : null;
	}

	/**
	 * Path of a recent record: the "v2:" or "v3:" marker is removed and the text before the first
	 * tab returned, e.g. "v3:/sd/b.zip\t3:1" gives "/sd/b.zip"; a row without a tab is returned
	 * whole.
	 */
	static String recordPath(String row) {
		if (row.startsWith("v2:") || row.startsWith("v3:"))
			row = row.substring(3);
		int tab = row.indexOf('\t');
		return tab < 0 ? row : row.substring(0, tab);
	}

	/**
	 * Turns the fields of a "v2:" recent record into the v3 layout in place: the position gets
	 * its third field and field 1 its range and index parts ("3:1" becomes "3:1:0/0/0/-").
	 */
	public static void upgradeRecord(String[] recs) {
		// A record with only a path has no position field and is left as it is.
		if (recs.length < 2)
			return;
		String[] parts = recs[1].split("/");
		String pos = parts[0];
		// Counts the colons of the position; "3:1" has one, so one ":0" is appended.
		int colons = pos.length() - pos.replace(":", "").length();
		for (; colons < 2; colons++)
			pos += ":0";
		StringBuilder sb = new StringBuilder(pos);
		// Slots 1 to 3 are taken from the record when present; otherwise slots 1 and 2 get "0" and
		// slot 3 gets "-". "3:1:2/5" becomes "3:1:2/5/0/-".
		for (int i = 1; i < 4; i++)
			sb.append('/').append(i < parts.length ? parts[i] : i == 3 ? "-" : "0");
		// Writes back into the caller's array, which writeBackup then joins with tabs.
		recs[1] = sb.toString();
	}

	/**
	 * 0 when the pdf renderer can be used, 1 when the plugin is missing (then the user is asked to
	 * install it when ask is set).
	 */
	public static int checkPdfPlugin(Activity act, File file, boolean ask) {
		// On API 21 and newer the result is always 0; older devices need the plugin package found
		// by PdfRenderSource.
		if (Build.VERSION.SDK_INT >= 21 || PdfRenderSource.findPluginPackage(act) != null)
			return 0;
		if (ask)
			PdfRenderSource.openMarketPage(act);
		return 1;
	}

	public static void registerViewer(TextViewActivity act) {
		// Each call starts the elapsed reading time again from now.
		sessionStart = System.currentTimeMillis();
	}

	public static void startPrefActivity(Activity act, String className) {
		Intent intent = new Intent(act, PrefActivity.class);
		// CLEAR_TOP reuses a settings screen already on the stack instead of stacking a second
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (className != null)
			intent.putExtra("class", className);
		// Only MainActivity waits for the result, so onActivityResult can recreate it when
		// "changed" comes back; other screens start the settings without a result.
		if (act instanceof MainActivity)
			act.startActivityForResult(intent, REQ_PREF);
		else
			act.startActivity(intent);
	}

	/**
	 * Three fixed tabs; getItem creates a fragment only when the FragmentManager has none for that
	 * position.
	 */
	class TabAdapter extends FragmentPagerAdapter {
		TabAdapter(FragmentManager fm) {
			// Only the visible tab is resumed, which reloadBookmarks relies on when it checks
			// isResumed.
			super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Fragment getItem(int position) {
			if (position == 0)
				return Build.VERSION.SDK_INT > 20 ? new FilesystemFragmentV21() : new FileBrowserFragment();
			if (position == 1)
				return Build.VERSION.SDK_INT > 20 ? new RecentFilesFragment() : new RecentFragment();
			return new SearchFragment();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Also runs for fragments the FragmentManager restores after recreation, when getItem
			// is not called, so the static references are set here.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			if (position == 0)
				fileList = (ListHost) f;
			else if (position == 1)
				bookmarkFragment = f;
			else
				fileFragment = (SearchFragment) f;
			return f;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Titles follow the same position order as getItem.
			return getString(position == 0 ? R.string.tab_files : position == 1 ? R.string.tab_recent : R.string.tab_search);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, so code reached from the steps below already finds this instance.
		instance = this;
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		// Checked before loadSettings and saveSettings run: the save writes "showLast", so after
		// the first start the key always exists and firstRun is false.
		boolean firstRun = !sp.contains("showLast");
		// The storage roots and the screen size are read before the settings, so anything loading
		// later can use them.
		setUsbPath(this);
		initScreenSize(this);
		loadSettings(sp);
		ReadStateManager.reloadReadState(this);
		// Counts only fresh starts; a recreation after rotation or a settings change brings a
		// saved state and is not counted.
		if (savedInstanceState == null)
			runCount++;
		// Writes the new runCount, and on a first run every default, at once.
		saveSettings(this);
		AppUtils.applyTheme(this, false);
		// The window flag is set before setContentView, so the layout is sized for a full screen
		// from the start.
		if (fullScreen > 0)
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		// currentDir is static and survives recreation, so it is replaced by homeDir only on the
		// first creation in a process.
		if (currentDir == null)
			currentDir = homeDir;
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new TabAdapter(getSupportFragmentManager()));
		tabs = (SlidingTabLayout) findViewById(R.id.tabs);
		tabs.setDistributeEvenly(true);
		tabs.setViewPager(pager);
		fabMenu = findViewById(R.id.fabmenu);
		showStorageTabs();
		// The listener goes on the tab strip, which passes page changes on from the pager.
		tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		// The listener is not called for the starting page, so the first showPage call is made
		// directly.
		showPage(pager.getCurrentItem());
		// The lock screen comes first; the initial settings screen starts only when no password is
		// set.
		unlocked = lockPassword == null;
		if (!unlocked)
			AppUtils.startLockScreen(this);
		else if (firstRun)
			startActivityForResult(new Intent(this, InitSettings.class), REQ_INIT);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set again so the statics point to the activity the user sees.
		instance = this;
		// The saved orientation and brightness are applied on every resume, since a viewer may
		// have changed them.
		ActivityBinder.applyOrientation(this, this);
		AppUtils.setBrightnessSetting(getWindow(), brightness);
		// back from the Dropbox sign-in (DropboxHelper.startAuth): its account goes to AddDropActivity
		if (dropboxLinkPending) {
			dropboxLinkPending = false;
			// The flag is cleared before the call, so the check runs once per sign-in.
			DropboxHelper.checkAndAddDrop(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the settings on disk even if the process is killed later.
		saveSettings(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The "autobackup" file option (fileOpt2 bit 0x80) backs up whenever the app is left.
		if (isFinishing() && (fileOpt2 & 0x80) != 0)
			writeBackup(this);
		// Only clears the shared references while they still belong to this instance, so a newer
		// instance's references stay in place.
		if (instance == this) {
			instance = null;
			fileList = null;
			fileFragment = null;
			bookmarkFragment = null;
			pager = null;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with an empty menu; the menu key and onMenuOpened open the menu sheet
		// instead.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu(null);
			return true;
		}
		// Back first leaves the selection mode and only asks to exit when no selection is active.
		if (keyCode == KeyEvent.KEYCODE_BACK && actionMode) {
			endActionMode();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}
		// Other keys get the default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back asks before the app closes: OK closes it, the second button rates the app (the rating
	 * dialog then closes it), offers the companion app or only closes the dialog, as QuestionDialog picks.
	 */
	void showExitDialog() {
		// The dialog class decides which of the second choices it offers; each override below
		// handles one of them.
		QuestionDialog dialog = new QuestionDialog(this) {
			@Override
			public void onPrimaryClick() {
				// The dialog is dismissed before finish, so it is not left attached to a closing
				// window.
				AppUtils.dismissSafely(this);
				finish();
			}

			@Override
			public void onFirstChoice() {
				AppUtils.showRatingDialog(MainActivity.this, true);
			}

			@Override
			public void onSecondChoice() {
				ActivityBinder.showInstallDialog(MainActivity.this, getString(R.string.showarar));
			}
		};
		// The question text goes into the dialog's log view before it is shown.
		dialog.getLogView().setText(R.string.exitask);
		dialog.showIfFits();
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		showMenu(null);
		// Returns false so the system menu does not open; the menu sheet replaces it.
		return false;
	}

	/**
	 * The menu button floats over the recent tab unless bit 8 of fileOpt2 hides it.
	 */
	void showPage(int position) {
		// expand records the tab shown, so other code can tell which tab is on screen.
		expand = position;
		// With fileOpt2 0x08 the button stays hidden even on the recent tab.
		fabMenu.setVisibility(position == 1 && (fileOpt2 & 8) == 0 ? View.VISIBLE : View.GONE);
		// The storage bar belongs to the file tab only.
		findViewById(R.id.storagebar).setVisibility(position == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Opens the main menu sheet; its buttons come back through onActivityResult.
	 */
	public void showMenu(View v) {
		Intent intent = new Intent(this, V14MenuActivity.class);
		// Bits 16-23 of menuButton pick the layout: with menuButton 0x00020000 the byte is 2 and
		// the bottom layout is used; any other byte gives the normal one.
		intent.putExtra("layout", (menuButton >> 16 & 0xff) == 2 ? R.layout.mainmenu_bottom : R.layout.mainmenu);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The chosen button comes back as the "action" extra under REQ_MENU.
		startActivityForResult(intent, REQ_MENU);
	}

	/**
	 * The storage menu: the drive chooser, a new storage of each kind with a setup screen, or
	 * another app as a tab.
	 */
	public void showAddOtherMenu() {
		new ChoiceDialog(this, getString(R.string.ui_drives), new String[]{getString(R.string.shortcut2),
				getString(R.string.addftp), getString(R.string.addsftp), getString(R.string.addsmb),
				getString(R.string.adddrop), getString(R.string.addgdr), getString(R.string.addoned),
				getString(R.string.addotherapp)}, -1) {
			@Override
			public void onItemSelected() {
				// Positions follow the order of the labels above; each storage kind has its own
				// setup path.
				if (selectedPosition == 0)
					new DriveChooser(MainActivity.this).showDriveDialog();
				else if (selectedPosition == 1)
					launchFtpSetup(null);
				else if (selectedPosition == 2)
					launchSftpSetup(null);
				else if (selectedPosition == 3)
					launchSmbSetup(null);
				else if (selectedPosition == 4)
					DropboxHelper.startAuth(MainActivity.this, null, null);
				else if (selectedPosition == 5)
					DriveAuth.startSignIn(MainActivity.this);
				else if (selectedPosition == 6)
					AuthManager.acquireToken(MainActivity.this);
				else if (selectedPosition == 7)
					new AppChooser(MainActivity.this, launcherApps()).show();
			}
		}.show();
	}

	/**
	 * The installed apps with a launcher entry, for AppChooser.
	 */
	List<AppInfo> launcherApps() {
		// Lists every activity with a main launcher entry and keeps its label, icon and package
		// for the chooser.
		PackageManager pm = getPackageManager();
		List<AppInfo> apps = new ArrayList<AppInfo>();
		// Flags 0 means no extra matching rules; the order is the one the package manager returns.
		for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0))
			apps.add(new AppInfo(ri.loadLabel(pm), ri.loadIcon(pm), ri.activityInfo.packageName));
		return apps;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A menu button counts only on RESULT_OK with data; a dismissed sheet does nothing.
		if (requestCode == REQ_MENU) {
			if (resultCode == RESULT_OK && data != null)
				onMenuAction(data.getIntExtra("action", 0));
		} else if (requestCode == REQ_VIEWER) {
			onViewerResult(resultCode, data);
		} else if (requestCode == REQ_QUESTION) {
			// busy is cleared whether or not the question screen sent a file back.
			if (data != null && data.getStringExtra("file") != null)
				openFile(new File(data.getStringExtra("file")), null, false, data.getBooleanExtra("next", false));
			busy = false;
		} else if (requestCode == REQ_INIT || requestCode == REQ_PREF) {
			// "changed" recreates the activity, so the theme and other loaded settings apply to a
			// fresh layout; otherwise the list is only refreshed.
			if (data != null && data.getBooleanExtra("changed", false))
				recreate();
			else if (fileList != null)
				fileList.refresh(true);
		} else if (requestCode == 100) {
			// Any result other than OK closes the app.
			if (resultCode == RESULT_OK)
				unlocked = true;
			else
				finish();
		} else if (requestCode == 42 || requestCode == 44) {
			// The picked tree's write access is taken and kept; the action that asked for it runs again.
			PendingAction p = pendingAction;
			// Read and cleared before the result check, so a cancelled pick drops the waiting
			// action too.
			pendingAction = null;
			pendingDialog = null;
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// Access is granted before the action runs again, so requestWritableAccess can
				// find the new grant.
				PathUtils.grantWritable(this, data.getData());
				// On the search tab the action goes back to the search fragment; otherwise it goes
				// to the API 21 file list, when that is the list in use.
				if (p != null && pager != null && pager.getCurrentItem() == 2 && fileFragment != null)
					PathUtils.requestWritableAccess(p.file, this, new StorageAccessCallback(fileFragment, p.action, p.file, p.position));
				else if (p != null && fileList instanceof FilesystemFragmentV21)
					PathUtils.requestWritableAccess(p.file, this,
							new UriPickCallback((FilesystemFragmentV21) fileList, p.action, p.file, p.position, null));
			}
		} else if (requestCode == 23) {
			// Google account picked for a new Drive storage (DriveAuth.startSignIn).
			if (resultCode == RESULT_OK) {
				Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
				// A failed task is ignored and no storage is added.
				if (task.isSuccessful())
					DriveAuth.onSignInResult(this, task.getResult());
			}
		} else if (requestCode == REQ_STORAGE || requestCode == 22 || requestCode == 24 || requestCode == 27) {
			// Request code 6 comes from the FTP, SFTP, SMB and WebDAV setups, 22 from Dropbox, 24
			// from Google Drive and 27 from OneDrive; only OK rebuilds the tabs.
			if (resultCode == RESULT_OK)
				rebuildStorageList();
		}
	}

	/**
	 * Actions of the main menu sheet (V14MenuActivity): 5 orientation, 6 backup, 7 theme, 9 help, 10 more.
	 */
	void onMenuAction(int action) {
		// Codes not listed here do nothing.
		if (action == 5) {
			V14MenuActivity.showOrientationDialog(this, null);
		} else if (action == 6) {
			showBackup(null);
		} else if (action == 7) {
			// The theme action reuses the initial settings screen, so its result takes the same
			// path as a first-run setup.
			startActivityForResult(new Intent(this, InitSettings.class), REQ_INIT);
		} else if (action == 9) {
			startActivity(new Intent(this, HelpActivity.class).putExtra("src", R.drawable.help_main));
		} else if (action == 10) {
			// The "more" menu's first item is the sort choice, which the sort handler also opens
			// directly.
			new MainMenuAction(this, this, getString(R.string.more), new String[]{getString(R.string.selectsort2),
					getString(R.string.extfilter), getString(R.string.preview)}, -1).show();
		}
	}

	/**
	 * A viewer came back: it may ask for the next file ("viewer"), for the other viewer
	 * ("force-textviewer" / "force-imageviewer"), or to be reopened (no "closed").
	 */
	void onViewerResult(int resultCode, Intent data) {
		// Cleared first, so a new file can be opened even when no other viewer follows.
		busy = false;
		// A cancelled viewer or one without a file only refreshes the lists that may show its
		// progress.
		if (resultCode != RESULT_OK || data == null || data.getStringExtra("file") == null) {
			refreshLists();
			return;
		}
		File f = new File(data.getStringExtra("file"));
		int type = getFileType(f.getName());
		if (data.getBooleanExtra("force-textviewer", false)) {
			// The same file is reopened in mode 2 (text) or mode 1 (image) below, no matter which
			// viewer returned.
			openFileWith(f, null, true, false, type, 2, false);
		} else if (data.getBooleanExtra("force-imageviewer", false)) {
			openFileWith(f, null, true, false, type, 1, false);
		} else if (data.getStringExtra("viewer") != null) {
			// The next file is looked up and opened off the main thread, with the "autonext" count
			// the viewer sent.
			AppUtils.executeAsync(new FileOpenTask(this, f, AppUtils.getFileExtensionLower(f.getName()),
					data.getStringExtra("viewer"), false, data.getIntExtra("autonext", 0)), this);
		} else if (!data.getBooleanExtra("closed", false)) {
			// Reopens in the mode of the previous openFileWith call, saved in lastMode.
			openFileWith(f, null, true, false, type, lastMode, false);
		} else {
			refreshLists();
		}
	}

	void refreshLists() {
		// The file list refreshes without forcing, and the recent tab reloads only if it is
		// resumed.
		if (fileList != null)
			fileList.refresh(false);
		reloadBookmarks(getSharedPreferences(PREFS, MODE_PRIVATE), false, this);
	}

	/**
	 * Mode of the last viewer started; openFileWith sets it, so a reopened viewer is the same
	 * kind.
	 */
	int lastMode = 1;

	/**
	 * Opens a file in the viewer its type calls for: text and epub in the text viewer, the rest
	 * in the image viewer. Other files go to another app.
	 */
	public void openFile(File file, Object start, boolean forceLast, boolean next) {
		if (file == null)
			return;
		int type = getFileType(file.getName());
		// Other files and audio are handed to any app that can view the MIME type; when none can,
		// a short notice is shown instead.
		if (type == 0 || type == 32) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), AppUtils.getMimeType(AppUtils.getFileExtensionLower(file.getName())));
			try {
				startActivity(intent);
			} catch (RuntimeException e) {
				Toast.makeText(this, R.string.cannotview, Toast.LENGTH_SHORT).show();
			}
			return;
		}
		// Text (2) and epub (16) open in mode 2; image, archive and pdf open in mode 1.
		openFileWith(file, start == null ? null : start.toString(), forceLast, next, type, type == 2 || type == 16 ? 2 : 1, false);
	}

	/**
	 * mode 1 opens the image viewer, 2 the text viewer and 4 the text editor. start is the
	 * position the viewer parses; forceLast opens at the last read place; exact makes the image
	 * viewer take only a recent record of this very file.
	 */
	public void openFileWith(File file, String start, boolean forceLast, boolean next, int type, int mode, boolean exact) {
		Class<?> viewer;
		if (mode == 1) {
			// Only the low byte of viewerMode chooses the image viewer: 1 or 255 the vertical
			// scrolling one, 2 the horizontal one, anything else the page viewer.
			switch (viewerMode & 255) {
			case 1:
			case 255:
				viewer = ImageRecycleViewActivity.class;
				break;
			case 2:
				viewer = ImageRecycleViewHorizontal.class;
				break;
			default:
				viewer = ImageViewActivity.class;
				break;
			}
		} else if (mode == 2 && ((pagingMode & 0x100000) != 0
				|| Build.VERSION.SDK_INT > 20 && type == 16 && (fileOpt2 & 0x8000) != 0)) {
			viewer = TextRecycleViewActivity.class;
		} else {
			viewer = TextViewActivity.class;
		}
		Intent intent = new Intent(this, viewer);
		intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The viewer gets the File itself; it returns the path as a string, which onViewerResult
		// reads.
		intent.putExtra("file", file);
		if (start != null)
			intent.putExtra("start", start);
		intent.putExtra("fromMain", true);
		intent.putExtra("unlocked", unlocked);
		intent.putExtra("next", next);
		// Sent before the reset below, so the viewer gets the count gathered since the last start.
		intent.putExtra("autonext", currentPosition);
		intent.putExtra("width", getWindow().getDecorView().getWidth());
		if (forceLast)
			intent.putExtra("force-last", true);
		if (exact)
			intent.putExtra("match-exact", true);
		// Image folders below a DCIM folder open in picture mode.
		if (mode == 1 && isBookmarked(file.getParentFile()))
			intent.putExtra("dcim", true);
		// An archive opened in a text mode is flagged so the text viewer reads it as an archive.
		if (type == 4 && mode != 1)
			intent.putExtra("archive", true);
		if (mode == 4)
			intent.putExtra("edit", true);
		// lastMode is recorded here for onViewerResult, which may reopen the file the same way.
		currentPosition = 0;
		lastMode = mode;
		busy2 = false;
		startActivityForResult(intent, REQ_VIEWER);
	}

	/**
	 * Asks before a file is opened (QuestionActivity); the answer comes back as REQ_QUESTION.
	 */
	void openQuestion(File file, Object file2, String msg, boolean next) {
		Intent intent = new Intent(this, QuestionActivity.class);
		// Paths travel as strings; the answer's "file" extra is opened in onActivityResult.
		intent.putExtra("file", file.getAbsolutePath());
		if (file2 != null)
			intent.putExtra("file2", file2.toString());
		intent.putExtra("msg", msg);
		intent.putExtra("next", next);
		startActivityForResult(intent, REQ_QUESTION);
	}

	/**
	 * Shows the file in the file tab, scrolled to it, instead of opening it.
	 */
	void showFileOperation(File file, boolean encrypted, boolean scrollTo) {
		// Switches to the file tab first, so the list shows the folder on screen.
		if (pager != null)
			pager.setCurrentItem(0);
		if (fileList == null)
			return;
		// The name is left for the API 21 list to select after it opens the folder; encrypted
		// files only get their folder shown.
		if (scrollTo && !encrypted)
			FilesystemFragmentV21.selectName = file.getName();
		fileList.openFile(file.getParentFile());
	}

	/**
	 * The file after src in its folder, in the list's sort order, that the same viewer reads:
	 * "image" takes images, archives and pdf, "text" takes text and epub. Null if there is none.
	 */
	File findNextFileOrRemote(File src, String ext, String category, boolean wrap, boolean fileOperation) {
		File dir = src.getParentFile();
		// Filtered and sorted with the list's own filter and comparator, so "next" matches what
		// the user sees.
		File[] files = dir == null ? null : dir.listFiles(FileBrowserFragment.createFileFilter());
		// A missing parent folder or a folder that cannot be read gives null.
		if (files == null)
			return null;
		List<File> list = new ArrayList<File>();
		for (File f : files)
			list.add(f);
		Collections.sort(list, FileBrowserFragment.createSortComparator());
		// Anything given as text, text extensions or epub count as text; everything else looks for
		// images, archives and pdf.
		boolean text = "text".equals(category) || AppUtils.isTextExt(ext) || "epub".equals(ext);
		int start = list.indexOf(src);
		// Steps at most size minus one entries past src, so src is never returned.
		for (int i = 1; i < list.size(); i++) {
			int k = start + i;
			if (k >= list.size()) {
				if (!wrap)
					break;
				// With wrap, k goes back to the start of the list: with [a.jpg, b.txt, c.png] and
				// src c.png, k is 3, becomes 0, and a.jpg is returned; without wrap the search
				// stops at the end and gives null.
				k -= list.size();
			}
			File f = list.get(k);
			// Folders are skipped even when their name matches a type.
			if (!f.isFile())
				continue;
			int type = getFileType(f.getName());
			if (text ? (type == 2 || type == 16) : (type == 1 || type == 4 || type == 8))
				return f;
		}
		return null;
	}

	/**
	 * The file with links resolved when it exists, else the file as given.
	 */
	File resolveExistingFile(File f) {
		try {
			// The canonical form resolves links and "..", and is used only when it exists.
			File c = f.getCanonicalFile();
			if (c.exists())
				return c;
		} catch (IOException e) {
		}
		// When the canonical form cannot be built or does not exist, the file is returned as
		// given.
		return f;
	}

	/**
	 * Leaves the selection mode of the current tab.
	 */
	void endActionMode() {
		actionMode = false;
		selectionStarted = false;
		// On the recent tab the fragment cancels its selection; on the other tabs the file list is
		// asked to redraw.
		if (pager != null && pager.getCurrentItem() == 1) {
			if (bookmarkFragment instanceof FileTaskListener)
				((FileTaskListener) bookmarkFragment).onCancel();
		} else if (fileList != null) {
			fileList.notifyChanged();
		}
	}

	void reloadList() {
		if (fileList != null)
			fileList.openFile(null);
	}

	/**
	 * New sort code in the low byte of previewFlagsV0, then the list is sorted again.
	 */
	void setSortMode(int sort) {
		// Only the low byte changes: 0x12345678 with sort 3 gives 0x12345603.
		previewFlagsV0 = previewFlagsV0 & ~0xff | sort & 0xff;
		// Saved before the list sorts again, so the new order is on disk at once.
		saveSettings(this);
		if (fileList != null)
			fileList.refresh(true);
	}

	/**
	 * The new preview mode is already in bits 24-27 of previewFlagsV0: the flag bits 28-31 go back
	 * in, and the list is shown again when the mode differs from the old one.
	 */
	void verifyPreview(int oldMode, int flagBits) {
		// Bits 0-27 stay and bits 28-31 come from flagBits: 0x03000010 with flag bits 0x50000000
		// gives 0x53000010, whose mode nibble (bits 24-27) is 3.
		previewFlagsV0 = previewFlagsV0 & 0x0fffffff | flagBits & 0xf0000000;
		saveSettings(this);
		// The list is redrawn only when the mode nibble changed.
		if (fileList != null && (previewFlagsV0 >> 24 & 0xf) != oldMode)
			fileList.refresh(true);
	}

	/**
	 * The storage list (remoteInfo) changed: it is saved and the tabs and lists are built again.
	 */
	void rebuildStorageList() {
		// remoteInfo is saved before the tabs are rebuilt from it.
		saveSettings(this);
		showStorageTabs();
		refreshLists();
	}

	/** Record url of another app's tab: the app's package after it. */
	static final String APP_URL = "android-app://";

	/**
	 * The storage tabs above the file list: the device's storage and its memory cards, then the
	 * saved storages of remoteInfo in their order. A tap lists the storage's root (or starts the
	 * app), a long press on a saved one opens its menu (FileLongClickListener).
	 */
	void showStorageTabs() {
		ViewGroup strip = (ViewGroup) findViewById(R.id.storages);
		// Every button is removed first, so a rebuild never doubles the strip.
		strip.removeAllViews();
		List<File> cards = PathUtils.getStorageRoots(this);
		String[] labels = PathUtils.getVolumeDescriptions(this, cards);
		// i starts at -1 so the primary external storage comes first, then every root PathUtils
		// returns.
		for (int i = -1; i < cards.size(); i++) {
			// final so the click handler keeps the root of its own button.
			final File root = i < 0 ? Environment.getExternalStorageDirectory() : cards.get(i);
			storageTab(strip, i < 0 ? getString(R.string.storage_local) : labels[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(0);
					if (fileList != null)
						fileList.openFile(root);
				}
			});
		}
		// Each row is "name\turl"; no remoteInfo means no saved storages.
		String[] rows = remoteInfo == null ? new String[0] : remoteInfo.split("\n");
		for (int i = 0; i < rows.length; i++) {
			final String name = rows[i].substring(0, rows[i].indexOf('\t'));
			final String url = rows[i].substring(rows[i].indexOf('\t') + 1);
			// Path of the storage's entry below the storage root, used to look up its RemoteFile.
			final String copy = new File(StorageRegistry.getStorageRoot(this), StorageRegistry.decodeStoragePath(url)).getAbsolutePath();
			// Rows with the android-app prefix start an app instead of listing files.
			final boolean app = url.startsWith(APP_URL);
			View tab = storageTab(strip, name);
			// The long-press menu gets the row count and this row's index along with the entry.
			tab.setOnLongClickListener(new FileLongClickListener(this, app ? new Entry.NamedEntry(name)
					: StorageRegistry.findRemoteFile(this, copy, true), rows.length, i, name));
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!app) {
						pager.setCurrentItem(0);
						// The lookup runs off the main thread; the list is checked for null
						// because the activity may be gone by then.
						AppUtils.executeAsync(new Runnable() {
							@Override
							public void run() {
								RemoteFile root = StorageRegistry.findRemoteFile(MainActivity.this, copy, true);
								if (fileList != null)
									fileList.showItem(root, true, false, true);
							}
						}, MainActivity.this);
						return;
					}
					// The package name is the text after the prefix; an app that cannot be
					// launched does nothing.
					Intent intent = getPackageManager().getLaunchIntentForPackage(url.substring(APP_URL.length()));
					if (intent != null)
						startActivity(intent);
				}
			});
		}
	}

	View storageTab(ViewGroup strip, String label) {
		Button tab = new Button(this);
		tab.setText(label);
		// Labels keep their own case instead of the button's default capitals.
		tab.setAllCaps(false);
		strip.addView(tab);
		return tab;
	}

	/**
	 * Asks before a storage entry is removed; another app's entry is only taken off the list.
	 */
	void confirmRemove(final String path, final boolean otherApp) {
		// otherApp only picks the question text; both kinds are removed the same way.
		new ShowAgainDialog(this, getString(otherApp ? R.string.delotherapp : R.string.delstorage3), path,
				getString(R.string.delete)) {
			@Override
			public void getCurrentPath() {
				// Runs once the removal is confirmed; the tabs are rebuilt right after.
				StorageRegistry.update(path, null);
				rebuildStorageList();
			}
		}.getIndex();
	}

	void launchStorageSetup(Class<?> setup, String name, int requestCode) {
		Intent intent = new Intent(this, setup);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// With a name the setup screen edits that entry and replaces it; without one it adds a new
		// entry.
		if (name != null) {
			intent.putExtra("name", name);
			intent.putExtra("replace", true);
		}
		// The request code picks the branch of onActivityResult that rebuilds the tabs.
		startActivityForResult(intent, requestCode);
	}

	void launchFtpSetup(String name) {
		launchStorageSetup(AddFtpActivity.class, name, REQ_STORAGE);
	}

	void launchSftpSetup(String name) {
		launchStorageSetup(AddSftpActivity.class, name, REQ_STORAGE);
	}

	void launchSmbSetup(String name) {
		launchStorageSetup(AddSmbActivity.class, name, REQ_STORAGE);
	}

	void launchDropSetup(String name) {
		launchStorageSetup(AddDropActivity.class, name, 22);
	}

	void launchGDriveSetup(String name) {
		launchStorageSetup(AddGDriveActivity.class, name, 24);
	}

	/**
	 * The OneDrive setup screen starts under request code 27.
	 */
	void addMsAccount(String name, RemoteFile remote) {
		launchStorageSetup(AddMSOnedriveActivity.class, name, 27);
	}

	/**
	 * Uses the FTP setup screen under request code 6.
	 */
	void addWebDav(String name) {
		launchStorageSetup(AddFtpActivity.class, name, REQ_STORAGE);
	}

	/**
	 * Shows where a storage entry points.
	 */
	void showPathInfo(String name) {
		// String.valueOf shows "null" when the name has no url.
		new ShowAgainDialog(this, name, String.valueOf(StorageRegistry.getUrl(name)), getString(R.string.closefile)).getIndex();
	}

	/**
	 * Adds the chosen app as a tab that starts it; cloudAccess is cleared by the chooser.
	 */
	void addApp(AppInfo app) {
		// The app label is turned into a string; the package name goes after the prefix, which
		// showStorageTabs removes again.
		StorageRegistry.add(String.valueOf(app.name), APP_URL + app.packageName);
		rebuildStorageList();
	}

	/**
	 * Restarts the app, e.g. after settings were restored.
	 */
	void restartApp(Object unused) {
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// Falls back to this activity when the package has no launch intent.
		if (intent == null)
			intent = new Intent(this, MainActivity.class);
		// NEW_TASK with CLEAR_TOP starts a fresh MainActivity and drops the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		finish();
		startActivity(intent);
	}

	/**
	 * Backup sheet of the main menu: writes the settings to a backup file on the external
	 * storage, or restores the newest one.
	 */
	public void showBackup(View v) {
		// The card roots are filled once and shared with writeBackup.
		if (DriveChooser.sdCardDirs == null)
			DriveChooser.sdCardDirs = PathUtils.getStorageRoots(this);
		new ChoiceDialog(this, getString(R.string.backup), new String[]{getString(R.string.backup),
				getString(R.string.restore_settings), getString(R.string.restore_all)}, -1) {
			@Override
			public void onItemSelected() {
				if (selectedPosition == 0) {
					// A null file means writing failed, and the failure text is shown instead of a
					// path.
					File f = writeBackup(MainActivity.this);
					Toast.makeText(MainActivity.this, f != null ? f.getAbsolutePath() : getString(R.string.restore_fail),
							Toast.LENGTH_SHORT).show();
				} else {
					List<File> list = ActivityBinder.listBackupFiles();
					if (list == null || list.isEmpty()) {
						Toast.makeText(MainActivity.this, R.string.restore_fail, Toast.LENGTH_SHORT).show();
						return;
					}
					// The last file of the list is restored; choice 1 restores settings only and
					// choice 2 everything.
					AppUtils.showWaitingDialog(MainActivity.this, new RestoreOnShowListener(MainActivity.this,
							list.get(list.size() - 1), selectedPosition == 1, getString(R.string.restore)));
				}
			}
		}.show();
	}

	/**
	 * A backup is a text file: "version", "sdk" and "time" lines, then one line per preference:
	 * key, type letter and value, separated by tabs (newlines in values escaped). Recent records
	 * on a memory card also go to the card lists ActivityBinder.restoreSdcardBackup reads: the
	 * path relative to the card, "(i)" marking image records.
	 */
	static File writeBackup(Context c) {
		// Saved first, so the backup reads the current settings back from the preferences.
		saveSettings(c);
		if (DriveChooser.sdCardDirs == null)
			DriveChooser.sdCardDirs = PathUtils.getStorageRoots(c);
		HashMap<String, ArrayList<String>> cards = new HashMap<String, ArrayList<String>>();
		for (String row : lastFiles == null ? new String[0] : lastFiles.split("\n")) {
			// A "v2:" or "v3:" marker makes a record an image record, written with "(i)"; others
			// get "(t)".
			boolean image = row.startsWith("v2:") || row.startsWith("v3:");
			String[] recs = row.substring(image ? 3 : 0).split("\t");
			for (File card : DriveChooser.sdCardDirs) {
				// The card path plus "/" keeps "/mnt/card2/..." from matching a card at
				// "/mnt/card".
				if (!recs[0].startsWith(card.getAbsolutePath() + "/"))
					continue;
				if (row.startsWith("v2:"))
					upgradeRecord(recs);
				// "v2:/mnt/card/x/a.zip\t3:1" becomes "(i)/x/a.zip\t3:1:0/0/0/-" in the list of
				// the card named "card".
				recs[0] = recs[0].substring(card.getAbsolutePath().length());
				if (!cards.containsKey(card.getName()))
					cards.put(card.getName(), new ArrayList<String>());
				cards.get(card.getName()).add((image ? "(i)" : "(t)") + TextUtils.join("\t", recs));
			}
		}
		ActivityBinder.writeBackupFiles(cards);
		// The stamp is written most significant field first, so names of later backups sort after
		// earlier ones as text.
		String stamp = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US).format(new Date());
		File f = new File(Environment.getExternalStorageDirectory(), ".mvwrautobak_" + stamp);
		try {
			Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8");
			// Three header lines of two fields each, which the reader tells apart from three-field
			// preference lines.
			w.write("version\t" + maxRecent + "\nsdk\t" + Build.VERSION.SDK_INT + "\ntime\t" + stamp + "\n");
			for (Map.Entry<String, ?> e : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
				Object val = e.getValue();
				// Only the five basic preference types are written; any other value type gets 0
				// and is skipped.
				char t = val instanceof Integer ? 'i' : val instanceof Long ? 'l' : val instanceof Boolean ? 'b'
						: val instanceof Float ? 'f' : val instanceof String ? 's' : 0;
				if (t != 0)
					w.write(e.getKey() + "\t" + t + "\t" + val.toString().replace("\\", "\\\\").replace("\n", "\\n") + "\n");
			}
			w.close();
			// Older backups are trimmed only after this one was fully written.
			ActivityBinder.trimBackups();
			return f;
		} catch (IOException e) {
			// A partly written file is deleted, and null tells the caller the backup failed.
			f.delete();
			return null;
		}
	}

	/**
	 * With check set, only reads the header: versions gets the sdk and the backup version, and
	 * the result describes the backup (null if unreadable). Otherwise restores the preferences
	 * (settingsOnly leaves bookmarks and the recent list alone) and returns null on success or
	 * the error text.
	 */
	String readBackupMeta(File file, boolean check, int[] versions, boolean settingsOnly) {
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			// The editor adds to the current preferences without clearing them, so keys missing
			// from the backup keep their values.
			SharedPreferences.Editor ed = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
			String time = null;
			int count = 0;
			String line;
			while ((line = r.readLine()) != null) {
				// The limit of 3 keeps any tabs inside a value in the last field.
				String[] kv = line.split("\t", 3);
				// Header lines set versions only when an array was given; "time" is kept for the
				// check result.
				if (kv.length == 2) {
					if ("version".equals(kv[0]) && versions != null)
						versions[1] = Integer.parseInt(kv[1]);
					else if ("sdk".equals(kv[0]) && versions != null)
						versions[0] = Integer.parseInt(kv[1]);
					else if ("time".equals(kv[0]))
						time = kv[1];
					continue;
				}
				if (kv.length < 3)
					continue;
				// Counts every preference line, including those skipped below.
				count++;
				// A check only counts lines; a settings-only restore skips bookmarks ("bm-" keys)
				// and the recent list.
				if (check || settingsOnly && (kv[0].startsWith("bm-") || "lastfiles".equals(kv[0])))
					continue;
				String val = kv[2].replace("\\n", "\n").replace("\\\\", "\\");
				// The type letter picks the setter; an unknown letter stores the value as a
				// string.
				switch (kv[1].charAt(0)) {
				case 'i':
					ed.putInt(kv[0], Integer.parseInt(val));
					break;
				case 'l':
					ed.putLong(kv[0], Long.parseLong(val));
					break;
				case 'b':
					ed.putBoolean(kv[0], Boolean.parseBoolean(val));
					break;
				case 'f':
					ed.putFloat(kv[0], Float.parseFloat(val));
					break;
				default:
					ed.putString(kv[0], val);
				}
			}
			r.close();
			if (check)
				return time == null ? null : time + " (" + count + ")";
			// Committed before loadSettings, so the static fields read the restored values.
			ed.commit();
			loadSettings(getSharedPreferences(PREFS, MODE_PRIVATE));
			return null;
		} catch (Exception e) {
			// A parse or read error gives null for a check and the exception text for a restore; a
			// restore that failed partway commits nothing.
			return check ? null : String.valueOf(e.getMessage());
		}
	}

	// android:onClick handlers of the three tab layouts (filesystem_fragment, recentopen_fragment,
	// search_fragment); a name used by two layouts acts on the current tab.

	/**
	 * Home folder or one of the shortcuts ("name\tpath" lines of favorites).
	 */
	public void previous(View v) {
		if (fileList == null)
			return;
		// Without shortcuts the home folder opens directly, with no dialog.
		if (favorites == null) {
			fileList.openFile(homeDir);
			return;
		}
		// Each favorites row is "name\tpath"; the names form the list and the home entry goes
		// first.
		final String[] rows = favorites.split("\n");
		String[] names = new String[rows.length + 1];
		names[0] = getString(R.string.gohome);
		for (int i = 0; i < rows.length; i++)
			names[i + 1] = rows[i].substring(0, rows[i].indexOf('\t'));
		new ChoiceDialog(this, getString(R.string.shortcut), names, -1) {
			@Override
			public void onItemSelected() {
				// Position 0 is home; position n opens the path of row n-1.
				if (selectedPosition == 0)
					fileList.openFile(homeDir);
				else if (selectedPosition > 0)
					fileList.openFile(new File(rows[selectedPosition - 1].substring(rows[selectedPosition - 1].indexOf('\t') + 1)));
			}
		}.show();
	}

	public void refresh(View v) {
		// Refreshes without forcing, the same as a viewer returning.
		if (fileList != null)
			fileList.refresh(false);
	}

	public void goparent(View v) {
		// Stops at the file system root, where there is no parent.
		if (fileList != null && currentDir != null && currentDir.getParentFile() != null)
			fileList.openFile(currentDir.getParentFile());
	}

	public void sort(View v) {
		int page = pager.getCurrentItem();
		if (page == 0) {
			// An empty MainMenuAction is made and its first item, the sort choice, is run
			// directly.
			MainMenuAction menu = new MainMenuAction(this, this, getString(R.string.more), new String[0], -1);
			menu.selectedPosition = 0;
			menu.onItemSelected();
		} else if (page == 1) {
			// Bits 8-15 of showProgress: 0 stored order, 1 name, 2 name reversed.
			int order = ((showProgress >> 8 & 0xff) + 1) % 3;
			showProgress = showProgress & ~0xff00 | order << 8;
			saveSettings(this);
			// force reloads the recent tab whenever it is attached.
			reloadBookmarks(getSharedPreferences(PREFS, MODE_PRIVATE), true, this);
		} else {
			new ChoiceDialog(this, getString(R.string.selectsort2), new String[]{getString(R.string.sort_name_up),
					getString(R.string.sort_name_dw), getString(R.string.sort_path_up), getString(R.string.sort_path_dw),
					getString(R.string.sort_date_up), getString(R.string.sort_date_dw)}, lastSortC) {
				@Override
				public void onItemSelected() {
					lastSortC = selectedPosition;
					saveSettings(MainActivity.this);
					// The search tab is sorted again with the new order.
					fileFragment.refresh();
				}
			}.show();
		}
	}

	public void checkall(View v) {
		// On the recent tab every entry's selection is toggled; elsewhere the file list's
		// selection is cleared.
		if (pager.getCurrentItem() == 1) {
			if (bookmarkFragment instanceof FileTaskListener)
				((FileTaskListener) bookmarkFragment).toggleSelectAll();
		} else if (fileList != null) {
			fileList.clearSelection();
		}
	}

	public void cancel(View v) {
		endActionMode();
	}

	public void deleteall(View v) {
		// Hands every file of the list to the delete dialog, which confirms before deleting.
		if (fileList != null)
			DialogUtils.deleteFiles(fileList.getFiles(), this, false, null);
	}

	public void showpath(View v) {
		// Each toggle saves and then forces the recent tab to rebuild with the new setting.
		showPath = !showPath;
		saveSettings(this);
		reloadBookmarks(getSharedPreferences(PREFS, MODE_PRIVATE), true, this);
	}

	public void showbookmark(View v) {
		showBookmark = !showBookmark;
		saveSettings(this);
		reloadBookmarks(getSharedPreferences(PREFS, MODE_PRIVATE), true, this);
	}

	/**
	 * Low byte of showProgress: 0 progress, 1 size, 2 date in the third column.
	 */
	public void showrate(View v) {
		// Only the low byte cycles: 0x0102 becomes 0x0100, and the order bits 8-15 stay.
		showProgress = showProgress & ~0xff | ((showProgress & 0xff) + 1) % 3;
		saveSettings(this);
		reloadBookmarks(getSharedPreferences(PREFS, MODE_PRIVATE), true, this);
	}

	public void deletefile(View v) {
		// Recent-tab buttons: deletefile, rewindall, excludeall and cnl call the fragment's
		// onRetry, onFinish, onError and onCancel.
		if (bookmarkFragment instanceof FileTaskListener)
			((FileTaskListener) bookmarkFragment).onRetry();
	}

	public void rewindall(View v) {
		if (bookmarkFragment instanceof FileTaskListener)
			((FileTaskListener) bookmarkFragment).onFinish();
	}

	public void excludeall(View v) {
		if (bookmarkFragment instanceof FileTaskListener)
			((FileTaskListener) bookmarkFragment).onError();
	}

	public void cnl(View v) {
		if (bookmarkFragment instanceof FileTaskListener)
			((FileTaskListener) bookmarkFragment).onCancel();
	}

	public void research(View v) {
		// Shows the search tab's search form again.
		if (fileFragment != null)
			fileFragment.setVisible(true);
	}
}
