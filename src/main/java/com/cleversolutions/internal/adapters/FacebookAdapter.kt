/*
 * Connects the Facebook Audience Network SDK to the mediation layer. initMain keeps the wrapper
 * and, in demo mode, turns on test and debug settings. It then starts SDK initialization with the
 * provider itself as the listener, and onInitialized forwards the result to that wrapper. Each
 * format agent creates an SDK ad for its placement, loads it with itself as the ad listener, keeps
 * it in view, and maps SDK callbacks onto the mediation callbacks. Readiness checks read the SDK's
 * loaded and invalidated flags, and disposal destroys the SDK object through destroyMainThread and
 * onDestroyMainThread.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdListener
import com.facebook.ads.AdSettings
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.AudienceNetworkAds.InitListener
import com.facebook.ads.AudienceNetworkAds.InitResult
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener

class FacebookAdapter : MediationProvider, InitListener {

    override fun getVersionAndVerify(): String =
        Class.forName("com.facebook.ads.BuildConfig")
                .getField("VERSION_NAME").get(null) as String

    override fun isEarlyInit(): Boolean = false

    /**
     * Nothing to configure; unlike the Ad Manager adapter, no default loading mode is set.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
    }


    /**
     * Set by initMain and read by onInitialized, so the init result can only be reported after
     * initMain has stored it.
     */
    private var mediationWrapper: MediationWrapper? = null

    override fun initMain(wrapper: MediationWrapper) {
        this.mediationWrapper = wrapper
        val context = CASWeakActivity.instance!!.context
        // Test mode, debug build and the SDK debugger are switched on before initialize() so they
        // apply from the first request.
        if (wrapper.manager.isDemoAdMode) {
            AdSettings.setTestMode(true)
            AdSettings.setDebugBuild(true)
            AdSettings.turnOnSDKDebugger(context)
        }
        AudienceNetworkAds
                .buildInitSettings(context)
                .withInitListener(this)
                .initialize()
    }

    override fun onInitialized(result: InitResult?) {
        // A null result counts as failure. The message falls back to "Internal error" when either
        // the result or its message is null.
        if (result?.isSuccess != true) {
            mediationWrapper?.onInitialized(false, result?.message ?: "Internal error")
        } else {
            mediationWrapper?.onInitialized(true)
        }
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val placement = info.getString("banner_PlacementID", "YOUR_PLACEMENT_ID")
        return FacebookBannerAgent(placement)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val placement = info.getString("inter_PlacementID", "YOUR_PLACEMENT_ID")
        return FacebookInterstitialAgent(placement)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val placement = info.getString("reward_PlacementID", "YOUR_PLACEMENT_ID")
        return FacebookRewardedAgent(placement)
    }

    private class FacebookBannerAgent(val placement: String) :
            MediationBannerAgent(true), AdListener {

        override val network: AdNetwork
            get() = AdNetwork.Facebook

        override val versionInfo: String
            get() = "5.9.1"

        override var view: AdView? = null

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun isAdReady(): Boolean {
            // Ready only when the base class agrees, a view exists, and the main-thread check
            // passes.
            return super.isAdReady() && view != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            val adView = view
            // The banner check looks only at invalidation, not at a loaded flag as the
            // interstitial and rewarded checks do.
            return adView != null && !adView.isAdInvalidated
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AdView) {
                target.destroy()
            }
        }

        override fun requestAd(): String? {
            // SmartBanner is refused with the "NotSupportedSize" code before any view work. Every
            // other size is recorded in loadedSize, even though the view is always created at
            // BANNER_HEIGHT_50.
            if (size == AdSize.SmartBanner) {
                return "NotSupportedSize"
            } else
                loadedSize = size
            // An existing ready view is reported as loaded with no new load call.
            if (isAdReady()) {
                onAdLoaded()
                return null
            } else {
                var adView: AdView? = view
                // The view is created once and reused; later requests reload the same AdView.
                if (adView == null) {
                    adView = AdView(CASWeakActivity.get(), placement,
                            com.facebook.ads.AdSize.BANNER_HEIGHT_50)
                    view = adView
                }
                adView.loadAd(adView.buildLoadAdConfig()
                        .withAdListener(this)
                        .build())
            }
            return super.requestAd()
        }

        // AdListener callbacks
        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            // The message is null when the SDK passes no AdError.
            onAdFailedToLoad(adError?.errorMessage)
        }

        /**
         * Impressions are not reported for banners.
         */
        override fun onLoggingImpression(ad: Ad?) {

        }

    }


    private class FacebookInterstitialAgent(val placement: String) :
            MediationAgent(), InterstitialAdListener {

        override val network: AdNetwork
            get() = AdNetwork.Facebook

        override val versionInfo: String
            get() = "5.9.1"

        var view: InterstitialAd? = null

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun isAdReady(): Boolean {
            // Needs both an SDK object and a passing main-thread check.
            return view != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            val adView = view
            return adView != null && adView.isAdLoaded && !adView.isAdInvalidated
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is InterstitialAd) {
                target.destroy()
            }
        }

        override fun requestAd(): String? {
            // Each request creates a new InterstitialAd. The listener is attached in the load
            // config, so loaded and error results come back through this agent's callbacks.
            val interstitialAd = InterstitialAd(CASWeakActivity.get(), placement)
            interstitialAd.loadAd(interstitialAd.buildLoadAdConfig()
                    .withAdListener(this)
                    .build())
            view = interstitialAd
            // Returns null at once; success or failure arrives later through onAdLoaded or
            // onError.
            return null
        }

        override fun showAd() {
            view!!.show()
        }


        // AdListener callbacks
        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        override fun onLoggingImpression(ad: Ad?) {

        }

        override fun onInterstitialDisplayed(ad: Ad?) {
            // Display maps to shown, and dismissal maps to closed.
            onAdShown()
        }

        override fun onInterstitialDismissed(ad: Ad?) {
            onAdClosed()
        }

    }


    private class FacebookRewardedAgent(val placement: String) :
            MediationAgent(), RewardedVideoAdListener {

        override val network: AdNetwork
            get() = AdNetwork.Facebook

        override val versionInfo: String
            get() = "5.9.1"

        var view: RewardedVideoAd? = null

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun isAdReady(): Boolean {
            return view != null && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            val adView = view
            return adView != null && adView.isAdLoaded && !adView.isAdInvalidated
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is RewardedVideoAd) {
                target.destroy()
            }
        }

        override fun requestAd(): String? {
            // Follows the same pattern as the interstitial request: a fresh SDK object per
            // request, with the result delivered to this agent's listener callbacks.
            val rewardedVideoAd = RewardedVideoAd(CASWeakActivity.get(), placement)
            rewardedVideoAd.loadAd(rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(this)
                    .build())
            view = rewardedVideoAd
            return null
        }

        override fun showAd() {
            view!!.show()
        }


        // RewardedVideoAdListener callbacks
        override fun onAdLoaded(ad: Ad?) {
            onAdLoaded()
        }

        override fun onAdClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun onError(ad: Ad?, adError: AdError?) {
            onAdFailedToLoad(adError?.errorMessage)
        }

        // The rewarded listener has no "displayed" callback: the impression is its only sign of
        // the show, so it reports shown.
        override fun onLoggingImpression(ad: Ad?) {
            onAdShown()
        }

        override fun onRewardedVideoCompleted() {
            // Completion of the video is what reports the reward-eligible finish; closing is
            // reported separately by onRewardedVideoClosed.
            onAdCompleted()
        }

        override fun onRewardedVideoClosed() {
            onAdClosed()
        }

    }

}
