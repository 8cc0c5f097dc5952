/*
 * Declares how archive entries are read: count, position and stepping through entries, selecting
 * and looking up entries by name, listing them, and reading the current entry as lines or bytes.
 */
package my.dialog;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

interface ArchiveEntrySource {
	int getCount();

	int getPosition();

	float computeScale(float value);

	boolean next();

	boolean previous();

	void selectEntry(String name) throws IOException;

	String getName();

	boolean containsEntry(String name);

	boolean hasEntry(String name);

	List<String> listEntries();

	Uri getUri();

	String getCharset();

	String getCurrentPath();

	int getIndex();

	ImageSource.ImageFrame getPage();

	void init() throws IOException;

	String readLine() throws IOException;

	byte[] readBytes();

	void close();

	/**
	 * Describes one entry by its input stream, length, name and a File.
	 */
	interface EntryStream {

		InputStream get();

		int length();

		String name();

		File getUri();
	}
}
