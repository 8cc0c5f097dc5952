/*
 * Reads the text files of an archive, one entry at a time. The constructor picks the reader from
 * the file extension, keeps only text entries, sorts them and opens the first. next, previous,
 * containsEntry and hasEntry move through moveTo, which replaces the TextSourceReader via
 * openCurrent. init must run after each move before readLine gives lines. status is shared between
 * the constructor, openCurrent and the stream factory each reader gets, and init and readLine
 * return early while it is 2.
 */
package my.dialog;

import android.app.Activity;
import android.net.Uri;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import my.dorvitra.rar.RarEntry;
import my.dorvitra.rar.RarFile;
import my.dorvitra.z7.Zip7Archive;
import my.dorvitra.z7.Zip7Entry;

/**
 * The text files inside a zip, rar or 7z archive, read one entry at a time in name order. Each
 * entry is read through a TextSourceReader, so charset detection and line reading work as for a
 * single file. status is 2 when the archive or the current entry cannot be read (unreadable
 * archive, encrypted entry), otherwise 0.
 */
public class ArchiveReader implements ArchiveEntrySource {
	/**
	 * Set to 2 by a failed constructor, an encrypted entry or a failed entry open; openCurrent
	 * sets it again for each entry.
	 */
	int status;
	private final File file;
	private final Activity activity;
	private ZipFile zip;
	private RarFile rar;
	private Zip7Archive z7;
	/** Text entries in name order: ZipArchiveEntry, RarEntry or Zip7Entry. */
	private final ArrayList<Object> entries = new ArrayList<Object>();
	private boolean otherFiles;
	/**
	 * Index into entries of the open entry; it starts at 0, and moveTo never sets it out of range.
	 */
	private int current;
	private TextSourceReader reader;
	private String password;

	public ArchiveReader(File file, Activity activity) {
		this.file = file;
		this.activity = activity;
		try {
			String name = file.getName().toLowerCase();
			// .rar/.cbr and .7z/.cb7 are chosen by extension; any other file is tried as a zip
			// with the locale's charset for entry names.
			if (name.endsWith(".rar") || name.endsWith(".cbr")) {
				rar = new RarFile(file.getAbsolutePath());
				for (RarEntry e : rar.getEntries(null))
					if (!e.isDirectory())
						addEntry(e, e.getName());
			} else if (name.endsWith(".7z") || name.endsWith(".cb7")) {
				z7 = new Zip7Archive(file);
				for (Zip7Entry e : z7.getList())
					addEntry(e, e.getName());
			} else {
				zip = new ZipFile(file, AppUtils.getCharsetForLocale());
				for (Enumeration<ZipArchiveEntry> en = zip.getEntries(); en.hasMoreElements(); ) {
					ZipArchiveEntry e = en.nextElement();
					if (!e.isDirectory())
						addEntry(e, e.getName());
				}
			}
			// The order comes from AppUtils.compareNames on the entry names.
			Collections.sort(entries, new Comparator<Object>() {
				@Override
				public int compare(Object a, Object b) {
					return AppUtils.compareNames(entryName(a), entryName(b));
				}
			});
			// Opens the first entry; with no text entries reader stays null and every read gives
			// null.
			openCurrent();
		} catch (Throwable e) {
			status = 2;
		}
	}

	/**
	 * Only entries with a text extension are kept; any other file just sets otherFiles.
	 */
	private void addEntry(Object entry, String name) {
		if (AppUtils.isTextExt(AppUtils.getFileExtensionLower(name)))
			entries.add(entry);
		else
			otherFiles = true;
	}

	private static String entryName(Object e) {
		if (e instanceof ZipArchiveEntry)
			return ((ZipArchiveEntry) e).getName();
		if (e instanceof RarEntry)
			return ((RarEntry) e).getName();
		return ((Zip7Entry) e).getName();
	}

	private static long entrySize(Object e) {
		if (e instanceof ZipArchiveEntry)
			return ((ZipArchiveEntry) e).getSize();
		if (e instanceof RarEntry)
			return ((RarEntry) e).getSize();
		return ((Zip7Entry) e).getSize();
	}

	private boolean isEncrypted(Object e) {
		if (e instanceof ZipArchiveEntry)
			return ((ZipArchiveEntry) e).getGeneralPurposeBit().usesEncryption();
		if (e instanceof RarEntry)
			return ((RarEntry) e).isEncrypted();
		// 7z entries are always reported as not encrypted.
		return false;
	}

	/**
	 * A new stream over the entry's bytes.
	 */
	private InputStream openEntry(Object e) throws IOException {
		// Every call gives a new stream. A zip entry is streamed directly. A rar entry is read
		// whole into a pooled buffer, which can be longer than the entry, so the stream is told
		// the real size. A 7z entry is first extracted to a file and that file is read.
		InputStream in;
		if (e instanceof ZipArchiveEntry) {
			in = zip.getInputStream((ZipArchiveEntry) e);
		} else if (e instanceof RarEntry) {
			int size = (int) ((RarEntry) e).getSize();
			byte[] buf = BitmapLoader.allocBytes(size);
			rar.getBytes(((RarEntry) e).getName(), buf);
			in = new TextSourceReader.CachedByteStream(buf, size);
		} else {
			z7.extractAll(activity, Collections.singletonList((Zip7Entry) e), null);
			in = new FileInputStream(z7.getFile((Zip7Entry) e, activity));
		}
		return in;
	}

	/**
	 * The previous reader is closed first, so at most one entry stream is open at a time.
	 */
	private void openCurrent() {
		if (reader != null)
			reader.close();
		reader = null;
		if (current < 0 || current >= entries.size())
			return;
		final Object e = entries.get(current);
		// status is reset for each entry, so a failure on one entry does not block the next.
		status = isEncrypted(e) ? 2 : 0;
		// The reader opens the entry through this factory each time it needs a stream; an
		// IOException there sets status 2 and returns null.
		reader = new TextSourceReader(new EntryStream() {
			@Override
			public InputStream get() {
				try {
					return openEntry(e);
				} catch (IOException ex) {
					status = 2;
					return null;
				}
			}

			@Override
			public int length() {
				return (int) entrySize(e);
			}

			@Override
			public String name() {
				return entryName(e);
			}

			@Override
			public File getUri() {
				return file;
			}
		});
	}

	/**
	 * Kept for the next entry opened. None of the supported readers decrypts, so an encrypted
	 * entry still reports status 2.
	 */
	void setPassword(String password) {
		this.password = password;
	}

	/**
	 * True when the archive holds files that are not texts, e.g. images.
	 */
	boolean hasOtherFiles() {
		return otherFiles;
	}

	/**
	 * Out of range, or -1 from indexOf, returns false and keeps the current entry. The same index
	 * with a live reader is not reopened, which keeps the reader's charset.
	 */
	private boolean moveTo(int index) {
		if (index < 0 || index >= entries.size())
			return false;
		if (index != current || reader == null) {
			current = index;
			openCurrent();
		}
		return true;
	}

	/**
	 * First entry whose full name matches exactly, or -1.
	 */
	private int indexOf(String name) {
		for (int i = 0; i < entries.size(); i++)
			if (entryName(entries.get(i)).equals(name))
				return i;
		return -1;
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public int getPosition() {
		return reader == null ? -1 : reader.getPosition();
	}

	/**
	 * The progress within the current entry turned into progress over all entries: entry 2 of 4
	 * at 50 gives 37.5.
	 */
	@Override
	public float computeScale(float value) {
		if (entries.size() <= 1)
			return value;
		// current is zero-based, so the Javadoc's entry 2 of 4 is current 1: (1 * 100 + 50) / 4 =
		// 37.5.
		return (current * 100f + value) / entries.size();
	}

	@Override
	public boolean next() {
		return moveTo(current + 1);
	}

	@Override
	public boolean previous() {
		return moveTo(current - 1);
	}

	/**
	 * A non-null name is the charset for the current entry; null detects it.
	 */
	@Override
	public void selectEntry(String name) {
		if (reader != null)
			reader.selectEntry(name);
	}

	@Override
	public String getName() {
		return file.getName();
	}

	@Override
	public boolean containsEntry(String name) {
		// A successful lookup also makes the named entry current, as in hasEntry.
		return moveTo(indexOf(name));
	}

	@Override
	public boolean hasEntry(String name) {
		return moveTo(indexOf(name));
	}

	/**
	 * One "depth\tlabel\tid" row per text entry, as ChapterReader lists its chapters.
	 */
	@Override
	public List<String> listEntries() {
		ArrayList<String> list = new ArrayList<String>();
		// The id column repeats the entry name, and the depth is always 0.
		for (Object e : entries)
			list.add("0\t" + entryName(e) + "\t" + entryName(e));
		return list;
	}

	@Override
	public Uri getUri() {
		return Uri.fromFile(file);
	}

	@Override
	public String getCharset() {
		return reader == null ? null : reader.getCharset();
	}

	@Override
	public String getCurrentPath() {
		// With no text entries, current 0 is not below size 0, so the result is null.
		return current < entries.size() ? entryName(entries.get(current)) : null;
	}

	@Override
	public int getIndex() {
		return reader == null ? -1 : reader.getIndex();
	}

	@Override
	public ImageSource.ImageFrame getPage() {
		return null;
	}

	/**
	 * Opens the current entry from its start. Without a charset yet (nothing called selectEntry),
	 * it is detected first. An archive without texts reads as empty.
	 */
	@Override
	public void init() throws IOException {
		// Nothing is opened when there is no reader or the entry failed, so readLine then gives
		// null.
		if (reader == null || status == 2)
			return;
		if (reader.getCharset() == null)
			reader.selectEntry(null);
		reader.init();
	}

	@Override
	public String readLine() throws IOException {
		return reader == null || status == 2 ? null : reader.readLine();
	}

	@Override
	public byte[] readBytes() {
		return reader == null ? null : reader.readBytes();
	}

	/**
	 * Closes the current entry's stream; the archive stays open for the next init.
	 */
	@Override
	public void close() {
		if (reader != null)
			reader.close();
	}
}
