package com.cleversolutions.ads

/**
 * State of one entry of a waterfall.
 */
interface AdStatusHandler {
    /** The configuration entry's identifier */
    val identifier: String
    val adType: AdType
    val status: AdStatus
    val isAdCached: Boolean
    /**
     * For an agent this is empty after a successful load.
     */
    val error: String?
    val versionInfo: String

    /** Ignored entries are not loaded nor shown; a second call takes them back */
    fun toggleIgnoreMode()
}
