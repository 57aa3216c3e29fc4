/*
 * Connects the StartApp SDK to the mediation framework: prepareSettings reads the app ID, and
 * initMain checks it, sets test ads from demo mode, runs call() on the main thread to start the
 * SDK and apply consent, and turns off the splash and automatic interstitial ads. Fullscreen
 * agents create a new StartAppAd on each request and load it on the main thread. Banner agents
 * build a new BannerStandard the same way. Both map SDK listener callbacks onto mediation events
 * and treat an error message ending in "[204]" as no fill.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.startapp.sdk.ads.banner.BannerListener
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.Ad
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import com.startapp.sdk.adsbase.VideoListener
import com.startapp.sdk.adsbase.adlisteners.AdDisplayListener
import com.startapp.sdk.adsbase.adlisteners.AdEventListener
import com.startapp.sdk.adsbase.model.AdPreferences

import android.view.View

import java.util.concurrent.Callable

/**
 * Mediation provider for the StartApp network.
 */
internal class StartAppAdapter : MediationProvider, AdsSettings.OptionsListener, Callable<Unit> {

    /**
     * Filled once by prepareSettings; initMain reports failure while it is empty.
     */
    private var appId = ""

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App id is empty")
            return
        }
        StartAppSDK.setTestAdsEnabled(wrapper.manager.isDemoAdMode)
        // Runs call() below on the main thread and waits, with a limit of 30L, so SDK init
        // precedes the listener and ad settings that follow.
        CallHandler.awaitMain(30L, this)
        wrapper.settings.optionChangedEvent.add(this)
        StartAppAd.disableSplash() // disable splash ad
        StartAppAd.disableAutoInterstitial() // disable fullscreen auto ad
        // Completion is signalled with onInitializeDelayed rather than onInitialized(true).
        wrapper.onInitializeDelayed()
    }

    private var wrapper: MediationWrapper? = null

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return StartAppBannerAgent()
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Interstitials use AUTOMATIC mode; neither fullscreen agent sets a placement.
        return StartAppFullscreenAgent(StartAppAd.AdMode.AUTOMATIC, null)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return StartAppFullscreenAgent(StartAppAd.AdMode.REWARDED_VIDEO, null)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (appId.isEmpty()) {
            // Only the first call reads the key; a missing key gives the non-empty default.
            appId = info.getString("aplicationID", "ApplicationId")
        }
    }

    override fun getVersionAndVerify(): String {
        // Reflection throws if the StartApp SDK class or method is absent.
        return Class.forName("com.startapp.sdk.adsbase.StartAppSDK")
            .getMethod("getVersion").invoke(null) as String
    }

    override fun onNativeDebugChanged(debug: Boolean) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onConsentChanged(consent: Boolean) {
        // With no activity instance, a null context is passed on.
        val context = CASWeakActivity.instance?.context
        StartAppSDK.setUserConsent(
            context, "pas",
            System.currentTimeMillis(), consent
        )
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun call() {
        val activity = CASWeakActivity.get()
        StartAppSDK.init(activity, appId, false)
        // Consent defaults to false without wrapper or settings, and is applied through both calls
        // below with the current time as its timestamp.
        val consent = wrapper?.settings?.consent ?: false
        // setup GDPR
        StartAppAd.enableConsent(activity, consent)
        StartAppSDK.setUserConsent(
            activity, "pas",
            System.currentTimeMillis(), consent
        )
    }

    private class StartAppFullscreenAgent(
        val mode: StartAppAd.AdMode,
        val placement: String?
    ) : MediationAgent(),
        AdEventListener, AdDisplayListener, VideoListener, Callable<Unit> {

        private var ad: StartAppAd? = null

        override val network: AdNetwork
            get() = AdNetwork.StartApp

        override val versionInfo: String
            get() = StartAppSDK.getVersion()

        /**
         * The null check skips the main-thread readiness query before any request has created an
         * ad.
         */
        override fun isAdReady(): Boolean =
            ad != null && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return ad?.isReady ?: false
        }

        override fun requestAd(): String? {
            // Each request replaces the previous ad; the !! throws if no activity instance exists.
            // Only rewarded video gets the video listener, so onVideoCompleted fires only there.
            val ad = StartAppAd(CASWeakActivity.instance!!.context)
            if (mode == StartAppAd.AdMode.REWARDED_VIDEO) {
                ad.setVideoListener(this)
            }
            this.ad = ad
            // Loading runs in call() on the main thread; the result arrives through onReceiveAd or
            // onFailedToReceiveAd.
            CallHandler.awaitMain(30L, this)
            return null
        }

        override fun call() {
            val adPreferences = AdPreferences()
            if (isDemo) {
                adPreferences.setTestMode(true)
            }
            if (adSettings.mutedAdSounds) {
                adPreferences.muteVideo()
            }
            ad!!.loadAd(mode, adPreferences, this)
        }

        override fun showAd() {
            ad!!.showAd(placement, this)
        }

        override fun onReceiveAd(ad: Ad?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(ad: Ad?) {
            // A message ending in "[204]" becomes "No Fill"; other messages pass through, and a
            // null ad gives a null message.
            if (ad != null && ad.errorMessage?.endsWith("[204]") == true) { // [NO_FILL]
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(ad?.errorMessage)
            }
        }

        override fun adHidden(ad: Ad?) {
            onAdClosed()
        }

        override fun adDisplayed(ad: Ad?) {
            onAdShown()
        }

        override fun adClicked(ad: Ad?) {
            onAdClicked()
        }

        override fun adNotDisplayed(ad: Ad?) {
            // Reports the failure with a fallback message when the ad or its message is null.
            showFailed(ad?.errorMessage ?: "Unknown error", -1L)
        }

        override fun onVideoCompleted() {
            onAdCompleted()
        }
    }

    private class StartAppBannerAgent : MediationBannerAgent(true), BannerListener,
        Callable<BannerStandard> {

        override val network: AdNetwork
            get() = AdNetwork.StartApp

        override val versionInfo: String
            get() = StartAppSDK.getVersion()

        override var view: BannerStandard? = null

        override fun requestAd(): String? {
            // A ready banner is reported at once without building a new view.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            loadedSize = size
            // The new view loads at the requested width and height and stays hidden until showAd.
            view = CallHandler.awaitMain(30L, this).also {
                it.setBannerListener(this)
                it.loadAd(size.width, size.height)
                it.hideBanner()
            }
            return super.requestAd()
        }

        override fun call(): BannerStandard {
            // Detaches and clears the previous banner first, so each request fully replaces it.
            detachView()
            view = null
            val adPreferences = AdPreferences()
            if (isDemo) {
                adPreferences.setTestMode(true)
            }
            return BannerStandard(CASWeakActivity.get(), false, adPreferences)
        }

        override fun showAd() {
            super.showAd()
            // showBanner is posted to the view's queue; the view?. read inside skips showing if
            // disposeAd cleared the field first.
            view!!.post {
                view?.showBanner()
            }
        }

        override fun hideAd() {
            view?.hideBanner()
            super.hideAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun onReceiveAd(banner: View?) {
            onAdLoaded()
        }

        override fun onFailedToReceiveAd(banner: View?) {
            // The error message is read from the stored view, not from the callback's banner
            // argument.
            view?.hideBanner()
            if (view?.errorMessage?.endsWith("[204]") == true) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(view?.errorMessage)
            }
        }

        override fun onClick(banner: View?) {
            onAdClicked()
        }

        override fun onImpression(banner: View?) {}
    }
}
