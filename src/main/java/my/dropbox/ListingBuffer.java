/*
 * An ArrayList whose add and copy share the object's lock, so a snapshot never sees an add that is
 * half done.
 */
package my.dropbox;

import java.util.ArrayList;
import java.util.List;

/**
 * A listing that a worker thread fills while the main thread waits at most timeoutSocket for it.
 * Adds and the copy handed back hold the list's lock, so the caller gets what was listed so far.
 */
class ListingBuffer extends ArrayList<RemoteFile> {

	@Override
	public synchronized boolean add(RemoteFile file) {
		return super.add(file);
	}

	synchronized List<RemoteFile> copy() {
		// A new list, so the caller's reads do not race later adds.
		return new ArrayList<RemoteFile>(this);
	}
}
