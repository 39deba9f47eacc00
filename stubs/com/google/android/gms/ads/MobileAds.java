// Stand-in for Google Mobile Ads' MobileAds entry point (pre-20 API): the ad service can't be had here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static String applicationId;

    /** Remembers the app id; no ad SDK is started. */
    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }

    /** A rewarded ad of the stand-in (com.google.android.gms.ads.reward.RewardedVideoAd). */
    public static com.google.android.gms.ads.reward.RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new object per call; the library hands out one shared instance.
        return new com.google.android.gms.ads.reward.RewardedVideoAd();
    }
}
