package com.cleversolutions.ads.mediation

import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdMediationManager
import com.cleversolutions.internal.DebugLogger

/**
 * One entry of a waterfall: loads and shows the ads of one network. The provider's subclass starts
 * a load in [requestAd] and shows in [showAd]; the SDK's answers come back through the `onAd…`
 * callbacks, from any thread, and reach the manager on the background thread.
 */
abstract class MediationAgent : AdStatusHandler {
    /** Slot of the agent in its manager's waterfall */
    var index = -1
    /**
     * Null until initManager, so the getters below fall back to defaults before binding.
     */
    internal var manager: AdMediationManager? = null
        private set

    /** Every change fires the manager's onStatusChanged */
    @Volatile
    var currStatus = AdStatus.FirstStart
        set(value) {
            // Repeated values return early, so listeners hear each change once.
            if (field == value) return
            field = value
            // The listeners are called on the thread that sets the value.
            manager?.manager?.notifyStatusChanged(this)
        }

    /**
     * Empty after a load, null when a failure carried no message.
     */
    @Volatile
    var message: String? = ""

    /** The time in milliseconds when the agent may load again after a failure */
    @Volatile
    var errorState = 0L

    /** Seconds the last load took */
    var lastResponseTime = 0.0
        private set
    /**
     * Set by load; used for the timeout and for lastResponseTime.
     */
    private var requestTime = 0L

    @Volatile
    private var cached = false

    abstract val network: AdNetwork
    override val versionInfo: String
        get() = ""

    /**
     * Falls back to the network name before binding or when the slot has no provider.
     */
    override val identifier: String
        get() = manager?.providers?.getOrNull(index)?.identifier ?: network.name
    override val adType: AdType
        get() = manager?.adType ?: AdType.Banner
    override val status: AdStatus
        get() = currStatus
    override val error: String?
        get() = message
    override val isAdCached: Boolean
        get() = cached

    /**
     * Before binding, the global CAS settings apply.
     */
    val adSettings: AdsSettings
        get() = manager?.manager?.settings ?: CAS.settings
    val isDemo: Boolean
        get() = manager?.manager?.isDemoAdMode ?: false

    internal fun initManager(manager: AdMediationManager) {
        this.manager = manager
    }

    /** Starts a load; returns an error message when it can't, else `null` */
    open fun requestAd(): String? = null

    open fun showAd() {}

    /** Drops the loaded ad */
    open fun disposeAd() {
        cached = false
    }

    open fun isAdReady(): Boolean = isAdCached

    /** Called on the main thread by [checkAdReadyMainThread] */
    open fun isAdReadyMainThread(): Boolean = isAdCached

    /**
     * Any failure, including one from awaitMain, counts as not ready.
     */
    fun checkAdReadyMainThread(): Boolean = try {
        CallHandler.awaitMain(5L) { isAdReadyMainThread() }
    } catch (e: Throwable) {
        warning("Check ready failed: $e")
        false
    }

    fun destroyMainThread(target: Any?) {
        // A null target is skipped.
        if (target != null) CallHandler.main { onDestroyMainThread(target) }
    }

    /** Releases [target] on the main thread; a View leaves its parent */
    open fun onDestroyMainThread(target: Any) {
        if (target is View) (target.parent as? ViewGroup)?.removeView(target)
    }

    /** Loading or waiting out a failure's delay */
    open fun isWaitingOperation(): Boolean =
        currStatus == AdStatus.Loading || currStatus == AdStatus.Pending || currStatus == AdStatus.Error

    /**
     * Moves a failed agent whose delay is over back to loadable, and a load older than its limit to
     * Timeout. Returns whether an update of the waterfall is due.
     */
    fun checkState(now: Long): Boolean {
        when (currStatus) {
            // Pending (no fill) and Error both wait until errorState; an errorState of 0 frees the
            // agent at once.
            AdStatus.Pending, AdStatus.Error -> if (now >= errorState) {
                currStatus = AdStatus.Idle
                return true
            }
            // A load started at t=1000 times out once now passes 31000.
            AdStatus.Loading -> if (now - requestTime > LOAD_TIMEOUT) {
                message = "Timeout"
                currStatus = AdStatus.Timeout
                return true
            }
            else -> {}
        }
        return false
    }

    internal fun load() {
        // Cleared first, so an older ad is not reported as cached while the new one loads.
        cached = false
        requestTime = System.currentTimeMillis()
        // Set before requestAd, so an answer given during the call is not overwritten afterwards.
        currStatus = AdStatus.Loading
        // A thrown exception is handled the same way as a returned error message.
        val error = try {
            requestAd()
        } catch (e: Throwable) {
            e.message ?: e.toString()
        }
        if (error != null) onAdFailedToLoad(error)
    }

    override fun toggleIgnoreMode() {
        // Goes through CallHandler.self like the onAd… callbacks, so it is ordered with them.
        CallHandler.self {
            if (currStatus == AdStatus.Ignored) {
                currStatus = AdStatus.Idle
                // A freed agent asks the waterfall to consider it again.
                manager?.requestUpdate()
            } else {
                // The loaded ad is dropped before the agent becomes Ignored.
                disposeAd()
                currStatus = AdStatus.Ignored
            }
        }
    }

    open fun onAdLoaded() {
        CallHandler.self {
            // A load that took 2350 ms gives 2.35.
            lastResponseTime = (System.currentTimeMillis() - requestTime) / 1000.0
            // Clears the message of an earlier failure.
            message = ""
            cached = true
            currStatus = AdStatus.Idle
            manager?.onAgentLoaded(this)
        }
    }

    /**
     * The load failed: "No Fill" makes the agent Pending, any other message Error, until [delay]
     * seconds have passed (by default the manager's repeat delay).
     */
    fun onAdFailedToLoad(message: String?, delay: Float = -1f) {
        CallHandler.self {
            // The delay is in seconds: 1.5 gives 1500 ms. A negative one takes the manager's
            // repeat delay, or 0 without a manager.
            val millis = if (delay < 0) manager?.getRepeatDelay() ?: 0L else (delay * 1000).toLong()
            cached = false
            this.message = message
            errorState = System.currentTimeMillis() + millis
            // Only this exact message makes the agent Pending.
            currStatus = if (message == "No Fill") AdStatus.Pending else AdStatus.Error
            manager?.onAgentFailed(this)
        }
    }

    open fun onAdShown() {
        CallHandler.self { manager?.onAgentShown(this) }
    }

    open fun onAdClicked() {
        CallHandler.self { manager?.onAgentClicked(this) }
    }

    fun onAdCompleted() {
        CallHandler.self { manager?.onAgentCompleted(this) }
    }

    /** A closed fullscreen ad is used up */
    open fun onAdClosed() {
        CallHandler.self {
            // Cleared before the manager hears it, so findReady no longer picks this agent.
            cached = false
            manager?.onAgentClosed(this)
        }
    }

    /** The shown ad failed; the agent may load again after [delay] milliseconds */
    fun showFailed(message: String, delay: Long) {
        CallHandler.self {
            cached = false
            currStatus = AdStatus.Error
            // A negative delay is raised to 0, so the agent may load again at once.
            manager?.onAgentError(message, System.currentTimeMillis() + delay.coerceAtLeast(0L))
        }
    }

    fun log(message: String) {
        // Debug logs only while DebugLogger is enabled; warnings are always written.
        if (DebugLogger.isEnabled) Log.d("CAS", "[$identifier] $message")
    }

    fun warning(message: String) {
        Log.w("CAS", "[$identifier] $message")
    }

    private companion object {
        /**
         * Milliseconds.
         */
        const val LOAD_TIMEOUT = 30_000L
    }
}
