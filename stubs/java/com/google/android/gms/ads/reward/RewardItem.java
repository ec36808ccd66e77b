package com.google.android.gms.ads.reward;

/** Stand-in for an ad service's reward: the number of points earned. */
public interface RewardItem {
    int getAmount();
}
