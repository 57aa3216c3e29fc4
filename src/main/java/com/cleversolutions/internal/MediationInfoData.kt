package com.cleversolutions.internal

import com.cleversolutions.ads.mediation.MediationInfo
import org.json.JSONObject

/**
 * One entry of the configuration's `providers`.
 */
internal class MediationInfoData(
    /** An [com.cleversolutions.ads.AdNetwork] name */
    val net: String,
    label: String,
    val lvl: Int,
    private val blocked: Boolean,
    settings: JSONObject,
    isDemo: Boolean
) : MediationInfo(label, settings, isDemo) {
    /**
     * False when the entry has no blocked key.
     */
    fun isBlocked(): Boolean = blocked
}
