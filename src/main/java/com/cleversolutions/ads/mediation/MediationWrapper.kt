package com.cleversolutions.ads.mediation

import androidx.annotation.AnyThread
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager

/**
 * Given to a MediationProvider so that it can report initialization and reach shared settings.
 * Only the two onInitialized-style callbacks are marked safe to call from any thread.
 */
interface MediationWrapper {
    /**
     * When was initialized or initialization failed and delegate called
     */
    val isInitialized: Boolean

    /**
     * For Mediation methods you need request Settings from current [AdType] in [MediationProvider.prepareSettings]
     */
    val settings: AdsSettings

    /**
     * Access to Main MediationManager for management ad types
     */
    val manager: MediationManager

    /**
     * Utility method for finding AppID for any supported Ad Network if other value was not set in [MediationProvider.prepareSettings].
     * @param network one of supported Ad Networks by CAS SDK
     * @return AppID of the network or `null`
     */
    fun findAppIDForNetwork(network: AdNetwork): String?

    /**
     * Notify wrapper when Mediation was completely initialized
     * Send this result safe to any thread
     * @param success if SDK was initialized
     * @param message when failed. Pass empty string when success
     */
    @AnyThread
    fun onInitialized(success: Boolean, message: String = "")

    /**
     * Notify wrapper when Mediation was complete initialize
     * by another process and not called  [onInitialized] method
     * Send this result safe to any thread
     */
    @AnyThread
    fun onInitializeDelayed()

    /**
     * Notify wrapper when Mediation was complete initialize
     * by another process and not called  [onInitialized] method
     * @param delay from calling method
     * Send this result safe to any thread
     */
    @AnyThread
    fun onInitializeDelayed(delay: Long)

    /**
     * Send log message to CAS Console
     */
    fun log(message: String)

    /**
     * Send warning message to CAS Console
     */
    fun warning(message: String)

    /**
     * Set the AppID for Ad Network when was detected in settings json but network is not initialized
     * @param network initialize
     * @param networkID AppID
     */
    fun setAppIdForNetwork(network: AdNetwork, networkID: String)
}
