// Stand-in for the ad service's banner sizes (the real ad library is not served here).
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();
}
