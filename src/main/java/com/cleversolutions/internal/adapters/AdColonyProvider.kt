/*
 * Connects the AdColony SDK to the mediation layer, with one agent type for banners and one shared
 * by interstitial and rewarded ads. prepareSettings must run before initMain: it collects the app
 * id and every non-empty zone id, and initMain refuses to start if either is missing. initMain
 * passes all collected zones to AdColony.configure and registers this object as both the options
 * listener and the reward listener. Each agent has its own SDK listener, which ignores callbacks
 * whose zone id differs from the agent's. Successful rewards reach agents only through the
 * zone-keyed agents map, which initRewarded fills.
 */
package com.cleversolutions.internal.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdSize
import com.adcolony.sdk.AdColonyAdView
import com.adcolony.sdk.AdColonyAdViewListener
import com.adcolony.sdk.AdColonyAppOptions
import com.adcolony.sdk.AdColonyInterstitial
import com.adcolony.sdk.AdColonyInterstitialListener
import com.adcolony.sdk.AdColonyReward
import com.adcolony.sdk.AdColonyRewardListener
import com.adcolony.sdk.AdColonyZone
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

class AdColonyProvider : MediationProvider, AdsSettings.OptionsListener, AdColonyRewardListener {

    private class AdColonyBannerAgent(
        val zone: String
    ) : MediationBannerAgent(true) {

        override var view: AdColonyAdView? = null
        private val listener = AdColonyBannerListener(this)

        override val versionInfo: String get() = AdColony.getSDKVersion()
        override val network: AdNetwork get() = AdNetwork.AdColony

        /**
         * The AdColonyAdView is destroyed before the base class finishes its own cleanup of the
         * same target.
         */
        override fun onDestroyMainThread(target: Any) {
            if (target is AdColonyAdView) target.destroy()
            super.onDestroyMainThread(target)
        }

        /**
         * The base class is disposed first, then the held view is destroyed on the main thread and
         * the reference is cleared, so isAdReady cannot see a destroyed view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        /**
         * A refresh throws away the current view, so the next requestAd call loads a new one
         * instead of reusing it.
         */
        override fun onRefreshed() = disposeAd()

        /**
         * SmartBanner is rejected with a reason string. A ready ad is reported as loaded again
         * without a new SDK call. Otherwise the size is passed through as is: a 320x50 size
         * becomes AdColonyAdSize(320, 50). If the SDK refuses the request, the failure is reported
         * at once and the listener brings no later result.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner) return "Not Supported Size"
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            loadedSize = size
            if (!AdColony.requestAdView(zone, listener, AdColonyAdSize(size.width, size.height))) {
                onAdFailedToLoad("Failed request")
            }
            return super.requestAd()
        }
    }

    /**
     * Every callback except onClicked checks the zone first. onClicked only logs, and the click is
     * reported to the agent from onLeftApplication.
     */
    private class AdColonyBannerListener(val agent: AdColonyBannerAgent) : AdColonyAdViewListener() {
        override fun onRequestFilled(adView: AdColonyAdView?) {
            if (agent.zone == adView?.zoneId) {
                // The old view is detached before it is replaced, so two views are never attached
                // for the same agent.
                agent.detachView()
                agent.view = adView
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.view = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        override fun onClicked(ad: AdColonyAdView?) {
            agent.log("On Ad Clicked event")
        }

        override fun onOpened(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId)
                agent.onAdShown()
        }

        override fun onClosed(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId)
                agent.onAdClosed()
        }

        override fun onLeftApplication(ad: AdColonyAdView?) {
            if (agent.zone == ad?.zoneId)
                agent.onAdClicked()
        }
    }

    /**
     * rewarded only changes requestAd, which then rejects zones the SDK does not mark as rewarded.
     */
    private class AdColonyFullscreenAgent(
        val zone: String,
        val rewarded: Boolean
    ) : MediationAgent() {

        private val listener = InterstitialListener(this)
        var interstitial: AdColonyInterstitial? = null

        override val versionInfo: String get() = AdColony.getSDKVersion()
        override val network: AdNetwork get() = AdNetwork.AdColony
        val view: AdColonyInterstitial? get() = interstitial

        /**
         * The base cached flag alone is not enough. An interstitial object must also be held, and
         * onExpiring and onRequestNotFilled clear it.
         */
        override val isAdCached: Boolean
            get() = interstitial != null && super.isAdCached

        /**
         * An ad that was loaded is still reported as not ready while the device has no network
         * connection.
         */
        override fun isAdReady(): Boolean =
            super.isAdReady() && CallHandler.isNetworkConnected()

        override fun disposeAd() {
            interstitial?.destroy()
            interstitial = null
            super.disposeAd()
        }

        /**
         * All paths return null, so the load result always arrives through onAdFailedToLoad here
         * or through the listener. The float argument differs by reason: 5 for a disabled zone,
         * 180 for a zone without rewards, and the default for the other cases.
         */
        override fun requestAd(): String? {
            val zoneAC = AdColony.getZone(zone)
            if (zoneAC == null) {
                onAdFailedToLoad("Invalid zone is Null")
                return null
            }
            if (!zoneAC.isValid) {
                onAdFailedToLoad("Invalid zone is disabled", 5f)
                return null
            }
            if (rewarded && !zoneAC.isRewarded) {
                onAdFailedToLoad("Zone is not configured to receive rewards.", 180f)
                return null
            }
            if (!AdColony.requestInterstitial(zone, listener)) {
                onAdFailedToLoad("Failed request")
            }
            return null
        }

        /**
         * The !! requires a loaded interstitial, and a false result from show() is turned into an
         * exception for the caller.
         */
        override fun showAd() {
            if (!interstitial!!.show())
                throw Exception("Show failed. Look at AdColony console for details.")
        }
    }

    private class InterstitialListener(val agent: AdColonyFullscreenAgent) : AdColonyInterstitialListener() {
        override fun onRequestFilled(interstitial: AdColonyInterstitial?) {
            if (agent.zone == interstitial?.zoneID) {
                agent.interstitial = interstitial
                agent.onAdLoaded()
            }
        }

        override fun onRequestNotFilled(zone: AdColonyZone?) {
            if (agent.zone == zone?.zoneID) {
                agent.interstitial = null
                agent.onAdFailedToLoad("No Fill")
            }
        }

        /**
         * Expiry clears the interstitial, so isAdCached turns false, and it reports a failure with
         * 0.5 as the float argument.
         */
        override fun onExpiring(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID) {
                agent.interstitial = null
                agent.onAdFailedToLoad("Content expiring", 0.5f)
            }
        }

        override fun onClicked(ad: AdColonyInterstitial?) {
            agent.log("On Ad Clicked event")
        }

        override fun onOpened(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID)
                agent.onAdShown()
        }

        override fun onClosed(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID)
                agent.onAdClosed()
        }

        override fun onLeftApplication(ad: AdColonyInterstitial?) {
            if (agent.zone == ad?.zoneID)
                agent.onAdClicked()
        }
    }

    private val defaultParams = AdColonyParams(
        "YOUR_ADCOLONY_APP_ID",
        "YOUR_BANNER_ZONE_ID",
        "YOUR_INTERSTITIAL_ZONE_ID",
        "YOUR_REWARDED_ZONE_ID"
    )
    /**
     * This is a set, so a zone id used for both the interstitial and rewarded slots is passed to
     * configure only once.
     */
    private val zoneIds = HashSet<String>()
    /**
     * Only the first non-empty app id from prepareSettings is kept. Later calls do not overwrite
     * it.
     */
    private var appId = ""
    /**
     * Only rewarded agents are stored here, keyed by zone, because onReward uses this map alone.
     */
    private val agents = LinkedHashMap<String, AdColonyFullscreenAgent>()

    /**
     * The version comes from the SDK package's implementation version. If the class is absent,
     * Class.forName throws.
     */
    override fun getVersionAndVerify(): String =
        Class.forName("com.adcolony.sdk.AdColony").`package`!!.implementationVersion

    override fun isEarlyInit(): Boolean = false

    /**
     * Fields missing from info fall back to defaultParams. Repeated calls add zones to the set.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        val params = info.parse(AdColonyParams::class.java, defaultParams)
        if (params.banner_Id.isNotEmpty()) {
            zoneIds.add(params.banner_Id)
        }
        if (params.inter_Id.isNotEmpty()) {
            zoneIds.add(params.inter_Id)
        }
        if (params.reward_Id.isNotEmpty()) {
            zoneIds.add(params.reward_Id)
        }
        if (appId.isEmpty()) {
            appId = params.appId
        }
    }

    /**
     * Test mode stays on while appId still equals the default placeholder in defaultParams.
     */
    private fun createAppOptions(gdprConsent: Boolean, testModeEnabled: Boolean): AdColonyAppOptions {
        val appOptions = AdColonyAppOptions()
        // Test mode is also enabled while the default app id is in use
        appOptions.setTestModeEnabled(testModeEnabled || appId == defaultParams.appId)

        // GDPR is always marked as required. The consent flag only decides whether the consent
        // string is "1" or "0".
        appOptions.setGDPRRequired(true)
        appOptions.setGDPRConsentString(if (gdprConsent) "1" else "0")

        appOptions.setKeepScreenOn(true)
        return appOptions
    }

    /**
     * The settings listener is added before configure, so consent changes after this point reach
     * onConsentChanged. Completion is reported through onInitializeDelayed rather than
     * onInitialized.
     */
    override fun initMain(wrapper: MediationWrapper) {
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not found")
            return
        }
        if (zoneIds.isEmpty()) {
            wrapper.onInitialized(false, "Have no zones")
            return
        }
        val activity = CASWeakActivity.get()

        wrapper.settings.optionChangedEvent.add(this)
        val appOptions = createAppOptions(wrapper.settings.consent, wrapper.manager.isDemoAdMode)
        AdColony.configure(activity.application, appOptions, appId, *zoneIds.toTypedArray())
        AdColony.setRewardListener(this)
        wrapper.onInitializeDelayed()
    }

    /**
     * If the SDK already has options, only the consent string is changed and the other settings
     * stay the same. Otherwise new options are built with testModeEnabled false, and test mode
     * still comes on while appId equals the default.
     */
    override fun onConsentChanged(consent: Boolean) {
        var appOptions = AdColony.getAppOptions()
        if (appOptions == null) {
            appOptions = createAppOptions(consent, false)
        } else {
            appOptions.setGDPRConsentString(if (consent) "1" else "0")
        }
        AdColony.setAppOptions(appOptions)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    /**
     * A second rewarded agent for the same zone throws, because onReward could reach only one
     * agent per zone.
     */
    override fun initRewarded(info: MediationInfo): MediationAgent {
        val zone = info.getString("reward_Id", defaultParams.reward_Id)
        if (agents.containsKey(zone)) {
            throw Exception("Placement already exist")
        }
        val rewarded = AdColonyFullscreenAgent(zone, true)
        agents[zone] = rewarded
        return rewarded
    }

    /**
     * Banner and interstitial agents are not stored in agents, because they need no reward
     * routing.
     */
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val zone = info.getString("banner_Id", defaultParams.banner_Id)
        return AdColonyBannerAgent(zone)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val zone = info.getString("inter_Id", defaultParams.inter_Id)
        return AdColonyFullscreenAgent(zone, false)
    }

    /**
     * Failed rewards are dropped, and so are rewards for zones that have no rewarded agent.
     */
    override fun onReward(reward: AdColonyReward?) {
        if (reward != null && reward.success()) {
            agents[reward.zoneID]?.onAdCompleted()
        }
    }
}
