/*
 * Runs the AppLovin provider through CAS.initialize with the test.applovin configurations. It
 * checks init failure without an SDK key, banner, interstitial and rewarded shows, load error
 * codes with their retry delays, and consent forwarding. Some tests cast agents from
 * getMediationStatus to AppLovin listener interfaces and call them directly. They then read
 * errorState, a time in milliseconds compared with System.currentTimeMillis to get the retry
 * delay.
 */
package com.cleversolutions.internal.adapters

import android.os.Looper
import com.applovin.adview.AppLovinAdView
import com.applovin.sdk.AppLovinAdLoadListener
import com.applovin.sdk.AppLovinAdVideoPlaybackListener
import com.applovin.sdk.AppLovinPrivacySettings
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.ceil

/** The AppLovin provider driven through CAS.initialize, its stand-in answering */
@RunWith(RobolectricTestRunner::class)
class AppLovinProviderTest {

    @Test
    fun emptySdkKeyFailsInit() {
        val (manager, _) = TestApp.initialize("test.applovin.nokey")
        val status = manager.getMediationStatus(AdType.Interstitial)
        TestApp.waitFor { status[0]?.error == "SDK Key Not found" }
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun adsLoadAndShowWithTheirCallbacks() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.applovin", activity = activity)
        assertNull(error)
        val (view, _) = TestApp.showBanner(activity, manager)
        assertTrue(view.getChildAt(0) is AppLovinAdView)
        assertEquals(setOf("shown", "closed"), TestApp.showFullscreen(manager, AdType.Interstitial).events.toSet())

        TestApp.waitFor { manager.isAdReady(AdType.Rewarded) }
        // The first rewarded agent also handles playback callbacks, so the test can report a
        // playback itself.
        val agent = manager.getMediationStatus(AdType.Rewarded)[0] as AppLovinAdVideoPlaybackListener
        val callback = RecordingCallback()
        manager.show(AdType.Rewarded, callback)
        // Once the show has begun, the SDK reports a partial playback: it completes nothing
        val end = System.currentTimeMillis() + 10_000
        // Runs main-looper tasks one at a time, for up to 10 s, until rewarded has an active
        // mediation. The partial playback is therefore reported after the show has begun.
        while (manager.getLastActiveMediation(AdType.Rewarded) == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask()
            Thread.sleep(5)
        }
        // 50 percent viewed and not fully watched, so this call must add no completion.
        agent.videoPlaybackEnded(null, 50.0, false)
        TestApp.waitFor { "closed" in callback.events }
        TestApp.settle(100)
        // The stand-in's fully watched playback completes once
        assertEquals(listOf("complete", "closed"), callback.events - "shown")
        assertTrue("shown" in callback.events)
    }

    @Test
    fun errorCodesMapToMessageAndDelay() {
        val (manager, _) = TestApp.initialize("test.applovin")
        val agent = manager.getMediationStatus(AdType.Interstitial).let { status ->
            TestApp.waitFor { status[1]?.status == AdStatus.Pending }
            status[1] as MediationAgent
        }
        // The stand-in's answer to an empty zone is 204
        assertEquals("No Fill", agent.error)
        // Worked delays: the first No Fill gives 60 s, code -7 gives Invalid Zone and 120 s, and
        // the unlisted code 5 gives "UNSPECIFIED_ERROR 5" with 30 s.
        assertEquals(60, retrySeconds(agent))
        failWith(agent, -7)
        assertEquals("Invalid Zone", agent.error)
        assertEquals(120, retrySeconds(agent))
        failWith(agent, 5)
        assertEquals("UNSPECIFIED_ERROR 5", agent.error)
        // The manager's repeat delay
        assertEquals(30, retrySeconds(agent))
    }

    /**
     * Reports the code through the agent's load listener, then waits until errorState changes so
     * the new error and delay are in place.
     */
    private fun failWith(agent: MediationAgent, code: Int) {
        val previous = agent.errorState
        (agent as AppLovinAdLoadListener).failedToReceiveAd(code)
        TestApp.waitFor { agent.errorState != previous }
    }

    /**
     * Whole seconds left until errorState, rounded up. For example, 59 950 ms left gives 60,
     * matching a delay set a moment earlier.
     */
    private fun retrySeconds(agent: MediationAgent) =
        ceil((agent.errorState - System.currentTimeMillis()) / 1000.0).toInt()

    @Test
    fun consentChangeReachesTheSdk() {
        val (manager, _) = TestApp.initialize("test.applovin")
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        // hasUserConsent is false until CAS.settings.consent turns true, and the finally block
        // restores false.
        assertFalse(AppLovinPrivacySettings.hasUserConsent(TestApp.activity()))
        try {
            CAS.settings.consent = true
            assertTrue(AppLovinPrivacySettings.hasUserConsent(TestApp.activity()))
        } finally {
            CAS.settings.consent = false
        }
    }
}
