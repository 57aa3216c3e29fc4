package com.cleversolutions.ads

import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent

/**
 * The mediation of one managerID: its waterfalls of banner, interstitial and rewarded ads.
 */
interface MediationManager {
    /**
     * The identifier passed to CAS.initialize.
     */
    val managerID: String

    /** Flags of the enabled [AdType]s */
    val enabledAdTypes: Int
    val isDemoAdMode: Boolean

    /** Size of the next banner loads */
    var bannerSize: AdSize
    /**
     * Fired for each agent whose status changes.
     */
    val onStatusChanged: CASEvent<AdStatusListener>
    val onAdLoadEvent: CASEvent<AdLoadCallback>

    fun isEnabled(type: AdType): Boolean
    fun setEnabled(type: AdType, enable: Boolean)
    fun isAdReady(type: AdType): Boolean

    /**
     * Shows the best ready ad of [type]: a banner into the [callback] banner view, else a
     * fullscreen ad. The [network] is not required to be the one shown.
     */
    fun show(type: AdType, callback: AdCallback?, network: AdNetwork? = null)
    fun hideBanner()

    /** Network name of the ad of [type] shown last, or `null` */
    fun getLastActiveMediation(type: AdType): String?
    fun getMediationOrder(type: AdType): List<MediationInfo>
    /**
     * A slot without an agent is null.
     */
    fun getMediationStatus(type: AdType): List<AdStatusHandler?>
}
