// Stand-in for the Meta Audience Network SDK (not the real SDK): a banner, a plain FrameLayout.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private boolean destroyed;

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    // A non-empty placement id fills; an empty one answers "No Fill".
    public void loadAd(LoadAdConfig config) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (placementId != null && !placementId.isEmpty()) {
                config.listener.onAdLoaded(this);
            } else {
                config.listener.onError(this, new AdError("No Fill"));
            }
        });
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    /**
     * Unlike the real SDK's destroy, which releases the ad, this only sets the flag
     * isAdInvalidated returns; a load already posted still calls its listener.
     */
    public void destroy() {
        destroyed = true;
    }

    public static final class LoadConfigBuilder {
        private AdListener listener;

        public LoadConfigBuilder withAdListener(AdListener listener) {
            this.listener = listener;
            return this;
        }

        public LoadAdConfig build() {
            return new LoadAdConfig(listener);
        }
    }

    public static final class LoadAdConfig {
        final AdListener listener;

        LoadAdConfig(AdListener listener) {
            this.listener = listener;
        }
    }
}
