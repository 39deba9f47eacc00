// Stand-in for the Google Mobile Ads SDK's RewardItem (play-services-ads before 20.0): what a watched ad earns.
package com.google.android.gms.ads.reward;

/**
 * Only getAmount here; the SDK's RewardItem also has getType().
 */
public interface RewardItem {
    int getAmount();
}
