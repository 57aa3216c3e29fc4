package com.cleversolutions.ads

/**
 * Events of one shown ad.
 */
interface AdCallback {
    /** The ad is shown by the [ad] agent */
    fun onShown(ad: AdStatusHandler)

    /** Nothing could be shown */
    fun onShowFailed(message: String)

    /**
     * The user clicked the shown ad.
     */
    fun onClicked()

    /** The rewarded ad was watched to the end */
    fun onComplete()

    /**
     * A banner view also gets this when its banner is hidden.
     */
    fun onClosed()
}
