/*
 * Coordinates one mediated ad type: it keeps a list of provider records, a matching array of agent
 * slots, and creates each agent only when an update pass reaches it. Each update pass (invoke,
 * queued through requestUpdate) walks the providers whose level is at least targetLevel with a
 * ProviderIterator, prepares each agent through tryInitAgent and hands it to the subclass's
 * fillStack. Agent events (loaded, failed, closed, error) queue another pass, and a pass that
 * fills too few agents lowers targetLevel one step toward minLevel. While agents wait on an
 * operation, a repeating UpdateTask polls them every two seconds. A manager built with a parent
 * takes over the parent's matching agents, its active index and its callback, then disables the
 * parent.
 */
package com.cleversolutions.internal

import android.content.ActivityNotFoundException
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LoadingManagerMode
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASAnalytics
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min

/**
 * settings holds indexes into providers; their order sets the order of this manager's providers
 * and agent slots.
 */
internal abstract class AdMediationManager(
    type: AdType,
    settings: IntArray,
    providers: Array<MediationInfoData?>,
    val manager: MediationBannerManager?,
    // Used for move existing agents from old manager to new.
    parent: AdMediationManager?
) : () -> Unit {
    val adType: AdType = type
    /**
     * Parallel to agents: slot i holds the agent for providers[i], and an agent's index field is
     * this position.
     */
    val providers: Array<MediationInfoData>
    val agents: Array<MediationAgent?>
    /**
     * Keyed by network name; the shown code only removes entries, while that network is still
     * initialising.
     */
    val agentsByNet: MutableMap<String, MediationAgent> = LinkedHashMap()

    /**
     * Index of the agent whose ad is on screen, or -1 when none is; click, show and complete
     * events from any other agent are ignored.
     */
    var activeIndex = AtomicInteger(-1)
        protected set

    protected var enabled = AtomicBoolean(false)

    private val stepSize: Byte = 2
    /**
     * Never above 0, because the constructor starts it at 0 and only lowers it with min; for
     * levels 1, 2 and 3 it stays 0.
     */
    private val minLevel: Int
    private var targetLevel: Int = 0

    // Identifier of the current stack update, changed to interrupt a running update.
    private var updateCounter = 0
    /**
     * 0 means no load event sent yet, 1 means "No Fill" was reported, 2 means a load was reported;
     * each event is sent only when the state changes, so listeners do not get the same event twice
     * in a row.
     */
    private var loadState = 0

    private val repeatDelay = 2000L
    private var repeatJob: CallJob? = null
    private var updateJob: CallJob? = null

    private val updateTask = UpdateTask()

    var callback: AdCallback? = null
        protected set

    @WorkerThread
    protected fun startRepeat() {
        // Without a manager or a pause flag, or while paused, no polling starts; the earlier job
        // is cancelled so that only one repeating job runs.
        manager?.let {
            val paused = it.getPauseFlag() ?: return
            if (!paused.get()) {
                repeatJob?.cancel()
                repeatJob = CallHandler.repeating(repeatDelay, updateTask)
            }
        }
    }

    @WorkerThread
    fun stopRepeat() {
        repeatJob?.cancel()
        repeatJob = null
    }

    @WorkerThread
    protected abstract fun fillStack(iter: ProviderIterator)

    @AnyThread
    abstract fun canShowAd(): Boolean

    init {
        val agentList = ArrayList<MediationAgent?>()
        val infoList = ArrayList<MediationInfoData>()

        var minLevel = 0
        // An id outside providers or pointing to a null record is skipped, and an exception for
        // one entry is logged without stopping the loop.
        for (id in settings) {
            try {
                if (id < providers.size) {
                    val info = providers[id] ?: continue
                    // targetLevel starts at the highest level so that the first pass asks only the
                    // top providers; for levels 0, 1 and 2 it starts at 2.
                    targetLevel = max(targetLevel, info.lvl)
                    minLevel = min(minLevel, info.lvl)
                    var inherited: MediationAgent? = null
                    if (parent != null) {
                        // Reuse the agent already created by the parent manager
                        val old = parent.providers.indexOf(info)
                        if (old > -1) {
                            inherited = parent.agents[old]
                            // Taken out of the parent, so that its onDisable keeps the ad
                            parent.agents[old] = null
                            if (inherited != null) {
                                inherited.index = infoList.size
                                if (parent.activeIndex.get() == old) {
                                    // The active ad keeps being tracked under its new position, so
                                    // its close and click events still match.
                                    activeIndex.set(infoList.size)
                                }
                            }
                        }
                    }
                    infoList.add(info)
                    agentList.add(inherited)
                }
            } catch (t: Throwable) {
                Log.e("CAS", "Catched ", t)
            }
        }
        this.minLevel = minLevel
        this.providers = infoList.toTypedArray()
        agents = agentList.toTypedArray()
        // Every inherited agent now reports its events to this manager rather than to the parent.
        agents.forEach { it?.initManager(this) }
        if (parent != null) {
            // Move callback to this
            callback = parent.callback
            parent.callback = null
            parent.stopRepeat()
            parent.updateJob?.cancel()
            parent.onDisable()
        }
        log("init " + agentList.size + " providers")
    }

    @WorkerThread
    open fun enable() {
        if (!enabled.get()) {
            // A manager without providers stays disabled, so invoke never runs a pass for it.
            if (providers.isEmpty()) {
                log("Unsuccessful attempt to activate since providers list empty.")
            } else {
                enabled.set(true)
                log("Will enabled")
                requestUpdate()
            }
        }
    }

    @WorkerThread
    open fun onDisable(message: String = "") {
        if (enabled.get()) {
            log("Will disabled. $message")
            for (i in agents.indices) {
                disposeAgent(i)
            }
            // Changing the counter makes a pass already inside createStack stop at its next check.
            updateCounter++
            stopRepeat()
            enabled.set(false)
        }
    }

    @WorkerThread
    open fun onAgentLoaded(agent: MediationAgent) {
        log("Loaded. Response seconds: " + agent.lastResponseTime, agent.index)
        // Reduce target level when loaded higher to continue fill other agents.
        val levelReduced = minLevel < targetLevel
        if (levelReduced) {
            // Example: target 2 and an agent at level 2 loads, so the target becomes 1 and the
            // next pass also fills level 1 providers.
            targetLevel = min(targetLevel, providers[agent.index].lvl - 1)
            log("After loaded: Target level has been reduced to $targetLevel")
        }
        if (loadState != 2) {
            loadState = 2
            val event = manager?.onAdLoadEvent
            if (event != null) {
                var node = event.root
                while (node != null) {
                    // next is read before the handler runs, so the walk does not depend on the
                    // node after a handler has been called.
                    val next = node.next
                    try {
                        node.value.onAdLoaded(adType)
                    } catch (e: Throwable) {
                        event.handlerException(e)
                    }
                    node = next
                }
            }
        }
        if (levelReduced) requestUpdate()
    }

    @WorkerThread
    open fun onAgentFailed(agent: MediationAgent) {
        log("Failed to load: " + agent.message, agent.index)
        requestUpdate()
    }

    @WorkerThread
    open fun onAgentClicked(agent: MediationAgent) {
        // Events from agents that are not showing are dropped.
        if (agent.index != activeIndex.get()) return

        log("Click", agent.index)
        analyticsLog("Click", agent.index)
        runCallback { it.onClicked() }
    }

    @WorkerThread
    open fun onAgentShown(agent: MediationAgent) {
        if (agent.index != activeIndex.get()) return

        log("Shown", agent.index)
        callback?.let {
            try {
                // The callback is posted to the main thread, while the other callbacks here run on
                // the calling thread.
                CallHandler.main { it.onShown(agent) }
            } catch (e: Throwable) {
                exception(e)
            }
        }
    }

    @WorkerThread
    open fun onAgentCompleted(agent: MediationAgent) {
        if (agent.index == activeIndex.get()) {
            log("Completed", agent.index)
            runCallback {
                it.onComplete()
            }
        }
    }

    @WorkerThread
    open fun onAgentError(error: String, time: Long) {
        val active = activeIndex.get()
        // With nothing showing, the error goes to the callback as a failed show.
        if (active < 0) {
            TargetAdLoader.notifyFailed(callback, error, false)
        } else {
            disposeAgent(active)
            agents[active]?.let {
                it.message = error
                it.errorState = time
                // Polling resumes so the failed agent is checked again once its error time has
                // passed.
                startRepeat()
            }
            // The active index and callback are reset only if disposal has not already moved the
            // active index.
            if (active == activeIndex.get()) {
                activeIndex.set(-1)
                bindCallback(callback)
            }
        }
    }

    @WorkerThread
    open fun onAgentClosed(agent: MediationAgent?) {
        // A null agent skips the active check, so the close is handled whatever is showing.
        if (agent != null) {
            if (agent.index != activeIndex.get()) return
            log("Closed", agent.index)
            activeIndex.set(-1)
        }

        // "No Fill" goes out only when no agent holds a cached ad and it was not already the last
        // event sent.
        if (loadState != 1 && !isAdLoaded()) {
            loadState = 1
            val event = manager?.onAdLoadEvent
            if (event != null) {
                var node = event.root
                while (node != null) {
                    val next = node.next
                    try {
                        node.value.onAdFailedToLoad(adType, "No Fill")
                    } catch (e: Throwable) {
                        event.handlerException(e)
                    }
                    node = next
                }
            }
        }
        runCallback { it.onClosed() }
        requestUpdate()
    }

    fun isEnabled(): Boolean {
        return this.enabled.get()
    }

    fun getStatusHandlers(): List<AdStatusHandler?> {
        return agents.asList()
    }

    @WorkerThread
    abstract fun loadProvider(index: Int)

    @WorkerThread
    abstract fun bindCallback(callback: AdCallback?)

    @AnyThread
    fun isAdLoaded(): Boolean {
        if (!this.enabled.get()) {
            log("You try get load state " + this.adType.name + " but manager is disabled!")
            return false
        }
        for (agent in agents) {
            if (agent != null) {
                try {
                    // An agent counts as loaded only when it is Idle and reports a cached ad; an
                    // exception from one agent is logged and the scan goes on.
                    if (agent.currStatus == AdStatus.Idle
                        && agent.isAdCached
                    ) {
                        return true
                    }
                } catch (e: Throwable) {
                    exception(e, agent.index)
                }
            }
        }
        return false
    }

    fun requestUpdate() {
        // Queues invoke on the handler rather than running it at once, so agent callbacks do not
        // start a pass themselves.
        CallHandler.self(this)
    }

    @WorkerThread
    override fun invoke() {
        val manager = manager ?: return
        if (!this.enabled.get()) return

        if (providers.isEmpty()) return

        if (manager.getPauseFlag().get()) {
            log("Update stack are skipped because Mediation manager is paused")
            return
        }

        // Any delayed retry is dropped; the two skip branches below store a fresh one so that the
        // next pass cancels it in turn.
        updateJob?.cancel()
        if (manager.isFullscreenAdVisible()) {
            log("Update stack are skipped. Fullscreen Ad shown already.")
            updateJob = scheduleUpdate()
            return
        }

        if (!CallHandler.isNetworkConnected()) {
            log("Update stack are skipped. The internet is not reachable.")
            updateJob = scheduleUpdate()
            return
        }
        // Kept below 1000; stackId lets the checks below detect that onDisable or a newer pass has
        // begun.
        updateCounter = (updateCounter + 1) % 1000
        val stackId = updateCounter

        val state = createStack(false, stackId)
        if (stackId != updateCounter) return
        // Example: maxFill 2 with 5 agents of which 4 were skipped gives 1, so one filled agent
        // makes the pass full.
        val maxFills = min(state.maxFill.toInt(), agents.size - state.skipCount)
        log("Update Stack status. Is filled: " + state.fillCount + "/" + maxFills)

        // Example: target 2 and minimum 0, and the pass filled 1 of 2, so the target drops to 1
        // and another pass is scheduled in 4 seconds.
        if (minLevel < targetLevel && (state.stopped || maxFills <= 0 || state.fillCount < maxFills)
        ) {
            targetLevel--
            log("After Update: Target level has been reduced to $targetLevel")
            scheduleUpdate()
        } else if (state.needsMoreFills()) {
            startRepeat()
        } else {
            stopIfIdle()
        }
        // Reports "No Fill" only when the target is already at the minimum, the pass was not
        // stopped and the iterator walked past the last provider.
        if (loadState != 1 && targetLevel == minLevel && !state.stopped && providers.isNotEmpty() && state.index > providers.size - 1) {
            loadState = 1
            val event = manager.onAdLoadEvent
            var node = event.root
            while (node != null) {
                val next = node.next
                try {
                    node.value.onAdFailedToLoad(adType, "No Fill")
                } catch (e: Throwable) {
                    event.handlerException(e)
                }
                node = next
            }
        }
    }

    @WorkerThread
    private fun createStack(manualRequest: Boolean, stackId: Int): ProviderIterator {
        val iter = ProviderIterator(
            this,
            targetLevel,
            manualRequest
        )
        // hasNext advances the shared index, so each pass needs a new iterator; a break on a
        // changed counter ends the pass early.
        for (index in iter) {
            if (stackId != updateCounter) break
            // false means the slot has no agent ready for fillStack during this pass.
            if (!tryInitAgent(index, iter)) continue
            fillStack(iter)
        }

        return iter
    }

    @WorkerThread
    private fun scheduleUpdate(): CallJob {
        return CallHandler.post(4000L, this)
    }

    @WorkerThread
    private fun tryInitAgent(
        i: Int,
        iter: ProviderIterator
    ): Boolean {
        // Returns true only for an agent that fillStack can use now; each other case is counted as
        // skipped or filled, or gets a placeholder agent.
        var agent = agents[i]
        val info = providers[i]
        // An existing agent needs no initialisation, but for a Pending placeholder waiting for its
        // network; an agent Pending after a "No Fill" waits out its delay instead.
        if (agent != null && (agent.currStatus != AdStatus.Pending || agent !is FailedMediationAgent)) return true
        val net = manager?.getNetworks()?.get(info.net)
        if (net == null) {
            // Networks the manager does not know are skipped on every pass.
            iter.skipCount++
            return false
        }
        when (net.getStatus()) {
            AdStatus.Idle -> {
                // Blocked providers get a permanent InitFailed placeholder, and this path does not
                // add to skipCount.
                if (info.isBlocked()) {
                    agents[i] =
                        FailedMediationAgent(
                            this,
                            i,
                            AdStatus.InitFailed,
                            "in black list Remote Setting"
                        )
                    log("in black list Remote Setting")
                    return false
                }
                var errorMsg = ""
                try {
                    agent = net.createAgent(adType, info)
                } catch (e: ActivityNotFoundException) {
                    // The slot stays as it was and the pass skips it, so a later pass tries to
                    // create the agent again.
                    log("Init Agent delayed: " + e.localizedMessage, i)
                    iter.skipCount++
                    return false
                } catch (e: Throwable) {
                    // The message is kept so that the NotSupportedType placeholder below can hold
                    // it.
                    errorMsg = e.message ?: ""
                }
                if (agent == null) {
                    agents[i] = FailedMediationAgent(
                        this,
                        i,
                        AdStatus.NotSupportedType,
                        errorMsg
                    )
                    log("Init agent failed. $errorMsg", i)
                    iter.skipCount++
                    return false
                } else {
                    // A new agent starts as FirstStart with no message, gets its slot index and is
                    // registered with the manager before fillStack runs.
                    agent.currStatus = AdStatus.FirstStart
                    agent.message = ""
                    agent.index = i
                    agent.initManager(this)
                    agents[i] = agent
                    manager?.registerAgent(agent)
                }
            }
            // A network still initialising counts as a fill for this pass and is marked as a load in
            // progress so repeats continue until it finishes.
            AdStatus.Loading -> {
                net.subscribe(this)
                iter.recordFill()
                agentsByNet.remove(net.getName())
                return false
            }
            AdStatus.Pending -> {
                net.subscribe(this)
                net.beginInit()
                iter.recordFill()
                agentsByNet.remove(net.getName())
                return false
            }
            AdStatus.Timeout, AdStatus.InitFailed -> {
                if (agent == null) {
                    // A Pending placeholder lets the check at the top of this method retry
                    // initialisation on a later pass.
                    agents[i] = FailedMediationAgent(
                        this,
                        i,
                        AdStatus.Pending,
                        net.getErrorMessage() ?: ""
                    )
                } else {
                    agent.message = net.getErrorMessage()
                }
                iter.skipCount++
                return false
            }
            else -> {
                iter.skipCount++
                return false
            }
        }
        return true
    }

    @WorkerThread
    protected fun disposeAgent(i: Int) {
        try {
            agents[i]?.disposeAd()
        } catch (e: Throwable) {
            exception(e, i)
        }
    }

    @WorkerThread
    protected fun stopIfIdle() {
        // Polling stops only when intensive loading is off and no agent is waiting on an
        // operation.
        var allIdle = manager?.isIntensiveLoading() != true
        if (allIdle) {
            for (agent in agents) {
                if (agent != null && agent.isWaitingOperation()) {
                    allIdle = false
                    break
                }
            }
        }
        if (allIdle) stopRepeat()
    }

    fun getRepeatDelay(): Long {
        // The default of 30 seconds also covers a null manager or settings.
        return when (manager?.settings?.loadingMode) {
            LoadingManagerMode.FastestRequests -> 15000L
            LoadingManagerMode.FastRequests -> 25000L
            LoadingManagerMode.HighePerformance -> 45000L
            LoadingManagerMode.HighestPerformance -> 60000L
            else -> 30000L
        }
    }

    fun log(message: String, agentIndex: Int = -1) {
        // An index outside providers adds no prefix, and nothing is written unless DebugLogger is
        // enabled.
        if (DebugLogger.isEnabled) {
            val agentLog =
                if (agentIndex < 0 || agentIndex > providers.size - 1) ""
                else "[" + providers[agentIndex].identifier + "] "
            Log.d("CAS", adType.name + "\t" + agentLog + message)
        }
    }

    fun warning(message: String, agentIndex: Int = -1) {
        val agentLog =
            if (agentIndex < 0 || agentIndex > providers.size - 1) ""
            else "[" + providers[agentIndex].identifier + "] "
        Log.w("CAS", adType.name + "\t" + agentLog + message)
    }

    fun analyticsLog(action: String, agentIndex: Int, extraIndex: Int = -1) {
        manager?.let {
            // Nothing is sent in demo mode or while analytics collection is off; the adapter name
            // is added only for a valid index.
            if (!it.isDemoAdMode && it.settings.analyticsCollectionEnabled) {
                val res: MutableMap<String, String> = mutableMapOf("ad" to adType.name, "action" to action)
                if (agentIndex > -1 && agentIndex < providers.size)
                    res["adapter"] = providers[agentIndex].identifier
                CASAnalytics.log("PSV_AdEvent", res)
            }
        }
    }

    fun exception(e: Throwable, agentIndex: Int = -1) {
        val agentLog =
            if (agentIndex < 0 || agentIndex > providers.size - 1) ""
            else "[" + providers[agentIndex].identifier + "] "
        Log.e("CAS", "Catched " + adType.name + " " + agentLog, e)
    }

    @WorkerThread
    fun runCallback(call: (AdCallback) -> Unit) {
        // An exception from the callback is logged and not passed back to the agent that fired the
        // event.
        callback?.let {
            try {
                call(it)
            } catch (e: Throwable) {
                exception(e)
            }
        }
    }

    fun getProviderInfo(): List<MediationInfo> {
        return providers.asList()
    }

    /**
     * With reverse it walks from the last provider down to the first, otherwise from the first up
     * to the last.
     */
    protected class ProviderIterator(
        private val manager: AdMediationManager,
        private val level: Int,
        private val reverse: Boolean
    ) :
        Iterator<Int>, Iterable<Int> {
        var stopped = false

        // Count filled agents
        var fillCount: Byte = 0
        var loadInProgress = false

        // Count skipped agents
        var skipCount: Byte = 0
        var index: Int = if (reverse) manager.providers.size else -1

        // Reverse requests, levels above the lowest one or loading modes above Optimal
        // are limited to 1 request per pass, otherwise get value from step
        val maxFill: Byte = manager.manager.let {
            // With no manager maxFill is 0, so hasNext returns false at once and the pass visits
            // nothing.
            if (it == null) 0
            else if (!reverse
                && manager.minLevel >= level
                && it.settings.loadingMode <= LoadingManagerMode.Optimal
            ) manager.stepSize
            else 1
        }

        fun needsMoreFills(): Boolean {
            // Repeats continue while intensive loading is on, a network is still initialising, or
            // the pass filled fewer agents than allowed.
            return manager.manager?.isIntensiveLoading() == true || loadInProgress || fillCount < maxFill
        }

        fun recordFill() {
            fillCount++
            loadInProgress = true
        }

        fun stopFilling() {
            // Setting fillCount to maxFill makes the next hasNext return false; during intensive
            // loading the loop keeps going, while stopped is still set.
            if (manager.manager?.let { !it.isIntensiveLoading() } == true) {
                fillCount = maxFill
            }
            stopped = true
        }

        override fun hasNext(): Boolean {
            // Ends the pass once fillCount reaches maxFill, with 2 allowed fills this is after the
            // second.
            if (fillCount > maxFill - 1) return false
            while (true) {
                if (reverse) index-- else index++
                if (index < 0 || index > manager.providers.size - 1) return false
                if (manager.providers[index].lvl >= level) break
                // Providers below the level are passed over and counted as skipped, which lowers
                // maxFills in invoke.
                skipCount++
            }
            return true
        }

        override fun next(): Int {
            // Returns the position hasNext moved to, so hasNext must be called once before each
            // next.
            return index
        }

        override fun iterator(): Iterator<Int> = this

    }

    private inner class UpdateTask : () -> Unit {
        @WorkerThread
        override fun invoke() {
            updateAgents()
        }
    }

    @WorkerThread
    private fun updateAgents() {
        val currentTime = System.currentTimeMillis()
        var noneWaiting = true
        var needUpdate = false
        for (agent in agents) {
            // checkState is called on every waiting agent, since it runs before the needUpdate
            // test.
            if (agent == null || !agent.isWaitingOperation()) continue
            noneWaiting = false
            if (agent.checkState(currentTime) || needUpdate) {
                needUpdate = true
            }
        }
        // During intensive loading each tick runs a pass; otherwise polling stops when no agent
        // waits, and a pass runs only if some agent's checkState returned true.
        if (manager?.isIntensiveLoading() == true) {
            invoke()
        } else {
            if (noneWaiting) stopRepeat()
            if (needUpdate) invoke()
        }
    }

}
