/*
 * Loads a TargetAd creative for an interstitial or rewarded slot and shows it in a full screen
 * Dialog. requestAd starts the shared loader and waits on the entry's settings for the text, which
 * is kept in content until disposeAd. showAd builds a new WebView from that content for each show.
 */
package com.cleversolutions.targetad

import android.app.Dialog
import android.view.MotionEvent
import android.webkit.WebView
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationInfo
import com.cleversolutions.basement.CASWeakActivity

/**
 * A TargetAd interstitial or rewarded ad: the creative in a WebView in a full screen Dialog. A
 * rewarded ad completes when its Dialog closes.
 */
class TargetFullscreenAgent(info: MediationInfo, private val type: AdType) : MediationAgent() {
    private val settings = TargetAdKit.create(info)

    @Volatile
    private var content: String? = null

    override val network: AdNetwork
        get() = AdNetwork.TargetAd

    override fun requestAd(): String? {
        // TargetAdRuntime.init must have run before any request.
        TargetAdRuntime.instance.loader()!!.load(settings, type)
        settings.await { result ->
            result.onSuccess {
                content = it
                onAdLoaded()
            }.onFailure { onAdFailedToLoad(it.message ?: it.toString()) }
        }
        return null
    }

    override fun showAd() {
        val activity = CASWeakActivity.get()
        val webView = WebView(activity)
        webView.loadDataWithBaseURL(settings.alias, content ?: "", "text/html", "UTF-8", null)
        webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onAdClicked()
            false
        }
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(webView)
        // Dismissal destroys the WebView, then completes a rewarded ad before reporting the close.
        dialog.setOnDismissListener {
            webView.destroy()
            if (type == AdType.Rewarded) onAdCompleted()
            onAdClosed()
        }
        dialog.show()
        onAdShown()
    }

    override fun disposeAd() {
        content = null
        super.disposeAd()
    }
}
