// Stand-in for the Kidoz SDK (not the real SDK): the banner view, a plain FrameLayout.
package com.kidoz.sdk.api.ui_views.new_kidoz_banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener;

public class KidozBannerView extends FrameLayout {
    private final boolean fill;
    private KidozBannerListener listener;

    /** Made by KidozSDK.getKidozBanner; fill says whether the SDK has an app id to load with. */
    public KidozBannerView(Context context, boolean fill) {
        super(context);
        this.fill = fill;
    }

    public void setKidozBannerListener(KidozBannerListener bannerListener) {
        listener = bannerListener;
    }

    /** Lays the banner out hidden until show. */
    public void setLayoutWithoutShowing() {
        setVisibility(View.GONE);
    }

    /** Answers onBannerReady, or onBannerNoOffers when the SDK has no app id, on the main looper. */
    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            KidozBannerListener current = listener;
            if (current == null) {
                return;
            }
            if (fill) {
                current.onBannerReady();
            } else {
                current.onBannerNoOffers();
            }
        });
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void destroy() {
        listener = null;
    }
}
