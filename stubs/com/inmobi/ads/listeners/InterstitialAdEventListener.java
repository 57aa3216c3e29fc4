// Stand-in for the InMobi SDK (not the real SDK): interstitial and rewarded callbacks, as InMobiProvider overrides them.
package com.inmobi.ads.listeners;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;
import java.util.Map;

public abstract class InterstitialAdEventListener {
    public void onAdLoadSucceeded(InMobiInterstitial interstitial) {}

    public void onAdLoadFailed(InMobiInterstitial interstitial, InMobiAdRequestStatus status) {}

    public void onAdDisplayed(InMobiInterstitial interstitial) {}

    public void onAdDisplayFailed(InMobiInterstitial interstitial) {}

    public void onAdClicked(InMobiInterstitial interstitial, Map<Object, Object> params) {}

    public void onRewardsUnlocked(InMobiInterstitial interstitial, Map<Object, Object> rewards) {}

    public void onAdDismissed(InMobiInterstitial interstitial) {}
}
