// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the interstitial; load and show answer on the main looper.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

/**
 * Sends no request and shows nothing, unlike the real SDK: a load fills whenever the block id is
 * non-empty; show posts shown, then dismissed.
 */
public final class InterstitialAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private String blockId;
    private InterstitialEventListener listener;
    private volatile boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public void setInterstitialEventListener(InterstitialEventListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        final boolean filled = !TextUtils.isEmpty(blockId);
        main.post(() -> {
            loaded = filled;
            InterstitialEventListener l = listener;
            if (l == null) return;
            if (filled) l.onInterstitialLoaded();
            else l.onInterstitialFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No ad for the block"));
        });
    }

    public void show() {
        loaded = false;
        main.post(() -> {
            if (listener != null) listener.onInterstitialShown();
        });
        main.post(() -> {
            if (listener != null) listener.onInterstitialDismissed();
        });
    }

    /** A destroyed ad answers nothing more. */
    public void destroy() {
        loaded = false;
        listener = null;
    }
}
