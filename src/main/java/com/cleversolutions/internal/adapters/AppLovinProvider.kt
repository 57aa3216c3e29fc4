/*
 * Connects the AppLovin SDK to the mediation layer as a provider that builds the SDK and creates
 * banner, interstitial and rewarded agents. prepareSettings can store an SDK key for the wrapper,
 * and initMain then reads that key, applies privacy and sound settings, builds the SDK and reports
 * readiness from onSdkInitialized. Each agent reaches the shared sdk and reportLoadFailure because
 * the agents are inner classes, so agents need initMain to have set sdk before they request ads.
 * Later changes to settings reach the SDK through the listener methods that initMain registers.
 */
package com.cleversolutions.internal.adapters

import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import com.applovin.adview.AppLovinAdView
import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAd
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.applovin.sdk.AppLovinAd
import com.applovin.sdk.AppLovinAdClickListener
import com.applovin.sdk.AppLovinAdDisplayListener
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdSize
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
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
import java.util.concurrent.Callable

internal class AppLovinProvider : MediationProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener,
    AppLovinSdk.SdkInitializationListener {

    private var wrapper: MediationWrapper? = null
    private var sdk: AppLovinSdk? = null

    /**
     * Reads the static VERSION field by reflection, so a missing AppLovin class surfaces as a
     * ClassNotFoundException from Class.forName.
     */
    override fun getVersionAndVerify(): String {
        val sdkClass = Class.forName("com.applovin.sdk.AppLovinSdk")
        return sdkClass.getField("VERSION").get(null) as String
    }

    override fun isEarlyInit() = false

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val zone = info.getString("banner_zoneID", "YOUR_BANNER_ZONE_ID")
        return AppLovinBannerAgent(zone)
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        val zone = info.getString("inter_zoneID", "YOUR_INTERSTITIAL_ZONE_ID")
        return AppLovinInterstitialAgent(zone)
    }

    /**
     * The wrapper is stored before the key check so that onSdkInitialized can report back through
     * it later. The privacy flags are set before getInstance, and the option and filter listeners
     * are registered here, so on*Changed calls only start after a key has been found.
     */
    override fun initMain(wrapper: MediationWrapper) {
        wrapper.apply {
            val key = findAppIDForNetwork(AdNetwork.AppLovin)
            this@AppLovinProvider.wrapper = this
            if (key.isNullOrEmpty()) {
                onInitialized(false, "SDK Key Not found")
                return
            }
            val context = CASWeakActivity.instance!!.context
            settings.optionChangedEvent.add(this@AppLovinProvider)
            settings.filterChangedEvent.add(this@AppLovinProvider)
            AppLovinPrivacySettings.setHasUserConsent(settings.consent, context)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(settings.isTaggedForChildren, context)
            val sdkSettings = AppLovinSdkSettings()
            sdkSettings.isMuted = settings.mutedAdSounds
            sdkSettings.setVerboseLogging(settings.debugMode)
            sdk = AppLovinSdk.getInstance(key, sdkSettings, context)
            sdk!!.initializeSdk(this@AppLovinProvider)
        }
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        val zone = info.getString("reward_zoneID", "YOUR_REWARDED_ZONE_ID")
        return AppLovinRewardedAgent(zone)
    }

    override fun onConsentChanged(consent: Boolean) {
        val context = CASWeakActivity.instance!!.context
        AppLovinPrivacySettings.setHasUserConsent(consent, context)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        sdk?.settings?.isMuted = muted
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        sdk?.settings?.setVerboseLogging(debug)
    }

    override fun onRatingFilterChanged(rating: ContentRating) {
    }

    /**
     * Reports success whatever config holds, including null.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration?) {
        wrapper?.onInitialized(true)
    }

    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        val context = CASWeakActivity.instance!!.context
        AppLovinPrivacySettings.setIsAgeRestrictedUser(forChildren, context)
    }

    /**
     * Writes the SDK_KEY value from info only when the wrapper has no AppLovin key yet, so a key
     * already present is never replaced.
     */
    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        wrapper.findAppIDForNetwork(AdNetwork.AppLovin).isNullOrEmpty().let {
            if (it) wrapper.setAppIdForNetwork(
                AdNetwork.AppLovin,
                info.getString(
                    "SDK_KEY",
                    "YOUR_APPLOVIN_SDK_KEY"
                )
            )
        }
    }

    /**
     * Maps SDK error codes to messages, and only some codes pass a second argument. For example,
     * 204 gives "No Fill" with 60f, and an unlisted code such as 5 gives "UNSPECIFIED_ERROR 5".
     */
    fun reportLoadFailure(agent: MediationAgent, error: Int) {
        when (error) {
            204 -> agent.onAdFailedToLoad("No Fill", 60f)
            -7 -> agent.onAdFailedToLoad("Invalid Zone", 120f)
            -22 -> agent.onAdFailedToLoad("SDK Disabled", 120f)
            -102 -> agent.onAdFailedToLoad("Fetch ad timeout")
            -103 -> agent.onAdFailedToLoad("No net")
            -900 -> agent.onAdFailedToLoad("Invalid URL", 120f)
            else -> agent.onAdFailedToLoad("UNSPECIFIED_ERROR $error")
        }
    }


    /**
     * The banner agent serves as its own Callable, so call() is what builds the AppLovinAdView
     * when requestAd hands this to CallHandler.awaitMain.
     */
    private inner class AppLovinBannerAgent(val zone: String) :
        MediationBannerAgent(true), AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdClickListener,
        Callable<AppLovinAdView> {

        override var view: AppLovinAdView? = null

        override val network: AdNetwork get() = AdNetwork.AppLovin

        override val versionInfo: String get() = AppLovinSdk.VERSION

        /**
         * SmartBanner is rejected with the string result "NotSupportedSize". A ready ad is
         * reported loaded at once without another fetch, and otherwise the result of the load
         * comes back later through adReceived or failedToReceiveAd.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner) return "NotSupportedSize"
            loadedSize = size
            if (isAdReady()) {
                onAdLoaded()
                return null
            }

            // The view is created once and reused for later requests, so the click and load
            // listeners are attached only when it is first built.
            val adView = view ?: CallHandler.awaitMain(30L, this).also {
                view = it
                it.setAdClickListener(this)
                it.setAdLoadListener(this)
            }
            adView.loadNextAd()
            return super.requestAd()
        }

        /**
         * Releases the base state first, then hands the view to destroyMainThread and clears the
         * field, so the next requestAd builds a fresh view.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            view = null
        }

        override fun adReceived(ad: AppLovinAd?) {
            onAdLoaded()
        }

        override fun failedToReceiveAd(code: Int) {
            reportLoadFailure(this, code)
        }

        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        /**
         * view!! requires that requestAd has already created the view.
         */
        override fun showAd() {
            super.showAd()
            view!!.resume()
        }

        /**
         * These do nothing because the banner view is given only click and load listeners.
         */
        override fun adDisplayed(ad: AppLovinAd?) = Unit
        override fun adHidden(ad: AppLovinAd?) = Unit

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun call(): AppLovinAdView {
            return AppLovinAdView(
                sdk,
                AppLovinAdSize.BANNER, zone,
                CASWeakActivity.instance!!.context
            )
        }

        /**
         * Only an AppLovinAdView target is destroyed here, and other targets get the base handling
         * alone.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is AppLovinAdView) target.destroy()
        }

        // Widens the banner WebView to 320dp and drops its top, left and start alignment.
        @MainThread
        private fun resetWebViewLayout() {
            val adView = view ?: return
            for (i in 0 until adView.childCount) {
                val content = adView.getChildAt(i)
                if (content is WebView) {
                    val lp = content.layoutParams
                    if (lp is RelativeLayout.LayoutParams) {
                        // The width is 320dp converted to pixels. For example, a density of 2.0
                        // gives 640 px, and 1.5 gives 480 px.
                        lp.width =
                            (320 * adView.resources.displayMetrics.density).toInt()
                        lp.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                        lp.removeRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        lp.removeRule(RelativeLayout.ALIGN_PARENT_START)
                    }
                }
            }
        }
    }

    /**
     * Shared base for the full-screen agents, which turns SDK load, display and click callbacks
     * into mediation events. A received ad is kept in view so the interstitial can later show that
     * exact ad.
     */
    private abstract inner class AppLovinAgent(val zone: String) : MediationAgent(),
        AppLovinAdLoadListener,
        AppLovinAdDisplayListener, AppLovinAdClickListener {

        var view: AppLovinAd? = null

        override val network: AdNetwork get() = AdNetwork.AppLovin

        override val versionInfo: String get() = AppLovinSdk.VERSION

        override fun adClicked(ad: AppLovinAd?) {
            onAdClicked()
        }

        override fun adDisplayed(ad: AppLovinAd?) {
            onAdShown()
        }

        override fun adHidden(ad: AppLovinAd?) {
            onAdClosed()
        }

        override fun adReceived(ad: AppLovinAd?) {
            this.view = ad
            onAdLoaded()
        }

        override fun failedToReceiveAd(code: Int) {
            reportLoadFailure(this, code)
        }
    }

    /**
     * Loading goes through the SDK ad service, and showing goes through a dialog that is built on
     * the first show and then reused.
     */
    private inner class AppLovinInterstitialAgent(zone: String) : AppLovinAgent(zone) {

        var dialog: AppLovinInterstitialAdDialog? = null

        /**
         * Returns null at once, because the outcome arrives through the callbacks inherited from
         * AppLovinAgent.
         */
        override fun requestAd(): String? {
            sdk!!.adService.loadNextAdForZoneId(zone, this)
            return null
        }

        /**
         * The dialog gets click and display listeners, and display covers both adDisplayed and
         * adHidden, which emit the shown and closed events.
         */
        override fun showAd() {
            var adDialog = dialog
            if (adDialog == null) {
                adDialog = AppLovinInterstitialAd.create(
                    sdk,
                    CASWeakActivity.instance!!.context
                )
                dialog = adDialog
                adDialog.setAdClickListener(this)
                adDialog.setAdDisplayListener(this)
            }
            // Shows the ad stored by adReceived.
            adDialog.showAndRender(view)
        }
    }

    /**
     * Holds one incentivized interstitial per agent, created on the first request and preloaded
     * again on each request after that.
     */
    private inner class AppLovinRewardedAgent(zone: String) : AppLovinAgent(zone),
        AppLovinAdVideoPlaybackListener {

        var incentivizedAd: AppLovinIncentivizedInterstitial? = null

        /**
         * Without an incentivized ad the answer is false before checkAdReadyMainThread is called.
         */
        override fun isAdReady(): Boolean {
            return incentivizedAd != null && checkAdReadyMainThread()
        }

        /**
         * Treats a null incentivizedAd as not ready.
         */
        override fun isAdReadyMainThread(): Boolean {
            return incentivizedAd?.isAdReadyToDisplay == true
        }

        override fun requestAd(): String? {
            var rewardedAd = incentivizedAd
            if (rewardedAd == null) {
                rewardedAd = AppLovinIncentivizedInterstitial.create(zone, sdk)
                incentivizedAd = rewardedAd
            }
            rewardedAd.preload(this)
            return null
        }

        /**
         * This agent is passed as the playback, display and click listener, so completion, shown,
         * closed and click events all come through it.
         */
        override fun showAd() {
            incentivizedAd!!.show(
                CASWeakActivity.instance!!.context, null, this, this, this
            )
        }

        override fun videoPlaybackBegan(ad: AppLovinAd?) = Unit

        /**
         * The completion event is emitted only when the SDK reports the video as fully watched,
         * and percentViewed is not used.
         */
        override fun videoPlaybackEnded(ad: AppLovinAd?, percentViewed: Double, fullyWatched: Boolean) {
            if (fullyWatched) onAdCompleted()
        }
    }
}
