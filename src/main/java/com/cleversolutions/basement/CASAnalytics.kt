package com.cleversolutions.basement

/**
 * Ad events for the app's analytics: each event goes to [handler], and is dropped while none is
 * set.
 */
object CASAnalytics {
    fun interface Handler {
        fun log(eventName: String, content: Map<String, String>)
    }

    /**
     * Volatile, so a handler set on one thread is seen by the threads that log.
     */
    @JvmStatic
    @Volatile
    var handler: Handler? = null

    @JvmStatic
    fun log(eventName: String, content: Map<String, String>) {
        // With no handler, the event is dropped.
        handler?.log(eventName, content)
    }
}
