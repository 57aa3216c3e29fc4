package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.DebugLogger

@Keep
class CASBridge @SuppressLint("MissingPermission") constructor(
    val activity: Activity,
    appID: String?,
    adTypes: Int,
    platformName: String?,
    platformVersion: String?,
    mode: Int,
) : AdStatusListener {

    /**
     * This init block runs before the manager property below, so the plugin names and the consent
     * wait are in CAS.settings when CAS.initialize reads them. Reordering these declarations would
     * skip that.
     */
    init {
        with(CAS.settings) {
            pluginPlatformName = platformName
            pluginPlatformVersion = platformVersion
            waitConsentToInitialize = true
        }
    }

    private var bannerAttached = false
    /**
     * A mode of 1 turns on demo ads. Any other value requests live ads.
     */
    private val manager: MediationManager =
        CAS.initialize(activity, appID, adTypes, mode == 1)
    private var banner: CASBannerView = CASBannerView(activity, manager).apply {
        position = AdPosition.BottomCenter
    }
    private val statusChangeListeners: CASEvent<CASBridgeStatusListener> = CASEvent()

    /**
     * The JSON is built by hand with no escaping, so a quote in identifier, error or versionInfo
     * produces invalid JSON. A null handler yields only the type and an empty name.
     */
    @Suppress("SpellCheckingInspection")
    private fun adStatusHandlerToString(ad: AdStatusHandler?, adType: Int): String {
        if (ad == null) {
            return "{\"type\":$adType,\"name\":\"\"}"
        }
        return "{\"type\":$adType,\"name\":\"${ad.identifier}\",\"state\":${ad.status.ordinal}"
                .plus(",\"ready\":")
                .plus(if (ad.isAdCached) 1 else 0).plus(",\"error\":\"${ad.error}\"")
                .plus(",\"version\":\"${ad.versionInfo}\"")
                .plus("}")
    }

    /**
     * Changed listener for all Ad Layers or Networks for selected ad type
     */
    @Suppress("KotlinJniMissingFunction")
    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        // The bridge subscribes to the manager only when the first listener is added, so the
        // manager holds at most one reference to it.
        if (statusChangeListeners.root == null) {
            manager.onStatusChanged.add(this)
        }
        statusChangeListeners.add(listener)
    }

    /**
     * Set Enable for loading specific ad type
     * @param adType Androind Ad Type ID
     * @param enable is need load
     */
    @Suppress("KotlinJniMissingFunction")
    fun enableAd(adType: Int, enable: Boolean) {
        CASBridgeSettings.getAdType(adType, "enableAd")?.also {
            manager.setEnabled(it, enable)
        }
    }

    @Suppress("KotlinJniMissingFunction")
    fun getBannerHeight(): Int {
        return manager.bannerSize.height
    }

    /**
     * Index of banner position
     */
    @Suppress("KotlinJniMissingFunction")
    fun getBannerPositionId(): Int {
        return banner.position.ordinal
    }

    @Suppress("KotlinJniMissingFunction")
    fun getBannerWidth(): Int {
        return manager.bannerSize.width
    }

    /**
     * Flags of all mediation ads that can be shown
     * Get this value on initialize Mediation Layer handler
     */
    @Suppress("KotlinJniMissingFunction")
    fun getEnabledAdTypes(): Int {
        return manager.enabledAdTypes
    }

    /**
     * Get the mediation name what was shown last time by selected ad type
     * @param adType One of [com.cleversolutions.ads.AdType]
     * @return Name or ""
     */
    @Suppress("KotlinJniMissingFunction")
    fun getLastActiveMediation(adType: Int): String {
        // Returns an empty string both for an ad type id that cannot be resolved and for a type
        // with no last active mediation.
        CASBridgeSettings.getAdType(adType, "getLastActiveMediation")?.also {
            manager.getLastActiveMediation(it)?.also { name ->
                return@getLastActiveMediation name
            }
        }
        return ""
    }

    /**
     * Mediation order for selected ad type
     * @param adType One of [com.cleversolutions.ads.AdType]
     * @return formatted data as JSON array. Example json schema:
     * {
     *  "infos":[
     *      {"name":"<example>"},
     *      {"name":"<example>"}
     *  ]
     * }
     */
    @Suppress("KotlinJniMissingFunction")
    fun getMediationOrder(adType: Int): String {
        // Each identifier is inserted unescaped. An unresolved ad type id returns an empty string
        // instead of an empty JSON object.
        CASBridgeSettings.getAdType(adType, "getMediationStatus")?.also { type ->
            buildString {
                append("{\"infos\":[")
                manager.getMediationOrder(type).forEachIndexed { index, info ->
                    if (index > 0) {
                        append(',')
                    }
                    append("{\"name\":\"")
                    append(info.identifier)
                    append("\"}")
                }
                append("]}")
            }.also {
                return@getMediationOrder it
            }
        }
        return ""
    }

    /**
     * Mediation status currently what selected ad type
     * @param adType One of [com.cleversolutions.ads.AdType]
     * @return formatted data as JSON array. Example json schema:
     * {
     *  "infos":[
     *      {"type":<example>, "name":"<example>", "state":<example>, "ready":<1 or 0>, "error":"<example>", "version":"<example>"},
     *      {"type":<example>, "name":"<example>", "state":<example>, "ready":<1 or 0>, "error":"<example>", "version":"<example>"}
     *  ]
     * }
     */
    @Suppress("KotlinJniMissingFunction")
    fun getMediationStatus(adType: Int): String {
        CASBridgeSettings.getAdType(adType, "getMediationStatus")?.also { type ->
            buildString {
                append("{\"infos\":[")
                manager.getMediationStatus(type).forEachIndexed { index, handler ->
                    if (index > 0) {
                        append(',')
                    }
                    // The raw Int adType passed in is reported, not the ordinal of the resolved
                    // type.
                    append(adStatusHandlerToString(handler, adType))
                }
                append("]}")
            }.also {
                return@getMediationStatus it
            }
        }
        return ""
    }

    @Suppress("KotlinJniMissingFunction")
    fun hideBanner() {
        // View changes must run on the main thread. If the banner was never shown, this call does
        // nothing.
        CallHandler.main {
            if (DebugLogger.isEnabled) {
                Log.d("CAS", "CASBanner.hideBanner main thread")
            }
            if (bannerAttached) {
                banner.visibility = View.GONE
            }
        }
    }

    @Suppress("KotlinJniMissingFunction")
    fun isAdReady(adType: Int): Boolean {
        return CASBridgeSettings.getAdType(adType, "isAdReade")?.let {
            manager.isAdReady(it)
        } == true
    }

    @Suppress("KotlinJniMissingFunction")
    fun isEnabled(adType: Int): Boolean {
        return CASBridgeSettings.getAdType(adType, "isEnabled")?.let {
            manager.isEnabled(it)
        } == true
    }

    /**
     * Callbacks on Ad status changed what called from MediationManager
     */
    override fun onAdStatusChanged(status: AdStatusHandler) {
        // The next node is read before each listener is invoked, so a listener that removes itself
        // does not break the walk. A throwing listener is handed to handlerException and the rest
        // are still notified.
        val adType = status.adType.ordinal
        var node = statusChangeListeners.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(adStatusHandlerToString(status, adType))
            } catch (e: Throwable) {
                statusChangeListeners.handlerException(e)
            }
            node = next
        }
    }

    /**
     * Refresh position and size of the banner view
     * @param pos index of [AdPosition].
     */
    @Suppress("KotlinJniMissingFunction")
    fun refreshBannerView(pos: Int, layerWidth: Int, size: Int) {
        // The position is set only when it changes. The size is always passed on, and
        // setBannerSize itself skips any call that would not change it.
        val currentPos = getBannerPositionId()
        if (currentPos != pos) {
            setBannerPositionId(pos)
        }
        setBannerSize(layerWidth, size)
    }

    /**
     * Lets unsubscribe from a status changed event
     * @param listener to unsubscribe.
     */
    @Suppress("KotlinJniMissingFunction")
    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        // The bridge unsubscribes from the manager once the last listener is gone, mirroring
        // addStatusChangedListener.
        if (statusChangeListeners.root == null) {
            manager.onStatusChanged.remove(this)
        }
    }

    /**
     * Index of banner position
     */
    @Suppress("KotlinJniMissingFunction")
    fun setBannerPositionId(positionId: Int) {
        val positions = AdPosition.values()
        // The valid range is 0 to AdPosition.values().size - 1. With 7 positions, 0 to 6 are
        // accepted and any other value is logged and ignored.
        if (positionId < 0 || positionId > positions.size - 1) {
            Log.e(
                "CAS", "Banner change position skipped." +
                        " Position ID $positionId are not found."
            )
            return
        }
        banner.position = positions[positionId]
    }

    /**
     * Set size of banner view.
     * @param width of banner view or ad size
     * @param height supported values
     * -1 and -1: Adaptive banner in screen
     * 0 and 0: ignored setting size
     * 1 and 1: SmartBanner
     * 320 and 50: Standard 320x50
     * other: default size
     */
    @Suppress("KotlinJniMissingFunction")
    fun setBannerSize(width: Int, height: Int) {
        // 0 by 0 means keep the current size.
        if (width == 0 && height == 0) return
        val current = manager.bannerSize
        // For -1 by -1 the adaptive size is computed only if the current size is not already
        // adaptive, so a repeated call does not reset it.
        if (width == -1 && height == -1) {
            if (!current.isAdaptive) {
                manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
            }
            return
        }
        // Any pair other than 1 by 1 or 320 by 50, including a mix such as -1 by 50, falls back to
        // AdSize.default.
        val new = when {
            (width == 1 && height == 1) -> AdSize.SmartBanner
            (width == 320 && height == 50) -> AdSize.Standard320x50
            else -> AdSize.default
        }
        // The new size is compared by its dimensions, so the manager is set only when the size
        // really changes.
        if (current.width != new.width || current.height != new.height) {
            manager.bannerSize = new
        }
    }

    /**
     * Displays an ad for this specific ad type
     * @param adType One of [com.cleversolutions.ads.AdType]
     * @param ad callback with actions what called when show ad
     */
    @Suppress("KotlinJniMissingFunction")
    fun show(adType: Int, ad: AdCallback?) {
        if (adType == AdType.Banner.ordinal) {
            // The banner view is added to the activity once, on the first show. Later shows only
            // make it visible again. bringToFront keeps it above content added since then.
            CallHandler.main {
                if (DebugLogger.isEnabled) {
                    Log.d("CAS", "CASBridge.show banner main thread")
                }
                banner.listener = ad
                if (bannerAttached) {
                    banner.visibility = View.VISIBLE
                } else {
                    activity.addContentView(
                        banner,
                        ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                    bannerAttached = true
                }
                banner.bringToFront()
            }
        } else {
            // Other ad types go to the manager. An unresolved id is dropped without showing
            // anything.
            CASBridgeSettings.getAdType(adType, "show")?.also {
                manager.show(it, ad)
            }
        }
    }

    /**
     * Enable or disable ignore mode for [AdStatusHandler]
     * @param adType One of [com.cleversolutions.ads.AdType]
     * @param name identifier of the [AdStatusHandler]
     */
    @Suppress("KotlinJniMissingFunction")
    fun toggleIgnoreModeFor(adType: Int, name: String) {
        CASBridgeSettings.getAdType(adType, "toggleIgnoreModeFor")?.also {
            // Finds the first handler whose identifier equals the name. Null entries in the status
            // list are skipped by the safe call.
            val ad = manager.getMediationStatus(it).firstOrNull { handler -> handler?.identifier == name }
            ad?.also { handler ->
                handler.toggleIgnoreMode()
            } ?: Log.e(
                "CAS",
                "Ad Layer toggle ignore mode skipped. $name not found for $it"
            )
        }
    }
}
