// Stand-in for the ad service's listener (the real ad library is not served here). Ad extends it;
// the stand-in never reports an ad event.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdOpened() {
	}
}
