/*
 * Owns all state for one managerID: the networks keyed by net name, one waterfall slot per AdType
 * ordinal, and a bitmask of enabled types. Construction starts the connectivity monitor, registers
 * for app pause and posts readConfiguration to CallHandler. build fills the networks and
 * waterfalls, then start runs at most once, either at once or after the first consent. start
 * begins the early-init networks, enables the waterfalls of enabled types, clears isBusy and
 * reports success on the main thread. Later app calls such as setEnabled, show and hideBanner post
 * their waterfall work through CallHandler too.
 */
package com.cleversolutions.internal

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The manager of one managerID. It reads `assets/cas/<managerID>.json`, makes a network per `net`
 * and a waterfall per enabled ad type, starts the early networks and enables the waterfalls (once
 * consent is set when settings wait for it), then tells the listener.
 */
internal class MediationBannerManager(
    context: Context,
    override val managerID: String,
    enabledAdTypes: Int,
    val settings: AdsSettingsImpl,
    override val isDemoAdMode: Boolean,
    private val listener: OnInitializationListener?
) : MediationManager, CASWeakActivity.AppPauseListener, AdsSettings.OptionsListener {

    /** Set while the configuration is read and the networks start */
    val isBusy = AtomicBoolean(true)
    /**
     * Set by onPause and cleared by onResume; also handed out through getPauseFlag.
     */
    private val pauseFlag = AtomicBoolean(false)
    private val context = context.applicationContext
    /**
     * A LinkedHashMap keeps networks in the order their first entry appears, so early init walks
     * them in file order. All entries with the same net share one MediationNetwork.
     */
    private val networks = LinkedHashMap<String, MediationNetwork>()
    /**
     * Indexed by AdType.ordinal. A slot stays null when the configuration has no array for that
     * type.
     */
    private val waterfalls = arrayOfNulls<AdMediationManager>(AdType.values().size)
    private val registered = CopyOnWriteArrayList<MediationAgent>()
    /**
     * Guards start, so networks begin and waterfalls are enabled at most once, whether start is
     * reached from readConfiguration or onConsentChanged.
     */
    private val started = AtomicBoolean(false)
    /**
     * Written and read by every MediationNetwork of this manager through setAppIdForNetwork and
     * findAppIDForNetwork.
     */
    internal val appIds = ConcurrentHashMap<AdNetwork, String>()
    internal val lastActive = arrayOfNulls<String>(AdType.values().size)

    @Volatile
    override var enabledAdTypes = enabledAdTypes
        private set
    override val onStatusChanged = CASEvent<AdStatusListener>()
    override val onAdLoadEvent = CASEvent<AdLoadCallback>()

    @Volatile
    override var bannerSize: AdSize = AdSize.default

    init {
        startNetworkMonitor()
        CASWeakActivity.pauseListeners.add(this)
        // Posted, so the asset read and JSON parsing happen on CallHandler's thread rather than in
        // the constructor's caller.
        CallHandler.post { readConfiguration() }
    }

    @SuppressLint("MissingPermission")
    private fun startNetworkMonitor() = CallHandler.startNetworkMonitor(context)

    private fun readConfiguration() {
        // Any failure becomes one error text: a missing asset, bad JSON, or a missing required
        // key. build may have partly filled the networks and waterfalls by then, but start is not
        // reached.
        val error = try {
            val json = context.assets.open("cas/$managerID.json").bufferedReader().use { it.readText() }
            build(JSONObject(json))
            null
        } catch (e: Throwable) {
            "Configuration of $managerID: ${e.message ?: e}"
        }
        if (error != null) {
            Log.e("CAS", error)
            isBusy.set(false)
            listener?.let { CallHandler.main { it.onInitialization(false, error) } }
            return
        }
        // Subscribes, then checks again: consent set between the first check and add would
        // otherwise be missed. A double start is harmless because of started.
        if (settings.waitConsentToInitialize && !settings.isConsentSet) {
            if (DebugLogger.isEnabled) Log.d("CAS", "Networks wait for consent")
            settings.optionChangedEvent.add(this)
            if (settings.isConsentSet) start()
        } else {
            start()
        }
    }

    private fun build(config: JSONObject) {
        // An entry's position in this array is the index that the per-type arrays refer to. label
        // defaults to net, lvl to 0, blocked to false, and settings to an empty object.
        val list = config.getJSONArray("providers")
        val providers = arrayOfNulls<MediationInfoData>(list.length())
        for (i in 0 until list.length()) {
            val item = list.getJSONObject(i)
            val info = MediationInfoData(
                item.getString("net"), item.optString("label", item.getString("net")), item.optInt("lvl"),
                item.optBoolean("blocked"), item.optJSONObject("settings") ?: JSONObject(), isDemoAdMode
            )
            providers[i] = info
            networks.getOrPut(info.net) { MediationNetwork(info.net, this) }.addInfo(info)
        }
        for (type in AdType.values()) {
            // The key is the AdType name and its value lists indexes into providers, e.g. [0, 2].
            // Banner gets an AdBannerManager so that hideBanner can cast to it.
            val array = config.optJSONArray(type.name) ?: continue
            val indexes = IntArray(array.length()) { array.getInt(it) }
            waterfalls[type.ordinal] =
                if (type == AdType.Banner) AdBannerManager(indexes, providers, this)
                else AdWaterfallManager(type, indexes, providers, this)
        }
    }

    private fun start() {
        // getAndSet makes a second call return at once, even when the consent path and the direct
        // path both reach here.
        if (started.getAndSet(true)) return
        CallHandler.post {
            for (network in networks.values) {
                try {
                    // Only providers that report isEarlyInit begin here. A null provider is
                    // skipped, and one that throws is logged while the rest still begin.
                    if (network.provider?.isEarlyInit() == true) network.beginInit()
                } catch (e: Throwable) {
                    Log.e("CAS", "Catched early init", e)
                }
            }
            for (type in AdType.values()) {
                if (isEnabled(type)) waterfalls[type.ordinal]?.enable()
            }
            isBusy.set(false)
            // The listener hears success on the main thread after every enabled waterfall's enable
            // has been called.
            listener?.let { CallHandler.main { it.onInitialization(true, null) } }
        }
    }

    fun agents(): List<MediationAgent> = registered

    fun registerAgent(agent: MediationAgent) {
        registered.add(agent)
    }

    fun getNetworks(): Map<String, MediationNetwork> = networks

    fun getPauseFlag(): AtomicBoolean = pauseFlag

    /**
     * A waterfall whose activeIndex is above -1 counts as a fullscreen ad on screen. A missing
     * waterfall counts as -1.
     */
    fun isFullscreenAdVisible(): Boolean =
        (waterfalls[AdType.Interstitial.ordinal]?.activeIndex?.get() ?: -1) > -1 ||
                (waterfalls[AdType.Rewarded.ordinal]?.activeIndex?.get() ?: -1) > -1

    fun isIntensiveLoading(): Boolean = settings.loadingMode == LoadingManagerMode.FastestRequests

    fun notifyStatusChanged(agent: AdStatusHandler) {
        var node = onStatusChanged.root
        while (node != null) {
            val next = node.next
            try {
                node.value.onAdStatusChanged(agent)
            } catch (e: Throwable) {
                onStatusChanged.handlerException(e)
            }
            node = next
        }
    }

    /**
     * Example: with mask 5 (binary 101), ordinal 2 gives 5 and 4 = 4, so the type is enabled;
     * ordinal 1 gives 0, so it is not.
     */
    override fun isEnabled(type: AdType): Boolean = enabledAdTypes and (1 shl type.ordinal) != 0

    override fun setEnabled(type: AdType, enable: Boolean) {
        val flag = 1 shl type.ordinal
        // The mask changes even before start, which reads it later; for example, disabling ordinal
        // 0 on mask 5 gives 5 and inv(1) = 4. After start, the waterfall is also enabled or
        // disabled on CallHandler's thread, if the configuration has one.
        enabledAdTypes = if (enable) enabledAdTypes or flag else enabledAdTypes and flag.inv()
        if (!started.get()) return
        CallHandler.post {
            val waterfall = waterfalls[type.ordinal] ?: return@post
            if (enable) waterfall.enable() else waterfall.onDisable("Disabled by the app")
        }
    }

    override fun isAdReady(type: AdType): Boolean = waterfalls[type.ordinal]?.canShowAd() == true

    override fun show(type: AdType, callback: AdCallback?, network: AdNetwork?) {
        val waterfall = waterfalls[type.ordinal]
        if (waterfall == null) {
            // A type with no waterfall fails the callback at once instead of posting.
            TargetAdLoader.notifyFailed(callback, "Ad type $type not found", false)
            return
        }
        CallHandler.post { waterfall.bindCallback(callback) }
    }

    override fun hideBanner() {
        val banner = waterfalls[AdType.Banner.ordinal] as? AdBannerManager ?: return
        CallHandler.post { banner.hideBanner() }
    }

    override fun getLastActiveMediation(type: AdType): String? = lastActive[type.ordinal]

    override fun getMediationOrder(type: AdType): List<MediationInfo> =
        waterfalls[type.ordinal]?.getProviderInfo() ?: emptyList()

    override fun getMediationStatus(type: AdType): List<AdStatusHandler?> =
        waterfalls[type.ordinal]?.getStatusHandlers() ?: emptyList()

    override fun onPause() {
        pauseFlag.set(true)
    }

    override fun onResume() {
        // Only a resume that follows a pause asks the waterfalls to requestUpdate; a resume with
        // no prior pause does nothing.
        if (pauseFlag.getAndSet(false)) {
            for (waterfall in waterfalls) waterfall?.requestUpdate()
        }
    }

    override fun onConsentChanged(consent: Boolean) {
        // The first consent set fires this whatever its value, so the manager unsubscribes and
        // starts even when consent is false.
        settings.optionChangedEvent.remove(this)
        start()
    }

    override fun onNativeDebugChanged(debug: Boolean) {}
    override fun onMuteAdSoundsChanged(muted: Boolean) {}
}
