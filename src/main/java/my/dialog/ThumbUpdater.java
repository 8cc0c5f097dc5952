/*
 * Applies a ThumbLoader result on the UI thread, and only if the image view's tag still equals the
 * loader's tagValue. Rows with a text label get the bitmap directly. Rows without a label get it
 * wrapped in a RippleDrawable tinted from ReadStateManager.getColor. When no bitmap was produced,
 * unlabeled rows wrap their current drawable in the same ripple instead.
 */
package my.dialog;

import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.RippleDrawable;

class ThumbUpdater implements Runnable {
    final ThumbLoader loader;

    ThumbUpdater(ThumbLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        Integer tag = (Integer) this.loader.imageView.getTag();
        // A missing frame or a null bitmap means loading failed, and the else branch below handles
        // it.
        if(this.loader.info != null && this.loader.info.bitmap != null){
            if(tag != null && tag.intValue() == this.loader.tagValue) {
                if(this.loader.label != null){
                    this.loader.imageView.setImageBitmap(this.loader.info.bitmap);
                }else {
                    this.loader.imageView.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(ReadStateManager.getColor(this.loader.owner.resources, this.loader.tint))
                            , new BitmapDrawable(this.loader.owner.resources, this.loader.info.bitmap), null));
                }
                if (this.loader.label != null && this.loader.info.tag != null) {
                    // The frame's tag is appended as a new line, so a label "a.jpg" becomes
                    // "a.jpg\n<tag>".
                    this.loader.label.setText(this.loader.label.getText() + "\n" + this.loader.info.tag);
                }
                // Clearing the color filter happens only after a real bitmap has been set.
                this.loader.imageView.clearColorFilter();
            }
        }else if(tag != null && tag.intValue() == this.loader.tagValue){
            // Without a bitmap, the row keeps its existing image but still gets the tinted ripple.
            if(this.loader.label == null) this.loader.imageView.setImageDrawable(
                    new RippleDrawable(ColorStateList.valueOf(ReadStateManager.getColor(this.loader.owner.resources, this.loader.tint))
                            , this.loader.imageView.getDrawable(), null));
            if(this.loader.label != null && this.loader.info != null && this.loader.info.tag != null) this.loader.label.setText(this.loader.label.getText() + "\n" + this.loader.info.tag);
        }
    }
}
