package my.dialog;

import java.util.Collections;

class MissingFileRefresher implements Runnable {
	final StorageAccessCallback callback;
	
	MissingFileRefresher(StorageAccessCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void run() {
		// Acts only if the file is really gone, then re-enables and refreshes the fragment.
		if (!callback.file.exists()) {
			callback.fragment.setFiles(Collections.singletonList(callback.file));
			callback.fragment.setEnabledState(true);
			callback.fragment.refresh();
		}
	}
}
