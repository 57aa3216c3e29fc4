package com.cleversolutions.internal

import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.basement.CallJob

/**
 * The banner waterfall. The callback is the banner view that called show: the best ready agent's
 * view goes into it, at once or when an agent loads. A shown refreshable agent loads again every
 * banner refresh interval.
 */
internal class AdBannerManager(
    settings: IntArray,
    providers: Array<MediationInfoData?>,
    manager: MediationBannerManager
) : AdWaterfallManager(com.cleversolutions.ads.AdType.Banner, settings, providers, manager) {
    private var refreshJob: CallJob? = null

    override fun bindCallback(callback: AdCallback?) {
        this.callback = callback
        // The view is kept even when nothing is ready; onAgentLoaded binds it later.
        if (callback == null || !isEnabled()) return
        val index = findReady()
        val previous = activeIndex.get()
        if (index < 0) return
        // The previous banner is hidden only when another agent takes its place.
        if (previous > -1 && previous != index) hide(previous)
        showAgent(index)
        // Each bind restarts the refresh timer.
        scheduleRefresh(agents[index] as MediationBannerAgent)
    }

    /** Hides the shown banner; the banner view no longer takes one and is told it closed */
    fun hideBanner() {
        val view = callback
        // Cleared first, so a load finishing after this does not bind the view again.
        callback = null
        refreshJob?.cancel()
        // getAndSet makes sure only one of two concurrent hides hides the agent.
        val active = activeIndex.getAndSet(-1)
        if (active > -1) hide(active)
        // The view is told, unless it asked again meanwhile, so that it may ask for a new banner
        if (active > -1 && view != null) CallHandler.main { if (callback !== view) view.onClosed() }
    }

    private fun hide(index: Int) {
        val agent = agents[index] as? MediationBannerAgent ?: return
        CallHandler.main { agent.hideAd() }
    }

    private fun scheduleRefresh(agent: MediationBannerAgent) {
        refreshJob?.cancel()
        if (!agent.refreshable) return
        // Seconds to milliseconds: 30 gives 30000.
        val interval = (manager?.settings?.bannerRefreshInterval ?: 0) * 1000L
        // An interval of 0, or no manager, turns refresh off.
        if (interval <= 0) return
        refreshJob = CallHandler.post(interval) {
            // Skipped when another agent has taken over or the view is gone.
            if (activeIndex.get() == agent.index && callback != null) {
                log("Refresh", agent.index)
                agent.onRefreshed()
                loadProvider(agent.index)
            }
        }
    }

    /** A banner view waiting for a banner gets the loaded one */
    override fun onAgentLoaded(agent: MediationAgent) {
        super.onAgentLoaded(agent)
        val active = activeIndex.get()
        // Only when nothing is shown yet, or when the loaded agent is the shown one (a refresh).
        if (callback != null && (active < 0 || active == agent.index)) bindCallback(callback)
    }

    override fun onDisable(message: String) {
        // Hidden first, so the banner view is told it closed.
        hideBanner()
        super.onDisable(message)
    }
}
