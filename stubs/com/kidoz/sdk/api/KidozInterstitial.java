// Stand-in for the Kidoz SDK (not the real SDK): interstitial and rewarded video ad.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial;

public class KidozInterstitial extends BaseInterstitial {

    public enum AD_TYPE {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    private final AD_TYPE adType;
    private final Handler main = new Handler(Looper.getMainLooper());
    private IOnInterstitialEventListener eventListener;
    private IOnInterstitialRewardedEventListener rewardedListener;
    private volatile boolean loaded;

    public KidozInterstitial(Activity activity, AD_TYPE adType) {
        this.adType = adType;
    }

    public void setOnInterstitialEventListener(IOnInterstitialEventListener listener) {
        eventListener = listener;
    }

    public void setOnInterstitialRewardedEventListener(IOnInterstitialRewardedEventListener listener) {
        rewardedListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Answers onReady, or onNoOffers when the SDK has no app id, on the main looper. */
    public void loadAd() {
        // Fill depends only on whether KidozSDK got a non-empty app id; no request is made.
        main.post(() -> {
            boolean fill = KidozSDK.hasFill();
            loaded = fill;
            IOnInterstitialEventListener listener = eventListener;
            if (listener == null) {
                return;
            }
            if (fill) {
                listener.onReady();
            } else {
                listener.onNoOffers();
            }
        });
    }

    /** Answers onOpened, onRewardReceived (rewarded video only), onClosed on the main looper. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        // Opened, reward and closed fire back to back with nothing displayed, unlike Kidoz, whose
        // ad closes when dismissed.
        main.post(() -> {
            IOnInterstitialEventListener listener = eventListener;
            if (listener != null) {
                listener.onOpened();
            }
            IOnInterstitialRewardedEventListener rewarded = rewardedListener;
            if (adType == AD_TYPE.REWARDED_VIDEO && rewarded != null) {
                rewarded.onRewardReceived();
            }
            if (listener != null) {
                listener.onClosed();
            }
        });
    }
}
