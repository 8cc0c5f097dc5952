/*
 * Static helpers shared by the app's activities and dialogs, grouped around a few packed settings
 * ints held in MainActivity. Most theme lookups read MainActivity.showLast: 0x100 in its second
 * byte picks a white look, the low byte picks one of six color schemes, and bits 16-23 pick the
 * language. Bookmark and cache cleanup work together: the same cache-path mapping is used to
 * create, find and delete per-file cache folders, and the "bm-img-"/"bm-txt-" keys in the
 * "guelga-pref" preferences are removed along with them. The rest covers brightness, span-styled
 * text built from '#' or ':' markers, file-type checks by extension, background-task helpers that
 * report failures through sendErrorMail, and locale and charset choice.
 */
package my.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import my.dropbox.FileIdCache;
import neo.maruglobal.R;
import text.charset.detect.CharsetNames;

public class AppUtils {


	/**
	 * Screen density cached by dpToPx on its first call; 0 means not yet read.
	 */
	static float density;
	/**
	 * Created lazily by vibrateShort and reused afterwards.
	 */
	static Vibrator vibrator;
	/**
	 * Created lazily by executeAsync on first use with the arguments 2, 10, 10.
	 */
	static ThreadPoolExecutor executor;
	/**
	 * Shared decode options for decodeRawBitmap; the static block sets RGB_565, two bytes per
	 * pixel and no alpha channel, which halves memory against ARGB_8888.
	 */
	static BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

	static {
		bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		new AtomicInteger(1);
	}

	/**
	 * Returns the main button drawable only when the argument equals 0x100; any other argument is
	 * ignored and the low byte of MainActivity.showLast picks the drawable. getThemeDrawable
	 * passes showLast masked with 0xff00, so the white check matches getThemeIconDrawable.
	 */
	public static int getThemeDrawableForMode(int theme) {
		if(theme == 0x100) {
			return R.drawable.mainbutton;
		}
		// The low byte of showLast is the color scheme 1-6, and any other value uses the
		// default. A mode of 0x100 in the byte above selects the white variant.
		switch((MainActivity.showLast & 0xff)) {
			case 1:
				return R.drawable.q_blue;
			case 2:
				return R.drawable.q_pink;
			case 3:
				return R.drawable.q_espr;
			case 4:
				return R.drawable.q_mint;
			case 5:
				return R.drawable.q_orange;
			case 6:
				return R.drawable.q_candy;
		}
		return R.drawable.q_light;
	}

	public static String getMimeType(String extension) {
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * sett packs a percentage in the low byte and an auto flag in bit 0x100. Auto always gives
	 * 0.25; a manual level is level/100 capped at 0.25, so 10 gives 0.10 and 80 gives 0.25.
	 */
	public static void setBrightnessLevel(Window w, int sett) {
		float val;
		if((sett & 0x100) != 0) { //auto
			val = 0.25f;
		} else {
			val = Math.min((sett & 0xff) / 100f, 0.25f);
		}
		WindowManager.LayoutParams params = w.getAttributes();
		params.screenBrightness = val;
		w.setAttributes(params);
	}

	/**
	 * Maps the system setting range 10..255 onto 0..1 with a floor of 0.004. For example a setting
	 * of 128 gives (128 - 10) / 245, about 0.48; any value at or below 10 gives 0.004, as does a
	 * missing setting.
	 */
	static float getSystemBrightness(Window w) {
		try {
			return Math.max(0.004f, (Math.max(10, Settings.System.getInt(w.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS)) - 10) / 245f);
		} catch(Settings.SettingNotFoundException e) {
			return 0.004f;
		}
	}

	/**
	 * Unpacks the same layout as setBrightnessLevel: sett 0x132 means level 0x32 (50) with auto
	 * on.
	 */
	public static int setBrightnessSetting(Window w, int sett) {
		return setBrightness(w, sett & 0xff, (sett & 0x100) != 0);
	}

	/**
	 * Returns the brightness percentage now in effect, so callers can show it.
	 */
	public static int setBrightness(Window w, int level, boolean auto) {
		WindowManager.LayoutParams params = w.getAttributes();
		if(!auto) {
			// The 0.004 floor keeps level 0 from becoming a brightness of exactly 0.
			params.screenBrightness = Math.max(0.004f, level / 100f);
			w.setAttributes(params);
			return level;
		}
		// -1 is the window manager's "no override" value, so the window follows the system
		// setting; the percentage returned is then read from that setting, for example 48 for a
		// system value of 128.
		params.screenBrightness = -1f;
		w.setAttributes(params);
		return (int) (getSystemBrightness(w) * 100f);
	}

	/**
	 * Any parse failure, including null or "12a", returns def.
	 */
	public static int parseIntOr(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch(Exception e) {
			return def;
		}
	}

	/**
	 * Compares the sign of the difference rather than casting it to int, since a long difference
	 * cast to int can change sign; equal times fall back to compareNames.
	 */
	static int compareByTimeThenName(long time1, long time2, String name1, String name2) {
		long diff = time1 - time2;
		if(diff > 0) {
			return 1;
		}
		if(diff < 0) {
			return -1;
		}
		return compareNames(name1, name2);
	}

	/**
	 * Sort flag 0x2000 in MainActivity.sortFlags makes the natural comparison case-insensitive by
	 * lowercasing both names first.
	 */
	public static int compareNames(String name1, String name2) {
		if((MainActivity.sortFlags & 0x2000) != 0) {
			return NaturalSort.compareNatural(name1.toLowerCase(), name2.toLowerCase());
		}
		return NaturalSort.compareNatural(name1, name2);
	}

	static Bitmap decodeRawBitmap(Resources res, int id) {
		// Decodes with the shared RGB_565 options, so the result has no alpha.
		return BitmapFactory.decodeStream(res.openRawResource(id), null, bitmapOptions);
	}

	public static int getThemeDrawable() {
		return getThemeDrawableForMode(MainActivity.showLast & 0xff00);
	}

	/**
	 * Same white check and schemes as getThemeDrawableForMode, but the scheme numbers map to the
	 * drawables in a different order (1 gives pink here, blue there).
	 */
	public static int getThemeIconDrawable() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return R.drawable.mainbutton;
		}
		switch(m & 0xff) {
			case 1:
				return R.drawable.q_pink;
			case 2:
				return R.drawable.q_blue;
			case 3:
				return R.drawable.q_orange;
			case 4:
				return R.drawable.q_candy;
			case 5:
				return R.drawable.q_espr;
			case 6:
				return R.drawable.q_mint;
		}
		return R.drawable.q_light;
	}

	/**
	 * White mode returns a fixed light grey without touching resources; otherwise the scheme picks
	 * a color resource and unknown schemes fall back to grey.
	 */
	public static int getTransparentBgColor(Resources res) {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return 0xffefefef;
		}
		int c;
		switch(m & 0xff) {
			case 1:
				c = R.color.mytransblue;
				break;
			case 2:
				c = R.color.mytranspink;
				break;
			case 3:
				c = R.color.mytransespr;
				break;
			case 4:
				c = R.color.mytransmint;
				break;
			case 5:
				c = R.color.mytranskarki;
				break;
			case 6:
				c = R.color.mytranscandy;
				break;
			default:
				c = R.color.mytransgrey;
		}
		return res.getColor(c);
	}
	/**
	 * Same as getTransparentBgColor but with the schemes paired differently (1 and 2 swapped, 3
	 * gives karki, 5 gives espr), so the two can be used side by side.
	 */
	public static int getTransparentBgColorAlt(Resources res) {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return 0xffefefef;
		}
		int c;
		switch(m & 0xff) {
			case 1:
				c = R.color.mytranspink;
				break;
			case 2:
				c = R.color.mytransblue;
				break;
			case 3:
				c = R.color.mytranskarki;
				break;
			case 4:
				c = R.color.mytranscandy;
				break;
			case 5:
				c = R.color.mytransespr;
				break;
			case 6:
				c = R.color.mytransmint;
				break;
			default:
				c = R.color.mytransgrey;
		}
		return res.getColor(c);
	}
	/**
	 * Passes the current display rotation and the calling activity's class name as extras; the
	 * result comes back to the caller's onActivityResult with request code 100.
	 */
	static void startLockScreen(Activity act) {
		Intent intent = new Intent(act, LockScreenActivity.class);
		intent.putExtra("setting", 0);
		intent.putExtra("orient", act.getWindowManager().getDefaultDisplay().getRotation());
		intent.putExtra("class", act.getClass().getName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

		act.startActivityForResult(intent, 100);
	}

	@TargetApi(21)
	static void applyNavBarColor(Activity act) {
		// Bit 0x80 of MainActivity.recentFile turns on a black navigation bar; the
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag is needed before setNavigationBarColor has an
		// effect.
		if((MainActivity.recentFile & 0x80) != 0) {
			Window w = act.getWindow();
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setNavigationBarColor(Color.BLACK);
		}
	}

	/**
	 * Pixels divided by density, truncated: 1920 px at density 3.0 gives 640.
	 */
	public static int getDisplayHeightDp(Display disp) {
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		return (int)(metrics.heightPixels / metrics.density);
	}
	public static int getDisplayWidthDp(Display disp) {
		DisplayMetrics metrics = new DisplayMetrics();
		disp.getMetrics(metrics);
		return (int)(metrics.widthPixels / metrics.density);
	}

	/**
	 * Keeps, in input order, each file whose entry in the map returned by PathUtils.deleteEntry is
	 * true; a missing or false entry drops it. A new PathUtils is built for every call.
	 */
	static synchronized List<File> getBookmarkedFiles(List<File> files, Activity act) {
		PathUtils util = new PathUtils(act);
		ArrayList<File> newfi = new ArrayList<File>();
		for(File fi: files) {
			Boolean y = util.deleteEntry(fi).get(fi);
			if(y != null && y) {
				newfi.add(fi);
			}
		}
		return newfi;
	}

	/**
	 * Collects the maps from deleteEntry for all files into one map, then in a single editor pass
	 * removes both bookmark keys, the cache folder and the read mark for every file mapped to
	 * true. The editor is applied before reloadBookmarks so the reload sees the removals, and the
	 * reload runs once rather than once per file.
	 */
	static synchronized List<File> removeBookmarksFor(List<File> files, Activity act) {
		PathUtils util = new PathUtils(act);
		HashMap<File, Boolean> books = new HashMap<File, Boolean>();
		ArrayList<File> newfi = new ArrayList<File>();
		for(File fi: files) {
			HashMap<File, Boolean> map = util.deleteEntry(fi);
			books.putAll(map);
			// Looks the file up in the combined map, so a file marked true by an earlier file's
			// map is also kept.
			Boolean y = books.get(fi);
			if(y != null && y) {
				newfi.add(fi);
			}
		}
		if(books.size() > 0) {
			SharedPreferences pref = act.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor et = pref.edit();
			for(File fi: books.keySet()) {
				if(books.get(fi)) {
					String p = fi.getAbsolutePath();
					et.remove("bm-img-" + p);
					et.remove("bm-txt-" + p);
					deleteCachedFile(fi, act);
					ReadStateManager.unmarkRead(fi.getAbsolutePath(), true);
				}
			}
			et.apply();
			MainActivity.reloadBookmarks(pref, false, act);
		}
		return newfi;
	}

	/**
	 * Single-file form of removeBookmarksFor; returns true only when the map holds true for fi
	 * itself, while every other true entry in the map is still cleaned up.
	 */
	static synchronized boolean removeBookmarksAndReport(File fi, Activity act) {
		boolean y = false;
		PathUtils util = new PathUtils(act);
		HashMap<File, Boolean> books = util.deleteEntry(fi);
		if(books.size() > 0) {
			Boolean b = books.get(fi);
			y = b != null && b;
			SharedPreferences pref = act.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
			SharedPreferences.Editor et = pref.edit();
			for(File fi2: books.keySet()) {
				if(books.get(fi2)) {
					String p = fi2.getAbsolutePath();
					et.remove("bm-img-" + p);
					et.remove("bm-txt-" + p);
					deleteCachedFile(fi2, act);
					ReadStateManager.unmarkRead(fi2.getAbsolutePath(), true);
				}
			}
			et.apply();
			MainActivity.reloadBookmarks(pref, false, act);
		}
		return y;
	}

	// 1: not a PDF, 2: PDF whose trailer has an /Encrypt entry, 0: otherwise or on error
	static int detectPdfKind(File f) {
		// Anything shorter than the four-byte "%PDF" header is reported as not a PDF.
		if(f.length() < 4) return 1;

		InputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] buf = new byte[2048];
			in.read(buf, 0, 4);
			if(buf[0] != '%' || buf[1] != 'P' || buf[2] != 'D' || buf[3] != 'F') {
				return 1;
			}
			// Skips ahead so that only the last 2048 bytes, or fewer for small files, are read,
			// since the trailer sits at the end of the file.
			int max = in.available();
			if(max > buf.length) {
				in.skip(max - buf.length);
			}
			int off = 0;
			int read;
			// Fills buf from offset 0 until it is full or the stream ends; once off reaches 2048
			// the requested length is 0, read returns 0 and the loop stops.
			while((read = in.read(buf, off, buf.length - off)) > 0) {
				off += read;
			}
			in.close();
			in = null;
			// UTF-8 decoding may mangle binary bytes, but the ASCII keywords searched for below
			// survive it.
			String text = new String(buf, 0, off, "UTF-8");
			// Only the text after the last "trailer" keyword is checked, and all three of
			// /Encrypt, /Root and /ID must appear there; a missing trailer or any missing key
			// returns 0.
			int idx = text.lastIndexOf("trailer");
			if(idx < 0) return 0;
			idx += 7;
			if(text.indexOf("/Encrypt ", idx) < 0) return 0;
			if(text.indexOf("/Root ", idx) < 0) return 0;
			if(text.indexOf("/ID ", idx) < 0) return 0;
			return 2;

		} catch(Exception ex) {
		} finally {
			if(in != null) {
				try {
					in.close();
				} catch(Exception ex) {}
			}
		}
		return 0;
	}

	/**
	 * Maps an absolute path to a hidden entry in the cache directory by replacing each separator
	 * with '$': "/sdcard/a.zip" becomes ".$sdcard$a.zip". deleteCachedFile relies on this same
	 * mapping to find the folder again.
	 */
	static File getCacheFileForPath(File f, Context con) {
		String p = f.getAbsolutePath();
		File out = new File(con.getCacheDir(), "." + p.replace(File.separatorChar, '$'));
		return out;
	}

	/**
	 * True on runs 5, 105, 205 and so on.
	 */
	public static boolean isPromptRound() {
		return MainActivity.runCount % 100 == 5;
	}

	/**
	 * Creates the per-path cache folder when needed and returns a file inside it; '/' and '\' in
	 * name are replaced so the file stays directly in that folder.
	 */
	static File getCacheFileIn(File folder, String name, Context con) {
		File folder2 = getCacheFileForPath(folder, con);
		if(!folder2.exists()) { folder2.mkdirs();}
		return new File(folder2, sanitizeFileName(name));
	}

	/**
	 * Same mapping as getCacheFileForPath but for a plain name string, without making it absolute.
	 */
	public static File getCacheDirFor(String name, Context con) {
		return new File(con.getCacheDir(), "." + name.replace(File.separatorChar, '$'));
	}

	public static File getCacheFileFor(String folder, String name, Context con) {
		File folder2 = getCacheDirFor(folder, con);
		if(!folder2.exists()) { folder2.mkdirs();}
		return new File(folder2, sanitizeFileName(name));
	}

	/**
	 * Keeps everything up to and including the first blank line, then indents each later line by
	 * two spaces and shrinks that part to 90%. For example "Title\n\nA\nB" becomes "Title\n\n  A\n
	 * B" with the span over "A\n  B". A string starting with "\n\n" or without one is returned
	 * unchanged.
	 */
	public static CharSequence formatParagraphs(String s) {
		int idx = s.indexOf("\n\n");
		if(idx > 0) {
			idx += 2;
			String i = s.substring(0, idx);
			String m = s.substring(idx).replace("\n", "\n  ");
			StringBuilder sb = new StringBuilder().append(i).append("  ").append(m);
			SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
			ssb.setSpan(new RelativeSizeSpan(0.9f), i.length() + 2, i.length() + 2 + m.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;
		} else {
			return s;
		}
	}

	/**
	 * Drops the colon and colors and shrinks the text after it to 70%: "Size:12MB" shows
	 * "Size12MB" with "12MB" styled. Text after a second colon is dropped.
	 */
	static CharSequence highlightAfterColon(String s, int c) {
		String[] aa = s.split(":");
		if(aa.length > 1) {
			StringBuilder sb = new StringBuilder().append(aa[0]).append(aa[1]);
			SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
			ssb.setSpan(new ForegroundColorSpan(c), aa[0].length(), aa[0].length() + aa[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(0.7f), aa[0].length(), aa[0].length() + aa[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;
		} else {
			return s;
		}
	}

	/**
	 * Text between the first pair of '#' marks is colored; with at least four marks the text
	 * between the third and fourth is colored too. "a#b#c#d#e" shows "abcde" with b and d colored;
	 * with exactly three marks the fourth part is dropped.
	 */
	static CharSequence highlightMultiSpans(String s) {
		String[] aa = s.split("#");
		if(aa.length > 1) {
			StringBuilder sb = new StringBuilder().append(aa[0]).append(aa[1]);
			if(aa.length > 2) {
				sb.append(aa[2]);
			}
			if(aa.length > 4) {
				sb.append(aa[3]).append(aa[4]);
			}
			int c = getHighlightColor();
			SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
			ssb.setSpan(new ForegroundColorSpan(c), aa[0].length(), aa[0].length() + aa[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(aa.length > 4) {
				ssb.setSpan(new ForegroundColorSpan(c), aa[0].length() + aa[1].length() + aa[2].length(), aa[0].length() + aa[1].length() + aa[2].length() + aa[3].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ssb;
		} else {
			return s;
		}
	}

	static CharSequence highlightSpanBold(String s) {
		return styleHashSpans(s, getHighlightColor(), true);
	}
	static CharSequence highlightSpanPlain(String s) {
		return styleHashSpans(s, getHighlightColor(), false);
	}

	/**
	 * Forces the alpha to 0xb0 while keeping the RGB, so 0xff123456 becomes 0xb0123456.
	 */
	public static CharSequence highlightFirstLine(String s, int c) {
		c = c & 0xffffff | 0xb0000000;
		int idx = s.indexOf("\n");
		// Styles every line after the first, not the first line; a string that starts with a
		// newline or has none is returned unchanged.
		if(idx > 0) {
			StringBuilder sb = new StringBuilder().append(s);
			int start = idx + 1;
			int end = s.length();
			SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
			ssb.setSpan(new ForegroundColorSpan(c), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(new RelativeSizeSpan(0.9f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return ssb;
		} else {
			return s;
		}
	}

	/**
	 * Width and height in inches from the per-axis dpi; the diagonal is truncated to one decimal,
	 * so 5.68 gives 5.6.
	 */
	public static float getScreenDiagonalRounded(Display disp) {
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);

		float x = (float) dm.widthPixels / dm.xdpi;
		float y = (float) dm.heightPixels / dm.ydpi;

		float z = (int) (Math.sqrt(x * x + y * y) * 10.0);
		return z / 10.0f;
	}

	/**
	 * Same diagonal as getScreenDiagonalRounded but rounded to the nearest whole inch, so 5.68
	 * gives 6.
	 */
	public static int getScreenDiagonalInches(Display disp) {
		DisplayMetrics dm = new DisplayMetrics();
		disp.getMetrics(dm);

		float x = (float) dm.widthPixels / dm.xdpi;
		float y = (float) dm.heightPixels / dm.ydpi;

		return (int) Math.round(Math.sqrt(x * x + y * y));
	}

	public static int spToPx(Context con, float sp) {
		DisplayMetrics dm = con.getResources().getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
	}

	/**
	 * Sizes up to 1024 bytes, including exactly 1024 and negative values, are printed as plain
	 * bytes, e.g. "1024B".
	 */
	public static String formatSize(long size) {
		if(size <= 1024) {
			return String.valueOf(size) + "B";
		}
		String[] units = {"B", "KB", "MB", "GB", "TB"};
		double value = size;
		// The unit index is floor(log base 1024 of size): 1536 gives 1 (KB), 1,000,000 gives 1
		// since log1024 is about 1.99.
		int group = (int) (Math.log10(value) / Math.log10(1024.0));
		DecimalFormat format = new DecimalFormat("#,##0.#");
		String s = format.format(value / Math.pow(1024.0, group));
		int dot = s.indexOf('.');
		// Whole values get ".0" appended when short, so 2048 gives "2.0KB"; with a '.' decimal
		// separator, a value whose integer part has more than three characters, like "1,023.4",
		// keeps only "1,023" before the unit.
		if(dot < 0) {
			if(s.length() < 4) {
				return s + ".0" + units[group];
			}
			return s + units[group];
		}
		if(dot > 3) {
			return s.substring(0, dot) + units[group];
		}
		return s + units[group];
	}

	/**
	 * Builds a report of device, installer, run count, memory figures, app locale, default charset
	 * and app version, then shows a confirm dialog; only the positive button sends the report
	 * through a chooser.
	 */
	public static void sendErrorMail(final Context con, String errmsg, int messageResId) {
		final String[] addresses = {"feedback@mail.example"};

		PackageManager pm = con.getPackageManager();
		String market = pm.getInstallerPackageName(con.getPackageName());
		if(market == null) market = "(unknown)";
		ActivityManager acm = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo inf = new ActivityManager.MemoryInfo();
		acm.getMemoryInfo(inf);
		int mem_class = acm.getMemoryClass();

		String head = "\n" +
				"Build.MANUFACTURER: " + Build.MANUFACTURER + "\n\n" +
				"Build.MODEL: " + Build.MODEL + "\n\n" +
				"Build.VERSION.RELEASE: " + Build.VERSION.RELEASE + "\n\n" +
				"Market: " + market + "\n\n" +
				"Run Count: " + MainActivity.runCount + "\n\n" +
				(inf.availMem / 1024) + "k," + inf.lowMemory + "," + (inf.threshold / 1024) + "k," + (mem_class / 1024) + "k\n" +
				"Locale:" + getAppLocale() + "\n" +
				"Charset:" + getCharsetForLocale();
		String foot;
		String msg = null;
		try {
			foot = "\n\nApp Version: " + pm.getPackageInfo(con.getPackageName(), 0).versionName + "\n\n" + errmsg;
			msg = head + foot;
		} catch(PackageManager.NameNotFoundException e) {
			foot = "\n\nApp Version:" + "0.0.0" + "\n\n" + errmsg;
			msg = head + foot;
		}
		// Copied into a final local so the anonymous click listener can capture it.
		final String msg2 = msg;

		AlertDialog dialog = new AlertDialog.Builder(con)
				.setTitle(R.string.senderror)
				.setMessage(messageResId)
				.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent in = new Intent(Intent.ACTION_SEND);
						in.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
						in.setType("plain/text");
						in.putExtra(Intent.EXTRA_EMAIL, addresses);
						in.putExtra(Intent.EXTRA_SUBJECT, con.getString(R.string.app_name) + " " + con.getString(R.string.err));
						in.putExtra(Intent.EXTRA_TEXT, msg2);
						con.startActivity(Intent.createChooser(in, con.getText(R.string.errormail_title2)));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();

	}

	public static String stackTraceToString(Throwable tr) {
		StringWriter sw = new StringWriter();
		tr.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * Null or empty lists give ""; otherwise each line is preceded by '\n' and the first one is
	 * cut off, so ["a","b"] gives "a\nb".
	 */
	public static String joinLines(List<String> lines) {
		if(lines == null || lines.size() == 0) return "";
		StringBuilder sb = new StringBuilder();
		for(String s: lines) {
			sb.append('\n').append(s);
		}
		return sb.substring(1);
	}

	/**
	 * Replaces every entry equal to str and joins the result with tabs; tabs inside entries become
	 * spaces so the string can be split on tabs again. Returns null only for an empty array.
	 */
	static String replaceTabEntry(String[] list, String str, String replacement) {
		ArrayList<String> strs = new ArrayList<String>();
		for(String s: list) {
			if(s.equals(str)) {
				strs.add(replacement);
			} else {
				strs.add(s);
			}
		}
		if(strs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(String s: strs) {
				sb.append('\t').append(s.replace('\t', ' '));
			}
			return sb.substring(1);
		}
		return null;
	}

	/**
	 * Removes the first entry equal to str and, when y is true, puts str at the front. With a cap
	 * of 3, [a,b,c] plus d becomes [d,a,b,c] and then drops index 3 to give [d,a,b]. Returns null
	 * when nothing is left.
	 */
	static String updateRecentList(String[] list, String str, boolean y) {
		ArrayList<String> strs = new ArrayList<String>();
		for(String s: list) {
			strs.add(s);
		}
		strs.remove(str);
		if(y) {
			strs.add(0, str);
			if(strs.size() > ImageViewActivity.getMaxPageMerge()) {
				strs.remove(ImageViewActivity.getMaxPageMerge());
			}
		}
		if(strs.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for(String s: strs) {
				sb.append('\t').append(s.replace('\t', ' '));
			}
			return sb.substring(1);
		}
		return null;
	}

	/**
	 * Removes the key entirely when the last entry goes, rather than storing an empty string.
	 */
	static void removeFromPrefList(SharedPreferences pref, String key, String entry) {
		String got = pref.getString(key, null);
		if(got != null) {
			SharedPreferences.Editor et = pref.edit();
			String replaced = updateRecentList(got.split("\t"), entry, false);
			if(replaced == null) {
				et.remove(key);
			} else {
				et.putString(key, replaced);
			}
			et.apply();
		}
	}

	/**
	 * Writes only when a replacement string was built; the key is left untouched otherwise.
	 */
	static void replaceInPrefList(SharedPreferences pref, String key, String old, String replacement) {
		String got = pref.getString(key, null);
		if(got != null) {
			SharedPreferences.Editor et = pref.edit();
			String replaced = replaceTabEntry(got.split("\t"), old, replacement);
			if(replaced != null) {
				et.putString(key, replaced);
				et.apply();
			}
		}
	}

	/**
	 * The listener runs the task on the first layout pass and then unregisters itself, so later
	 * layouts do not run it again.
	 */
	public static void runOnNextLayout(final View view, final Runnable r) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				r.run();
				// API 16 renamed the removal method; older versions need the deprecated name.
				if(Build.VERSION.SDK_INT >= 16) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});
	}

	/**
	 * Clears both bookmark keys, the cache folder and the read mark for one file, then reloads
	 * bookmarks after the editor is applied.
	 */
	static void clearFileCache(File fi, Context con) {
		SharedPreferences pref = con.getSharedPreferences("guelga-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor et = pref.edit();
		String p = fi.getAbsolutePath();
		et.remove("bm-img-" + p);
		et.remove("bm-txt-" + p);
		deleteCachedFile(fi, con);
		et.apply();
		ReadStateManager.unmarkRead(fi.getAbsolutePath(), true);
		MainActivity.reloadBookmarks(pref, false, con);
	}

	/**
	 * Returns false when there is no cache folder for the file, otherwise the result of
	 * deleteRecursively.
	 */
	static synchronized boolean deleteCachedFile(File f, Context con) {
		File cachef = getCacheFileForPath(f, con);
		if(cachef.exists()) {
			return deleteRecursively(cachef);
		}
		return false;
	}

	/**
	 * Keeps deleting the remaining children after a failure, but then leaves the directory in
	 * place and returns false; a null listing is treated as empty.
	 */
	public static boolean deleteRecursively(File file) {
		if(file.isDirectory()) {
			File[] children = file.listFiles();
			boolean y = true;
			if(children != null) {
				for(File f : children) {
					y &= deleteRecursively(f);
				}
			}
			return y && file.delete();
		} else {
			return file.delete();
		}
	}

	/**
	 * Loops because a single read may return fewer bytes than asked; reaching end of stream before
	 * byteCount bytes throws IOException. A byteCount of 0 returns before the null checks.
	 */
	public static void readFully(InputStream in, byte[] dst, int offset, int byteCount) throws IOException {
		if(byteCount == 0) {
			return;
		}
		if(in == null) {
			throw new NullPointerException("in == null");
		}
		if(dst == null) {
			throw new NullPointerException("dst == null");
		}
		while(byteCount > 0) {
			int read = in.read(dst, offset, byteCount);
			if(read < 0) {
				throw new IOException();
			}
			offset += read;
			byteCount -= read;
		}
	}

	public static String sanitizeFileName(String name) {
		return name.replace('/', '$').replace('\\', '$');
	}

	/**
	 * Always two lowercase hex digits: 5 gives "05", -1 gives "ff".
	 */
	public static String toHexByte(int by) {
		int b = by & 0xff;
		if(b < 16) return "0" + Integer.toHexString(b);
		return Integer.toHexString(b);
	}

	public static void showWaitingDialog(Activity act, DialogInterface.OnShowListener listener) {
		showDialogWithLayout(act, listener, R.layout.waiting);
	}

	/**
	 * Builds a title-less dialog that cannot be cancelled by back or outside touch; nothing is
	 * shown when the activity is already finishing, and any error from show is swallowed.
	 */
	@SuppressLint("NewApi")
	public static void showDialogWithLayout(final Activity act, DialogInterface.OnShowListener listener, int layout) {
		Dialog dlg = new Dialog(act, 0) {
			@SuppressLint("NewApi")
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				// In full-screen mode 2 the dialog window is made non-focusable and takes the
				// activity's system UI flags before it is shown, so showing it does not change the
				// activity's system bar state.
				if(MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
					getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					getWindow().getDecorView().setSystemUiVisibility(act.getWindow().getDecorView().getSystemUiVisibility());
				}
			}
		};
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(layout);
		dlg.setCancelable(false);
		if(listener != null) {
			dlg.setOnShowListener(listener);
		}
		if(act.isFinishing()) return;
		try {
			if(MainActivity.fullScreen == 2 && Build.VERSION.SDK_INT > 18) {
				dlg.show();
				// Focus is given back right after show so the dialog can still receive input.
				dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			} else {
				dlg.show();
			}
		} catch(Throwable e) {
		}
	}

	/**
	 * Null-tolerant dismiss that ignores any exception, for example when the window is already
	 * gone.
	 */
	public static void dismissSafely(DialogInterface dlg) {
		try {
			if(dlg != null) {
				dlg.dismiss();
			}
		} catch(Exception ex) {}
	}

	/**
	 * The task starts only once the waiting dialog is on screen and runs on a new plain thread;
	 * the dialog is always dismissed in finally, and exceptions from the task are dropped without
	 * a report.
	 */
	public static void runWithWaitingDialog(final Activity act, final Runnable taskOp) {
		showWaitingDialog(act, new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface dialog) {
				(new Thread() {
					public void run() {
						try {
							taskOp.run();
						} catch(Exception e) {
						} finally {
							dismissSafely(dialog);
						}
					}
				}).start();
			}
		});
	}

	/**
	 * Both the sleep and the task run on a new background thread, not the UI thread; only the
	 * error report is posted to the UI thread, and only when act is not null.
	 */
	public static void runDelayed(final Runnable runnable, final Activity act, final int delayMillis) {
		Thread th = new Thread() {
			public void run() {
				try {
					sleep(delayMillis);
				} catch(Exception ex) {}
				try {
					runnable.run();
				} catch(final Exception ex) {
					if(act != null) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								AppUtils.sendErrorMail(act, AppUtils.stackTraceToString(ex), R.string.errormail_title);
							}
						});
					}
				}
			}
		};
		th.start();
	}

	/**
	 * Tries the store app link first and falls back to the web page; when neither can be opened a
	 * short toast is shown.
	 */
	static void openDorvitraStore(Activity con) {
		Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=noad.dorvitra"));
		goMarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			con.startActivity(goMarket);
		} catch(ActivityNotFoundException e) {
			Intent goMarket2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=noad.dorvitra"));
			goMarket2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				con.startActivity(goMarket2);
			} catch(ActivityNotFoundException e2) {
				Toast.makeText(con, R.string.est_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Same fallback chain as openDorvitraStore for this app's own listing, taking any Context.
	 */
	static void openMaruglobalStore(Context con) {
		Intent goMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=neo.maruglobal"));
		goMarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			con.startActivity(goMarket);
		} catch(ActivityNotFoundException e) {
			Intent goMarket2 = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=neo.maruglobal"));
			goMarket2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				con.startActivity(goMarket2);
			} catch(ActivityNotFoundException e2) {
				Toast.makeText(con, R.string.est_error, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * The executor is created on the first call and reused by every later call.
	 */
	public static void executeAsync(Runnable r, final Activity act) {
		if(executor == null) {
			executor = StorageRegistry.createExecutor(2, 10, 10);
		}
		executor.submit(r);
	}

	/**
	 * onComplete runs on the UI thread after the background work, even when the runnable threw;
	 * the thrown exception is reported through sendErrorMail when act is not null.
	 */
	public static void runInBackground(final Runnable runnable, final Runnable onComplete, final Activity act) {
		new AsyncTask<Integer, Integer, Integer>() {
			@Override
			protected Integer doInBackground(Integer... ignore) {
				try {
					runnable.run();
				} catch(final Exception ex) {
					if(act != null) {
						act.runOnUiThread(new Runnable() {
							public void run() {
								AppUtils.sendErrorMail(act, AppUtils.stackTraceToString(ex), R.string.errormail_title);
							}
						});
					}
				}
				return 0;
			}
			@Override
			protected void onPostExecute(Integer result) {
				onComplete.run();
			}
		}.execute(0);
	}

	/**
	 * Above API 16 only the configuration locale is set; older versions also change the JVM
	 * default locale before updating resources.
	 */
	public static void applyLocale(Activity act) {
		Locale loc = getAppLocale();
		Resources res = act.getResources();
		Configuration conf = res.getConfiguration();
		if(Build.VERSION.SDK_INT > 16) {
			DisplayMetrics dm = res.getDisplayMetrics();
			conf.setLocale(loc);
			res.updateConfiguration(conf, dm);
		} else {
			Locale.setDefault(loc);
			conf.locale = loc;
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}

	/**
	 * Call before the activity's content is created so the theme applies. The locale is always
	 * applied, but themes and the navigation bar color are set only from API 20.
	 */
	public static void applyTheme(Activity act, boolean isFull) {
		applyLocale(act);
		if(android.os.Build.VERSION.SDK_INT < 20) {
			return;
		}
		int m0 = MainActivity.showLast;
		int tmpl;
		if(isFull) {
			// White mode returns right after setting its theme, so applyNavBarColor is not called
			// for it.
			if((m0 & 0xff00) == 0x100) {
				act.setTheme(R.style.mygeulga_Transparent_NoTitleBar_White);
				return;
			}
			switch(m0 & 0xff) {
				case 1:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar;
					break;
				case 2:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar_Red;
					break;
				case 3:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar_Espr;
					break;
				case 4:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar_Mint;
					break;
				case 5:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar_Karki;
					break;
				case 6:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar_Candy;
					break;
				default:
					tmpl = R.style.mygeulga_Transparent_NoTitleBar_Grey;
			}
		} else {
			if((m0 & 0xff00) == 0x100) {
				act.setTheme(R.style.mygeulga_Theme_NoTitleBar_White);
				return;
			}
			switch(m0 & 0xff) {
				case 1:
					tmpl = R.style.mygeulga_Theme_NoTitleBar;
					break;
				case 2:
					tmpl = R.style.mygeulga_Theme_NoTitleBar_Red;
					break;
				case 3:
					tmpl = R.style.mygeulga_Theme_NoTitleBar_Espr;
					break;
				case 4:
					tmpl = R.style.mygeulga_Theme_NoTitleBar_Mint;
					break;
				case 5:
					tmpl = R.style.mygeulga_Theme_NoTitleBar_Karki;
					break;
				case 6:
					tmpl = R.style.mygeulga_Theme_NoTitleBar_Candy;
					break;
				default:
					tmpl = R.style.mygeulga_Theme_NoTitleBar_Grey;
			}
		}
		// The navigation bar color is applied after the theme so the theme does not replace it.
		act.setTheme(tmpl);
		applyNavBarColor(act);
	}

	/**
	 * Removes every entry whose get() equals fi, not just the first; entries whose get() returns
	 * null are kept.
	 */
	static void removeFileRef(List<FileEntry> fileList, final File fi) {
		for(final Iterator<FileEntry> it = fileList.iterator(); it.hasNext(); ) {
			final File fi2 = it.next().get();
			if(fi2 != null && fi2.equals(fi)) {
				it.remove();
			}
		}
	}

	static void removeFileRefs(List<FileEntry> fileList, final List<File> files) {
		for(File f : files) {
			removeFileRef(fileList, f);
		}
	}

	/**
	 * Bit 0x10000 in MainActivity.fileOpt turns haptic feedback off.
	 */
	public static void vibrateShort(Context con) {
		if((MainActivity.fileOpt & 0x10000) != 0) {
			return;
		}
		if(vibrator == null) {
			vibrator = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibrator.vibrate(50);
	}

	/**
	 * White mode, the six schemes and a grey default, following the scheme order of
	 * getThemeDrawableForMode.
	 */
	public static int getListSelectorDrawable() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return R.drawable.list_selector_white2;
		}
		switch((m & 0xff)) {
			case 1:
				return R.drawable.list_selector_blue;
			case 2:
				return R.drawable.list_selector_pink;
			case 3:
				return R.drawable.list_selector_espr;
			case 4:
				return R.drawable.list_selector_mint;
			case 5:
				return R.drawable.list_selector_karky;
			case 6:
				return R.drawable.list_selector_candy;
		}
		return R.drawable.list_selector_grey;
	}

	/**
	 * Near-black in white mode, white otherwise.
	 */
	public static int getAccentColor() {
		if((MainActivity.showLast & 0xff00) == 0x100) {
			return 0xff010101;
		}
		return 0xffffffff;
	}

	/**
	 * Opaque tint per scheme, near-black in white mode and a grey default for unknown schemes.
	 */
	public static int getBackgroundTint() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return 0xff010101;
		}
		switch(m & 0xff) {
			case 1:
				return 0xffa3bacc;
			case 2:
				return 0xffcca3a6;
			case 3:
				return 0xffe5d3c3;
			case 4:
				return 0xffc3e5cd;
			case 5:
				return 0xffe5e2c3;
			case 6:
				return 0xffe5c3d7;
		}
		return 0xffccccc0;
	}

	public static int getTriangleBgDrawable() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return R.drawable.trianglebg_white;
		}
		switch(m & 0xff) {
			case 1:
				return R.drawable.trianglebg_blue;
			case 2:
				return R.drawable.trianglebg_pink;
			case 3:
				return R.drawable.trianglebg_espr;
			case 4:
				return R.drawable.trianglebg_mint;
			case 5:
				return R.drawable.trianglebg_karki;
			case 6:
				return R.drawable.trianglebg_candy;
		}
		return R.drawable.trianglebg_grey;
	}

	/**
	 * Uses the paired order of getTransparentBgColorAlt, so scheme 1 gives pink here while
	 * getTriangleBgDrawable gives blue.
	 */
	public static int getTriangleBg2Drawable() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return R.drawable.trianglebg_white2;
		}
		switch(m & 0xff) {
			case 1:
				return R.drawable.trianglebg_pink2;
			case 2:
				return R.drawable.trianglebg_blue2;
			case 3:
				return R.drawable.trianglebg_karki2;
			case 4:
				return R.drawable.trianglebg_candy2;
			case 5:
				return R.drawable.trianglebg_espr2;
			case 6:
				return R.drawable.trianglebg_mint2;
		}
		return R.drawable.trianglebg_grey2;
	}

	/**
	 * When ActivityBinder.isLandscape reports true for the display, rotations 0 and 180 count as
	 * default; otherwise rotations 90 and 270 do.
	 */
	public static boolean isDefaultOrientation(Activity act) {
		Display disp = act.getWindowManager().getDefaultDisplay();
		boolean tablet = ActivityBinder.isLandscape(disp);
		int rotation = disp.getRotation();
		if(tablet) {
			return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
		} else {
			return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
		}
	}

	// Locks the activity to its current orientation and returns the requested orientation
	public static int lockOrientation(Activity act) {
		// A null activity returns PORTRAIT without changing anything.
		if(act != null) {
			Display disp = act.getWindowManager().getDefaultDisplay();
			boolean tablet = ActivityBinder.isLandscape(disp);
			int rotation = disp.getRotation();
			// When ActivityBinder.isLandscape is true, rotation 0 maps to landscape and each
			// further quarter turn maps to the next orientation: 90 to reverse portrait, 180 to
			// reverse landscape, 270 to portrait.
			if(tablet) {
				if(rotation == Surface.ROTATION_0) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				if(rotation == Surface.ROTATION_90) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				if(rotation == Surface.ROTATION_180) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				if(rotation == Surface.ROTATION_270) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
			} else if(rotation != Surface.ROTATION_0) {
				if(rotation == Surface.ROTATION_90) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				if(rotation == Surface.ROTATION_180) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				if(rotation == Surface.ROTATION_270) {
					act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
			} else {
				act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
		return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	}

	/**
	 * 1 to 3 use their own strings; any other value, including 0 or negatives, is the number
	 * followed by the suffix string, e.g. 4 gives "4" plus that suffix.
	 */
	static String getOrdinal(Context act, int i) {
		if(i == 1) {
			return act.getString(R.string.first);
		} else if(i == 2) {
			return act.getString(R.string.second);
		} else if(i == 3) {
			return act.getString(R.string.third);
		}
		return i + act.getString(R.string.th);
	}

	/**
	 * Both overridden callbacks store the checkbox state into MainActivity.showBuyPrompt;
	 * getCurrentPath also opens the store. getIndex is then called on the dialog.
	 */
	static void showBuyDialog(final Activity act) {
		ShowAgainDialog dlg = new ShowAgainDialog(act, act.getString(R.string.ad), act.getString(R.string.buyarar), null, false, true, true, null, false) {
			@Override
			public void getUri() {
				MainActivity.showBuyPrompt = isChecked();
			};
			@Override
			public void getCurrentPath() {
				MainActivity.showBuyPrompt = isChecked();
				openDorvitraStore(act);
			};
		};
		dlg.getIndex();
	}

	/**
	 * Dark brown in white mode so it reads on a light background, light amber otherwise.
	 */
	public static int getHighlightColor() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return 0xff664100;
		}
		return 0xffffd387;
	}

	/**
	 * Text color per scheme, with near-black in white mode and light grey for unknown schemes.
	 */
	public static int getThemeTextColor() {
		int m = MainActivity.showLast;
		if((m & 0xff00) == 0x100) {
			return 0xff101010;
		}
		switch(m & 0xff) {
			case 1:
				return 0xff32b6e5;
			case 2:
				return 0xffe55c65;
			case 3:
				return 0xffe5c4a8;
			case 4:
				return 0xffa5e4e5;
			case 5:
				return 0xffe5e1b8;
			case 6:
				return 0xffe5a5c9;
		}
		return 0xffe5e5e5;
	}

	public static int getDefaultBgColor() {
		if((MainActivity.showLast & 0xff00) == 0x100) {
			return 0xffefefef;
		}
		return 0xff101010;
	}

	/**
	 * bm values 1 to 3 pick a colored bookmark icon and any other value the plain one, each in a
	 * white-mode and a dark-mode set.
	 */
	public static int getBookmarkDrawable(int bm) {
		if((MainActivity.showLast & 0xff00) == 0x100) {
			if(bm == 1) {
				return R.drawable.bookmarkwhite_r;
			} else if(bm == 2) {
				return R.drawable.bookmarkwhite_g;
			} else if(bm == 3) {
				return R.drawable.bookmarkwhite_b;
			}
			return R.drawable.bookmark2white;
		} else {
			if(bm == 1) {
				return R.drawable.bookmark_r;
			} else if(bm == 2) {
				return R.drawable.bookmark_g;
			} else if(bm == 3) {
				return R.drawable.bookmark_b;
			}
			return R.drawable.bookmark2;
		}
	}

	/**
	 * The description string is expected to hold a pair of '#' marks around the text to emphasize,
	 * with the first mark not at index 0.
	 */
	static void showRatingDialog(final Activity act, boolean isMore) {
		String s = act.getString(R.string.est_desc);
		int sp = s.indexOf('#');
		SpannableString span;
		if(sp > 0) {
			// The end index is one less than the second mark because removing the first mark
			// shifts the text left by one: "Rate #five# stars" gives sp 5 and ep 9, which covers
			// "five" in "Rate five stars".
			int ep = s.indexOf('#', sp + 1) - 1;
			span = new SpannableString(s.replace("#", ""));
			span.setSpan(new StyleSpan(Typeface.BOLD), sp, ep, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			span.setSpan(new ForegroundColorSpan(getHighlightColor()), sp, ep, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		} else {
			span = new SpannableString(s);
		}
		if(isMore) {
			// In this form both buttons clean the cache, clear FileIdCache and finish the
			// activity; only getCurrentPath also marks rating done, saves settings and opens the
			// store.
			new ShowAgainDialog(act, act.getString(R.string.est), span, act.getString(R.string.ook), false, false) {
				@Override
				public void getUri() {
					ActivityBinder.cleanCache(act, (TextView) null, (Dialog) null);
					FileIdCache.clearCache();
					act.finish();
				};
				@Override
				public void getCurrentPath() {
					MainActivity.ratingDone = true;
					MainActivity.saveSettings(act);
					AppUtils.openMaruglobalStore(act);
					ActivityBinder.cleanCache(act, (TextView) null, (Dialog) null);
					FileIdCache.clearCache();
					act.finish();
				}
			}.getIndex();
		} else {
			// Here the rating is marked done and saved for both onDetail and onYes, but only onYes
			// opens the store.
			ConfirmDialog dlg = new ConfirmDialog(act, act.getString(R.string.est), span, act.getString(R.string.est_close), act.getString(R.string.never), act.getString(R.string.later), false, false) {
				@Override
				public void onDetail() {
					MainActivity.ratingDone = true;
					MainActivity.saveSettings(act);
				};
				@Override
				public void onYes() {
					MainActivity.ratingDone = true;
					MainActivity.saveSettings(act);
					AppUtils.openMaruglobalStore(act);
				}
			};
			dlg.expandDetail();
			dlg.showDialog();
		}
	}

	/**
	 * Returns whether the prompt was shown, so callers can skip other prompts on the same run.
	 */
	public static boolean checkRatingPrompt(Activity act) {
		boolean show = shouldShowRatingPrompt();
		if(show) {
			showRatingDialog(act, false);
		}
		return show;
	}

	/**
	 * Resolves the attribute through references and returns its raw data field, such as a color
	 * int.
	 */
	public static int getThemeAttributeData(Context con, int attrId) {
		TypedValue typedValue = new TypedValue();
		con.getTheme().resolveAttribute(attrId, typedValue, true);
		return typedValue.data;
	}

	/**
	 * True on runs 0, 40, 80 and so on until the user rates or declines.
	 */
	public static boolean shouldShowRatingPrompt() {
		return !MainActivity.ratingDone && MainActivity.runCount % 40 == 0;
	}

	static synchronized boolean showKeyboardInitDialog(final Activity act, KeyEvent evt, int msg) {
		int keyCode = evt.getKeyCode();
		// The slash key always triggers the dialog; arrow and page keys trigger it only while
		// MainActivity.keyboard is 0. Confirming sets keyboard to 1 and saves, so later arrow
		// presses stop triggering it.
		if(keyCode == KeyEvent.KEYCODE_SLASH || (MainActivity.keyboard == 0 && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN))) {
			new ShowAgainDialog(act, act.getString(R.string.keyboardinit), act.getString(msg), act.getString(R.string.ook), false, false, false, null, false) {
				@Override
				public void getCurrentPath() {
					MainActivity.keyboard = 1;
					MainActivity.saveSettings(act);
				}
			}.getIndex();
			return true;
		}
		return false;
	}

	/**
	 * AM/PM marker, then 12-hour hours and minutes, e.g. "PM 03:07" with the marker in the app
	 * locale.
	 */
	static SimpleDateFormat createDateFormat() {
		return new SimpleDateFormat("a hh:mm", getAppLocale());
	}

	public static Locale getAppLocale() {
		// Bits 16-23 of showLast choose the language: values 1-5 are fixed locales. 0 or any
		// other value uses the system locale if its language is one handled here, and falls back
		// to Korean otherwise.
		int lang = (MainActivity.showLast >> 16) & 0xff;
		if(lang == 1) {
			return Locale.KOREA;
		} else if(lang == 2) {
			return Locale.ENGLISH;
		} else if(lang == 3) {
			return Locale.JAPAN;
		} else if(lang == 4) {
			return Locale.CHINA;
		} else if(lang == 5) {
			return Locale.TAIWAN;
		}
		// The system locale is kept when its language is Korean, Japanese, Chinese, one accepted
		// by isWesternLanguage, Russian, Vietnamese or Thai.
		Locale l = Locale.getDefault();
		String l2 = l.getLanguage();
		if(Locale.KOREA.getLanguage().equals(l2) || Locale.JAPAN.getLanguage().equals(l2) || Locale.CHINESE.getLanguage().equals(l2) || isWesternLanguage(l2) || "RU".equalsIgnoreCase(l2) || "vi".equalsIgnoreCase(l2) || "TH".equalsIgnoreCase(l2)) {
			return l;
		}
		return Locale.KOREA;
	}

	/**
	 * The charset follows getAppLocale; Korean is the fallback for Korean and for any language not
	 * matched here.
	 */
	public static String getCharsetForLocale() {
		Locale l = getAppLocale();
		String l2 = l.getLanguage();
		if(Locale.JAPANESE.getLanguage().equals(l2)) {
			return CharsetNames.JAPANESE;
		} else if("zh".equals(l2)) {
			// Only the CN country code selects simplified Chinese; every other Chinese locale,
			// including one with no country, gets traditional.
			if(Locale.CHINA.getCountry().equals(l.getCountry())) {
				return CharsetNames.CHINESE_SIMPLIFIED; //simplified
			}
			return CharsetNames.CHINESE_TRADITIONAL; //traditional
		} else if(isWesternLanguage(l2)) {
			return CharsetNames.WESTERN;
		} else if("RU".equalsIgnoreCase(l2)) {
			return CharsetNames.RUSSIAN;
		} else if("vi".equalsIgnoreCase(l2)) {
			return "WINDOWS-1258";
		} else if("TH".equalsIgnoreCase(l2)) {
			return "WINDOWS-874";
		}
		return CharsetNames.KOREAN;
	}

	/**
	 * Compares case-insensitively against a fixed list of language codes.
	 */
	public static boolean isWesternLanguage(String lang) {
		return lang.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) || lang.equalsIgnoreCase("da") || lang.equalsIgnoreCase("nl") || lang.equalsIgnoreCase(Locale.FRENCH.getLanguage()) || lang.equalsIgnoreCase(Locale.GERMAN.getLanguage()) || lang.equalsIgnoreCase("fi") || lang.equalsIgnoreCase("icelandic") || lang.equalsIgnoreCase("irish") || lang.equalsIgnoreCase(Locale.ITALIAN.getLanguage()) || lang.equalsIgnoreCase("es") || lang.equalsIgnoreCase("no") || lang.equalsIgnoreCase("pt");
	}

	/**
	 * Moves the HSV value 0.4 toward the other end for contrast: 0.9 becomes 0.5 and 0.2 becomes
	 * 0.6. The result is opaque, since the HSV form carries no alpha.
	 */
	static int adjustColorBrightness(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		if(hsv[2] > 0.4f) {
			hsv[2] -= 0.4f;
		} else {
			hsv[2] += 0.4f;
		}
		return Color.HSVToColor(hsv);
	}

	public static boolean isAudioExt(String ext) {
		return "mp3".equals(ext) || "ogg".equals(ext) || "flac".equals(ext) || "3gp".equals(ext);
	}

	/**
	 * TIFF extensions count as images only above API 20; the other seven extensions count on every
	 * version.
	 */
	public static boolean isImageExt(String ext) {
		if(Build.VERSION.SDK_INT > 20) {
			return "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "jpe".equals(ext) || "png".equals(ext) || "bmp".equals(ext) || "webp".equals(ext) || "tif".equals(ext) || "tiff".equals(ext);
		}
		return "gif".equals(ext) || "jpg".equals(ext) || "jpeg".equals(ext) || "jpe".equals(ext) || "png".equals(ext) || "bmp".equals(ext) || "webp".equals(ext);
	}

	/**
	 * Uses the lowercased extension, so "A.JPG" counts as an image.
	 */
	public static boolean isImageFile(String name) {
		return isImageExt(getFileExtensionLower(name));
	}

	public static boolean isTextExt(String ext) {
		return "txt".equals(ext) || "met".equals(ext) || "csv".equals(ext) || "smi".equals(ext) || "srt".equals(ext) || "sub".equals(ext);
	}

	public static boolean isArchiveExt(String ext) {
		return "zip".equals(ext) || "cbz".equals(ext) || "rar".equals(ext) || "cbr".equals(ext) || "7z".equals(ext) || "cb7".equals(ext);
	}

	public static boolean isArchiveOrPdf(String ext) {
		return isArchiveExt(ext) || "pdf".equals(ext);
	}

	public static boolean isImageOrArchive(String ext) {
		return isArchiveExt(ext) || isImageExt(ext);
	}

	public static boolean isArchiveMime(String mime) {
		return "application/zip".equals(mime) || "application/x-rar-compressed".equals(mime) || "application/x-7z-compressed".equals(mime);
	}

	public static boolean isEpubMime(String mime) {
		return "application/epub+zip".equals(mime);
	}

	public static boolean isDocumentExt(String ext) {
		return isTextExt(ext) || isImageExt(ext) || "pdf".equals(ext) || "epub".equals(ext) || isArchiveExt(ext);
	}

	/**
	 * && binds tighter than ||, so this is true when both extensions fall in the same family:
	 * archive, image, text, pdf or epub.
	 */
	public static boolean isSameFormatFamily(String ext1, String ext2) {
		return isArchiveExt(ext1) && isArchiveExt(ext2) || isImageExt(ext1) && isImageExt(ext2) || isTextExt(ext1) && isTextExt(ext2) || "pdf".equals(ext1) && "pdf".equals(ext2) || "epub".equals(ext1) && "epub".equals(ext2);
	}

	public static boolean hasBrightnessIssue() {
		// Every version above API 28 is treated as affected; older versions match a list of model
		// prefixes under two manufacturer strings.
		if(Build.VERSION.SDK_INT > 28) {
			return true;
		}
		String model = Build.MODEL.toUpperCase();
		String manufacturer = Build.MANUFACTURER.toUpperCase();
		if(manufacturer.equals("SAMSUNG") && (isVolumeOf("SM-G95", model) || isVolumeOf("SM-N95", model) || isVolumeOf("SM-G96", model) || isVolumeOf("SM-N96", model) || isVolumeOf("SM-G97", model) || model.startsWith("SM-F900") || model.startsWith("SM-A805"))) {
			return true;
		} else if(manufacturer.equals("LGE") && (model.startsWith("LGM-V300") || model.startsWith("LM-V409") || model.startsWith("LM-V500") || model.startsWith("LGM-G600") || model.startsWith("LM-G710") || model.startsWith("LM-G820"))) {
			return true;
		}
		return false;
	}

	// True if model starts with model_prefix followed directly by a digit
	static boolean isVolumeOf(String model_prefix, String model) {
		// With prefix "AB-1", the model "AB-12X" matches because the next character is '2', while
		// "AB-1X" and "AB-1" do not.
		if(model.startsWith(model_prefix) && model.length() > model_prefix.length()) {
			char ck = model.charAt(model_prefix.length());
			if(ck >= '0' && ck <= '9') {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null gives ""; a name with no dot, or whose only dot is at index 0, is returned whole in
	 * lowercase, so "README" gives "readme", ".hidden" gives ".hidden" and "a.JPG" gives "jpg".
	 */
	public static String getFileExtensionLower(String name) {
		if(name == null) {
			return "";
		}
		int lastDot = name.lastIndexOf('.');
		String ext = lastDot > 0 ? name.substring(lastDot + 1) : name;
		String ext2 = ext.toLowerCase();
		return ext2;
	}

	/**
	 * Case-insensitive; null and any type not listed give 99.
	 */
	public static int imageTypeCode(String mime) {
		if(mime == null) {
			return 99;
		}
		mime = mime.toLowerCase();
		if("image/jpeg".equals(mime)) {
			return 10;
		} else if("image/png".equals(mime)) {
			return 20;
		} else if("image/gif".equals(mime)) {
			return 30;
		} else if("image/bmp".equals(mime)) {
			return 40;
		} else if("image/webp".equals(mime)) {
			return 50;
		}
		return 99;
	}

	/**
	 * Colors the text between the first two '#' marks, and makes it bold when asked; text after a
	 * third mark is dropped and a string without '#' is returned unchanged.
	 */
	private static CharSequence styleHashSpans(String str, int color, boolean isBold) {
		String[] aa = str.split("#");
		if(aa.length > 1) {
			StringBuilder sb = new StringBuilder().append(aa[0]).append(aa[1]);
			if(aa.length > 2) {
				sb.append(aa[2]);
			}
			SpannableStringBuilder ssb = new SpannableStringBuilder(sb);
			ssb.setSpan(new ForegroundColorSpan(color), aa[0].length(), aa[0].length() + aa[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(isBold) {
				ssb.setSpan(new StyleSpan(Typeface.BOLD), aa[0].length(), aa[0].length() + aa[1].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ssb;
		}
		return str;
	}

	/**
	 * Splitting "=?UTF-8?Q?caf=C3=A9?=" on '?' gives "=", the charset, the encoding letter, the
	 * data and "="; B uses Base64 and Q uses quoted-printable, so this example gives "café". Any
	 * other encoding letter returns null, and text not starting with "=?" is returned as is.
	 */
	public static String decodeMimeWord(String data) throws UnsupportedEncodingException {
		if(!data.startsWith("=?")) return data;
		String[] splits = data.split("[?]");
		String charset = splits[1];
		String decoded = null;
		if(splits[2].equals("B")) {
			decoded = new String(Base64.decode(splits[3], Base64.DEFAULT), charset);
		} else if(splits[2].equals("Q")) {
			decoded = decodeQuotedPrintableString(splits[3], charset);
		}
		return decoded;
	}

	public static String decodeQuotedPrintableString(String data, String charset) throws UnsupportedEncodingException {
		byte[] bytes = decodeQuotedPrintable(data);
		return bytes == null ? null : new String(bytes, charset);
	}

	/**
	 * Each '=' takes the next two characters as hex digits forming one byte; an escape cut short
	 * at the end of the data returns null. Other characters are written as their low byte.
	 */
	private static final byte[] decodeQuotedPrintable(String data) {
		if(data == null) return null;
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		char[] c = data.toCharArray();
		int i = 0;
		for(; i < c.length; i++) {
			if(c[i] == '=') {
				try {
					char u = c[++i];
					char l = c[++i];
					int ui = Character.digit(u, 16);
					int li = Character.digit(l, 16);
					buff.write((char) ((ui << 4) + li));
				} catch(ArrayIndexOutOfBoundsException e) {
					return null;
				}
			} else {
				buff.write(c[i]);
			}
		}
		return buff.toByteArray();
	}

	/**
	 * Rounds to the nearest pixel: 10 dp at density 2.75 gives 28 px. The density is read once and
	 * kept in the static field.
	 */
	public static int dpToPx(Context context, float dp) {
		if(density == 0) {
			Resources r = context.getResources();
			DisplayMetrics metrics = r.getDisplayMetrics();
			density = metrics.density;
		}
		return (int) (dp * density + 0.5f);
	}

	/**
	 * Returns the raw difference of the first differing part, not just its sign: "1.2.0" against
	 * "1.5" gives -3. Missing minor or patch parts count as 0, and any parse failure returns 0.
	 */
	static int compareVersions(String oldVer, String newVer) {
		String[] oldVers = oldVer.split("\\.");
		String[] newVers = newVer.split("\\.");
		try {
			if(oldVers.length <= 0 || newVers.length <= 0) {
				return 0;
			}
			int major = Integer.parseInt(oldVers[0]) - Integer.parseInt(newVers[0]);
			if(major != 0) {
				return major;
			}
			int minor = (oldVers.length > 1 ? Integer.parseInt(oldVers[1]) : 0) - (newVers.length > 1 ? Integer.parseInt(newVers[1]) : 0);
			if(minor != 0) {
				return minor;
			}
			return (oldVers.length > 2 ? Integer.parseInt(oldVers[2]) : 0) - (newVers.length > 2 ? Integer.parseInt(newVers[2]) : 0);
		} catch(Exception e) {
		}
		return 0;
	}

	/**
	 * Compares any number of parts, padding the shorter one with zeros, so "1.2" equals "1.2.0";
	 * returns only -1, 0 or 1. A non-numeric part throws NumberFormatException to the caller.
	 */
	static int compareVersionsPadded(String oldVer, String newVer) {
		String[] oldVers = oldVer.split("\\.");
		String[] newVers = newVer.split("\\.");
		int count = Math.max(oldVers.length, newVers.length);
		for(int i = 0; i < count; i++) {
			int oldNum = i < oldVers.length ? Integer.parseInt(oldVers[i]) : 0;
			int newNum = i < newVers.length ? Integer.parseInt(newVers[i]) : 0;
			if(oldNum < newNum) return -1;
			if(oldNum > newNum) return 1;
		}
		return 0;
	}

	/**
	 * file: URIs give their path; any other scheme gives the whole URI string.
	 */
	static String uriToPath(Uri uri) {
		if("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		return uri.toString();
	}

	/**
	 * Falls back to "0.0.0" on any failure or missing package info.
	 */
	static String getAppVersion(Context c) {
		String ver = "0.0.0";
		try {
			PackageManager pm = c.getPackageManager();
			if(pm != null) {
				PackageInfo pi = pm.getPackageInfo(c.getPackageName(), 0);
				if(pi != null) {
					ver = pi.versionName;
				}
			}
		} catch(Exception e) {
		}
		return ver;
	}

	/**
	 * Returns true for CJK radicals, the ideographic space, kana, the main and extension A
	 * ideograph ranges, compatibility ideographs, two further ranges from 0xA000 to 0xA4CF, five
	 * small form symbols and the fullwidth digits; the CJK punctuation from 0x3001 to 0x303F is
	 * not included.
	 */
	static final boolean isCjkChar(char c, boolean includeKana) {
		if((c >= 0x2e80) && (c <= 0x2fff)) {
			return true;
		}
		if(c == 0x3000) return true;
		if(c >= 0x3040 && c <= 0x309f) {
			// With includeKana false, the listed small kana, sound marks and iteration marks
			// return false while the other hiragana return true.
			if(includeKana) return true;
			switch(c) {
				case 0x3041: //ぁ (small a)
				case 0x3043: //ぃ (small i)
				case 0x3045: //ぅ (small u)
				case 0x3047: //ぇ (small e)
				case 0x3049: //ぉ (small o)
				case 0x3063: //っ (small tsu)
				case 0x3083: //ゃ (ya)
				case 0x3085: //ゅ (yu)
				case 0x3087: //ょ (yo)
				case 0x308e: //ゎ (wa)
				case 0x3095: //ゕ (ka)
				case 0x3096: //ゖ (ke)
				case 0x309B:
				case 0x309C: //半濁点 (handakuten)
				case 0x309D: //ゝ  (iteration, iteration - voice)
				case 0x309E:
					return false;
			}
			return true;
		}
		if(c >= 0x30a0 && c <= 0x30ff) { // ー(Long Vowel Mark),・
			// Same rule for katakana: with includeKana false, the listed marks and small katakana
			// return false and the rest of the block returns true.
			if(includeKana) return true;
			switch(c) {
				case 0x30a0: // ゠
				case 0x30fb:
				case 0x30FC: // ー
				case 0x30fd: // Japanese-style repeat mark ヽ
				case 0x30fe: // voiced repeat mark ヾ
					return false;
				case 0x30c3: // ッ
				case 0x30a1: //ァ	0x30A1	12449	10
				case 0x30a3: //ィ	0x30A3	12451	11
				case 0x30a5: //ゥ	0x30A5	12453	12
				case 0x30a7: //ェ	0x30A7	12455	13
				case 0x30a9: //ォ	0x30A9	12457	14
				case 0x30e3: //ャ
				case 0x30e5: //ュ
				case 0x30e7: //ョ
				case 0x30ee: //ヮ	0x30EE	12526	75
				case 0x30f5:
				case 0x30f6:
					return false;
			}
			return true;
		}
		if(c >= 0x3400 && c <= 0x4DB5) {
			return true;
		}
		if((c >= 0x4e00) && (c <= 0x9fbb)) {
			return true;
		}
		if(c >= 0xf900 && c <= 0xfad9) {
			return true;
		}
		if(c >= 0xa000 && c <= 0xa48f) {
			return true;
		}
		if(c >= 0xa490 && c <= 0xa4cf) {
			return true;
		}
		if(c >= 0xfe62 && c <= 0xfe66) {
			return true;
		}
		if(c >= 0xff10 && c <= 0xff19) {
			return true;
		}
		return false;
	}
}
