package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.targetad.TargetAdRuntime
import com.cleversolutions.targetad.TargetAdSettings
import java.net.URL

/**
 * Loads the creatives of TargetAd, and tells a show's callback that nothing could be shown.
 */
class TargetAdLoader {
    /** Reads the creative that [settings] names on the IO thread and hands it to its agent */
    fun load(settings: TargetAdSettings, type: AdType) {
        CallHandler.postIO {
            if (TargetAdRuntime.instance.isDebug) Log.d("CAS", "[TargetAd] Load $type: ${settings.alias}")
            // runCatching passes any failure, such as a bad URL or an IO error, to the waiting
            // agent as a failed result.
            settings.complete(runCatching {
                URL(settings.alias).openStream().bufferedReader().use { it.readText() }
            })
        }
    }

    companion object {
        /** Delivers onShowFailed to [callback] on the main thread */
        @JvmStatic
        fun notifyFailed(callback: AdCallback?, message: String, flag: Boolean) {
            // A null callback is skipped; the callback runs on the main thread.
            if (callback != null) CallHandler.main { callback.onShowFailed(message) }
        }
    }
}
