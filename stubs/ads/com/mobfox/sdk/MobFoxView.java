// Stand-in for the MobFox banner view (com.mobfox.sdk.MobFoxView): an empty view that layouts can hold and the app can hide.
package com.mobfox.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Empty here: unlike the real MobFox banner, it never requests or displays an ad, so a layout gets
 * a blank frame.
 */
public class MobFoxView extends FrameLayout {
	public MobFoxView(Context context) {
		super(context);
	}

	public MobFoxView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
