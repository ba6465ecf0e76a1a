// Stand-in for the Google Mobile Ads banner: an empty view that loads and shows no ad and takes
// no room from the layout. Only the members that AppManager calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	/**
	 * Ignores the ID; the library's AdView throws IllegalStateException if it is set twice.
	 */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
	}

	/**
	 * Does nothing even with no size or ID set, where the library throws IllegalStateException.
	 */
	public void loadAd(AdRequest adRequest) {
	}
}
