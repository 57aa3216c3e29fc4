package com.cleversolutions.ads

/**
 * Load events of an ad type, from [MediationManager.onAdLoadEvent].
 */
interface AdLoadCallback {
    /**
     * Fired for the type as a whole; no agent is named.
     */
    fun onAdLoaded(type: AdType)

    fun onAdFailedToLoad(type: AdType, error: String?)
}
