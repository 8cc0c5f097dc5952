/*
 * Keeps a pool of spare bitmaps, held by soft references so the garbage collector can still
 * reclaim them, for reuse instead of allocating new ones. recycleBitmap adds mutable bitmaps to
 * the pool, and obtainBitmap removes and returns the first one large enough for a requested size,
 * resizing it in place.
 */
package my.dialog;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BitmapPool {
	/**
	 * Calls that walk the set lock on it, because a synchronized set's iterator is not itself
	 * synchronized.
	 */
	static Set<SoftReference<Bitmap>> pool = Collections.synchronizedSet(new HashSet<SoftReference<Bitmap>>());

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static Bitmap obtainBitmap(int width, int height) {
		synchronized (pool) {
			Iterator<SoftReference<Bitmap>> iterator = pool.iterator();
			while (iterator.hasNext()) {
				Bitmap b = iterator.next().get();
				if (b != null) {
					// Four bytes per ARGB_8888 pixel, so a 100x100 request needs a bitmap with at
					// least 40000 allocated bytes.
					if (width * height * 4 <= b.getAllocationByteCount()) {
						// The bitmap leaves the pool before it is reconfigured, so if reconfigure
						// fails it is dropped rather than offered again.
						iterator.remove();
						try {
							if (b.getWidth() != width || b.getHeight() != height)
								b.reconfigure(width, height, Bitmap.Config.ARGB_8888);
							return b;
						} catch (Exception e) {
							return null;
						}
					}
				} else
					iterator.remove();
			}
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// Bitmap.reconfigure needs a mutable bitmap, so immutable ones are never pooled.
			if (bitmap.isMutable()) {
				synchronized (pool) {
					pool.add(new SoftReference<Bitmap>(bitmap));
				}
			}
		}
	}
}
