// Stand-in for the InMobi SDK (not the real SDK): a banner as a plain view; a load fills for a non-zero placement id.
package com.inmobi.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import com.inmobi.ads.listeners.BannerAdEventListener;

public class InMobiBanner extends FrameLayout {
    public enum AnimationType { ANIMATION_OFF }

    private final long placementId;
    private BannerAdEventListener listener;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Both are ignored: this banner never refreshes or animates, unlike the real one.
     */
    public void setRefreshInterval(int seconds) {}

    public void setAnimationType(AnimationType type) {}

    // The plain view takes the requested size as its minimum size.
    public void setBannerSize(int widthDp, int heightDp) {
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth((int) (widthDp * density));
        setMinimumHeight((int) (heightDp * density));
    }

    public void load(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (placementId != 0L) listener.onAdLoadSucceeded(InMobiBanner.this);
                else listener.onAdLoadFailed(InMobiBanner.this,
                        new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No Fill"));
            }
        });
    }

    public void resume() {}

    public void pause() {}

    /**
     * Empty here; the real banner frees its ad.
     */
    public void destroy() {}
}
