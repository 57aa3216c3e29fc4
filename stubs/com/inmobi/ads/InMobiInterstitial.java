// Stand-in for the InMobi SDK (not the real SDK): an interstitial or rewarded placement; a load fills for a non-zero placement id.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.inmobi.ads.listeners.InterstitialAdEventListener;
import java.util.HashMap;

public class InMobiInterstitial {
    // A placement is rewarded or not on InMobi's side; the stand-in has no placement settings, so only
    // the sample rewarded placement that InMobiProvider falls back to counts as rewarded.
    private static final long REWARDED_PLACEMENT = 1577998275231L;

    private final long placementId;
    private final InterstitialAdEventListener listener;
    private volatile boolean ready;

    public InMobiInterstitial(Context context, long placementId, InterstitialAdEventListener listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                if (placementId != 0L) {
                    ready = true;
                    listener.onAdLoadSucceeded(InMobiInterstitial.this);
                } else {
                    ready = false;
                    listener.onAdLoadFailed(InMobiInterstitial.this,
                            new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No Fill"));
                }
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    // A show answers displayed, the rewards for a rewarded placement, then dismissed.
    public void show() {
        final boolean wasReady = ready;
        ready = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (!wasReady) {
                    listener.onAdDisplayFailed(InMobiInterstitial.this);
                    return;
                }
                listener.onAdDisplayed(InMobiInterstitial.this);
                if (placementId == REWARDED_PLACEMENT)
                    listener.onRewardsUnlocked(InMobiInterstitial.this, new HashMap<Object, Object>());
                listener.onAdDismissed(InMobiInterstitial.this);
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
