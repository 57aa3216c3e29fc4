package com.cleversolutions.ads

import com.cleversolutions.basement.CASEvent

/**
 * Settings shared by the manager and the started networks.
 */
interface AdsSettings {
    var consent: Boolean
    var isTaggedForChildren: Boolean
    var mutedAdSounds: Boolean
    var debugMode: Boolean
    var analyticsCollectionEnabled: Boolean
    /**
     * Sets how often the waterfall requests ads.
     */
    var loadingMode: LoadingManagerMode

    /** Seconds between reloads of a refreshable banner */
    var bannerRefreshInterval: Int
    var testDeviceIDs: Set<String>
    var pluginPlatformName: String?
    var pluginPlatformVersion: String?

    /** Networks start only once [consent] has been set */
    var waitConsentToInitialize: Boolean

    val optionChangedEvent: CASEvent<OptionsListener>
    val filterChangedEvent: CASEvent<FilterListener>

    /**
     * Consent, debug and mute changes go here; child tagging and rating go to FilterListener.
     */
    interface OptionsListener {
        fun onConsentChanged(consent: Boolean)
        fun onNativeDebugChanged(debug: Boolean)
        fun onMuteAdSoundsChanged(muted: Boolean)
    }

    /**
     * These changes affect which ads may be requested.
     */
    interface FilterListener {
        fun onTaggedForChildrenChanged(forChildren: Boolean)
        fun onRatingFilterChanged(rating: ContentRating)
    }
}
