package com.cleversolutions.ads

/**
 * A fun interface, so a Kotlin lambda can be passed, as CAS.initialize does.
 */
fun interface OnInitializationListener {
    /**
     * @param success `true` when the configuration was read and the ads started
     * @param error the reason of a failure, else `null`
     */
    fun onInitialization(success: Boolean, error: String?)
}
