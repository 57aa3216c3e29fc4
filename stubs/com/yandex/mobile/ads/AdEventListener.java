// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the listener of a banner AdView.
package com.yandex.mobile.ads;

public interface AdEventListener {
    void onAdLoaded();

    void onAdFailedToLoad(AdRequestError error);

    void onAdLeftApplication();

    void onAdOpened();

    void onAdClosed();
}
