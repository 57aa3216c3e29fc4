// Stand-in for the Kidoz SDK (not the real SDK): the banner listener.
package com.kidoz.sdk.api.ui_views.kidoz_banner;

public interface KidozBannerListener {
    void onBannerViewAdded();

    void onBannerReady();

    void onBannerError(String error);

    void onBannerClose();

    void onBannerNoOffers();
}
