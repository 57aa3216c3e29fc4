// Stand-in for the IronSource SDK (not the real SDK): demand-only interstitial and rewarded, and banners, as IronSourceAdapter calls them.
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener;
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class IronSource {
    public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, BANNER }

    private static final int NO_FILL = 509;
    private static volatile String appKey;
    private static volatile ISDemandOnlyInterstitialListener interstitialListener;
    private static volatile ISDemandOnlyRewardedVideoListener rewardedListener;
    private static final Set<String> readyInterstitials = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> readyRewarded = Collections.synchronizedSet(new HashSet<String>());

    private IronSource() {}

    /**
     * Returns an empty string here, unlike IronSource, which looks up the device's advertising id.
     */
    public static String getAdvertiserId(Context context) {
        return "";
    }

    public static void setUserId(String userId) {}

    public static void setConsent(boolean consent) {}

    public static void setAdaptersDebug(boolean enabled) {}

    public static void setLogListener(LogListener listener) {}

    public static void onResume(Activity activity) {}

    public static void onPause(Activity activity) {}

    public static void setISDemandOnlyInterstitialListener(ISDemandOnlyInterstitialListener listener) {
        interstitialListener = listener;
    }

    public static void setISDemandOnlyRewardedVideoListener(ISDemandOnlyRewardedVideoListener listener) {
        rewardedListener = listener;
    }

    /**
     * Only stores the key that loadBanner tests; unlike IronSource, nothing is started and the key
     * is not checked.
     */
    public static void initISDemandOnly(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
    }

    public static void init(Activity activity, String key, AD_UNIT... units) {
        appKey = key;
    }

    /**
     * Any non-empty instance id fills at once on the main looper, with no network request; an
     * empty or null id gets a no-fill error.
     */
    public static void loadISDemandOnlyInterstitial(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener l = interstitialListener;
                if (instanceId == null || instanceId.isEmpty()) {
                    if (l != null) l.onInterstitialAdLoadFailed(instanceId, new IronSourceError(NO_FILL, "No Fill"));
                    return;
                }
                readyInterstitials.add(instanceId);
                if (l != null) l.onInterstitialAdReady(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyInterstitialReady(String instanceId) {
        return readyInterstitials.contains(instanceId);
    }

    /**
     * A ready ad is opened and closed at once with nothing drawn, unlike IronSource, which shows
     * it and closes only when the user dismisses it.
     */
    public static void showISDemandOnlyInterstitial(final String instanceId) {
        final boolean ready = readyInterstitials.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyInterstitialListener l = interstitialListener;
                if (l == null) return;
                if (!ready) {
                    l.onInterstitialAdShowFailed(instanceId, new IronSourceError(NO_FILL, "No ad to show"));
                    return;
                }
                l.onInterstitialAdOpened(instanceId);
                l.onInterstitialAdClosed(instanceId);
            }
        });
    }

    public static void loadISDemandOnlyRewardedVideo(final String instanceId) {
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyRewardedVideoListener l = rewardedListener;
                if (instanceId == null || instanceId.isEmpty()) {
                    if (l != null) l.onRewardedVideoAdLoadFailed(instanceId, new IronSourceError(NO_FILL, "No Fill"));
                    return;
                }
                readyRewarded.add(instanceId);
                if (l != null) l.onRewardedVideoAdLoadSuccess(instanceId);
            }
        });
    }

    public static boolean isISDemandOnlyRewardedVideoAvailable(String instanceId) {
        return readyRewarded.contains(instanceId);
    }

    /**
     * The reward is also granted straight away, between open and close.
     */
    public static void showISDemandOnlyRewardedVideo(final String instanceId) {
        final boolean ready = readyRewarded.remove(instanceId);
        post(new Runnable() {
            @Override
            public void run() {
                ISDemandOnlyRewardedVideoListener l = rewardedListener;
                if (l == null) return;
                if (!ready) {
                    l.onRewardedVideoAdShowFailed(instanceId, new IronSourceError(NO_FILL, "No ad to show"));
                    return;
                }
                l.onRewardedVideoAdOpened(instanceId);
                l.onRewardedVideoAdRewarded(instanceId);
                l.onRewardedVideoAdClosed(instanceId);
            }
        });
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    // A banner fills when the SDK was started with a non-empty app key; the placement may be empty.
    public static void loadBanner(final IronSourceBannerLayout layout, String placement) {
        final String key = appKey;
        post(new Runnable() {
            @Override
            public void run() {
                if (layout.destroyed || layout.listener == null) return;
                if (key != null && !key.isEmpty()) layout.listener.onBannerAdLoaded();
                else layout.listener.onBannerAdLoadFailed(new IronSourceError(NO_FILL, "No Fill"));
            }
        });
    }

    public static void destroyBanner(IronSourceBannerLayout layout) {
        layout.destroyed = true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
