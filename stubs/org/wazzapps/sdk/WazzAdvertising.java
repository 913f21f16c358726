// Stand-in for the Wazz SDK's advertising: loadAd makes an ad ready at once, showAd uses it up.
// Nothing is fetched or drawn.
package org.wazzapps.sdk;

import android.app.Activity;

public class WazzAdvertising {
	private boolean ready;

	public WazzAdvertising(Activity activity) {
	}

	public void loadAd() {
		ready = true;
	}

	public boolean isAdReady() {
		return ready;
	}

	public void showAd() {
		ready = false;
	}
}
