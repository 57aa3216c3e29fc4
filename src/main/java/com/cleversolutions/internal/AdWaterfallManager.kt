package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CallHandler

/**
 * The waterfall of a fullscreen ad type (interstitial, rewarded); the banner's extends it.
 */
internal open class AdWaterfallManager(
    type: AdType,
    settings: IntArray,
    providers: Array<MediationInfoData?>,
    manager: MediationBannerManager
) : AdMediationManager(type, settings, providers, manager, null) {

    /** A cached agent counts as a fill; an idle one is asked to load and counts as a fill */
    override fun fillStack(iter: ProviderIterator) {
        val agent = agents[iter.index] ?: return
        when {
            // Failed and ignored agents never count.
            agent is FailedMediationAgent || agent.currStatus == AdStatus.Ignored -> iter.skipCount++
            agent.currStatus == AdStatus.Loading -> iter.recordFill()
            // Waiting out a failure's delay
            agent.isWaitingOperation() -> iter.skipCount++
            agent.isAdCached -> iter.fillCount++
            else -> {
                // An idle agent is loaded and then recorded like a load in progress.
                loadProvider(iter.index)
                iter.recordFill()
            }
        }
    }

    override fun loadProvider(index: Int) {
        val agent = agents[index] ?: return
        log("Load", index)
        agent.load()
    }

    /** The first ready agent of the waterfall, or -1 */
    protected fun findReady(): Int {
        for (i in agents.indices) {
            val agent = agents[i] ?: continue
            try {
                // Idle excludes loading and failed agents; the agent's own isAdReady has the last
                // word.
                if (agent.currStatus == AdStatus.Idle && agent.isAdCached && agent.isAdReady()) return i
            } catch (e: Throwable) {
                exception(e, i)
            }
        }
        return -1
    }

    override fun canShowAd(): Boolean = isEnabled() && findReady() > -1

    /** Shows the best ready agent; with none, the callback gets onShowFailed */
    override fun bindCallback(callback: AdCallback?) {
        this.callback = callback
        val index = if (isEnabled()) findReady() else -1
        if (index < 0) {
            // No agent stays active after a show that failed.
            activeIndex.set(-1)
            // "No Fill" when enabled with nothing ready, else the disabled message.
            TargetAdLoader.notifyFailed(callback, if (isEnabled()) "No Fill" else "Manager is disabled", false)
            return
        }
        showAgent(index)
    }

    /** Makes the agent at [index] the active one and shows it on the main thread */
    protected fun showAgent(index: Int) {
        // findReady only returns slots with an agent.
        val agent = agents[index]!!
        // Set before the show is posted, so the active index is current before showAd runs.
        activeIndex.set(index)
        // Recorded when the show is posted, before it runs, even if showAd later fails.
        manager?.lastActive?.set(adType.ordinal, agent.network.name)
        log("Show", index)
        CallHandler.main {
            try {
                agent.showAd()
            } catch (e: Throwable) {
                // A throwing show becomes showFailed with no delay: the agent is Error and may
                // load again at once.
                agent.showFailed(e.message ?: e.toString(), 0L)
            }
        }
    }
}
