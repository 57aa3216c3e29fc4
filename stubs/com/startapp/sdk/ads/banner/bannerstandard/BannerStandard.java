// Stand-in for the StartApp SDK (not the real SDK): the standard banner, a plain FrameLayout.
package com.startapp.sdk.ads.banner.bannerstandard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.startapp.sdk.ads.banner.BannerListener;
import com.startapp.sdk.adsbase.Ad;
import com.startapp.sdk.adsbase.StartAppAd;
import com.startapp.sdk.adsbase.adlisteners.AdEventListener;
import com.startapp.sdk.adsbase.model.AdPreferences;

public class BannerStandard extends FrameLayout {
    private final AdPreferences preferences;
    private BannerListener listener;
    private volatile String errorMessage;

    public BannerStandard(Context context, boolean loadAtOnce, AdPreferences adPreferences) {
        super(context);
        preferences = adPreferences;
    }

    public void setBannerListener(BannerListener bannerListener) {
        listener = bannerListener;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Loads through a StartAppAd, so it fills (onReceiveAd) or fails with the same "[204]" no-fill
     * message (onFailedToReceiveAd) on the main looper.
     */
    public void loadAd(int width, int height) {
        new StartAppAd(getContext()).loadAd(StartAppAd.AdMode.AUTOMATIC, preferences, new AdEventListener() {
            @Override
            public void onReceiveAd(Ad ad) {
                errorMessage = null;
                BannerListener current = listener;
                if (current != null) {
                    current.onReceiveAd(BannerStandard.this);
                }
            }

            @Override
            public void onFailedToReceiveAd(Ad ad) {
                errorMessage = ad.getErrorMessage();
                BannerListener current = listener;
                if (current != null) {
                    current.onFailedToReceiveAd(BannerStandard.this);
                }
            }
        });
    }

    /** Makes the banner visible and answers onImpression on the main looper. */
    public void showBanner() {
        setVisibility(View.VISIBLE);
        new Handler(Looper.getMainLooper()).post(() -> {
            BannerListener current = listener;
            if (current != null) {
                current.onImpression(this);
            }
        });
    }

    public void hideBanner() {
        setVisibility(View.GONE);
    }
}
