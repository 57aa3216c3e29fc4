// Stand-in for the Google Mobile Ads SDK (not the real SDK): the load callback of a rewarded ad.
package com.google.android.gms.ads.rewarded;

public abstract class RewardedAdLoadCallback {
    public void onRewardedAdFailedToLoad(int errorCode) {
    }

    public void onRewardedAdLoaded() {
    }
}
