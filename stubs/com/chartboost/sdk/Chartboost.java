// Stand-in for the Chartboost SDK (not the real SDK): the static entry point the Chartboost provider calls.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    public enum CBPIDataUseConsent { YES_BEHAVIORAL, NO_BEHAVIORAL }
    public enum CBMediation { CBMediationOther }
    public enum CBFramework { CBFrameworkUnity }

    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Set<String> interstitials = new HashSet<>();
    private static final Set<String> rewardedVideos = new HashSet<>();
    private static ChartboostDelegate delegate;

    private Chartboost() {
    }

    public static String getSDKVersion() {
        return "8.0.3";
    }

    // Init answers success: didInitialize goes to the delegate set when the answer runs.
    public static void startWithAppId(Context context, String appId, String appSignature) {
        // The app id and signature are ignored, so any values start, whereas the SDK rejects an
        // invalid pair.
        main.post(() -> {
            if (delegate != null) delegate.didInitialize();
        });
    }

    public static void setDelegate(ChartboostDelegate value) {
        delegate = value;
    }

    /**
     * This setter and the logging, mediation, framework and auto-cache setters below keep nothing,
     * unlike the SDK's.
     */
    public static void setPIDataUseConsent(Context context, CBPIDataUseConsent consent) {
    }

    public static void setLoggingLevel(CBLogging.Level level) {
    }

    public static void setMediation(CBMediation mediation, String sdkVersion, String adapterVersion) {
    }

    public static void setFramework(CBFramework framework, String version) {
    }

    /**
     * Since this does nothing, no location is cached again after a show, unlike the SDK with
     * auto-caching on.
     */
    public static void setAutoCacheAds(boolean autoCache) {
    }

    public static boolean hasInterstitial(String location) {
        return interstitials.contains(location);
    }

    public static boolean hasRewardedVideo(String location) {
        return rewardedVideos.contains(location);
    }

    // A non-empty location fills; an empty one answers NO_AD_FOUND.
    public static void cacheInterstitial(String location) {
        main.post(() -> {
            if (location != null && !location.isEmpty()) {
                interstitials.add(location);
                if (delegate != null) delegate.didCacheInterstitial(location);
            } else if (delegate != null) {
                delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    public static void cacheRewardedVideo(String location) {
        main.post(() -> {
            if (location != null && !location.isEmpty()) {
                rewardedVideos.add(location);
                if (delegate != null) delegate.didCacheRewardedVideo(location);
            } else if (delegate != null) {
                delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.NO_AD_FOUND);
            }
        });
    }

    // A show answers displayed, then closed; the shown ad is no longer cached.
    public static void showInterstitial(String location) {
        main.post(() -> {
            interstitials.remove(location);
            if (delegate == null) return;
            delegate.didDisplayInterstitial(location);
            delegate.didCloseInterstitial(location);
        });
    }

    // A show answers displayed, then the reward (one unit), then closed.
    public static void showRewardedVideo(String location) {
        main.post(() -> {
            rewardedVideos.remove(location);
            if (delegate == null) return;
            delegate.didDisplayRewardedVideo(location);
            delegate.didCompleteRewardedVideo(location, 1);
            delegate.didCloseRewardedVideo(location);
        });
    }
}
