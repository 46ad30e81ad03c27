// Stand-in for Google's AdMob SDK (com.google.android.gms.ads), which is not to be had here:
// just what AdmobLoader calls. It loads no ad.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Ignores the device id, which AdMob's builder records.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
