/*
 * Keeps the SDK-wide ad options and sends each change of consent, muting, debug or child tagging
 * to the listeners of two events. It walks each event's node chain directly. Each setter stores
 * the new value before notifying, so a listener that reads the settings sees it. A listener that
 * throws is handed to that event's handlerException, and the walk goes on with the next node. The
 * remaining options are plain fields with no notification.
 */
package com.cleversolutions.internal

import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.basement.CASEvent

/**
 * The settings of [com.cleversolutions.ads.android.CAS.settings]. A change of consent, debug or
 * muted fires [optionChangedEvent], a change of tagged for children fires [filterChangedEvent].
 * The first set of consent fires too, so a manager waiting for consent learns of it.
 */
internal class AdsSettingsImpl : AdsSettings {
    override val optionChangedEvent = CASEvent<AdsSettings.OptionsListener>()
    override val filterChangedEvent = CASEvent<AdsSettings.FilterListener>()

    /**
     * Volatile so a manager on another thread sees the first consent; MediationBannerManager
     * checks it again after subscribing.
     */
    @Volatile
    var isConsentSet = false
        private set

    override var consent: Boolean = false
        set(value) {
            // Example: consent starts false and is first set to false. The field is unchanged but
            // isConsentSet is still false, so listeners fire once. A second set to false fires
            // nothing.
            val changed = field != value || !isConsentSet
            field = value
            isConsentSet = true
            if (changed) fireOption { it.onConsentChanged(value) }
        }

    override var isTaggedForChildren: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            var node = filterChangedEvent.root
            while (node != null) {
                // The next node is taken before the call, so the walk does not rely on the node's
                // links after a listener removes itself.
                val next = node.next
                try {
                    node.value.onTaggedForChildrenChanged(value)
                } catch (e: Throwable) {
                    filterChangedEvent.handlerException(e)
                }
                node = next
            }
        }

    override var mutedAdSounds: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            fireOption { it.onMuteAdSoundsChanged(value) }
        }

    override var debugMode: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            fireOption { it.onNativeDebugChanged(value) }
        }

    override var analyticsCollectionEnabled = false
    override var loadingMode = LoadingManagerMode.Optimal
    override var bannerRefreshInterval = 30
    override var testDeviceIDs: Set<String> = emptySet()
    override var pluginPlatformName: String? = null
    override var pluginPlatformVersion: String? = null
    override var waitConsentToInitialize = false

    /**
     * Shared walk for the three option setters; the same pattern as the tagged-for-children
     * setter, but over optionChangedEvent.
     */
    private fun fireOption(call: (AdsSettings.OptionsListener) -> Unit) {
        var node = optionChangedEvent.root
        while (node != null) {
            val next = node.next
            try {
                call(node.value)
            } catch (e: Throwable) {
                optionChangedEvent.handlerException(e)
            }
            node = next
        }
    }
}
