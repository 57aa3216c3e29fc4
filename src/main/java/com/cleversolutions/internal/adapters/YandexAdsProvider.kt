/*
 * Connects the Yandex mobile ads SDK to a mediation framework. The provider reads block ids from
 * MediationInfo and builds one agent per format: banner, interstitial or rewarded. Each agent
 * disposes its previous SDK object when it requests, builds a new one and starts a load. SDK
 * callbacks are forwarded to the base agent's onAdLoaded, onAdFailedToLoad, onAdShown, onAdClosed
 * and onAdClicked. initMain pushes debug and consent settings to the SDK and registers the
 * provider for later option changes. Every request and demo interstitial init dereferences
 * CASWeakActivity.instance with !!, so an activity must already be held.
 */
package com.cleversolutions.internal.adapters

import android.content.res.Configuration
import android.graphics.Color
import android.util.Log
import android.webkit.WebView
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.yandex.mobile.ads.AdEventListener
import com.yandex.mobile.ads.AdRequest
import com.yandex.mobile.ads.AdRequestError
import com.yandex.mobile.ads.AdView
import com.yandex.mobile.ads.InterstitialAd
import com.yandex.mobile.ads.InterstitialEventListener
import com.yandex.mobile.ads.MobileAds
import com.yandex.mobile.ads.rewarded.Reward
import com.yandex.mobile.ads.rewarded.RewardedAd
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener

class YandexAdsProvider : MediationProvider, AdsSettings.OptionsListener {
    init {
        Log.v("YandexAds", "Create CAS Yandex Ads provider version " + MobileAds.getLibraryVersion())
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // When MediationInfo has no "banner_id", the agent falls back to the given demo block id;
        // rewarded does the same with "reward_id".
        val blockId: String = info.getString("banner_id", "R-M-DEMO-320x50-app_install")
        return YandexBannerAgent(blockId)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val blockId: String = info.getString("reward_id", "R-M-DEMO-rewarded-client-side-rtb")
        return YandexRewardedAgent(blockId)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val blockId: String
        // Demo interstitials pick a block id by the orientation at init time, e.g.
        // ORIENTATION_LANDSCAPE selects the 480x320 id; a later rotation does not change it.
        // Non-demo info without "inter_id" yields an empty block id.
        if (info.isDemo) {
            val orientation: Int = CASWeakActivity.instance!!.context.resources.configuration.orientation
            blockId = if (orientation == Configuration.ORIENTATION_LANDSCAPE) "R-M-DEMO-480x320" else "R-M-DEMO-320x480"
        } else {
            blockId = info.getString("inter_id", "")
        }
        return YandexInterstitialAgent(blockId)
    }

    override fun getVersionAndVerify(): String {
        // Class.forName and getMethod throw when the SDK class or method is absent, so this call
        // fails instead of returning a version; the direct MobileAds reference in init is not
        // guarded this way.
        val clazz = Class.forName("com.yandex.mobile.ads.MobileAds")
        val method = clazz.getMethod("getLibraryVersion")
        return method.invoke(null) as String
    }

    override fun isEarlyInit(): Boolean = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }

    override fun initMain(wrapper: MediationWrapper) {
        // Logging is only switched on here; any later change, including switching it off, arrives
        // through onNativeDebugChanged after the registration below.
        if (wrapper.settings.debugMode) {
            onNativeDebugChanged(true)
        }
        // Consent is applied before the provider subscribes and reports success, so it is set by
        // the time onInitialized(true) runs; initialization is always reported as successful.
        onConsentChanged(wrapper.settings.consent)
        wrapper.settings.optionChangedEvent.add(this)
        wrapper.onInitialized(true)
    }

    override fun onConsentChanged(consent: Boolean) {
        MobileAds.setUserConsent(consent)
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        MobileAds.enableLogging(debug)
    }

    /**
     * Mute changes are accepted but have no effect on this network.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    private class YandexBannerAgent(val placement: String) : MediationBannerAgent(true),
        AdEventListener {

        override val network: AdNetwork
            get() = AdNetwork.Yandex

        override val versionInfo: String
            get() = MobileAds.getLibraryVersion()

        /**
         * Holds the current SDK view; each fresh load replaces it, and disposeAd clears it.
         */
        override var view: AdView? = null

        override fun disposeAd() {
            // The old view is handed to destroyMainThread before the field is cleared, so the
            // reference is not lost before destruction is scheduled.
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            // The safe cast ignores any target that is not an AdView.
            super.onDestroyMainThread(target)
            (target as? AdView)?.destroy()
        }

        override fun hideAd() {
            // Pausing comes before the base hide, and resuming below comes after the base show, so
            // the SDK view is paused whenever the agent treats the ad as hidden.
            view?.pause()
            super.hideAd()
        }

        override fun onAdShown() {
            super.onAdShown()
            view?.resume()
        }

        /**
         * Removes CENTER_IN_PARENT from the first WebView child's RelativeLayout params, so the
         * creative is no longer centered inside the AdView. The loop stops at the first WebView
         * even when its params are of another type, and reassigning layoutParams requests a new
         * layout. Running this again on a reused view is harmless, because the rule is already
         * gone.
         */
        override fun onAdLoaded() {
            val adView = view
            if (adView != null) {
                val count = adView.childCount
                for (i in 0 until count) {
                    val contentView = adView.getChildAt(i)
                    if (contentView is WebView) {
                        val layoutParams = contentView.layoutParams
                        if (layoutParams is RelativeLayout.LayoutParams) {
                            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
                            contentView.layoutParams = layoutParams
                        }
                        break
                    }
                }
            }
            super.onAdLoaded()
        }

        override fun onAdFailedToLoad(error: AdRequestError) {
            // Code 4 is the SDK's no-fill error
            if (error.code == 4) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(error.description)
            }
        }

        /**
         * Leaving the application is reported as a click; the interstitial and rewarded agents do
         * the same.
         */
        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onAdClosed() {
        }

        override fun onAdOpened() {
        }

        override fun requestAd(): String? {
            val sizeInfo = size

            // SmartBanner is rejected by returning a reason string without loading anything.
            if (sizeInfo == AdSize.SmartBanner) {
                return "NotSupportedSize"
            }

            // A ready ad is reused: loaded is reported again and null is returned, with no new SDK
            // request.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            disposeAd()

            loadedSize = sizeInfo // Set agent loaded size
            val adView = AdView(CASWeakActivity.instance!!.context)
            adView.setBlockId(placement)

            // Only an exact 320x50 request uses the deprecated fixed constant; any other size,
            // e.g. 300x250, becomes flexibleSize(300, 250).
            if (sizeInfo.width == 320 && sizeInfo.height == 50) {
                @Suppress("DEPRECATION")
                adView.setAdSize(com.yandex.mobile.ads.AdSize.BANNER_320x50)
            } else {
                adView.setAdSize(
                    com.yandex.mobile.ads.AdSize.flexibleSize(
                        sizeInfo.width,
                        sizeInfo.height
                    )
                )
            }

            adView.setAdEventListener(this)
            adView.setBackgroundColor(Color.TRANSPARENT)
            // With auto refresh off, the SDK view does not rotate creatives by itself; a new ad
            // comes only from another requestAd.
            adView.setAutoRefreshEnabled(false)
            adView.loadAd(AdRequest.builder().build())

            // The view is stored only after loadAd has started, and the base requestAd supplies
            // the return value.
            view = adView
            return super.requestAd()
        }
    }

    private class YandexInterstitialAgent(val placement: String) : MediationAgent(),
        InterstitialEventListener {
        override val network: AdNetwork
            get() = AdNetwork.Yandex

        override val versionInfo: String
            get() = MobileAds.getLibraryVersion()

        var view: InterstitialAd? = null

        override fun isAdReady(): Boolean {
            // All three checks must pass: an existing view, a network connection, and the
            // main-thread check; isAdReadyMainThread maps a null view to false.
            return view != null && CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return view?.isLoaded == true
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? InterstitialAd)?.destroy()
        }

        override fun onInterstitialLoaded() {
            onAdLoaded()
        }

        /**
         * A null error becomes "Unknown error", code 4 becomes "No Fill", and any other code
         * passes the SDK description through.
         */
        override fun onInterstitialFailedToLoad(adRequestError: AdRequestError?) {
            if (adRequestError != null) {
                if (adRequestError.code == 4) {
                    onAdFailedToLoad("No Fill")
                } else {
                    onAdFailedToLoad(adRequestError.description)
                }
            } else {
                onAdFailedToLoad("Unknown error")
            }
        }

        override fun onInterstitialShown() {
            onAdShown()
        }

        override fun onInterstitialDismissed() {
            onAdClosed()
        }

        override fun onAdLeftApplication() {
            onAdClicked()
        }

        override fun onAdOpened() {
        }

        /**
         * As for the banner, the previous interstitial is disposed before a new one is built.
         */
        override fun requestAd(): String? {
            disposeAd()
            val adView = InterstitialAd(CASWeakActivity.instance!!.context)
            adView.setBlockId(placement)
            adView.setInterstitialEventListener(this)
            adView.loadAd(AdRequest.builder().build())
            view = adView
            // Null is returned as soon as loading starts; the result arrives later through the
            // listener callbacks above.
            return null
        }

        override fun showAd() {
            // The call needs a view from an earlier requestAd; after disposeAd the !! throws a
            // NullPointerException.
            view!!.show()
        }
    }

    /**
     * Unlike the other agents, this one uses an anonymous listener. The listener's method names
     * match the agent's, so the agent is reached through this@YandexRewardedAgent; an unqualified
     * onAdLoaded inside it would call the listener itself.
     */
    private class YandexRewardedAgent(val placement: String) : MediationAgent() {
        override val network: AdNetwork
            get() = AdNetwork.Yandex

        override val versionInfo: String
            get() = MobileAds.getLibraryVersion()

        var view: RewardedAd? = null

        override fun isAdReady(): Boolean {
            return view != null && CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return view?.isLoaded == true
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            (target as? RewardedAd)?.destroy()
        }

        override fun requestAd(): String? {
            disposeAd()
            val adView = RewardedAd(CASWeakActivity.instance!!.context)
            adView.setBlockId(placement)
            adView.setRewardedAdEventListener(object : RewardedAdEventListener {
                override fun onAdLoaded() {
                    this@YandexRewardedAgent.onAdLoaded()
                }

                override fun onAdFailedToLoad(adRequestError: AdRequestError?) {
                    if (adRequestError != null) {
                        if (adRequestError.code == 4) {
                            this@YandexRewardedAgent.onAdFailedToLoad("No Fill")
                        } else {
                            this@YandexRewardedAgent.onAdFailedToLoad(adRequestError.description)
                        }
                    } else {
                        this@YandexRewardedAgent.onAdFailedToLoad("Unknown error")
                    }
                }

                override fun onAdShown() {
                    this@YandexRewardedAgent.onAdShown()
                }

                override fun onAdDismissed() {
                    this@YandexRewardedAgent.onAdClosed()
                }

                // Any reward completes the ad; the reward's contents are not read.
                override fun onRewarded(reward: Reward) {
                    onAdCompleted()
                }

                override fun onAdLeftApplication() {
                    onAdClicked()
                }

                override fun onAdClosed() {
                }

                override fun onAdOpened() {
                }
            })
            adView.loadAd(AdRequest.builder().build())

            // As with the interstitial, the view is kept only after loadAd has been called, and
            // the load result is reported by the listener.
            view = adView
            return null
        }

        override fun showAd() {
            view!!.show()
        }
    }
}
