// Stand-in for the Chartboost SDK (not the real SDK): a banner, a plain FrameLayout.
package com.chartboost.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.chartboost.sdk.Banner.BannerSize;
import com.chartboost.sdk.Events.ChartboostCacheError;
import com.chartboost.sdk.Events.ChartboostCacheEvent;
import com.chartboost.sdk.Events.ChartboostShowEvent;

public class ChartboostBanner extends FrameLayout {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String location;
    private final ChartboostBannerListener listener;

    public ChartboostBanner(Context context, String location, BannerSize size,
                            ChartboostBannerListener listener) {
        super(context);
        this.location = location;
        this.listener = listener;
    }

    /**
     * Ignored, so this banner never refreshes on its own, unlike the SDK's banner with refresh on.
     */
    public void setAutomaticallyRefreshesContent(boolean refresh) {
    }

    // A non-empty location fills; an empty one answers the no-fill cache error, code 6.
    public void cache() {
        main.post(() -> {
            if (location != null && !location.isEmpty()) {
                listener.onAdCached(new ChartboostCacheEvent(), null);
            } else {
                listener.onAdCached(new ChartboostCacheEvent(), new ChartboostCacheError(6));
            }
        });
    }

    public void show() {
        main.post(() -> listener.onAdShown(new ChartboostShowEvent(), null));
    }

    public void detachBanner() {
    }
}
