/*
 * Loads one grid thumbnail and posts the outcome to ThumbnailUiUpdater on the UI thread. The image
 * view's tag, built as index + tab + file name, is checked before loading and again on the UI
 * thread, so a view reused for another item skips stale work. mode selects the decoder, and result
 * carries the bitmap plus an info text.
 */
package my.dialog;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import neo.maruglobal.R;

class ThumbnailLoader implements Runnable {
	final SearchFragment.GridResultAdapter adapter;
	final ImageView imageView;
	final int index;
	final File file;
	final int mode; // file type flag that selects the decoder
	final int pageIndex;
	final TextView infoView;
	/**
	 * Written here and read by ThumbnailUiUpdater. It can stay null after modes 8 and 16 if their
	 * loaders return null.
	 */
	ImageSource.ImageFrame result;
	
	ThumbnailLoader(SearchFragment.GridResultAdapter adapter,
			ImageView imageView, int index, File file, int mode, int pageIndex, TextView infoView) {
		this.adapter = adapter;
		this.imageView = imageView;
		this.index = index;
		this.file = file;
		this.mode = mode;
		this.pageIndex = pageIndex;
		this.infoView = infoView;
	}
	
	@Override
	public void run() {
		String tag = (String)imageView.getTag();
		// For index 3 and "a.pdf" only the tag "3\ta.pdf" passes; a null tag also passes.
		if (tag == null || tag.equals(index + "\t" + file.getName())) {
        	try {
	            // mode picks the loader: 4 and 512 go through PageLoader, 8 through ImageDecoder, 16
	            // through ChapterReader, and any other value through BitmapLoader.
	            if (mode == 4) {
	            	PageLoader pageLoader = new PageLoader(file, pageIndex, adapter.fragment.activity);
	            	result = pageLoader.loadScaledImage(adapter.iconWidth, adapter.iconHeight);
	            	// close runs before result.tag is set here, whereas mode 512 reads
	            	// describeContents before closing.
	            	pageLoader.close();
	            	// A 120x160 result gives the lowercased reslvl string followed by ":120x160".
	            	result.tag = adapter.fragment.activity.getString(R.string.reslvl).toLowerCase() + ":" 
	            			+ result.width + "x" + result.height;
	            } else if (mode == 8) {
	            	result = ImageDecoder.loadThumbnail(file, adapter.iconWidth, adapter.iconHeight, 
	            			adapter.fragment.activity);
	            } else if (mode == 16) {
	            	result = ChapterReader.buildCover(file, adapter.iconWidth, adapter.iconHeight, adapter.fragment.activity);
	            } else if (mode == 512) {
	            	PageLoader pageLoader = new PageLoader(file, pageIndex, adapter.fragment.activity);
	            	result = pageLoader.loadCover(adapter.iconWidth, adapter.iconHeight);
	            	result.tag = pageLoader.describeContents(adapter.fragment.activity);
	            	pageLoader.close();
	            } else {
	            	// The bookmark state of the file's parent directory is passed as the last
	            	// argument.
	            	result = BitmapLoader.loadFileBitmap(file, adapter.iconWidth, adapter.iconHeight, MainActivity.isBookmarked(file.getParentFile()));
	            	result.tag = adapter.fragment.activity.getString(R.string.reslvl).toLowerCase() + ":" 
	            			+ result.width + "x" + result.height;
	            }
        	} catch (Throwable error) {
        		// Any failure, including an Error such as running out of memory, leaves an empty
        		// frame with a null bitmap, which sends the updater down its no-bitmap branch.
        		result = new ImageSource.ImageFrame();
        		result.bitmap = null;
			}
        	// Posted only when the tag check above passed.
        	adapter.fragment.activity.runOnUiThread(new ThumbnailUiUpdater(this));
		}
	}
}
