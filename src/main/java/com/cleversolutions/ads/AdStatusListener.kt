/*
 * A callback that receives the waterfall entry whose status has just changed.
 */
package com.cleversolutions.ads

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}
