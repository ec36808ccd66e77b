package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for an ad service's interstitial ad: every load succeeds like a test ad, no network, unless a test fails it. */
public class InterstitialAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loaded;
    /** A test's own switch: loads stay pending, as on a slow network, until failPendingLoads. */
    public static boolean holdLoads;
    private static final List<InterstitialAd> pending = new ArrayList<>();

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setImmersiveMode(boolean immersive) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (holdLoads) {
            pending.add(this);
            return;
        }
        // Reported after the call returns; the listener is read then, as it may be set later
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        // The ad is used up; it "opens" and is closed at once
        loaded = false;
        Log.i("InterstitialAd", "shown");
        if (listener != null) {
            listener.onAdOpened();
            listener.onAdClosed();
        }
    }

    /** Reports the pending loads failed with the error code, as a dropped network would. */
    public static void failPendingLoads(int errorCode) {
        for (InterstitialAd ad : pending)
            ad.listener.onAdFailedToLoad(errorCode);
        pending.clear();
    }
}
