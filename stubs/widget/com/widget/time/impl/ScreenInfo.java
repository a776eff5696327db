// Small stand-in for outside screen-info widget code that no registry serves, written from the app's calls.
package com.widget.time.impl;

import android.app.Activity;

/**
 * Size of the activity's display.
 */
public class ScreenInfo {
	private final Activity mActivity;

	public ScreenInfo(Activity activity) {
		mActivity = activity;
	}

	/** Display height in px. */
	public int getHeight() {
		return mActivity.getResources().getDisplayMetrics().heightPixels;
	}
}
