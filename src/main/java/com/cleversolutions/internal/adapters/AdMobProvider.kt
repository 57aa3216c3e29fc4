/*
 * Connects the AdMob SDK to the mediation framework. initMain sets the global MobileAds request
 * configuration, and the settings listeners keep it in step afterwards. The banner, interstitial
 * and rewarded agents each build their SDK object on the calling thread, then pass themselves as a
 * Callable to CallHandler.awaitMain, so that call() runs the actual load on the main thread. SDK
 * callbacks return through AgentAdListener, RewardedLoadCallback and RewardedCallback as
 * MediationAgent events: loaded, failed, shown, clicked, closed and completed. Each request is
 * built from the shared AdsSettings, so consent is read again every time an ad is loaded.
 */
package com.cleversolutions.internal.adapters

import android.graphics.Color
import android.os.Bundle
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.LoadingNetMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import java.util.concurrent.Callable

class AdMobProvider : MediationProvider, AdsSettings.OptionsListener, AdsSettings.FilterListener {

    companion object {

        /**
         * Turns an SDK error code into a readable failure message for the agent. The four known
         * codes get fixed texts, and any other code is embedded in the message, so code 7 gives
         * "Unexpected error code: 7".
         */
        fun reportLoadFailure(agent: MediationAgent, code: Int) {
            agent.onAdFailedToLoad(
                when (code) {
                    AdRequest.ERROR_CODE_INTERNAL_ERROR -> "Internal error"
                    AdRequest.ERROR_CODE_INVALID_REQUEST -> "Invalid request"
                    AdRequest.ERROR_CODE_NETWORK_ERROR -> "Network Error"
                    AdRequest.ERROR_CODE_NO_FILL -> "No Fill"
                    else -> "Unexpected error code: $code"
                }
            )
        }

        /**
         * Checks SmartBanner first, then adaptive sizes, which need the current activity's context
         * and the requested width. Every other size falls back to the standard BANNER size.
         */
        fun toAdSize(size: com.cleversolutions.ads.AdSize): com.google.android.gms.ads.AdSize {
            return when {
                size == com.cleversolutions.ads.AdSize.SmartBanner -> com.google.android.gms.ads.AdSize.SMART_BANNER
                // Throws if no activity is current, so an adaptive size can only be converted
                // while one exists.
                size.isAdaptive -> CASWeakActivity.instance!!
                    .let {
                        com.google.android.gms.ads.AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(it.context, size.width)
                    }
                else -> com.google.android.gms.ads.AdSize.BANNER
            }
        }

        /**
         * Builds the same request as createAdRequest, but of the publisher type. RewardedAgent
         * uses it whenever its network is not AdMob.
         */
        fun createPublisherRequest(settings: AdsSettings): PublisherAdRequest {
            val builder = PublisherAdRequest.Builder()
            // The extras bundle is attached only when consent is false; with consent the request
            // carries no AdMob adapter extras.
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                extras.putInt("rdp", 1)
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return builder.build()
        }

        fun createAdRequest(settings: AdsSettings): AdRequest {
            val builder = AdRequest.Builder()
            if (!settings.consent) {
                val extras = Bundle()
                extras.putString("npa", "1")
                extras.putInt("rdp", 1)
                builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            return builder.build()
        }
    }

    /**
     * Class.forName throws when the MobileAds class is absent, which is how the SDK is verified;
     * otherwise the SDK package's implementation version is returned.
     */
    override fun getVersionAndVerify(): String {
        // Verify AdMob SDK
        val cls = Class.forName("com.google.android.gms.ads.MobileAds")
        return cls.`package`!!.implementationVersion
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        // Sets this provider's default loading mode to SingleCache in the mediation info.
        info.setLoadingModeDefault(LoadingNetMode.SingleCache)
    }

    /**
     * The request configuration must be set before MobileAds.initialize. The listeners are
     * registered before initialization, so later changes to child tagging, mute and rating reach
     * the SDK through the callbacks below. Child tagging here only sets the flags to true, while
     * onTaggedForChildrenChanged can also reset them.
     */
    override fun initMain(wrapper: MediationWrapper) {
        val configBuilder = MobileAds.getRequestConfiguration().toBuilder()
        if (wrapper.settings.isTaggedForChildren) {
            configBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
            configBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
        }
        if (wrapper.settings.testDeviceIDs.isNotEmpty()) {
            // Test device IDs are applied only when the set is non-empty, so an empty set leaves
            // any existing SDK list untouched.
            configBuilder.setTestDeviceIds(wrapper.settings.testDeviceIDs.toList())
        }
        MobileAds.setRequestConfiguration(configBuilder.build())

        wrapper.settings.optionChangedEvent.add(this)
        wrapper.settings.filterChangedEvent.add(this)

        val appID = wrapper.findAppIDForNetwork(AdNetwork.AdMob)
        // The current activity must exist here, or this line throws.
        MobileAds.initialize(CASWeakActivity.instance!!.context, appID)

        // Pushes the current mute state once at startup, because the listener is only called on
        // later changes.
        onMuteAdSoundsChanged(wrapper.settings.mutedAdSounds)
        wrapper.onInitializeDelayed()
    }

    /**
     * Nothing to do, because createAdRequest and createPublisherRequest read settings.consent each
     * time a request is built.
     */
    override fun onConsentChanged(consent: Boolean) {
    }

    /**
     * Both tags are written on every change, so turning child tagging off returns them to
     * unspecified instead of leaving them true.
     */
    override fun onTaggedForChildrenChanged(forChildren: Boolean) {
        val configBuilder = MobileAds.getRequestConfiguration().toBuilder()
        if (forChildren) {
            configBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE)
            configBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
        } else {
            configBuilder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
            configBuilder.setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
        }
        MobileAds.setRequestConfiguration(configBuilder.build())
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
        MobileAds.setAppMuted(muted)
    }

    /**
     * None clears the maximum content rating with an empty string; any other rating passes its
     * enum name to the SDK.
     */
    override fun onRatingFilterChanged(rating: ContentRating) {
        val configBuilder = MobileAds.getRequestConfiguration().toBuilder()
        if (rating === ContentRating.None) {
            configBuilder.setMaxAdContentRating("")
        } else {
            configBuilder.setMaxAdContentRating(rating.name)
        }
        MobileAds.setRequestConfiguration(configBuilder.build())
    }

    override fun onNativeDebugChanged(debug: Boolean) {
    }

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // The ad unit ID comes from the mediation info, and the literal is used when the key is
        // missing.
        return BannerAgent(info.getString("banner_AdUnit", "ca-app-pub-3940256099942544/6300978111"))
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return InterstitialAgent(info.getString("inter_AdUnit", "ca-app-pub-3940256099942544/8691691433"))
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        return RewardedAgent(info.getString("reward_AdUnit", "ca-app-pub-3940256099942544/5224354917"), AdNetwork.AdMob)
    }

    /**
     * Maps AdListener events onto the agent: opened becomes shown, and leaving the application is
     * counted as a click.
     */
    class AgentAdListener(val agent: MediationAgent) : AdListener() {
        override fun onAdClosed() {
            agent.onAdClosed()
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            reportLoadFailure(agent, errorCode)
        }

        override fun onAdLeftApplication() {
            agent.onAdClicked()
        }

        override fun onAdLoaded() {
            agent.onAdLoaded()
        }

        override fun onAdOpened() {
            agent.onAdShown()
        }
    }

    /**
     * One AdView is reused across requests while the size stays the same. adView is null before
     * the first request and after disposeAd.
     */
    private class BannerAgent(val adUnit: String) : MediationBannerAgent(false), Callable<Any> {

        private var adView: AdView? = null
        private val adListener = AgentAdListener(this)

        override val network: AdNetwork
            get() = AdNetwork.AdMob

        override val view: AdView?
            get() = adView

        override val versionInfo: String
            get() = ""

        override fun requestAd(): String? {
            // A new view is needed when none exists or the requested size differs from the loaded
            // one. When the existing view already holds a ready ad, loaded is reported again and
            // no network request is made.
            if (view == null || size != loadedSize) {
                // Disposing first schedules the old view's destruction and resets adView before
                // the replacement is assigned.
                disposeAd()
                loadedSize = size

                val newAdView = AdView(CASWeakActivity.instance!!.context)
                detachView()
                adView = newAdView

                newAdView.setBackgroundColor(Color.TRANSPARENT)
                newAdView.adSize = toAdSize(size)
                newAdView.adUnitId = adUnit
            } else if (isAdReady()) {
                onAdLoaded()
                return null
            }

            // AdView loading must run on the main thread, so call() is run there through
            // CallHandler with a 30 wait value; call() then runs loadAdOnMainThread.
            CallHandler.awaitMain(30L, this)
            // Returns whatever the base banner agent returns after the load has been scheduled.
            return super.requestAd()
        }

        private fun loadAdOnMainThread() {
            val bannerView = view!!
            // The view stays paused while loading and is resumed only in showAd, so a hidden
            // banner is not active.
            bannerView.pause()
            bannerView.adListener = adListener
            bannerView.loadAd(createAdRequest(adSettings))
        }

        /**
         * Of all the targets, only AdView instances get the extra destroy call, after the base
         * handling.
         */
        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            when (target) {
                is AdView -> target.destroy()
            }
        }

        override fun showAd() {
            super.showAd()
            view!!.resume()
        }

        /**
         * Pauses the view before the base class hides it, the reverse of showAd's order.
         */
        override fun hideAd() {
            view?.pause()
            super.hideAd()
        }

        /**
         * destroyMainThread must receive the view before adView is cleared, otherwise null would
         * be passed and the old AdView would never be destroyed.
         */
        override fun disposeAd() {
            super.disposeAd()
            destroyMainThread(view)
            adView = null
        }

        override fun call(): Any {
            loadAdOnMainThread()
            return Unit
        }
    }

    /**
     * Every requestAd builds a new InterstitialAd, so a previous instance is dropped and never
     * reused.
     */
    private class InterstitialAgent(val adUnit: String) : MediationAgent(), Callable<Any> {

        private val adListener = AgentAdListener(this)
        private var ad: InterstitialAd? = null

        override val network: AdNetwork
            get() = AdNetwork.AdMob

        val view: InterstitialAd?
            get() = ad

        override val versionInfo: String
            get() = ""

        /**
         * Cached only while an ad object exists and the base class also reports it as cached.
         */
        override val isAdCached: Boolean
            get() = ad != null && super.isAdCached

        override fun isAdReady(): Boolean = ad != null && checkAdReadyMainThread()

        /**
         * Reads the SDK's loaded flag and gives false when no ad has been created.
         */
        override fun isAdReadyMainThread(): Boolean {
            return ad?.isLoaded ?: false
        }

        override fun requestAd(): String? {
            val interstitialAd = InterstitialAd(CASWeakActivity.instance!!.context)
            interstitialAd.adUnitId = adUnit
            interstitialAd.adListener = adListener
            ad = interstitialAd

            CallHandler.awaitMain(30L, this)
            // Returns null right after scheduling, so success or failure is reported only through
            // adListener.
            return null
        }

        private fun loadAdOnMainThread() {
            ad!!.loadAd(createAdRequest(adSettings))
        }

        override fun showAd() {
            ad!!.show()
        }

        /**
         * Clears the reference before the base disposal runs, so isAdReady and isAdCached report
         * false from then on.
         */
        override fun disposeAd() {
            ad = null
            super.disposeAd()
        }

        override fun call(): Any {
            loadAdOnMainThread()
            return Unit
        }
    }

    /**
     * Public and parameterized by network, so the same rewarded flow can carry a network other
     * than AdMob. The load request type then follows that network.
     */
    class RewardedAgent(private val adUnit: String, override val network: AdNetwork) : MediationAgent(), Callable<Any> {

        private val rewardCallback = RewardedCallback(this)
        private val loadCallback = RewardedLoadCallback(this)
        private var rewardedAd: RewardedAd? = null

        val view: RewardedAd?
            get() = rewardedAd

        override val versionInfo: String
            get() = ""

        override val isAdCached: Boolean
            get() = rewardedAd != null && super.isAdCached

        override fun isAdReady(): Boolean = rewardedAd != null && checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean {
            return rewardedAd?.isLoaded ?: false
        }

        /**
         * A fresh RewardedAd is created for each request, and the load callback reports the
         * outcome later.
         */
        override fun requestAd(): String? {
            rewardedAd = RewardedAd(CASWeakActivity.instance!!.context, adUnit)
            CallHandler.awaitMain(30L, this)
            return null
        }

        override fun showAd() {
            // The reward callback registers itself for app pauses while the ad is open.
            rewardedAd!!.show(CASWeakActivity.get(), rewardCallback)
        }

        private fun loadAdOnMainThread() {
            val ad = rewardedAd!!
            // AdMob gets the plain AdRequest; every other network gets the publisher request with
            // the same consent extras.
            if (network == AdNetwork.AdMob) {
                ad.loadAd(createAdRequest(adSettings), loadCallback)
            } else {
                ad.loadAd(createPublisherRequest(adSettings), loadCallback)
            }
        }

        override fun disposeAd() {
            rewardedAd = null
            super.disposeAd()
        }

        override fun call(): Any {
            loadAdOnMainThread()
            return Unit
        }
    }

    /**
     * Translates rewarded display events into agent events. It is registered as an app pause
     * listener only between open and close or a failed show.
     */
    private class RewardedCallback(val agent: MediationAgent) : RewardedAdCallback(), CASWeakActivity.AppPauseListener {

        /**
         * Earning the reward is what marks the ad as completed; closing without it only reports a
         * close.
         */
        override fun onUserEarnedReward(item: RewardItem) {
            agent.onAdCompleted()
        }

        override fun onRewardedAdClosed() {
            CASWeakActivity.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        /**
         * A failed show is reported as a close, and the listener is removed just as it is on a
         * normal close.
         */
        override fun onRewardedAdFailedToShow(errorCode: Int) {
            CASWeakActivity.pauseListeners.remove(this)
            agent.onAdClosed()
        }

        override fun onRewardedAdOpened() {
            CASWeakActivity.pauseListeners.add(this)
            agent.onAdShown()
        }

        /**
         * Only fires while registered in pauseListeners, from the rewarded ad's open to its close.
         */
        override fun onPause() {
            // The app being paused while the rewarded ad is shown is counted as a click.
            agent.onAdClicked()
        }

        override fun onResume() {
        }
    }

    /**
     * Forwards load results; failures go through the same code-to-message mapping as the other
     * formats.
     */
    private class RewardedLoadCallback(val agent: MediationAgent) : RewardedAdLoadCallback() {
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            reportLoadFailure(agent, errorCode)
        }

        override fun onRewardedAdLoaded() {
            agent.onAdLoaded()
        }
    }
}
