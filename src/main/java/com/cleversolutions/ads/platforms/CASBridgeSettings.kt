/*
 * Exposes mediation settings as static properties for a bridge layer, each reading and writing the
 * matching field of CAS.settings, with enum values passed as integer ordinals and ad types looked
 * up by index.
 */
package com.cleversolutions.ads.platforms

import android.util.Log

import androidx.annotation.Keep

import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.android.CAS

@Suppress("unused")
@Keep
object CASBridgeSettings {

    /**
     * Cached once so getAdType indexes the same ordinal order on every call.
     */
    private val adTypes = AdType.values()

    /**
     * Reads always return 0 and writes are ignored.
     */
    @Deprecated("")
    @JvmStatic
    var contentRating: Int
        get() = 0
        set(rating) {}

    @JvmStatic
    var taggedForChildren: Boolean
        get() = CAS.settings.isTaggedForChildren
        set(value) {
            CAS.settings.isTaggedForChildren = value
        }

    @JvmStatic
    var mutedAdSounds: Boolean
        get() = CAS.settings.mutedAdSounds
        set(value) {
            CAS.settings.mutedAdSounds = value
        }

    @JvmStatic
    var analyticsCollectionEnabled: Boolean
        get() = CAS.settings.analyticsCollectionEnabled
        set(value) {
            CAS.settings.analyticsCollectionEnabled = value
        }

    @JvmStatic
    var nativeDebug: Boolean
        get() = CAS.settings.debugMode
        set(value) {
            CAS.settings.debugMode = value
        }

    @JvmStatic
    var consent: Boolean
        get() = CAS.settings.consent
        set(value) {
            CAS.settings.consent = value
        }

    /**
     * Crosses the bridge as the LoadingManagerMode ordinal; for example 1 selects the second
     * declared constant.
     */
    @JvmStatic
    var loadingMode: Int
        get() = CAS.settings.loadingMode.ordinal
        set(value) {
            // An out-of-range index throws, which is logged and leaves the current mode unchanged.
            try {
                CAS.settings.loadingMode = LoadingManagerMode.values()[value]
            } catch (e: Throwable) {
                Log.e("CAS", "Catched ", e)
            }
        }

    @JvmStatic
    var refreshBannerDelay: Int
        get() = CAS.settings.bannerRefreshInterval
        set(value) {
            CAS.settings.bannerRefreshInterval = value
        }

    /**
     * Returns the AdType whose ordinal is index, or null after logging the caller's method name
     * when index is outside 0 until the number of types.
     */
    fun getAdType(index: Int, method: String): AdType? {
        if (index > -1 && index < adTypes.size) return adTypes[index]
        Log.e("CAS", "CASBridge.$method skipped. Not found AdType by index $index.")
        return null
    }
}
