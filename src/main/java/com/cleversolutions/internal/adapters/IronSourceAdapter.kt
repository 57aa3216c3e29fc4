/*
 * Connects the mediation wrapper to the IronSource SDK. initMain must run first: it stores the
 * wrapper, picks the user ID, registers the listeners and starts the SDK in demand-only mode for
 * interstitial and rewarded units. Interstitial and rewarded agents sit in two maps keyed by
 * instance ID. The adapter receives every SDK callback for those formats and routes it to the
 * agent with that ID. The single banner agent starts the SDK banner unit itself and listens on its
 * own layout, while activity resume and pause and SDK log lines go through the adapter.
 */
package com.cleversolutions.internal.adapters

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log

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
import com.ironsource.mediationsdk.ISBannerSize
import com.ironsource.mediationsdk.IronSource
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.logger.IronSourceLogger
import com.ironsource.mediationsdk.logger.LogListener
import com.ironsource.mediationsdk.sdk.BannerListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyInterstitialListener
import com.ironsource.mediationsdk.sdk.ISDemandOnlyRewardedVideoListener
import com.ironsource.mediationsdk.utils.IronSourceUtils

class IronSourceAdapter : ISDemandOnlyInterstitialListener,
    ISDemandOnlyRewardedVideoListener, MediationProvider, AdsSettings.OptionsListener,
    Application.ActivityLifecycleCallbacks, LogListener {

    override fun isEarlyInit(): Boolean = false
    /**
     * Set by initMain and null before then, so onLog drops any message that arrives earlier.
     */
    private var wrapper: MediationWrapper? = null
    /**
     * Filled by prepareSettings when the wrapper has no ID, and then replaced by initMain.
     * initBanner passes it to the banner agent, so it stays empty if neither of those has run.
     */
    private var appId = ""
    /**
     * Keys are the instance IDs read in initInterstitial, and the SDK callbacks look agents up by
     * the same key.
     */
    private val interstitialAgents = mutableMapOf<String, InterstitialAgent>()
    private val rewardedAgents = mutableMapOf<String, RewardedAgent>()
    /**
     * Holds at most one banner agent per adapter, because initBanner throws once this is set.
     */
    private var bannerAgent: BannerAgent? = null

    override fun getVersionAndVerify(): String {
        // Reflection fails if the IronSource SDK is missing
        val adsVersionClass = Class.forName("com.ironsource.mediationsdk.utils.IronSourceUtils")
        // getSDKVersion is static, so it is invoked with a null receiver, and the cast throws if
        // it returns something other than a String.
        return adsVersionClass.getMethod("getSDKVersion").invoke(null) as String
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        val id = wrapper.findAppIDForNetwork(AdNetwork.IronSource)
        // A null or empty ID reports failure and returns before any listener, lifecycle callback
        // or SDK init is registered.
        if (id.isNullOrEmpty()) {
            wrapper.onInitialized(false, "Empty App ID")
            return
        }
        appId = id
        val activity = CASWeakActivity.get()
        try {
            // A failure while reading the advertiser ID is only logged as a warning, and
            // initialization continues.
            val advId = IronSource.getAdvertiserId(activity)
            if (advId.isNullOrEmpty()) IronSource.setUserId("userId")
            else IronSource.setUserId(advId)
        } catch (e: Throwable) {
            wrapper.warning("Error on get Advertiser ID: ${e.localizedMessage}")
        }
        // Registering on the Application makes every activity's resume and pause reach
        // onActivityResumed and onActivityPaused.
        activity.application.registerActivityLifecycleCallbacks(this)
        // Both demand-only listeners are attached before the SDK init call, so the adapter is
        // already in place when the SDK starts reporting.
        IronSource.setISDemandOnlyInterstitialListener(this)
        IronSource.setISDemandOnlyRewardedVideoListener(this)
        IronSource.initISDemandOnly(
            activity, id,
            IronSource.AD_UNIT.INTERSTITIAL, IronSource.AD_UNIT.REWARDED_VIDEO
        )
        // The current consent and debug values are applied once here, and the subscription below
        // forwards later changes.
        onConsentChanged(wrapper.settings.consent)
        onNativeDebugChanged(wrapper.settings.debugMode)
        wrapper.settings.optionChangedEvent.add(this)
        // Success is not reported through onInitialized here; completion is handed to the
        // wrapper's delayed initialization with the value 2000.
        wrapper.onInitializeDelayed(2000)
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        if (bannerAgent != null)
            throw Exception("Already exist")
        // A missing key or any exception while reading it leaves the placement empty instead of
        // failing banner setup.
        var placement = ""
        try {
            placement = info.getString("banner_Placement", "")
        } catch (ignored: Throwable) {
        }
        // Creating the agent runs the SDK banner init with the current appId and activity.
        val agent = BannerAgent(placement,appId, CASWeakActivity.get())
        bannerAgent = agent
        return agent
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // The ID defaults to "0". For example, if two configs both lack inter_Id, the first
        // registers "0" and the second throws on the duplicate check below.
        val interstitialId = info.getString("inter_Id", "0")
        if (interstitialAgents.containsKey(interstitialId))
            throw Exception("ID $interstitialId already exist")

        return InterstitialAgent(interstitialId).also {
            interstitialAgents[interstitialId] = it
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Same rule as interstitials: the ID defaults to "0", and a second agent with the same ID
        // throws.
        val rewardedId = info.getString("reward_Id", "0")
        if (rewardedAgents.containsKey(rewardedId))
            throw Exception("ID $rewardedId already exist")

        return RewardedAgent(rewardedId).also {
            rewardedAgents[rewardedId] = it
        }
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        val appId = wrapper.findAppIDForNetwork(AdNetwork.IronSource)
        // This runs only when the wrapper has no ID. The "appId" value, or its placeholder
        // default, is stored in both the adapter and the wrapper, so initMain later finds a
        // non-empty ID.
        if (appId.isNullOrEmpty()) {
            // Default IronSource app key
            this.appId = info.getString("appId","YOUR_IRONSOURCE_APP_KEY")
            wrapper.setAppIdForNetwork(AdNetwork.IronSource, this.appId)
        }
    }

    override fun onConsentChanged(consent: Boolean) {
        IronSource.setConsent(consent)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {
        IronSource.setAdaptersDebug(debug)
        // When debug is on, the adapter becomes the SDK log listener, so SDK messages reach onLog.
        if (debug) {
            IronSource.setLogListener(this)
        }
    }

    /**
     * Every interstitial callback follows this pattern, and a null instance ID or one with no
     * registered agent is dropped silently.
     */
    override fun onInterstitialAdClicked(instanceId: String?) {
        instanceId?.let {
            interstitialAgents[it]
        }?.onAdClicked()
    }

    override fun onInterstitialAdClosed(instanceId: String?) {
        instanceId?.let {
            interstitialAgents[it]
        }?.onAdClosed()
    }

    override fun onInterstitialAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        instanceId?.let {
            interstitialAgents[it]
        }?.let {
            reportLoadFailure(it, error)
        }
    }

    override fun onInterstitialAdOpened(instanceId: String?) {
        instanceId?.let {
            interstitialAgents[it]
        }?.onAdShown()
    }

    override fun onInterstitialAdReady(instanceId: String?) {
        instanceId?.let {
            interstitialAgents[it]
        }?.onAdLoaded()
    }

    /**
     * A failed show logs the SDK message and then reports the ad as closed, so the agent ends its
     * show cycle the same way as a normal close.
     */
    override fun onInterstitialAdShowFailed(instanceId: String?, error: IronSourceError?) {
        instanceId?.let {
            interstitialAgents[it]
        }?.let {
            it.warning("Show Failed ${error?.errorMessage}")
            it.onAdClosed()
        }
    }

    /**
     * Rewarded callbacks follow the interstitial pattern against rewardedAgents, with unknown or
     * null IDs ignored.
     */
    override fun onRewardedVideoAdClicked(instanceId: String?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.onAdClicked()
    }

    override fun onRewardedVideoAdClosed(instanceId: String?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.onAdClosed()
    }

    override fun onRewardedVideoAdLoadFailed(instanceId: String?, error: IronSourceError?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.let {
            reportLoadFailure(it, error)
        }
    }

    override fun onRewardedVideoAdLoadSuccess(instanceId: String?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.onAdLoaded()
    }

    override fun onRewardedVideoAdOpened(instanceId: String?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.onAdShown()
    }

    /**
     * The SDK reward event is reported as onAdCompleted on the matching agent.
     */
    override fun onRewardedVideoAdRewarded(instanceId: String?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.onAdCompleted()
    }

    override fun onRewardedVideoAdShowFailed(instanceId: String?, error: IronSourceError?) {
        instanceId?.let {
            rewardedAgents[it]
        }?.let {
            it.warning("Show Failed ${error?.errorMessage}")
            it.onAdClosed()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    /**
     * Exceptions from the SDK are logged and swallowed, so activity lifecycle dispatch is never
     * interrupted.
     */
    override fun onActivityResumed(activity: Activity) {
        try {
            val name = activity.localClassName
            // Skip IronSource's own activities
            if (!name.startsWith("com.ironsource.sdk."))
                IronSource.onResume(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched IronSource", e)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        try {
            val name = activity.localClassName
            // Skip IronSource's own activities
            if (!name.startsWith("com.ironsource.sdk."))
                IronSource.onPause(activity)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched IronSource", e)
        }
    }

    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    /**
     * The tag and level are ignored, and only non-null messages are forwarded.
     */
    override fun onLog(tag: IronSourceLogger.IronSourceTag?, message: String?, logLevel: Int) {
        message?.let { wrapper?.log(it) }
    }

    // Maps IronSource error codes to load failures with retry delays
    private fun reportLoadFailure(agent: MediationAgent, error: IronSourceError?) {
        // Example: code 520 gives "No Internet", code 600 passes the SDK message with 10f, and 506
        // and 527 pass it with 120f. A null error, or a code not listed, falls to the else branch
        // with the message, which may be null.
        when (error?.errorCode) {
            509, 510, 606, 610, 1004 -> agent.onAdFailedToLoad("No Fill")
            520 -> agent.onAdFailedToLoad("No Internet")
            527 -> agent.onAdFailedToLoad(error!!.errorMessage, 120f)
            506 -> agent.onAdFailedToLoad(error!!.errorMessage, 120f)
            600 -> agent.onAdFailedToLoad(error!!.errorMessage, 10f)
            else -> agent.onAdFailedToLoad(error?.errorMessage)
        }
    }

    /**
     * The agent holds the current SDK layout, replaces it on each request that needs a new size,
     * and receives that layout's banner callbacks directly.
     */
    private inner class BannerAgent(
        private val placementId: String,
        appID : String,
        activity: Activity,
    ) : MediationBannerAgent(false), BannerListener {
        private var layout: IronSourceBannerLayout? = null
        /**
         * The width of the last requested banner, 0 until the first request. A repeat request at
         * this width can reuse a ready layout instead of loading a new one.
         */
        private var lastWidth = 0

        init {
            IronSource.init(
                activity, appID,
                IronSource.AD_UNIT.BANNER
            )
        }

        fun getPlacementId() = placementId

        override val view get() = layout
        fun setLayout(newLayout: IronSourceBannerLayout?) {
            layout = newLayout
        }

        override fun requestAd(): String? {
            // Example: a 320x50 request passes this check, while SmartBanner or a 300x40 request
            // returns "NotSupportedSize" without loading.
            if (size == AdSize.SmartBanner || size.height < 50) {
                return "NotSupportedSize"
            }
            // At the same width, the existing layout is reported as loaded right away if it is
            // ready. If it is not ready, execution falls through to a full reload.
            if (size.width == lastWidth) {
                loadedSize = size
                if (isAdReady()) {
                    onAdLoaded()
                    return null
                }
            }
            lastWidth = size.width
            // Only the height is fixed at 50. For example, a 728x90 request asks the SDK for
            // 728x50, and a width of 320 uses the standard BANNER size.
            val demandSize = if (size.width == 320) ISBannerSize.BANNER
            else ISBannerSize(size.width, 50)
            // The previous layout is destroyed before a new one is created. A failure there is
            // only logged, so the new request still proceeds.
            view?.let {
                try {
                    IronSource.destroyBanner(it)
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched IronSource banner destroy previous", e)
                }
            }
            val newLayout = IronSource.createBanner(CASWeakActivity.get(), demandSize)
            // The listener is set before loadBanner, so load callbacks reach this agent.
            newLayout.setBannerListener(this)
            // Detach the old view before the new layout becomes the agent's view.
            detachView()
            setLayout(newLayout)
            IronSource.loadBanner(newLayout, placementId)
            // The base-class result is returned as this request's outcome.
            return super.requestAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Only when a layout exists: it is removed on the main thread, destroyed in the SDK,
            // and cleared so view is null.
            view?.let {
                destroyMainThread(it)
                IronSource.destroyBanner(it)
                setLayout(null)
            }
        }

        override val network: AdNetwork get() {
            return AdNetwork.IronSource
        }

        override val versionInfo: String get() {
            return IronSourceUtils.getSDKVersion()
        }

        override fun onBannerAdClicked() {
            onAdClicked()
        }

        override fun onBannerAdLeftApplication() {
            log("AdLeftApplication")
        }

        /**
         * Banner load failures go through the same error-code mapping as the full-screen agents.
         */
        override fun onBannerAdLoadFailed(error: IronSourceError?) {
            reportLoadFailure(this, error)
        }

        override fun onBannerAdLoaded() {
            onAdLoaded()
        }

        override fun onBannerAdScreenDismissed() {
            log("ScreenDismissed")
        }

        override fun onBannerAdScreenPresented() {
            log("ScreenPresented")
        }
    }

    /**
     * Apart from the ID, this agent keeps no state: each call goes to static SDK methods keyed by
     * the ID. Load results arrive through the adapter's listener, so requestAd returns null at
     * once.
     */
    private class InterstitialAgent(
        private val interstitialId: String
    ) : MediationAgent() {

        fun getInterstitialId() = interstitialId

        override val network: AdNetwork get() {
            return AdNetwork.IronSource
        }

        override val versionInfo: String get() {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            // Without a network connection this returns false without querying the SDK.
            return CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return IronSource.isISDemandOnlyInterstitialReady(interstitialId)
        }

        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyInterstitial(interstitialId)
            return null
        }

        override fun showAd() {
            IronSource.showISDemandOnlyInterstitial(interstitialId)
        }
    }

    /**
     * Mirrors InterstitialAgent using the rewarded-video calls, and the reward itself is reported
     * through the adapter's onRewardedVideoAdRewarded.
     */
    private class RewardedAgent(
        private val rewardedId: String
    ) : MediationAgent() {

        fun getRewardedId() = rewardedId

        override val network: AdNetwork get() {
            return AdNetwork.IronSource
        }

        override val versionInfo: String get() {
            return IronSourceUtils.getSDKVersion()
        }

        override fun isAdReady(): Boolean {
            // Without a network connection this returns false without querying the SDK.
            return CallHandler.isNetworkConnected() && checkAdReadyMainThread()
        }

        override fun isAdReadyMainThread(): Boolean {
            return IronSource.isISDemandOnlyRewardedVideoAvailable(rewardedId)
        }

        override fun requestAd(): String? {
            IronSource.loadISDemandOnlyRewardedVideo(rewardedId)
            return null
        }

        override fun showAd() {
            IronSource.showISDemandOnlyRewardedVideo(rewardedId)
        }
    }
}
