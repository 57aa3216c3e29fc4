// Stand-in for the Google Mobile Ads SDK (not the real SDK): the Ad Manager interstitial; load and show answer on the main looper.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

public final class PublisherInterstitialAd {
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public PublisherInterstitialAd(Context context) {
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(PublisherAdRequest request) {
        final boolean filled = !TextUtils.isEmpty(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = filled;
            AdListener listener = adListener;
            if (listener == null) return;
            if (filled) listener.onAdLoaded();
            else listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        });
    }

    public void show() {
        // Unlike the real SDK, which shows nothing when no ad is loaded, this fires opened and
        // then closed even before any fill.
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = false;
            AdListener listener = adListener;
            if (listener == null) return;
            listener.onAdOpened();
            listener.onAdClosed();
        });
    }
}
