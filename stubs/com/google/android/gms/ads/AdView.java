// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which is not to be had here:
// just what AdmobLoader calls. An empty view that loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize size) {
    }

    public void setAdUnitId(String unitId) {
    }

    /**
     * Shows nothing, unlike AdMob, which fetches and displays an ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }
}
