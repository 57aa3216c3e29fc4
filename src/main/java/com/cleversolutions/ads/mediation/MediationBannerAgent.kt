package com.cleversolutions.ads.mediation

import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CallHandler

/**
 * A banner agent. A [refreshable] one is loaded again by the manager every banner refresh interval
 * while it is shown, after [onRefreshed].
 */
abstract class MediationBannerAgent(val refreshable: Boolean) : MediationAgent() {
    /** The ad view that [showAd] puts into the banner view */
    open val view: View?
        get() = null

    /** The manager's banner size for the next load */
    val size: AdSize
        get() = manager?.manager?.bannerSize ?: AdSize.default

    /** The size of the loaded view */
    var loadedSize: AdSize = AdSize.default

    /** Puts [view] into the banner view that called show and makes it visible; main thread */
    override fun showAd() {
        // With no view or no banner view, nothing is shown and onAdShown is not fired.
        val view = view ?: return
        val container = manager?.callback as? ViewGroup ?: return
        // An Android view can have only one parent, so it leaves the old one first; one already in
        // this container is not added again.
        if (view.parent !== container) {
            (view.parent as? ViewGroup)?.removeView(view)
            container.addView(
                view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
        }
        view.visibility = View.VISIBLE
        onAdShown()
    }

    /** Main thread */
    open fun hideAd() {
        // The view stays attached; showAd makes it visible again.
        view?.visibility = View.GONE
    }

    /** Takes [view] out of the banner view */
    fun detachView() {
        val view = view ?: return
        // Posted to the main thread because the view hierarchy is changed.
        CallHandler.main { (view.parent as? ViewGroup)?.removeView(view) }
    }

    fun isVisible(): Boolean {
        val view = view ?: return false
        // A hidden or a detached view both count as not visible.
        return view.parent != null && view.visibility == View.VISIBLE
    }

    /** Called before the manager loads a shown refreshable banner again */
    open fun onRefreshed() {}
}
