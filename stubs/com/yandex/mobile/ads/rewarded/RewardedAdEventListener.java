// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the listener of a RewardedAd.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.AdRequestError;

public interface RewardedAdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdShown();

    void onRewarded(Reward reward);

    void onAdDismissed();

    void onAdLeftApplication();

    void onAdOpened();

    void onAdClosed();
}
