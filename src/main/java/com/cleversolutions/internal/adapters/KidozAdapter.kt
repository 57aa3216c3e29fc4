/*
 * Connects the Kidoz SDK to the mediation framework: prepareSettings reads the app ID and token
 * from MediationInfo, and initMain then checks them, registers this object for option changes and
 * SDK events, and starts SDK initialization. The init result comes back asynchronously through
 * onInitSuccess or onInitError and is passed to the stored wrapper. prepareSettings must run
 * before initMain, or initMain reports failure at once. Banner, interstitial and rewarded agents
 * each turn Kidoz listener callbacks into the base agent's loaded, failed, shown, closed and
 * completed events.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.kidoz.sdk.api.KidozInterstitial
import com.kidoz.sdk.api.KidozSDK
import com.kidoz.sdk.api.interfaces.SDKEventListener
import com.kidoz.sdk.api.ui_views.interstitial.BaseInterstitial
import com.kidoz.sdk.api.ui_views.kidoz_banner.KidozBannerListener
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView

import java.util.concurrent.Callable

/**
 * Mediation provider for the Kidoz network.
 */
internal class KidozAdapter : MediationProvider, SDKEventListener, AdsSettings.OptionsListener {

    /**
     * Filled by prepareSettings; initMain will not start the SDK while either this or token is
     * empty.
     */
    private var appId = ""
    private var token = ""

    override fun initMain(wrapper: MediationWrapper) {
        // Stored before the check so the asynchronous SDK callbacks below can report through it.
        this.wrapper = wrapper
        if (appId.isEmpty() || token.isEmpty()) {
            wrapper.onInitialized(false, "App ID or Token Not Found")
            return
        }
        val activity = CASWeakActivity.get()
        // Applies the current debug mode once; later changes arrive through optionChangedEvent,
        // which this object joins on the next line.
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        // The listener is set before initialize so the init outcome reaches onInitSuccess or
        // onInitError.
        KidozSDK.setSDKListener(this)
        KidozSDK.initialize(activity, appId, token)
    }

    private var wrapper: MediationWrapper? = null

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return KidozBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.INTERSTITIAL)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return KidozInterstitialAgent(KidozInterstitial.AD_TYPE.REWARDED_VIDEO)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Only the first call reads settings; later calls keep the stored values. A missing key
        // yields the given non-empty default, so once this runs, initMain's empty check passes.
        if (appId.isEmpty() || token.isEmpty()) {
            appId = info.getString("AppID", "YOUR_APP_ID")
            token = info.getString("Token", "YOUR_TOKEN")
        }
    }

    override fun getVersionAndVerify(): String {
        // Reflection throws if the Kidoz SDK class or method is absent, so a successful return
        // also proves the SDK is linked.
        return Class.forName("com.kidoz.sdk.api.KidozSDK")
            .getMethod("getSDKVersion").invoke(null) as String
    }

    override fun onConsentChanged(consent: Boolean) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {
        KidozSDK.setLoggingEnabled(debug)
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun onInitError(error: String?) {
        // A null error is reported as an empty string; if initMain never ran, wrapper is null and
        // nothing is reported.
        wrapper?.onInitialized(false, error.orEmpty())
    }

    override fun onInitSuccess() {
        wrapper?.onInitialized(true)
    }

    private class KidozInterstitialAgent(val kidozType: KidozInterstitial.AD_TYPE) :
        MediationAgent(), BaseInterstitial.IOnInterstitialEventListener,
        BaseInterstitial.IOnInterstitialRewardedEventListener {

        /**
         * Built during construction, so the agent needs the activity held by CASWeakActivity when
         * initInterstitial or initRewarded runs.
         */
        val view = KidozInterstitial(CASWeakActivity.get(), kidozType)

        override val network: AdNetwork
            get() = AdNetwork.Kidoz

        override val versionInfo: String
            get() = KidozSDK.getSDKVersion()

        // Rewarded video additionally requires an active network connection
        override fun isAdReady(): Boolean =
            view.isLoaded &&
                    (kidozType == KidozInterstitial.AD_TYPE.INTERSTITIAL ||
                            CallHandler.isNetworkConnected())

        /**
         * An already loaded ad is reported at once with no new load; otherwise the result arrives
         * later through onReady, onNoOffers or onLoadFailed. Returning null means no immediate
         * error.
         */
        override fun requestAd(): String? {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                view.loadAd()
            }
            return null
        }

        override fun showAd() {
            view.show()
        }

        override fun onReady() {
            onAdLoaded()
        }

        override fun onNoOffers() {
            onAdFailedToLoad("No Fill")
        }

        override fun onOpened() {
            onAdShown()
        }

        override fun onLoadFailed() {
            onAdFailedToLoad("Load Failed")
        }

        override fun onClosed() {
            onAdClosed()
        }

        override fun onRewardReceived() {
            onAdCompleted()
        }

        override fun onRewardedStarted() {
            log("Rewarded Started")
        }

        init {
            view.setOnInterstitialEventListener(this)
            // Only rewarded video gets the rewarded listener, so onRewardReceived, and with it
            // onAdCompleted, fires only for that type.
            if (kidozType == KidozInterstitial.AD_TYPE.REWARDED_VIDEO) {
                view.setOnInterstitialRewardedEventListener(this)
            }
        }

    }

    /**
     * Builds one KidozBannerView lazily on the main thread through call() and reuses it for later
     * requests until disposeAd clears it.
     */
    private class KidozBannerAgent : MediationBannerAgent(true), KidozBannerListener,
        Callable<KidozBannerView> {

        // Set while a load request is in progress, so load errors are reported only once
        private var loadPending = false

        override var view: KidozBannerView? = null

        override val network: AdNetwork
            get() = AdNetwork.Kidoz

        override val versionInfo: String
            get() = KidozSDK.getSDKVersion()

        override fun requestAd(): String? {
            // Rejects the smart size and anything under 320x50: 300x250 fails because 300 < 320,
            // while 728x90 passes. The returned string is the error.
            if (AdSize.SmartBanner == size
                    || size.width < 320 || size.height < 50) {
                return "NotSupportedSize"
            }
            loadedSize = size
            loadPending = true
            // The first request creates the view on the main thread, waiting with a limit of 30L,
            // then attaches the listener and lays it out without showing it.
            val bannerView = view ?: run {
                CallHandler.awaitMain(30L, this).also {
                    view = it
                    it.setKidozBannerListener(this)
                    it.setLayoutWithoutShowing()
                }
            }
            bannerView.load()
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // When the view is not ready yet, the outcome is left to the base class and the banner
            // callbacks.
            return super.requestAd()
        }

        override fun call(): KidozBannerView {
            return KidozSDK.getKidozBanner(CASWeakActivity.get())
        }

        override fun onBannerReady() {
            onAdLoaded()
        }

        override fun onBannerNoOffers() {
            if (loadPending) {
                loadPending = false
                onAdFailedToLoad("No Fill")
            }
        }

        override fun onBannerError(error: String?) {
            if (loadPending) {
                loadPending = false
                onAdFailedToLoad(error)
            }
        }

        override fun onBannerClose() {
            // A close from Kidoz is reported as a load failure, with 0f as the extra argument.
            onAdFailedToLoad("Internal closed", 0f)
        }

        override fun onBannerViewAdded() {}

        override fun showAd() {
            super.showAd()
            view!!.show()
        }

        override fun hideAd() {
            super.hideAd()
            view?.hide()
        }

        override fun disposeAd() {
            super.disposeAd()
            // The onDestroyMainThread override below calls destroy on this view; clearing the
            // field makes the next requestAd build a new banner.
            destroyMainThread(view)
            view = null
        }

        override fun onRefreshed() {
            // A refresh discards the current view so the next request creates a fresh one.
            disposeAd()
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is KidozBannerView) {
                target.destroy()
            }
        }
    }
}
