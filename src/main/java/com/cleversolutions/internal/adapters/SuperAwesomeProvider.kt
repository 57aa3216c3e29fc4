/*
 * Connects the SuperAwesome SDK to the mediation framework. The provider starts the SDK, builds
 * banner and fullscreen agents from MediationInfo settings, and receives interstitial and video
 * callbacks. Those callbacks come through listeners set on the SAInterstitialAd and SAVideoAd
 * classes, so the provider keeps maps from placement id to agent and passes each event to the
 * matching agents. Banners instead listen on their own SABannerAd view and keep only events for
 * their own placement. Fullscreen events reach agents through onEvent once initMain has registered
 * the provider as listener.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import java.lang.reflect.InvocationTargetException
import tv.superawesome.lib.sautils.SAUtils
import tv.superawesome.sdk.publisher.AwesomeAds
import tv.superawesome.sdk.publisher.SABannerAd
import tv.superawesome.sdk.publisher.SAEvent
import tv.superawesome.sdk.publisher.SAInterface
import tv.superawesome.sdk.publisher.SAInterstitialAd
import tv.superawesome.sdk.publisher.SAVersion
import tv.superawesome.sdk.publisher.SAVideoAd

class SuperAwesomeProvider : MediationProvider, SAInterface {

    /**
     * Keyed by placement id, so a later agent created with the same id replaces the earlier one in
     * its map. The two maps are separate, so an id present in both has each event dispatched to
     * both agents.
     */
    private val interstitialAgents = LinkedHashMap<Int, SuperAwesomeFullscreenAgent>()
    private val rewardedAgents = LinkedHashMap<Int, SuperAwesomeFullscreenAgent>()

    override fun isEarlyInit(): Boolean = false

    override fun initMain(wrapper: MediationWrapper) {
        val application = CASWeakActivity.get().application
        // Listeners are set on the SDK classes rather than per agent, which is why onEvent has to
        // route by placement id.
        SAInterstitialAd.setListener(this)
        SAVideoAd.setListener(this)
        AwesomeAds.init(application, wrapper.settings.debugMode)
        wrapper.onInitializeDelayed()
    }

    // Looked up by reflection so a missing SDK fails here
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    override fun getVersionAndVerify(): String =
        Class.forName("tv.superawesome.sdk.publisher.SAVersion").getMethod("getSDKVersion").invoke(null) as String

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        info.setLoadingModeDefault(LoadingNetMode.Default)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        return SuperAwesomeBanner(info.getInt("banner_Id", 30471), info.isDemo)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val videoAd = try {
            // Any positive value selects a video interstitial, and the default of 1 means video
            // unless the setting is zero or less. If reading the setting throws, it falls back to
            // a non-video interstitial.
            info.getInt("isInterVideo", 1) > 0
        } catch (ignored: Throwable) {
            false
        }
        return createAgent(info.getInt("inter_Id", 42397), videoAd, false, info.isDemo)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Rewarded agents are always video-based; the close button is disabled for them at show
        // time.
        return createAgent(info.getInt("reward_Id", 30479), true, true, info.isDemo)
    }

    private fun createAgent(id: Int, video: Boolean, isRewarded: Boolean, test: Boolean): SuperAwesomeFullscreenAgent{
        val agent = SuperAwesomeFullscreenAgent(id, video, isRewarded)
        if (isRewarded) rewardedAgents[id] = agent else interstitialAgents[id] = agent

        // Test mode is switched on through a call on the SDK class, not on this agent's placement.
        if (test) {
            if (video) SAVideoAd.enableTestMode()
            else SAInterstitialAd.enableTestMode()
        }
        return agent
    }

    override fun onEvent(placement: Int, event: SAEvent?) {
        // Both maps are checked, so one event can reach an interstitial and a rewarded agent
        // sharing the placement id.
        interstitialAgents[placement]?.let { dispatchEvent(it, event) }
        rewardedAgents[placement]?.let { dispatchEvent(it, event) }
    }

    private fun dispatchEvent(agent: SuperAwesomeFullscreenAgent, event: SAEvent?) {
        // A null event is ignored.
        if (event != null) when (event) {
            SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> agent.onAdLoaded()
            SAEvent.adEmpty -> agent.onAdFailedToLoad("No Fill")
            SAEvent.adFailedToLoad -> agent.onAdFailedToLoad("Load failed")

            // Show-stage events are ignored unless this agent's showAd has run, because isShown is
            // set only there.
            SAEvent.adShown -> if (agent.isShown) agent.onAdShown()
            SAEvent.adClicked -> if (agent.isShown) agent.onAdClicked()

            // Not gated on isShown; completeRewarded does nothing for non-rewarded agents.
            SAEvent.adEnded -> agent.completeRewarded()
            SAEvent.adFailedToShow -> if (agent.isShown) agent.showFailed("Fail to show", -1L)

            SAEvent.adClosed -> if (agent.isShown) agent.onAdClosed()
            else -> {}
        }
    }

    /**
     * Banner agent that owns one SABannerAd view at a time and receives that view's events
     * directly.
     */
    private class SuperAwesomeBanner(
        private val placementId: Int,
        private val testMode: Boolean) : MediationBannerAgent(true), SAInterface {

        override var view: SABannerAd? = null
        /**
         * Set when requestAd builds a new view and cleared after its first play, so showing the
         * same view again does not call play a second time.
         */
        private var playPending = false
        /**
         * Drawn once per agent and applied to every view it creates.
         */
        private val adId = SAUtils.randomNumberBetween(1000000, 1500000)

        fun isTestMode() = testMode
        fun getPlacementId() = placementId

        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override val network: AdNetwork get() = AdNetwork.SuperAwesome

        override val versionInfo: String get() = SAVersion.getSDKVersion()

        /**
         * Requires both the base readiness and an ad available in the current view; with no view
         * it is false.
         */
        override fun isAdReady(): Boolean = super.isAdReady() && view?.hasAdAvailable() == true

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is SABannerAd) target.close()
        }

        override fun onEvent(placement: Int, event: SAEvent?) {
            // Events for other placements are dropped.
            if (placementId != placement) return
            if (event != null) when (event) {
                SAEvent.adLoaded, SAEvent.adAlreadyLoaded -> {
                    onAdLoaded()
                    return
                }
                SAEvent.adEmpty -> {
                    onAdFailedToLoad("No Fill")
                    return
                }
                SAEvent.adFailedToLoad -> {
                    onAdFailedToLoad("Load failed")
                    return
                }
                SAEvent.adFailedToShow -> {
                    showFailed("Fail to show", 4000L)
                    return
                }
                SAEvent.adClicked -> {
                    onAdClicked()
                    return
                }
                else -> {}
            }
            // Events without a case, such as adShown, adClosed or a null event, fall through to
            // this log.
            log("Unknown event: $event")
        }

        override fun requestAd(): String? {
            // loadedSize is recorded even when the existing view is reused.
            loadedSize = size
            // A view that already holds an ad is reported as loaded without building a new one.
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            // The previous view is destroyed before it is replaced.
            destroyMainThread(view)

            val bannerView = SABannerAd(CASWeakActivity.get())
            bannerView.setId(adId)
            bannerView.setListener(this)
            bannerView.setTestMode(testMode)
            bannerView.setColorTransparent()
            bannerView.load(placementId)
            view = bannerView
            playPending = true
            return super.requestAd()
        }

        override fun showAd() {
            super.showAd()
            if (playPending) {
                // playPending becomes true in requestAd right after view is assigned.
                view!!.play(CASWeakActivity.get())
                playPending = false
            }
        }
    }

    private class SuperAwesomeFullscreenAgent(
        private val placementId: Int,
        private val video: Boolean,
        private val rewarded: Boolean
    ) : MediationAgent() {

        /**
         * Set in showAd and cleared in onAdClosed; dispatchEvent uses it to gate show-stage
         * events.
         */
        var isShown = false

        override val network get() = AdNetwork.SuperAwesome
        override val versionInfo: String get() = SAVersion.getSDKVersion()
        override fun isAdReady(): Boolean = if (video) {
            SAVideoAd.hasAdAvailable(placementId)
        } else SAInterstitialAd.hasAdAvailable(placementId)

        override fun onAdClosed() {
            super.onAdClosed()
            isShown = false
        }

        override fun requestAd(): String? {
            // A ready placement is reported at once; otherwise the load result arrives later
            // through the provider's onEvent.
            if (isAdReady()) {
                onAdLoaded()
            } else if (video) {
                SAVideoAd.load(placementId, CASWeakActivity.get())
            } else {
                SAInterstitialAd.load(placementId, CASWeakActivity.get())
            }
            return null
        }

        override fun showAd() {
            isShown = true
            if (video) {
                // The close button setting is made on the SDK class, so it is set again before
                // every video play.
                if (rewarded) SAVideoAd.disableCloseButton()
                else SAVideoAd.enableCloseButton()
                SAVideoAd.play(placementId, CASWeakActivity.get())
            } else {
                SAInterstitialAd.play(placementId, CASWeakActivity.get())
            }
        }

        /**
         * Invoked on adEnded; only rewarded agents report completion.
         */
        fun completeRewarded() {
            if (rewarded) onAdCompleted()
        }

        fun isRewarded() = rewarded
        fun getPlacementId() = placementId
        fun isVideo() = video

    }

}
