/*
 * Runs the example as one Robolectric test that goes step by step: initialization, banner,
 * interstitial, rewarded, and then the same flow through the bridge. Each step blocks in waitFor,
 * which pumps the paused main looper until a flag becomes true. A callback sets the flag, or it is
 * a state that gets polled. The order matters: every show comes only after initialization has
 * finished or its wait has run out.
 */
package com.cleversolutions.example

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.platforms.CASBridge
import com.cleversolutions.ads.platforms.CASBridgeSettings
import com.cleversolutions.ads.platforms.CASBridgeStatusListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The example app, hosted by Robolectric: an activity initializes CAS in demo mode with its own
 * configuration (assets/cas/example.json), shows a banner, an interstitial and a rewarded ad, then
 * plays Unity's part through CASBridge. It prints each callback; it asserts nothing.
 * Run: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    class ExampleActivity : Activity()

    /**
     * Prints every event under name. Only onClosed sets closed, and the fullscreen waits poll that
     * flag.
     */
    private class PrintingCallback(val name: String) : AdCallback {
        var closed = false
        override fun onShown(ad: AdStatusHandler) = println("$name: onShown by ${ad.identifier}")
        override fun onShowFailed(message: String) = println("$name: onShowFailed $message")
        override fun onClicked() = println("$name: onClicked")
        override fun onComplete() = println("$name: onComplete")
        override fun onClosed() {
            println("$name: onClosed")
            closed = true
        }
    }

    /** Lets the main looper and the CAS threads run until [condition] holds */
    private fun waitFor(condition: () -> Boolean) {
        // Waits at most 30 seconds and then returns without failing, so a stuck step only delays
        // the run.
        val end = System.currentTimeMillis() + 30_000
        while (!condition() && System.currentTimeMillis() < end) {
            // idleFor moves the looper's clock forward by 50 ms and runs the tasks due by then.
            // The sleep lets real background threads make progress between rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun showFullscreen(manager: MediationManager, type: AdType) {
        waitFor { manager.isAdReady(type) }
        val callback = PrintingCallback(type.name)
        // If no ad became ready within the wait, show still runs. onShowFailed leaves closed
        // false, so the next wait takes the full 30 seconds.
        manager.show(type, callback)
        waitFor { callback.closed }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        var initialized = false
        val manager = CAS.initialize(activity, "example", 15, true) { success, error ->
            println("onInitialization: success=$success error=$error")
            // Success and failure both end the wait; the result is only printed.
            initialized = true
        }
        waitFor { initialized }

        val banner = CASBannerView(activity, manager)
        banner.listener = PrintingCallback("Banner")
        activity.setContentView(banner)
        // The banner counts as shown once an agent's view has been added into the banner view.
        waitFor { banner.childCount > 0 }
        showFullscreen(manager, AdType.Interstitial)
        showFullscreen(manager, AdType.Rewarded)

        println("Unity: the bridge")
        val bridge = CASBridge(activity, "example", 7, "Unity", "2020.1", 1)
        CASBridgeSettings.consent = true
        bridge.addStatusChangedListener(object : CASBridgeStatusListener {
            override fun onAdStatusChanged(status: String) = println("Unity: status $status")
        })
        println("Unity: getMediationOrder(1) ${bridge.getMediationOrder(1)}")
        println("Unity: getMediationStatus(2) ${bridge.getMediationStatus(2)}")
        waitFor { bridge.isAdReady(1) }
        val callback = PrintingCallback("Unity Interstitial")
        bridge.show(1, callback)
        waitFor { callback.closed }
        println("Unity: getLastActiveMediation(1) ${bridge.getLastActiveMediation(1)}")
        bridge.setBannerSize(1, 1)
        println("Unity: smart banner ${bridge.getBannerWidth()}x${bridge.getBannerHeight()}")
        bridge.setBannerPositionId(3)
        bridge.show(0, PrintingCallback("Unity Banner"))
        // A fixed half-second wait. The condition depends only on time, so the looper keeps
        // running the banner show before its position is read.
        val end = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > end }
        println("Unity: banner position ${bridge.getBannerPositionId()}")
    }
}
