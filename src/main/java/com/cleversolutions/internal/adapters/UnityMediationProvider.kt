/*
 * Connects the Unity Ads SDK to the mediation framework. The provider reads the game ID in
 * prepareSettings, registers itself as the SDK's global listener in initMain, and creates banner
 * and fullscreen agents for configured placement IDs. Agents put themselves in placementsInUse
 * before loading, and SDK callbacks look them up by placement ID to report a load result and drop
 * the entry. Show callbacks go to currentAgent, which showAd sets just before UnityAds.show. The
 * SDK itself is initialized lazily by ensureInitialized on the first request, which needs initMain
 * to have stored the wrapper first.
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
import com.unity3d.ads.UnityAds
import com.unity3d.ads.UnityAds.FinishState
import com.unity3d.ads.UnityAds.PlacementState
import com.unity3d.ads.UnityAds.UnityAdsError
import com.unity3d.ads.mediation.IUnityAdsExtendedListener
import com.unity3d.ads.metadata.MetaData
import com.unity3d.services.banners.BannerErrorCode
import com.unity3d.services.banners.BannerErrorInfo
import com.unity3d.services.banners.BannerView
import com.unity3d.services.banners.BannerView.IListener
import com.unity3d.services.banners.UnityBannerSize

class UnityMediationProvider : MediationProvider, IUnityAdsExtendedListener,
    AdsSettings.OptionsListener {

    /**
     * Placement ID to the agent whose load is pending; the entry is removed once a result for it
     * is reported, so each placement holds at most one pending agent.
     */
    private val placementsInUse = HashMap<String, MediationAgent>()
    /**
     * Filled once by prepareSettings; if it is still empty, initMain reports failure.
     */
    private var gameId = ""
    private var wrapper: MediationWrapper? = null
    /**
     * Last agent shown; click, start, finish and non-load error callbacks go here because they are
     * not matched to an agent by placement.
     */
    private var currentAgent: UnityFullscreenAgent? = null

    override fun isEarlyInit(): Boolean = false

    /**
     * Resolving UnityAds by reflection makes a missing SDK fail here with ClassNotFoundException.
     */
    override fun getVersionAndVerify(): String {
        val unityClass = Class.forName("com.unity3d.ads.UnityAds")
        return unityClass.getMethod("getVersion").invoke(null) as String
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The second argument is the placement used when the setting is absent.
        return UnityBannerAgent(info.getString("banner_PlacementID", "banner"), this)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("inter_PlacementID", "video"), this)
    }

    /**
     * Reports success without initializing the SDK; UnityAds.initialize runs later in
     * ensureInitialized.
     */
    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper

        if (gameId.isEmpty()) {
            wrapper.onInitialized(false, "Game ID Not Found")
            return
        }

        if (!UnityAds.isSupported()) {
            wrapper.onInitialized(false, "Not supported for API")
            return
        }

        // Subscribing passes later debug-mode changes to onNativeDebugChanged; the direct call
        // applies the current value now.
        wrapper.settings.optionChangedEvent.add(this)
        onNativeDebugChanged(wrapper.settings.debugMode)

        UnityAds.addListener(this)

        wrapper.onInitialized(true)
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return UnityFullscreenAgent(info.getString("reward_PlacementID", "rewardedVideo"), this)
    }

    /**
     * Consent is written as Unity metadata only when an activity is available; otherwise the
     * change is dropped.
     */
    override fun onConsentChanged(consent: Boolean) {
        val activity = CASWeakActivity.instance
        if (activity != null) {
            val meta = MetaData(activity.context)
            meta["gdpr.consent"] = consent
            meta.commit()
        }
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {
        UnityAds.setDebugMode(debug)
    }

    override fun onUnityAdsClick(placementId: String?) {
        currentAgent?.onAdClicked()
    }

    /**
     * Initialization errors fail every pending load, ad blocker and invalid argument errors fail
     * them with 300f as a second argument, and any other error counts as a show failure of
     * currentAgent.
     */
    override fun onUnityAdsError(unityAdsError: UnityAdsError?, message: String?) {
        wrapper?.log("Ads Error: ${unityAdsError?.name}: $message")
        when (unityAdsError) {
            UnityAdsError.NOT_INITIALIZED,
            UnityAdsError.INITIALIZE_FAILED,
            UnityAdsError.INIT_SANITY_CHECK_FAIL -> {
                // The try wraps the whole loop, so an exception from one agent skips the remaining
                // agents, though the map is still cleared after.
                try {
                    placementsInUse.forEach {
                        it.value.onAdFailedToLoad("${unityAdsError.name} $message")
                    }
                } catch (e: Throwable) {
                    wrapper?.warning("onUnityAdsError throw: ${e.localizedMessage}")
                }
                placementsInUse.clear()
            }
            UnityAdsError.AD_BLOCKER_DETECTED,
            UnityAdsError.INVALID_ARGUMENT -> {
                try {
                    placementsInUse.forEach {
                        it.value.onAdFailedToLoad(
                            "${unityAdsError.name} $message",
                            300f
                        )
                    }
                } catch (e: Throwable) {
                    wrapper?.warning("onUnityAdsError throw: ${e.localizedMessage}")
                }
                placementsInUse.clear()
            }
            else -> {
                currentAgent?.showFailed("${unityAdsError?.name} $message", 0L)
            }
        }
    }

    /**
     * Acts only after a show has started; COMPLETED and ERROR map to onAdCompleted and showFailed,
     * and onAdClosed follows for every state, SKIPPED included.
     */
    override fun onUnityAdsFinish(placementId: String?, finishState: FinishState?) {
        wrapper?.log("Ads finish placement: $placementId state: ${finishState?.name}")

        val currentAgent = currentAgent
        if (currentAgent != null) {
            placementId?.let { placementsInUse.remove(it) }

            when (finishState) {
                FinishState.COMPLETED -> {
                    currentAgent.onAdCompleted()
                }
                FinishState.ERROR -> {
                    currentAgent.showFailed("Show Failed", 0L)
                }
                else -> {}
            }

            currentAgent.onAdClosed()
        }
    }

    override fun onUnityAdsPlacementStateChanged(
        placementId: String,
        oldState: PlacementState,
        newState: PlacementState
    ) {
        wrapper?.log(
            "Ads placement '$placementId' State Changed " +
                    "from ${oldState.name} to ${newState.name}"
        )

        // Only NO_FILL and DISABLED end a pending load here; a ready ad is reported by
        // onUnityAdsReady.
        val agent = placementsInUse[placementId]
        if (agent != null) {
            when (newState) {
                PlacementState.NO_FILL -> {
                    agent.onAdFailedToLoad("No Fill")
                    placementsInUse.remove(placementId)
                }
                PlacementState.DISABLED -> {
                    agent.onAdFailedToLoad("Disabled placement", 300f)
                    placementsInUse.remove(placementId)
                }
                else -> {}
            }
        }
    }

    override fun onUnityAdsReady(placementId: String?) {
        wrapper?.log("Ads Ready placement: $placementId")
        val agent = placementId?.let { placementsInUse[it] }
        // Banner agents in the map are skipped; they get their result from the BannerView
        // listener.
        if (agent != null && agent is UnityFullscreenAgent) {
            placementsInUse.remove(placementId)
            agent.onAdLoaded()
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        wrapper?.log("Ads start placement: $placementId")
        currentAgent?.onAdShown()
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Only the first GameID is kept; later calls cannot replace it.
        if (gameId.isEmpty()) {
            gameId = info.getString("GameID", "YOUR_UNITY_GAME_ID")
        }
    }

    private fun loadAd(agent: UnityFullscreenAgent) {
        // A second request for a placement that is still loading fails and also removes the map
        // entry, so later callbacks for the earlier load find no agent.
        if (placementsInUse.containsKey(agent.placementId)) {
            agent.onAdFailedToLoad("An ad is already loading")
            placementsInUse.remove(agent.placementId)
            return
        }

        if (!ensureInitialized(agent))
            return

        // Registered before load so that callbacks arriving during loading can find the agent.
        placementsInUse[agent.placementId] = agent
        UnityAds.load(agent.placementId)
    }

    /**
     * True means initialization was started, not finished, and the caller loads right away. It
     * fails the agent and returns false when the device is unsupported or initMain has not yet
     * stored a wrapper.
     */
    fun ensureInitialized(agent: MediationAgent): Boolean {
        if (UnityAds.isInitialized()) return true

        if (!UnityAds.isSupported()) {
            agent.onAdFailedToLoad(
                "The current device is not supported",
                300f
            )
            return false
        }

        val wrapper = wrapper
        if (wrapper == null) {
            agent.onAdFailedToLoad("CAS wrapper not found")
            return false
        }

        val activity = CASWeakActivity.get()

        wrapper.log("Initialize Unity Ads")
        // The third argument is test mode, taken from the demo ad setting; the fourth enables
        // per-placement loading, which the UnityAds.load call in loadAd relies on.
        UnityAds.initialize(
            activity,
            gameId,
            wrapper.manager.isDemoAdMode,
            true
        )

        return true
    }

    private class UnityBannerAgent(
        val placement: String,
        val provider: UnityMediationProvider
    ) : MediationBannerAgent(true), IListener {
        private var bannerView: BannerView? = null

        override val network: AdNetwork get() {
            return AdNetwork.Unity
        }

        override val versionInfo: String get() {
            return UnityAds.getVersion()
        }

        override val view: BannerView?
            get() = bannerView

        /**
         * Clearing bannerView makes the next requestAd build a fresh view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view?.destroy()
            bannerView = null
        }

        /**
         * Removing the map entry before reporting keeps a finished banner from receiving later
         * provider-wide error callbacks.
         */
        override fun onAdLoaded() {
            provider.placementsInUse.remove(placement)
            super.onAdLoaded()
        }

        /**
         * Returns an error text only for SmartBanner; when ensureInitialized fails it has already
         * reported the failure, so null is returned.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner)
                return "Not supported size"
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            if (!provider.ensureInitialized(this))
                return null

            // A view is built when none exists or the size differs from the last one built; going
            // from 320x50 to 728x90 disposes the old view first.
            if (view == null || size != loadedSize) {
                disposeAd()
                bannerView = BannerView(
                    CASWeakActivity.get(), placement,
                    UnityBannerSize(size.width, size.height)
                )
                loadedSize = size
            }

            val view = view!!

            // Registration lets onUnityAdsError fail this banner along with fullscreen loads.
            provider.placementsInUse[placement] = this
            view.listener = this
            view.load()

            return super.requestAd()
        }

        override fun onBannerClick(view: BannerView?) {
            onAdClicked()
        }

        /**
         * No fill is reported without a second argument, any other error with 120f; either way the
         * placement leaves the map.
         */
        override fun onBannerFailedToLoad(view: BannerView?, info: BannerErrorInfo?) {
            if (info?.errorCode == BannerErrorCode.NO_FILL)
                onAdFailedToLoad("No Fill")
            else
                onAdFailedToLoad(
                    "${info?.errorCode?.name}: ${info?.errorMessage}",
                    120f
                )

            provider.placementsInUse.remove(placement)
        }

        override fun onBannerLeftApplication(view: BannerView?) {}

        override fun onBannerLoaded(view: BannerView?) {
            onAdLoaded()
        }
    }

    private class UnityFullscreenAgent(
        val placementId: String,
        val provider: UnityMediationProvider
    ) : MediationAgent() {

        override val network: AdNetwork get() {
            return AdNetwork.Unity
        }

        override val versionInfo: String get() {
            return UnityAds.getVersion()
        }

        /**
         * Readiness is asked from the SDK for the placement rather than tracked locally.
         */
        override fun isAdReady(): Boolean {
            return UnityAds.isReady(placementId)
        }

        /**
         * The outcome arrives later through SDK callbacks, so null is returned at once.
         */
        override fun requestAd(): String? {
            provider.loadAd(this)
            return null
        }

        /**
         * A finishing activity throws before currentAgent changes; otherwise currentAgent is set
         * before show so the start, click and finish callbacks reach this agent.
         */
        override fun showAd() {
            val activity = CASWeakActivity.get()
            if (activity.isFinishing)
                throw Exception("Target activity is finishing")

            provider.currentAgent = this
            UnityAds.show(activity, placementId)
        }
    }
}
