// Stand-in for the Unity Ads SDK (not the real SDK): the banner, a plain FrameLayout. A non-empty
// placement loads, an empty one fails with NO_FILL.
package com.unity3d.services.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerView extends FrameLayout {
    public interface IListener {
        void onBannerLoaded(BannerView view);

        void onBannerClick(BannerView view);

        void onBannerFailedToLoad(BannerView view, BannerErrorInfo info);

        void onBannerLeftApplication(BannerView view);
    }

    private final String placementId;
    private volatile IListener listener;

    public BannerView(Activity activity, String placementId, UnityBannerSize size) {
        super(activity);
        this.placementId = placementId;
    }

    public IListener getListener() { return listener; }

    public void setListener(IListener value) { listener = value; }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            IListener target = listener;
            if (target == null) return;
            if (placementId.isEmpty()) target.onBannerFailedToLoad(this, new BannerErrorInfo("No fill", BannerErrorCode.NO_FILL));
            else target.onBannerLoaded(this);
        });
    }

    public void destroy() { listener = null; }
}
