package com.cleversolutions.internal

import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Holds the slot of an entry whose agent could not be made, with the reason.
 */
internal class FailedMediationAgent(
    manager: AdMediationManager,
    index: Int,
    status: AdStatus,
    message: String
) : MediationAgent() {
    /**
     * An entry whose net matches no AdNetwork name reports as TargetAd.
     */
    override val network: AdNetwork =
        AdNetwork.values().firstOrNull { it.name == manager.providers[index].net } ?: AdNetwork.TargetAd

    /** It has nothing to load, and a placeholder waits for its network instead */
    override fun isWaitingOperation(): Boolean = false

    /**
     * Takes the entry's slot and manager and starts in the given status with its message, so the
     * status handler shows why it failed.
     */
    init {
        this.index = index
        initManager(manager)
        currStatus = status
        this.message = message
    }
}
