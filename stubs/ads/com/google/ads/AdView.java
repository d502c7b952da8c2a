// Stand-in for the AdMob banner view (com.google.ads.AdView): an empty view that layouts can hold and the app can hide.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Has no loadAd or other ad methods, so it never fetches or shows an ad, unlike the real AdMob
 * banner.
 */
public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
