/*
 * Builds one ad request, uses it to load both a banner, which is added to a container view of the
 * given activity, and an interstitial. The interstitial is shown only once it has loaded, and
 * onPause pauses the banner.
 */
package com.valroro.war;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdmobLoader {
    private static final String BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";
    private AdView banner;
    private InterstitialAd interstitial;

    public AdmobLoader(Activity activity, int bannerContainerId, boolean testAds) {
        AdRequest.Builder builder = new AdRequest.Builder();
        if (testAds) {
            // Test mode only marks the emulator as a test device.
            builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
        }
        AdRequest request = builder.build();

        banner = new AdView(activity);
        banner.setAdSize(AdSize.BANNER);
        banner.setAdUnitId(BANNER_UNIT_ID);
        ((ViewGroup) activity.findViewById(bannerContainerId)).addView(banner);
        banner.loadAd(request);

        interstitial = new InterstitialAd(activity);
        interstitial.setAdUnitId(INTERSTITIAL_UNIT_ID);
        interstitial.loadAd(request);
    }

    public void showInterstitial() {
        // A call made before loading finishes does nothing, and nothing here loads again.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    public void onPause() {
        banner.pause();
    }
}
