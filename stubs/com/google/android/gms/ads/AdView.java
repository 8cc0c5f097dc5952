// Stand-in for com.google.android.gms.ads.AdView (Google Mobile Ads SDK, not served). It is an empty ViewGroup;
// loadAd contacts no ad service and reports "no fill" to the listener, so the app's
// own fallback (the placeholder background of its ad box) stays visible.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private AdListener adListener;
	private boolean destroyed;

	public AdView(Context context) {
		super(context);
	}

	/**
	 * The size is ignored, while the Mobile Ads SDK's loadAd throws IllegalStateException unless
	 * size and ad unit id were set.
	 */
	public void setAdSize(AdSize size) {
	}

	public void setAdUnitId(String id) {
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		// The real SDK reports the result asynchronously on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (!destroyed && adListener != null) {
					adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad config."));
				}
			}
		});
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
		destroyed = true;
		adListener = null;
		removeAllViews();
	}
}
