/*
 * Handle to a scheduled action that callers can check, cancel or run directly.
 */
package com.cleversolutions.basement

interface CallJob {

    val isActive: Boolean

    fun cancel()

    fun run()
}
