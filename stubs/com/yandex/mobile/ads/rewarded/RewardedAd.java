// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the rewarded ad; load and show answer on the main looper.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;

/**
 * Sends no request and shows nothing, unlike the real SDK: a load fills whenever the block id is
 * non-empty; show posts shown, a reward, then dismissed.
 */
public final class RewardedAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String blockId;
    private RewardedAdEventListener listener;
    private volatile boolean loaded;

    public RewardedAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setRewardedAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final boolean filled = !TextUtils.isEmpty(blockId);
        main.post(() -> {
            loaded = filled;
            RewardedAdEventListener l = listener;
            if (l == null) return;
            if (filled) l.onAdLoaded();
            else l.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No ad for the block"));
        });
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onAdShown();
        });
        main.post(() -> {
            if (listener != null) listener.onRewarded(new Reward());
        });
        main.post(() -> {
            if (listener != null) listener.onAdDismissed();
        });
    }

    /** A destroyed ad answers nothing more. */
    public void destroy() {
        loaded = false;
        listener = null;
    }
}
