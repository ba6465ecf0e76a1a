// Stand-in for the Google Mobile Ads banner size: a constant that the stand-in AdView ignores.
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Holds no width or height; the library's BANNER is 320 by 50 dp.
	 */
	public static final AdSize BANNER = new AdSize();
}
