// Stand-in for the Meta Audience Network SDK (not the real SDK): a rewarded video ad.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideoAd implements Ad {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String placementId;
    private RewardedVideoAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public RewardedVideoAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    // A non-empty placement id fills; an empty one answers "No Fill".
    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        main.post(() -> {
            if (placementId != null && !placementId.isEmpty()) {
                loaded = true;
                listener.onAdLoaded(this);
            } else {
                listener.onError(this, new AdError("No Fill"));
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    // A show answers the impression (its "opened"), then the reward, then closed.
    public void show() {
        // Unlike the real SDK, this checks nothing: a show before any fill, or after destroy,
        // still fires impression, reward and closed, and nobody has to watch.
        main.post(() -> {
            loaded = false;
            listener.onLoggingImpression(this);
            listener.onRewardedVideoCompleted();
            listener.onRewardedVideoClosed();
        });
    }

    public void destroy() {
        loaded = false;
        destroyed = true;
    }

    public static final class LoadConfigBuilder {
        private RewardedVideoAdListener listener;

        public LoadConfigBuilder withAdListener(RewardedVideoAdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }

    public static final class LoadAdConfig {
        final RewardedVideoAdListener listener;

        LoadAdConfig(RewardedVideoAdListener listener) {
            this.listener = listener;
        }
    }
}
