// Stand-in for the AdMob SDK's AdListener: the one event the app listens for.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClosed() {
	}
}
