package com.cleversolutions.targetad

import com.cleversolutions.ads.mediation.MediationInfo

/**
 * Reads the TargetAd settings of a configuration entry.
 */
object TargetAdKit {
    /**
     * A key absent from the entry's settings reads as an empty string, so an entry without suffix
     * loads as a creative, not a plug.
     */
    @JvmStatic
    fun create(info: MediationInfo): TargetAdSettings =
        TargetAdSettings(info.getString("alias", ""), info.getString("suffix", ""))
}

/**
 * Where the creative of a TargetAd entry is, and the answer of its last load.
 */
class TargetAdSettings(
    /** URL of the creative */
    val alias: String,
    /** "plug" marks a placeholder banner with nothing to load */
    val suffix: String
) {
    /**
     * Kept when the load finishes before anyone awaits.
     */
    private var result: Result<String>? = null
    /**
     * Kept when await comes before the load finishes.
     */
    private var listener: ((Result<String>) -> Unit)? = null

    /** Hands the loader's answer to the agent waiting for it, else keeps it for [await] */
    @Synchronized
    internal fun complete(result: Result<String>) {
        val listener = listener
        // Cleared before the call, so each answer reaches one waiter only.
        this.listener = null
        if (listener == null) this.result = result else listener(result)
    }

    /** Gives [listener] the answer of the last load, now or when it comes */
    @Synchronized
    fun await(listener: (Result<String>) -> Unit) {
        val result = result
        // Cleared, so a later await waits for a new load instead of reusing this answer.
        this.result = null
        if (result == null) this.listener = listener else listener(result)
    }
}
