// Stand-in for the StartApp SDK (not the real SDK): the fullscreen ad with its AdMode.
package com.startapp.sdk.adsbase;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class StartAppAd extends Ad {

    public enum AdMode {
        AUTOMATIC,
        REWARDED_VIDEO
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private VideoListener videoListener;
    private volatile AdMode loadedMode;

    public StartAppAd(Context context) {
    }

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }

    public static void enableConsent(Context context, boolean consent) {
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public boolean isReady() {
        return loadedMode != null;
    }

    /** Answers onReceiveAd, or onFailedToReceiveAd with a "[204]" no-fill message, on the main looper. */
    public void loadAd(AdMode mode, AdPreferences preferences, AdEventListener listener) {
        // Here fill depends only on the app id, while the real SDK requests an ad over the
        // network.
        main.post(() -> {
            if (StartAppSDK.hasFill()) {
                errorMessage = null;
                loadedMode = mode;
                listener.onReceiveAd(this);
            } else {
                errorMessage = "No ad available [204]";
                loadedMode = null;
                listener.onFailedToReceiveAd(this);
            }
        });
    }

    /**
     * Answers adDisplayed, onVideoCompleted (rewarded video only), adHidden on the main looper;
     * adNotDisplayed when nothing is loaded.
     */
    public void showAd(String placement, AdDisplayListener listener) {
        AdMode mode = loadedMode;
        loadedMode = null;
        main.post(() -> {
            if (mode == null) {
                errorMessage = "Ad is not ready";
                listener.adNotDisplayed(this);
                return;
            }
            listener.adDisplayed(this);
            VideoListener video = videoListener;
            if (mode == AdMode.REWARDED_VIDEO && video != null) {
                video.onVideoCompleted();
            }
            listener.adHidden(this);
        });
    }
}
