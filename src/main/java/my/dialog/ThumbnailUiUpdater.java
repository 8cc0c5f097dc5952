/*
 * Applies a finished ThumbnailLoader result on the UI thread, but only while the image view's tag
 * still names the same index and file.
 */
package my.dialog;

class ThumbnailUiUpdater implements Runnable {
	final ThumbnailLoader loader;
	
	ThumbnailUiUpdater(ThumbnailLoader loader) {
		this.loader = loader;
	}
	
	@Override
	public void run() {
		String tag = (String)loader.imageView.getTag();
		// With a bitmap, the view shows it, result.tag is appended to the info text as a new line,
		// and any color filter is cleared.
		if (loader.result != null && loader.result.bitmap != null) {
			if (tag != null && tag.equals(loader.index + "\t" + loader.file.getName())) {
				loader.imageView.setImageBitmap(loader.result.bitmap);
				if (loader.infoView != null && loader.result.tag != null) {
					loader.infoView.setText(loader.infoView.getText() + "\n" + loader.result.tag);
				}
				loader.imageView.clearColorFilter();
			}
		} else {
			// Without a bitmap the image stays as it was, but an existing tag text is still
			// appended.
			if (tag != null && tag.equals(loader.index + "\t" + loader.file.getName())) {
				if (loader.infoView != null && loader.infoView != null && loader.result != null && loader.result.tag != null) {
					loader.infoView.setText(loader.infoView.getText() + "\n" + loader.result.tag); 
				}
			}
		}
	}
}
