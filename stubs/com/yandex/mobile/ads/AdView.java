// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the banner view; a load answers on the main looper.
package com.yandex.mobile.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private String blockId;
    private AdEventListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    /** The stand-in draws nothing, so the size is not kept. */
    public void setAdSize(AdSize size) {
    }

    public void setAdEventListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Ignored here; the real view reloads its ad on a timer when enabled.
     */
    public void setAutoRefreshEnabled(boolean enabled) {
    }

    public void loadAd(AdRequest request) {
        final boolean filled = !TextUtils.isEmpty(blockId);
        new Handler(Looper.getMainLooper()).post(() -> {
            AdEventListener l = listener;
            if (l == null) return;
            if (filled) l.onAdLoaded();
            else l.onAdFailedToLoad(new AdRequestError(AdRequestError.NO_FILL, "No ad for the block"));
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    /** A destroyed view answers nothing more. */
    public void destroy() {
        listener = null;
    }
}
