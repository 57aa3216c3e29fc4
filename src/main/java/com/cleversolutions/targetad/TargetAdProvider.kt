/*
 * Connects the target ad runtime to the mediation framework. Initialization applies the current
 * debug and demo flags to the shared runtime singleton, starts it, registers this provider for
 * option changes, and then reports success. Banner setup builds settings from the mediation info
 * and preloads the banner unless it is marked as a placeholder. Interstitial and rewarded formats
 * each get a fullscreen agent for their ad type.
 */
package com.cleversolutions.targetad

import androidx.annotation.Keep
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import java.io.IOException

@Keep
class TargetAdProvider : MediationProvider, AdsSettings.OptionsListener {
    override fun getVersionAndVerify(): String {
        return "1.3.5"
    }

    override fun isEarlyInit(): Boolean {
        return false
    }

    override fun initMain(wrapper: MediationWrapper) {
        onNativeDebugChanged(wrapper.settings.debugMode)
        // Registering here lets later debug-mode changes reach onNativeDebugChanged, while the
        // call above applies the current value first.
        wrapper.settings.optionChangedEvent.add(this)
        val sdk = TargetAdRuntime.instance
        sdk.setDemoAdMode(wrapper.manager.isDemoAdMode)
        sdk.init()
        wrapper.onInitialized(true)
    }

    @Throws(IOException::class)
    override fun initBanner(info: MediationInfo): MediationBannerAgent {
        val settings = TargetAdKit.create(info)
        // An empty alias throws, so no agent is created and no load is attempted.
        if (settings.alias.isEmpty()) throw Exception("Empty settings")
        // A "plug" suffix marks a placeholder banner that needs no preload
        val isNotPlug = settings.suffix != "plug"
        // Only banners that are not placeholders are preloaded, and a null loader makes the !!
        // operator throw.
        if (isNotPlug) TargetAdRuntime.instance.loader()!!.load(settings, AdType.Banner)
        return TargetBannerAgent(settings, info.label, isNotPlug)
    }

    @Throws(IOException::class)
    override fun initInterstitial(info: MediationInfo): MediationAgent {
        return TargetFullscreenAgent(info, AdType.Interstitial)
    }

    @Throws(IOException::class)
    override fun initRewarded(info: MediationInfo): MediationAgent {
        return TargetFullscreenAgent(info, AdType.Rewarded)
    }

    override fun prepareSettings(
        info: MediationInfo,
        wrapper: MediationWrapper
    ) {
    }

    override fun onConsentChanged(consent: Boolean) {
    }

    override fun onNativeDebugChanged(debug: Boolean) {
        TargetAdRuntime.instance.setNativeDebug(debug)
    }

    override fun onMuteAdSoundsChanged(muted: Boolean) {
    }
}
