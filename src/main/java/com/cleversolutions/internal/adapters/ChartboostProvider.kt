/*
 * Connects the Chartboost SDK to a mediation layer. prepareSettings stores the app credentials,
 * and initMain then starts the SDK and registers this object as the SDK-wide delegate and as the
 * options listener. Interstitial and rewarded agents are kept in maps keyed by location, so each
 * delegate callback goes to the one agent registered for that location. Banners skip the delegate:
 * each BannerAgent builds its own ChartboostBanner and listens to it directly. Auto-caching is
 * turned off, so ads load only when an agent asks for them.
 */
package com.cleversolutions.internal.adapters

import android.os.Build
import android.view.Gravity
import android.widget.FrameLayout
import com.chartboost.sdk.Banner.BannerSize
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.chartboost.sdk.ChartboostBannerListener
import com.chartboost.sdk.ChartboostDelegate
import com.chartboost.sdk.Events.ChartboostCacheError
import com.chartboost.sdk.Events.ChartboostCacheEvent
import com.chartboost.sdk.Events.ChartboostClickError
import com.chartboost.sdk.Events.ChartboostClickEvent
import com.chartboost.sdk.Events.ChartboostShowError
import com.chartboost.sdk.Events.ChartboostShowEvent
import com.chartboost.sdk.Libraries.CBLogging
import com.chartboost.sdk.Model.CBError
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
import java.util.LinkedHashMap
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean

class ChartboostProvider : ChartboostDelegate(),
        MediationProvider, AdsSettings.OptionsListener {

    private var mediationWrapper: MediationWrapper? = null
    /**
     * Only one agent per location is allowed. A callback for a location with no agent is dropped
     * by the safe call.
     */
    private val interstitialAgents = LinkedHashMap<String?, InterstitialAgent>()
    private val rewardedAgents = LinkedHashMap<String?, RewardedAgent>()
    /**
     * These stay empty until prepareSettings fills them, and initMain treats either one being
     * empty as missing credentials.
     */
    private var appId: String = ""
    private var appSignature: String = ""

    // Falls back to "Default" when the key is missing or unreadable
    private fun readInfoString(info: MediationInfo, key: String): String {
        // Any exception from getString is swallowed, so even unreadable info still yields a usable
        // location name.
        var value = "Default"
        try {
            value = info.getString(key, "Default")
        } catch (e: Throwable) {
        }
        return value
    }

    override fun didCacheInterstitial(location: String?) {
        interstitialAgents[location]?.onAdLoaded()
    }

    override fun didCacheRewardedVideo(location: String?) {
        rewardedAgents[location]?.onAdLoaded()
    }

    override fun didClickInterstitial(location: String?) {
        interstitialAgents[location]?.onAdClicked()
    }

    override fun didClickRewardedVideo(location: String?) {
        rewardedAgents[location]?.onAdClicked()
    }

    override fun didCloseInterstitial(location: String?) {
        interstitialAgents[location]?.onAdClosed()
    }

    override fun didCloseRewardedVideo(location: String?) {
        rewardedAgents[location]?.onAdClosed()
    }

    /**
     * Completion of an interstitial is not forwarded. Closing is reported through
     * didCloseInterstitial and didDismissInterstitial.
     */
    override fun didCompleteInterstitial(location: String?) {
    }

    override fun didCompleteRewardedVideo(location: String?, reward: Int) {
        rewardedAgents[location]?.onAdCompleted()
    }

    /**
     * Both the dismiss callback and the close callback end up in onAdClosed on the agent.
     */
    override fun didDismissInterstitial(location: String?) {
        interstitialAgents[location]?.onAdClosed()
    }

    override fun didDismissRewardedVideo(location: String?) {
        rewardedAgents[location]?.onAdClosed()
    }

    override fun didDisplayInterstitial(location: String?) {
        interstitialAgents[location]?.onAdShown()
    }

    override fun didDisplayRewardedVideo(location: String?) {
        rewardedAgents[location]?.onAdShown()
    }

    /**
     * NO_AD_FOUND becomes "No Fill". Any other error passes its enum name, or null when no error
     * object is given.
     */
    override fun didFailToLoadInterstitial(location: String?,
                                           error: CBError.CBImpressionError?) {
        interstitialAgents[location]?.onAdFailedToLoad(
                if (error == CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name)
    }

    override fun didFailToLoadRewardedVideo(location: String?,
                                            error: CBError.CBImpressionError?) {
        rewardedAgents[location]?.onAdFailedToLoad(
                if (error == CBError.CBImpressionError.NO_AD_FOUND) "No Fill" else error?.name)
    }

    /**
     * Auto-caching is switched off again once the SDK is ready, before the wrapper hears that
     * initialization finished.
     */
    override fun didInitialize() {
        Chartboost.setAutoCacheAds(false)
        mediationWrapper?.onInitializeDelayed()
    }

    override fun willDisplayInterstitial(location: String?) {
    }

    override fun willDisplayVideo(location: String?) {
    }

    override fun getVersionAndVerify(): String {
        // The version is looked up by reflection, so a missing Chartboost class surfaces here as
        // an exception rather than as a linkage error later.
        return Class.forName("com.chartboost.sdk.Chartboost")
                .getMethod("getSDKVersion")
                .invoke(null) as String
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return BannerAgent(readInfoString(info, "BannerLoc"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val location = readInfoString(info, "InterLoc")
        // A second agent for the same location would share, and take over, the callbacks, so the
        // duplicate is rejected by throwing.
        if (interstitialAgents.containsKey(location))
            throw Exception("Location $location already exist")
        return InterstitialAgent(location).also { interstitialAgents[location] = it }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val location = readInfoString(info, "RewardedLoc")
        if (rewardedAgents.containsKey(location))
            throw Exception("Location $location already exist")
        return RewardedAgent(location).also { rewardedAgents[location] = it }
    }

    override fun isEarlyInit(): Boolean {
        return true
    }

    override fun onConsentChanged(consent: Boolean) {
        // This needs a live CASWeakActivity instance; if there is none, the !! throws a
        // NullPointerException.
        Chartboost.setPIDataUseConsent(CASWeakActivity.instance!!.context, if (consent)
            Chartboost.CBPIDataUseConsent.YES_BEHAVIORAL
        else Chartboost.CBPIDataUseConsent.NO_BEHAVIORAL)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        Chartboost.setLoggingLevel(if (debug) CBLogging.Level.ALL else CBLogging.Level.NONE)
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Both values are re-read while either one is empty. Missing keys give placeholder
        // strings, which are non-empty and so pass the check in initMain.
        if (appId.isEmpty() || appSignature.isEmpty()) {
            appId = info.getString("AppID", "YOUR_CHARTBOOST_APP_ID")
            appSignature = info.getString("AppSignature", "YOUR_CHARTBOOST_APP_SIGNATURE")
        }
    }

    override fun initMain(wrapper: MediationWrapper) {
        // Below API 21 the method reports failure before it keeps the wrapper, so didInitialize
        // will not reach it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            wrapper.onInitialized(false, "Not supported below LOLLIPOP")
            return
        }
        mediationWrapper = wrapper
        if (appId.isEmpty() || appSignature.isEmpty()) {
            wrapper.onInitialized(false, "App ID not found")
            return
        }
        // Registering here lets later consent and debug changes reach onConsentChanged and
        // onNativeDebugChanged. The current consent is applied before the SDK starts.
        wrapper.settings.optionChangedEvent.add(this)
        onConsentChanged(wrapper.settings.consent)
        Chartboost.startWithAppId(CASWeakActivity.instance!!.context, appId, appSignature)
        Chartboost.setDelegate(this)
        Chartboost.setMediation(Chartboost.CBMediation.CBMediationOther,
                Chartboost.getSDKVersion(), "1.3.5")
        Chartboost.setAutoCacheAds(false)
        onNativeDebugChanged(wrapper.settings.debugMode)
        val pluginName = wrapper.settings.pluginPlatformName
        // The framework is reported only for Unity, and only when a plugin version is known.
        if (pluginName != null) {
            val pluginVersion = wrapper.settings.pluginPlatformVersion
            if (pluginVersion != null && pluginName == "Unity") {
                Chartboost.setFramework(Chartboost.CBFramework.CBFrameworkUnity, pluginVersion)
            }
        }
    }

    private class InterstitialAgent(val location: String) : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.Chartboost

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        /**
         * The real SDK query lives in isAdReadyMainThread; this method goes through the base
         * class's checkAdReadyMainThread.
         */
        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasInterstitial(location)
        }

        /**
         * An ad already cached for this location is reported at once. Otherwise caching starts,
         * and the result comes back through the provider's didCacheInterstitial or
         * didFailToLoadInterstitial for the same location.
         */
        override fun requestAd(): String? {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                Chartboost.cacheInterstitial(location)
            }
            return null
        }

        override fun showAd() {
            Chartboost.showInterstitial(location)
        }
    }

    private class RewardedAgent(val location: String) : MediationAgent() {

        override val network: AdNetwork
            get() = AdNetwork.Chartboost

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        override fun isAdReady(): Boolean {
            return checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return Chartboost.hasRewardedVideo(location)
        }

        /**
         * Works like the interstitial request; when playback finishes, didCompleteRewardedVideo
         * calls onAdCompleted on this agent.
         */
        override fun requestAd(): String? {
            if (isAdReady()) {
                onAdLoaded()
            } else {
                Chartboost.cacheRewardedVideo(location)
            }
            return null
        }

        override fun showAd() {
            Chartboost.showRewardedVideo(location)
        }
    }

    /**
     * The FrameLayout view is a fixed container. Each fresh request builds a new ChartboostBanner
     * inside it through call() and waits for that banner's own cache callback.
     */
    private class BannerAgent(val location: String) : MediationBannerAgent(true),
            Callable<ChartboostBanner>, ChartboostBannerListener {

        private var banner: ChartboostBanner? = null
        override val view: FrameLayout = FrameLayout(CASWeakActivity.instance!!.context)
        /**
         * This is false while the current banner's first cache result is still pending. It is set
         * by onAdCached and cleared on destroy.
         */
        private val cacheRequested = AtomicBoolean()
        /**
         * This is set on load and cleared by showAd, so banner.show() runs once for each loaded
         * ad.
         */
        private var adLoaded: Boolean = false

        override val network: AdNetwork
            get() = AdNetwork.Chartboost

        override val versionInfo: String
            get() = Chartboost.getSDKVersion()

        override fun requestAd(): String? {
            // SmartBanner is refused. Every other size is recorded as loadedSize, although the SDK
            // banner is always built as STANDARD.
            if (size == AdSize.SmartBanner) return "Not Supported Size"
            loadedSize = size
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // A new banner is built when there is none or when the last one has already answered.
            // An existing banner still waiting for its first cache result gives "No Fill" instead
            // of a second, overlapping banner.
            if (banner == null || cacheRequested.get()) {
                // This agent is passed to CallHandler.awaitMain as the Callable with 30L; call()
                // is the code that builds and caches the banner.
                banner = CallHandler.awaitMain(30L, this)
            } else {
                onAdFailedToLoad("No Fill")
            }
            return super.requestAd()
        }

        override fun disposeAd() {
            // The banner is torn down through destroyMainThread, which leads to
            // onDestroyMainThread detaching it and resetting cacheRequested.
            destroyMainThread(banner)
            banner = null
            super.disposeAd()
        }

        override val isAdCached: Boolean
            get() = banner != null && super.isAdCached

        override fun showAd() {
            super.showAd()
            if (adLoaded) {
                adLoaded = false
                banner!!.show()
            }
        }

        override fun call(): ChartboostBanner {
            // The previous banner is destroyed first, which also clears cacheRequested, so the new
            // banner's first onAdCached is not ignored.
            destroyMainThread(banner)
            val bannerAd = ChartboostBanner(CASWeakActivity.instance!!.context,
                    location, BannerSize.STANDARD, this)
            // With auto-refresh off, fresh content arrives only through a new requestAd.
            bannerAd.setAutomaticallyRefreshesContent(false)
            view.addView(bannerAd, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            })
            bannerAd.cache()
            return bannerAd
        }

        override fun onAdLoaded() {
            adLoaded = true
            super.onAdLoaded()
        }

        override fun onAdCached(event: ChartboostCacheEvent?, error: ChartboostCacheError?) {
            // Only the first cache result per request is reported
            if (cacheRequested.getAndSet(true)) return
            if (error == null) {
                onAdLoaded()
            } else if (error.code == 6) {
                onAdFailedToLoad("No Fill")
            } else {
                onAdFailedToLoad(error.toString())
            }
        }

        override fun onAdShown(event: ChartboostShowEvent?, error: ChartboostShowError?) {
            // A show error with a non-zero code becomes a load failure only while the banner is
            // visible, and the SDK is told not to retry it.
            if (error != null && error.code != 0 && isVisible()) {
                error.shouldRetry = false
                onAdFailedToLoad("Show failed: $error")
            }
        }

        override fun onAdClicked(event: ChartboostClickEvent?, error: ChartboostClickError?) {
            if (error == null) {
                onAdClicked()
            } else {
                // A click error is only logged as a warning and is not counted as a click.
                warning("Click failed: $error")
            }
        }

        override fun onDestroyMainThread(target: Any) {
            if (target is ChartboostBanner) {
                target.detachBanner()
                view.removeView(target)
            }
            // The reset lets the next banner's first cache result through. The base class gets the
            // container view, not the destroyed banner.
            cacheRequested.set(false)
            super.onDestroyMainThread(view)
        }
    }
}
