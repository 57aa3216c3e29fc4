// Stand-in for the Kidoz SDK (not the real SDK): holder of the interstitial event and rewarded listeners.
package com.kidoz.sdk.api.ui_views.interstitial;

public abstract class BaseInterstitial {

    public interface IOnInterstitialEventListener {
        void onClosed();

        void onOpened();

        void onReady();

        void onLoadFailed();

        void onNoOffers();
    }

    public interface IOnInterstitialRewardedEventListener {
        void onRewardReceived();

        void onRewardedStarted();
    }
}
