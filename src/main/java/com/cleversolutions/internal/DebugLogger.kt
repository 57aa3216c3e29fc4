package com.cleversolutions.internal

import com.cleversolutions.ads.android.CAS

/**
 * Debug logs are written while [CAS.settings] debugMode is on.
 */
internal object DebugLogger {
    /**
     * Read on each call, so switching debugMode takes effect on the next log.
     */
    val isEnabled: Boolean
        get() = CAS.settings.debugMode
}
