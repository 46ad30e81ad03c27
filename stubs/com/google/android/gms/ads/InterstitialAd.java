// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which is not to be had here:
// just what AdmobLoader calls. It loads no ad, so none is ever ready to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String unitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false here; AdMob gives true once an ad has loaded.
        return false;
    }

    public void show() {
    }
}
