package com.cleversolutions.ads

/**
 * Modes for start loading Ad Networks from waterfall flow
 */
object LoadingNetMode {
    /** Unknown mode */
    const val Unknown = 0

    /** Default mode: start loading Primary Queue ad networks and wait success results
     * and asynchronously loading Secondary Queue when results in Primary Queue is fail
     */
    const val Default = 1

    /** Single mode: synchronously request and wait ad response by sequential loading
     * ad networks from waterfall flow with priority of status on top will be first
     * requested and an ad was loaded from the Primary Queue.
     */
    const val SingleRequest = 2

    /** Single mode: simultaneously loading Primary and Secondary Queues and cache
     * most priority ad network by load time. If this strategy doesn't match your
     * needs for load time to loader ads use [SingleRequest].
     */
    const val SingleCache = 3

    /**
     * Maps the mode constants back to their names for logs. Any value outside 0 to 3 is returned
     * as its plain number, so an unknown mode never throws.
     */
    fun toString(mode: Int): String {
        return when (mode) {
            Unknown -> "Unknown"
            Default -> "Default"
            SingleRequest -> "SingleRequest"
            SingleCache -> "SingleCache"
            else -> mode.toString()
        }
    }
}
