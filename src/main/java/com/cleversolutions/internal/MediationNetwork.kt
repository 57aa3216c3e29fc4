/*
 * Wraps one ad network named by net. Its provider is created lazily by reflection from PROVIDERS,
 * and every configuration entry with that net is collected in infos. beginInit moves Pending to
 * Loading once and posts initialize, which verifies the SDK, prepares each entry's settings, sets
 * a 30 s timeout and calls provider.initMain. The provider answers through onInitialized or
 * onInitializeDelayed. Each outcome goes through finish, which records status and message and asks
 * every subscribed waterfall to requestUpdate.
 */
package com.cleversolutions.internal

import android.util.Log
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.mediation.MediationWrapper
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import java.lang.reflect.InvocationTargetException

/**
 * One network of the configuration: makes its provider by class name, starts it and creates its
 * agents. Status: Pending until begun, Loading while starting, Idle when started, InitFailed or
 * Timeout.
 */
internal class MediationNetwork(
    private val name: String,
    private val owner: MediationBannerManager
) : MediationWrapper {
    /**
     * Entries in configuration order; prepareSettings is called for each before initMain.
     */
    private val infos = ArrayList<MediationInfoData>()
    private val subscribers = CASEvent<AdMediationManager>()

    @Volatile
    private var status = AdStatus.Pending
    private var errorMessage: String? = null
    /**
     * Cancelled by finish, so a network that answered in time is not later marked Timeout.
     */
    private var timeoutJob: CallJob? = null

    /** The provider, or `null` when its class can't be loaded */
    val provider: MediationProvider? by lazy {
        try {
            // A net missing from PROVIDERS throws here and ends as null, like a class missing from
            // the app. Being lazy, the reflection runs on first access, such as start's
            // isEarlyInit check.
            Class.forName(PROVIDERS[name] ?: throw ClassNotFoundException(name))
                .getDeclaredConstructor().newInstance() as MediationProvider
        } catch (e: Throwable) {
            null
        }
    }

    /** The SDK's version; empty while it is unknown */
    var version = ""
        private set

    override val isInitialized: Boolean
        get() = status == AdStatus.Idle || status == AdStatus.InitFailed || status == AdStatus.Timeout
    override val settings: AdsSettings
        get() = owner.settings
    override val manager: MediationManager
        get() = owner

    fun addInfo(info: MediationInfoData) {
        infos.add(info)
    }

    fun getStatus(): AdStatus = status
    fun getName(): String = name
    fun getErrorMessage(): String? = errorMessage

    /**
     * Compares by identity, so a waterfall that subscribes again is not added twice.
     */
    fun subscribe(manager: AdMediationManager) {
        var node = subscribers.root
        while (node != null) {
            if (node.value === manager) return
            node = node.next
        }
        subscribers.add(manager)
    }

    @Throws(Throwable::class)
    fun createAgent(type: AdType, info: MediationInfoData): MediationAgent? {
        // A null provider gives no agent. Exceptions from the provider's init calls reach the
        // caller.
        val provider = provider ?: return null
        return when (type) {
            AdType.Banner -> provider.initBanner(info)
            AdType.Interstitial -> provider.initInterstitial(info)
            AdType.Rewarded -> provider.initRewarded(info)
        }
    }

    /** Starts the network on the background thread, once */
    fun beginInit() {
        // The check and the switch to Loading share the lock, so two racing callers cannot both
        // post initialize.
        synchronized(this) {
            if (status != AdStatus.Pending) return
            status = AdStatus.Loading
        }
        CallHandler.post { initialize() }
    }

    private fun initialize() {
        val provider = provider
        if (provider == null) {
            onInitialized(false, "Provider of $name not found")
            return
        }
        try {
            version = provider.getVersionAndVerify()
        } catch (e: Throwable) {
            // The same split as IntegrationValidator. Only these reflection failures end the init;
            // any other error is logged and init goes on.
            when (e) {
                is ClassNotFoundException, is IllegalAccessException, is NoSuchFieldException,
                is NoSuchMethodException, is InvocationTargetException -> {
                    onInitialized(false, "SDK not found: $e")
                    return
                }
                // The SDK is there, only its version is unknown
                else -> log("Version unknown: $e")
            }
        }
        try {
            for (info in infos) provider.prepareSettings(info, this)
            // Set before initMain, so a provider that never answers ends as Timeout after 30,000
            // ms if it is still Loading.
            timeoutJob = CallHandler.post(INIT_TIMEOUT) {
                if (status == AdStatus.Loading) finish(AdStatus.Timeout, "Initialization timeout")
            }
            provider.initMain(this)
        } catch (e: Throwable) {
            // A throw from prepareSettings or initMain reports failure. The pending timeout is
            // then cancelled by finish.
            onInitialized(false, e.message ?: e.toString())
        }
    }

    override fun onInitialized(success: Boolean, message: String) {
        CallHandler.post {
            // Also accepted after Timeout, so a late answer still moves the network to Idle or
            // InitFailed. Once it is Idle or InitFailed, further answers are ignored.
            if (status == AdStatus.Loading || status == AdStatus.Timeout) {
                if (success) finish(AdStatus.Idle, null)
                else finish(AdStatus.InitFailed, message)
            }
        }
    }

    override fun onInitializeDelayed() = onInitializeDelayed(DELAY)

    override fun onInitializeDelayed(delay: Long) {
        // Treats the network as started after the delay if no answer came. If onInitialized
        // arrived first, the status is no longer Loading and this does nothing.
        CallHandler.post(delay) { if (status == AdStatus.Loading) finish(AdStatus.Idle, null) }
    }

    /**
     * Every subscriber's requestUpdate runs after the new status is stored, so waterfalls see the
     * final state.
     */
    private fun finish(status: AdStatus, message: String?) {
        timeoutJob?.cancel()
        errorMessage = message
        this.status = status
        if (message != null) warning("Init: $message") else log("Initialized")
        var node = subscribers.root
        while (node != null) {
            node.value.requestUpdate()
            node = node.next
        }
    }

    override fun findAppIDForNetwork(network: AdNetwork): String? = owner.appIds[network]

    override fun setAppIdForNetwork(network: AdNetwork, networkID: String) {
        owner.appIds[network] = networkID
    }

    override fun log(message: String) {
        if (DebugLogger.isEnabled) Log.d("CAS", "[$name] $message")
    }

    override fun warning(message: String) {
        Log.w("CAS", "[$name] $message")
    }

    companion object {
        private const val DELAY = 1000L
        private const val INIT_TIMEOUT = 30_000L

        /** AdNetwork name -> provider class, so the core runs with any adapter left out */
        val PROVIDERS = mapOf(
            "AdMob" to "com.cleversolutions.internal.adapters.AdMobProvider",
            "AdManager" to "com.cleversolutions.internal.adapters.AdManagerAdapter",
            "AppLovin" to "com.cleversolutions.internal.adapters.AppLovinProvider",
            "AdColony" to "com.cleversolutions.internal.adapters.AdColonyProvider",
            "Chartboost" to "com.cleversolutions.internal.adapters.ChartboostProvider",
            "Facebook" to "com.cleversolutions.internal.adapters.FacebookAdapter",
            "InMobi" to "com.cleversolutions.internal.adapters.InMobiProvider",
            "IronSource" to "com.cleversolutions.internal.adapters.IronSourceAdapter",
            "Kidoz" to "com.cleversolutions.internal.adapters.KidozAdapter",
            "StartApp" to "com.cleversolutions.internal.adapters.StartAppAdapter",
            "SuperAwesome" to "com.cleversolutions.internal.adapters.SuperAwesomeProvider",
            "Unity" to "com.cleversolutions.internal.adapters.UnityMediationProvider",
            "Vungle" to "com.cleversolutions.internal.adapters.VungleProvider",
            "Yandex" to "com.cleversolutions.internal.adapters.YandexAdsProvider",
            "TargetAd" to "com.cleversolutions.targetad.TargetAdProvider"
        )
    }
}
