// Stand-in for the Google Mobile Ads SDK (not the real SDK): the reward handed to a rewarded ad's callback.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
