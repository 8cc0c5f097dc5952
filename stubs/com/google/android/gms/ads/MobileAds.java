// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK, not served). No ad service is contacted.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context) {
	}
}
