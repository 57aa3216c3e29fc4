package com.cleversolutions.ads.platforms

/**
 * Receives the JSON of each status change of the bridge's manager.
 */
interface CASBridgeStatusListener {
    /**
     * Gets the status as a JSON string rather than the handler, so it can be passed to the
     * bridge's host.
     */
    fun onAdStatusChanged(status: String)
}
