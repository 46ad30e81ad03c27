// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which is not to be had here:
// just what AdmobLoader calls. It loads no ad.
package com.google.android.gms.ads;

public class AdSize {
    /**
     * Carries no dimensions, unlike AdMob's 320x50 banner.
     */
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}
