// Stand-in for the AdColony SDK (not the real SDK): a loaded interstitial; a show answers opened, the reward, then closed, on the main looper.
package com.adcolony.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AdColonyInterstitial {
    private final String zoneId;
    private final AdColonyInterstitialListener listener;
    private boolean used;

    AdColonyInterstitial(String zoneId, AdColonyInterstitialListener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean show() {
        if (used) return false;
        used = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onOpened(this);
            AdColonyRewardListener rewardListener = AdColony.rewardListener;
            if (rewardListener != null) rewardListener.onReward(new AdColonyReward(zoneId));
            listener.onClosed(this);
        });
        return true;
    }

    public void destroy() {
        used = true;
    }
}
