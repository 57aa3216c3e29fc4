package com.cleversolutions.targetad

import android.view.MotionEvent
import android.webkit.WebView
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import java.util.concurrent.Callable

/**
 * A TargetAd banner: the creative in a WebView. A "plug" banner has nothing to load; a [preloaded]
 * one takes the answer of the load its provider started.
 */
class TargetBannerAgent(
    private val settings: TargetAdSettings,
    val label: String,
    private var preloaded: Boolean
) : MediationBannerAgent(false), Callable<WebView> {

    override var view: WebView? = null

    override val network: AdNetwork
        get() = AdNetwork.TargetAd

    override fun requestAd(): String? {
        // The size at request time is what this load fills.
        loadedSize = size
        // The view is built on the main thread and reused until disposed.
        val webView = view ?: CallHandler.awaitMain(30L, this).also { view = it }
        // A plug reports loaded with an empty WebView and starts no load.
        if (settings.suffix == "plug") {
            onAdLoaded()
            return null
        }
        // Preloaded only for the first request; later requests start their own load. The loader
        // must be initialized.
        if (!preloaded) TargetAdRuntime.instance.loader()!!.load(settings, AdType.Banner)
        preloaded = false
        settings.await { result ->
            result.onSuccess {
                CallHandler.main {
                    // The alias is the base URL, so relative links in the creative resolve against
                    // it. The WebView is touched only on the main thread.
                    webView.loadDataWithBaseURL(settings.alias, it, "text/html", "UTF-8", null)
                    onAdLoaded()
                }
            }.onFailure { onAdFailedToLoad(it.message ?: it.toString()) }
        }
        return null
    }

    override fun call(): WebView = WebView(CASWeakActivity.get()).apply {
        setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) onAdClicked()
            false
        }
    }

    override fun disposeAd() {
        super.disposeAd()
        // Destroyed on the main thread and cleared, so the next request builds a new view.
        destroyMainThread(view)
        view = null
    }

    override fun onDestroyMainThread(target: Any) {
        super.onDestroyMainThread(target)
        (target as? WebView)?.destroy()
    }
}
