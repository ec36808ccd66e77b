package com.google.android.gms.ads;

/** Stand-in for an ad service's interstitial callbacks; all do nothing by default. */
public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
