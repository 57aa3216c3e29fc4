/*
 * Connects the Vungle SDK to the mediation framework. prepareSettings picks the app id, and
 * initMain starts Vungle.init with the provider as its callback. onSuccess and onError then report
 * the result to the stored wrapper. Banner and fullscreen agents turn Vungle load and play
 * callbacks into agent events, acting only on callbacks whose id matches their own placement.
 * Fullscreen agents hold the provider so that an error with code 9 during loading goes back
 * through the provider's onError. Consent is pushed to Vungle when init succeeds and again
 * whenever the settings report an option change.
 */
package com.cleversolutions.internal.adapters

import android.util.Log
import android.view.Gravity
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
import com.vungle.warren.AdConfig
import com.vungle.warren.Banners
import com.vungle.warren.InitCallback
import com.vungle.warren.LoadAdCallback
import com.vungle.warren.PlayAdCallback
import com.vungle.warren.Vungle
import com.vungle.warren.VungleBanner
import com.vungle.warren.error.VungleException

class VungleProvider : MediationProvider, InitCallback, AdsSettings.OptionsListener {

    /**
     * Set only by initMain; until then the callbacks that use wrapper?.let do nothing.
     */
    private var wrapper: MediationWrapper? = null
    /**
     * Empty means not yet chosen; prepareSettings fills it only while it is empty, so the first
     * value it gets is kept on later calls.
     */
    private var appId = ""

    /**
     * Class.forName throws if the Vungle SDK classes are absent, so this call fails rather than
     * returning a version.
     */
    override fun getVersionAndVerify(): String {
        val versionInfoClass = Class.forName("com.vungle.warren.BuildConfig")
        val versionField = versionInfoClass.getField("VERSION_NAME")
        return versionField.get(null) as String
    }

    override fun isEarlyInit() = false

    override fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper) {
        if (appId.isEmpty())
            appId = info.getString("ApplicationID", "5d08f73dcf7fcd0018c2b1d2")
    }

    override fun initMain(wrapper: MediationWrapper) {
        this.wrapper = wrapper
        if (appId.isEmpty()) {
            wrapper.onInitialized(false, "App ID Not Found")
        } else {
            // Throws NullPointerException through the !! if CASWeakActivity has no instance at
            // this point.
            Vungle.init(appId, CASWeakActivity.instance!!.context, this)
        }
    }

    /**
     * Consent is applied before the listener is registered and before success is reported, so
     * Vungle holds the current consent before any agent loads. Each success call adds this
     * listener again.
     */
    override fun onSuccess() {
        wrapper?.let {
            onConsentChanged(it.settings.consent)
            it.settings.optionChangedEvent.add(this)
            it.onInitialized(true)
        }
    }

    override fun onError(exception: VungleException?) {
        try {
            wrapper?.let {
                // Retry initialization after a delay
                if (exception != null && exception.exceptionCode == 9)
                    // The retry reuses the captured wrapper; the failure is still reported on the
                    // last line of this method.
                    CallHandler.post(20000L) { initMain(it) }
            }
        } catch (e: ClassCastException) {
            // The ClassCastException is only logged, and onInitialized(false, ...) still runs
            // afterwards.
            Log.e("CAS", "Catched ", e)
        }
        wrapper?.onInitialized(false, exception?.localizedMessage ?: "Unknown error")
    }

    /**
     * One flag sets both statuses: true gives OPTED_IN for consent and CCPA, and false gives
     * OPTED_OUT for both.
     */
    override fun onConsentChanged(consent: Boolean) {
        Vungle.updateConsentStatus(
            if (consent) Vungle.Consent.OPTED_IN
            else Vungle.Consent.OPTED_OUT,
            "1.0"
        )
        Vungle.updateCCPAStatus(
            if (consent) Vungle.Consent.OPTED_IN
            else Vungle.Consent.OPTED_OUT
        )
    }

    override fun onAutoCacheAdAvailable(placementId: String?) {}

    override fun onMuteAdSoundsChanged(muted: Boolean) {}

    override fun onNativeDebugChanged(debug: Boolean) {}

    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        // Falls back to a fixed placement id when "banner_PlacementID" is not supplied.
        return VungleBannerAgent(
            info.getString("banner_PlacementID", "TESTBANNER-8813708")
        )
    }

    private class VungleBannerAgent(val placementId: String) :
        MediationBannerAgent(true),
        LoadAdCallback,
        PlayAdCallback {

        private var banner: VungleBanner? = null

        fun setBanner(banner: VungleBanner?) {
            this.banner = banner
        }

        override val view: VungleBanner?
            get() = banner

        /**
         * SmartBanner is refused with an error string. A banner that is already ready reports
         * loaded at once and returns null. Otherwise the old banner is disposed, loadBanner
         * starts, and the outcome arrives later in onAdLoad or onError.
         */
        override fun requestAd(): String? {
            if (size == AdSize.SmartBanner) {
                return "NotSupportedSize"
            }
            loadedSize = size
            if (isAdReady()) {
                onAdLoaded()
                return null
            }
            disposeAd()
            loadedSize = size
            // Always asks Vungle for AdConfig.AdSize.BANNER, whatever size was requested.
            Banners.loadBanner(
                placementId,
                AdConfig.AdSize.BANNER,
                this
            )
            return super.requestAd()
        }

        override val network: AdNetwork
            get() = AdNetwork.Vungle

        override val versionInfo: String
            get() = "6.7.0"

        override fun showAd() {
            super.showAd()
            // The !! throws if showAd runs before a banner has been set by onAdLoad.
            view!!.setAdVisibility(true)
        }

        override fun hideAd() {
            view?.setAdVisibility(false)
            super.hideAd()
        }

        override fun disposeAd() {
            super.disposeAd()
            // Destruction goes through destroyMainThread, which hands the banner to
            // onDestroyMainThread, where destroyAd is called.
            destroyMainThread(view)
            setBanner(null)
        }

        override fun onDestroyMainThread(target: Any) {
            super.onDestroyMainThread(target)
            if (target is VungleBanner) target.destroyAd()
        }

        override fun onAdLoad(id: String?) {
            if (id == placementId) {
                // The previous view is detached before the field is replaced with the fetched
                // banner.
                detachView()
                setBanner(
                    Banners.getBanner(
                        placementId, AdConfig.AdSize.BANNER, this
                    )
                )
                // getBanner can give null; that fails the load.
                view?.run {
                    // The banner is rendered but kept invisible and anchored bottom-centre; showAd
                    // makes it visible.
                    disableLifeCycleManagement(true)
                    renderAd()
                    setAdVisibility(false)
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    onAdLoaded()
                } ?: onAdFailedToLoad("Banner not found")
            }
        }

        override fun onError(id: String?, exception: VungleException?) {
            if (id == placementId) {
                // Code 1 becomes "No Fill"; any other code uses the exception message, or "Unknown
                // error" when there is none.
                if (exception != null && exception.exceptionCode == 1)
                    onAdFailedToLoad("No Fill")
                else
                    onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
            }
        }

        override fun onAdClick(id: String?) {
            if (id == placementId)
                onAdClicked()
        }

        /**
         * Banners ignore these play events; only clicks are forwarded.
         */
        override fun onAdEnd(id: String?) {}

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

        override fun onAdLeftApplication(id: String?) {}

        override fun onAdRewarded(id: String?) {}

        override fun onAdStart(id: String?) {}
    }

    override fun initInterstitial(info: MediationInfo): MediationAgent {
        // Falls back to a fixed placement id when "inter_PlacementID" is missing.
        return VungleFullscreenAgent(
            info.getString("inter_PlacementID", "INTERSECOND-0096367"),
            this
        )
    }

    override fun initRewarded(info: MediationInfo): MediationAgent {
        // Falls back to a fixed placement id when "reward_PlacementID" is missing.
        return VungleFullscreenAgent(
            info.getString("reward_PlacementID", "REWARDEDFIRST-0141133"),
            this
        )
    }

    private class VungleFullscreenAgent(
        val placement: String,
        private val provider: VungleProvider
    ) :
        MediationAgent(), LoadAdCallback, PlayAdCallback {

        override val network: AdNetwork
            get() = AdNetwork.Vungle

        override val versionInfo: String
            get() = "6.7.0"

        /**
         * Readiness is routed through checkAdReadyMainThread, which ends in isAdReadyMainThread
         * asking Vungle.canPlayAd for this placement.
         */
        override fun isAdReady(): Boolean = checkAdReadyMainThread()

        override fun isAdReadyMainThread(): Boolean = Vungle.canPlayAd(placement)

        override fun requestAd(): String? {
            // Returns null at once; the result arrives through onAdLoad or onError.
            Vungle.loadAd(placement, this)
            return null
        }

        override fun showAd() {
            val config = AdConfig()
            // The mute setting is read from the shared adSettings on each show, so later changes
            // apply to the next ad.
            config.setMuted(adSettings.mutedAdSounds)
            Vungle.playAd(placement, config, this)
        }

        override fun onAdEnd(id: String?, completed: Boolean, isCTAClicked: Boolean) {}

        /**
         * Only the one-argument onAdEnd reports the close; the three-argument form above does
         * nothing.
         */
        override fun onAdEnd(id: String?) {
            if (id == placement) onAdClosed()
        }

        override fun onAdLoad(id: String?) {
            if (id == placement) onAdLoaded()
        }

        override fun onAdRewarded(id: String?) {
            if (id == placement) onAdCompleted()
        }

        override fun onAdStart(id: String?) {
            if (id == placement) onAdShown()
        }

        override fun onAdLeftApplication(id: String?) {}

        override fun onAdClick(id: String?) {
            if (id == placement) onAdClicked()
        }

        override fun onError(id: String?, exception: VungleException?) {
            // Code 9 goes to the provider whatever the id is, so it re-posts initMain and reports
            // an init failure; this agent's load is not failed in that branch.
            if (exception != null && exception.exceptionCode == 9)
                provider.onError(exception)
            else if (id == placement) {
                if (exception != null && exception.exceptionCode == 1)
                    onAdFailedToLoad("No Fill")
                else
                    onAdFailedToLoad(exception?.localizedMessage ?: "Unknown error")
            }
        }
    }
}
