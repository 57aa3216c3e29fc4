/*
 * Adapts the InMobi SDK to the mediation framework. The provider reads an account ID from
 * mediation settings, passes the debug, mute, child-tagging and consent settings to the SDK, and
 * starts it, reporting the result through the stored wrapper when the SDK calls back. It builds a
 * banner agent, and it builds interstitial-style agents for both interstitial and rewarded slots,
 * each keyed by a placement ID from settings with a built-in default. The agents create InMobi
 * views and run their loads on the main thread through CallHandler. Listener classes turn SDK
 * events into agent callbacks, and all load failures go through the provider's shared status
 * mapping. prepareSettings must run before initMain, because initMain reports failure when no
 * account ID is set.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiBanner
import com.inmobi.ads.InMobiInterstitial
import com.inmobi.ads.listeners.BannerAdEventListener
import com.inmobi.ads.listeners.InterstitialAdEventListener
import com.inmobi.sdk.InMobiSdk
import com.inmobi.sdk.SdkInitializationListener
import java.util.concurrent.Callable
import org.json.JSONObject

class InMobiProvider : MediationProvider, AdsSettings.OptionsListener,
    AdsSettings.FilterListener, SdkInitializationListener {
    /**
     * Stays empty until prepareSettings runs; once set, later prepareSettings calls never
     * overwrite it.
     */
    private var accountID = ""
    /**
     * Kept so the asynchronous onInitializationComplete callback can report back; it stays null
     * until initMain runs.
     */
    private var wrapper: MediationWrapper? = null

    // Looked up by reflection so that a missing SDK is detected
    override fun getVersionAndVerify(): String {
        return Class.forName("com.inmobi.sdk.InMobiSdk").getMethod("getVersion").invoke(null) as String
    }

    override fun isEarlyInit(): Boolean = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Only a call made while the ID is still empty has any effect; the second argument is used
        // when info lacks the key.
        if (accountID.isEmpty()) accountID = info.getString("AccountID", "3827b83fea2a45f68676baecd1cec7a1")
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        // Reports failure right away, without registering listeners or starting the SDK; the
        // wrapper was already stored on the line above.
        if (accountID.isEmpty()) return wrapper.onInitialized(false, "Empty account ID")
        // Registers for later option and filter changes, then applies the current values at once
        // so the SDK starts in step with the settings.
        wrapper.settings.optionChangedEvent.add(this)
        onNativeDebugChanged(wrapper.settings.debugMode)
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
        wrapper.settings.filterChangedEvent.add(this)
        onTaggedForChildrenChanged(wrapper.settings.isTaggedForChildren)
        // The SDK reports completion to onInitializationComplete on this object;
        // CASWeakActivity.instance must be non-null here, or the !! throws.
        InMobiSdk.init(CASWeakActivity.instance!!.context, accountID, buildConsentJson(wrapper.settings.consent), this)
    }

    /**
     * Used both at init and on consent changes, so both paths send the same keys; gdpr is always
     * "1", and only the consent boolean varies.
     */
    private fun buildConsentJson(consent: Boolean): JSONObject {
        val json = JSONObject()
        json.put("gdpr_consent_available", consent)
        json.put("gdpr", "1")
        return json
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return InMobiBannerAgent(info.getLong("banner_PlacementID",
            1577468841783L), this)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(info.getLong("inter_PlacementID",
            1576410358991L), this)
    }

    /**
     * Rewarded slots reuse the interstitial agent; the reward arrives through onRewardsUnlocked.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        return InMobiInterstitialAgent(info.getLong("reward_PlacementID",
            1577998275231L), this)
    }

    override fun onNativeDebugChanged(enable: Boolean) {
        InMobiSdk.setLogLevel(if (enable) InMobiSdk.LogLevel.DEBUG else InMobiSdk.LogLevel.NONE)
    }

    override fun onConsentChanged(isConsent: Boolean) {
        InMobiSdk.updateGDPRConsent(buildConsentJson(isConsent))
    }

    override fun onRatingFilterChanged(maxAdContentRating: ContentRating) {
    }

    override fun onMuteAdSoundsChanged(mute: Boolean) {
        InMobiSdk.setApplicationMuted(mute)
    }

    override fun onTaggedForChildrenChanged(isTagged: Boolean) {
        // Only true changes the SDK demographics; a later false leaves values that were set
        // earlier unchanged.
        if (isTagged) {
            InMobiSdk.setAge(12)
            InMobiSdk.setAgeGroup(InMobiSdk.AgeGroup.BELOW_18)
            InMobiSdk.setEducation(InMobiSdk.Education.HIGH_SCHOOL_OR_LESS)
        }
    }

    override fun onInitializationComplete(error: Error?) {
        // A null error counts as success; otherwise the error's message is passed, or an empty
        // string if it has none.
        wrapper?.onInitialized(error == null, error?.localizedMessage ?: "")
    }

    fun reportLoadStatus(agent: MediationAgent, status: InMobiAdRequestStatus?) {
        // A null status, or one with a null code, fails with the status message, which is itself
        // null when status is null.
        val code = status?.statusCode ?: return agent.onAdFailedToLoad(status?.message)
        when (code) {
            InMobiAdRequestStatus.StatusCode.NO_FILL -> {
                agent.onAdFailedToLoad("No Fill")
            }
            InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST -> {
                // Unlike NO_FILL, these transient codes pass a numeric second argument to
                // onAdFailedToLoad: 5 here and for GDPR, 10 for timeouts.
                agent.onAdFailedToLoad("The Ad Request cannot be done so frequently", 5f)
            }
            InMobiAdRequestStatus.StatusCode.GDPR_COMPLIANCE_ENFORCED -> {
                agent.onAdFailedToLoad("Is not GDPR compliant", 5f)
            }
            InMobiAdRequestStatus.StatusCode.REPETITIVE_LOAD -> {
                // REPETITIVE_LOAD is reported as success, not failure.
                agent.onAdLoaded() // Ad already loaded
            }
            InMobiAdRequestStatus.StatusCode.REQUEST_TIMED_OUT -> {
                agent.onAdFailedToLoad("Poor internet connection", 10f)
            }
            else -> {
                agent.onAdFailedToLoad(status?.message)
            }
        }
    }

    private class InMobiBannerAgent(val placementId: Long, provider: InMobiProvider) :
        MediationBannerAgent(false), Callable<Unit> {
        override val versionInfo: String
            get() = InMobiSdk.getVersion()

        override val network
            get() = AdNetwork.InMobi

        override var view: InMobiBanner? = null
        private val listener = BannerListener(this, provider)

        override fun requestAd(): String? {
            // Smart banners are rejected with an error string before any view work is done.
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            loadedSize = size
            // A banner that is already ready reports loaded with no new SDK request.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // Has call() create or reload the banner on the main thread before the base request
            // logic runs.
            CallHandler.awaitMain(30L, this) // MainThread call
            return super.requestAd()
        }

        override fun call() { // MainThread call
            val activity = CASWeakActivity.get()
            var banner = view
            // The banner is created and set up only once; the refresh interval, listener and
            // animation are not applied again on reuse.
            if (banner == null) {
                banner = InMobiBanner(activity, placementId)
                view = banner
                banner.setRefreshInterval(adSettings.bannerRefreshInterval)
                banner.setListener(listener)
                banner.setAnimationType(InMobiBanner.AnimationType.ANIMATION_OFF)
            }
            // Demo mode always uses 320x50; otherwise the requested size is applied again on every
            // load, since size can change between requests.
            if (isDemo) banner.setBannerSize(320, 50)
            else banner.setBannerSize(size.width, size.height)
            banner.load(activity)
        }

        override fun showAd() {
            // Resumes the InMobi view before the base show logic runs; hideAd pauses it in the
            // same order.
            view?.resume()
            super.showAd()
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        override fun onDestroyMainThread(source: Any) {
            super.onDestroyMainThread(source)
            // Only an InMobiBanner source is destroyed here; other sources get only the base
            // handling.
            if (source is InMobiBanner) source.destroy()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Passes the current view for main-thread destruction before the field is cleared, so
            // the old banner is the one destroyed.
            destroyMainThread(view)
            view = null
        }
    }

    private class BannerListener(private val agent: InMobiBannerAgent, private val provider: InMobiProvider) : BannerAdEventListener() {
        override fun onAdLoadSucceeded(banner: InMobiBanner?) {
            agent.onAdLoaded()
        }

        override fun onAdLoadFailed(banner: InMobiBanner?, status: InMobiAdRequestStatus?) {
            provider.reportLoadStatus(agent, status)
        }

        override fun onAdClicked(banner: InMobiBanner?, params: MutableMap<Any, Any>?) {
            agent.onAdClicked()
        }
    }

    private class InMobiInterstitialAgent(val placementId: Long, provider: InMobiProvider) :
        MediationAgent(), Callable<Unit> {
        override val versionInfo: String
            get() = InMobiSdk.getVersion()

        override val network
            get() = AdNetwork.InMobi

        var view: InMobiInterstitial? = null
        private val listener = InterstitialListener(this, provider)

        /**
         * Needs a created view and a passing main-thread readiness check, which in turn asks the
         * SDK's isReady.
         */
        override fun isAdReady(): Boolean = view != null && checkAdReadyMainThread()

        override val isAdCached: Boolean
            get() = view != null && super.isAdCached

        override fun requestAd(): String? {
            if (view == null) {
                // The view is built on the calling thread, and only load() is moved to the main
                // thread.
                view = InMobiInterstitial(CASWeakActivity.get(), placementId, listener)
            }
            CallHandler.awaitMain(30L, this)
            // Always returns null; the load result comes later through InterstitialListener.
            return null
        }

        override fun call() { // MainThread call
            // Relies on requestAd having set view before this call was scheduled.
            view!!.load()
        }

        override fun isAdReadyMainThread(): Boolean {
            return view?.isReady ?: false
        }

        override fun showAd() {
            // Assumes requestAd has already created the view; without one, the !! throws.
            view!!.show()
        }
    }

    private class InterstitialListener(private val agent: InMobiInterstitialAgent, private val provider: InMobiProvider) : InterstitialAdEventListener() {
        override fun onAdDisplayFailed(interstitial: InMobiInterstitial?) {
            agent.showFailed("Show failed callback", -1L)
        }

        override fun onAdLoadFailed(interstitial: InMobiInterstitial?, status: InMobiAdRequestStatus?) {
            provider.reportLoadStatus(agent, status)
        }

        override fun onAdLoadSucceeded(interstitial: InMobiInterstitial?) {
            agent.onAdLoaded()
        }

        override fun onAdDisplayed(interstitial: InMobiInterstitial?) {
            agent.onAdShown()
        }

        override fun onAdClicked(interstitial: InMobiInterstitial?, params: Map<Any, Any>?) {
            agent.onAdClicked()
        }

        override fun onAdDismissed(interstitial: InMobiInterstitial?) {
            agent.onAdClosed()
        }

        override fun onRewardsUnlocked(interstitial: InMobiInterstitial?, rewards: Map<Any, Any>?) {
            // A reward unlock maps to completion, which is how rewarded placements report that the
            // user earned the reward.
            agent.onAdCompleted()
        }
    }

}
