// Stand-in for the Wazz Apps ad SDK (org.wazzapps.sdk), which is not to be had here:
// just what MainActivity calls. It loads no ad, so none is ever ready to show.
package org.wazzapps.sdk;

import android.app.Activity;

public class WazzAdvertising {
    public WazzAdvertising(Activity activity) {
    }

    public void loadAd() {
    }

    public boolean isAdReady() {
        return false;
    }

    public void showAd() {
    }
}
