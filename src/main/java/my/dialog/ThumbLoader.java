/*
 * Builds one row thumbnail and its caption text, then posts a ThumbUpdater to the UI thread. The
 * view's Integer tag is compared with tagValue so that a recycled view showing another row is
 * skipped. Any failure while loading becomes an empty frame, so the updater still runs.
 */
package my.dialog;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import neo.maruglobal.R;

class ThumbLoader implements Runnable {
    final FilesystemFragmentV21 owner;
    final ImageView imageView;
    final int tagValue;
    final int loadType;
    final File file;
    final TextView label;
    ImageSource.ImageFrame info;
    final int tint;

    ThumbLoader(FilesystemFragmentV21 owner, ImageView imageView, int tagValue, int loadType, File file, TextView label, int tint){
        this.owner = owner; this.imageView = imageView; this.tagValue = tagValue; this.loadType = loadType; this.file = file; this.label = label; this.tint = tint;
    }
    @Override
    public void run() {
        // A null tag passes this check, but ThumbUpdater applies an image only when the tag is
        // non-null and equal to tagValue.
        Integer tag = (Integer) imageView.getTag();
        if(tag != null && tag != tagValue){
            return;
        }
        try {
            // The masked bits 24 to 27 are less than 0x2000000 only when they hold 0 or 1. In that
            // case the plain bitmap loader is used, whatever loadType is.
            if((MainActivity.previewFlagsV0 & 0xf000000) < 33554432) {
                info = BitmapLoader.loadFileBitmap(file, owner.tileWidth, owner.itemHeight, owner.pictureFolder);
                // The caption is the lowercased reslvl string plus the size; for a 1920 by 1080
                // frame it ends in ":1920x1080".
                info.tag = owner.activity.getString(R.string.reslvl).toLowerCase()+":"+info.width+"x"+info.height;
            }else if(loadType == 4){
                PageLoader decoder = new PageLoader(file, 0, owner.activity);
                this.info = decoder.loadScaledImage(owner.tileWidth, owner.itemHeight);
                // Page-based types take their caption from the decoder's describeContents, read
                // before close.
                this.info.tag = decoder.describeContents(owner.activity);
                decoder.close();
            }else if(loadType == 8){
                // Loads for types 8 and 16 set no tag here, so whatever tag the returned frame has
                // is kept.
                info = ImageDecoder.loadThumbnail(file, owner.tileWidth, owner.itemHeight, owner.activity);
            }else if(loadType == 512){
                PageLoader decoder = new PageLoader(file, 0, owner.activity);
                this.info = decoder.loadCover(owner.tileWidth, owner.itemHeight);
                this.info.tag = decoder.describeContents(owner.activity);
                decoder.close();
            }else if(loadType == 16){
                info = ChapterReader.buildCover(file, owner.tileWidth, owner.itemHeight, owner.activity);
            }else{
                info = BitmapLoader.loadFileBitmap(file, owner.tileWidth, owner.itemHeight, owner.pictureFolder);
                info.tag = owner.activity.getString(R.string.reslvl).toLowerCase()+":"+info.width+"x"+info.height;
            }
        }catch (Throwable th){
            this.info = new ImageSource.ImageFrame();
            this.info.bitmap = null;
        }
        owner.activity.runOnUiThread(new ThumbUpdater(this));
    }
}
