/*
 * Drives the InMobi provider through the mediation manager under Robolectric. One test uses demo
 * mode to load and show every ad type and checks the banner's fixed pixel size. The other calls
 * reportLoadStatus directly on a live interstitial agent to check how each InMobi status code maps
 * to an error message, agent status and retry delay. The delay is read back as the agent's
 * errorState timestamp.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationAgent
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.ads.InMobiAdRequestStatus.StatusCode
import com.inmobi.ads.InMobiBanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The InMobi provider driven through CAS.initialize with test.inmobi.json and the InMobi stand-in */
@RunWith(RobolectricTestRunner::class)
class InMobiProviderTest {

    @Test
    @Config(qualifiers = "w720dp-h1280dp")
    fun demoBannerInterstitialAndRewardedLoadAndShow() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.inmobi", demo = true, activity = activity)
        assertNull(error)
        manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
        val (view, _) = TestApp.showBanner(activity, manager)
        // Demo mode loads 320x50 whatever the manager's size
        val banner = view.getChildAt(0) as InMobiBanner
        val density = activity.resources.displayMetrics.density
        // Sizes are compared in pixels, with toInt truncating. At density 2.0, for example, the
        // expected pair is 640 to 100.
        assertEquals((320 * density).toInt() to (50 * density).toInt(), banner.minimumWidth to banner.minimumHeight)
        assertEquals("InMobi", manager.getLastActiveMediation(AdType.Banner))

        // One agent class serves both; only the rewarded placement unlocks rewards (onComplete)
        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial).events
        assertEquals(setOf("shown", "closed"), interstitial.toSet())
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded).events
        assertTrue("shown" in rewarded)
        // Subtracting "shown" removes its first occurrence, and the remaining events must come in
        // exactly the order complete, closed.
        assertEquals(listOf("complete", "closed"), rewarded - "shown")
    }

    @Test
    fun statusCodesMapAsReportLoadStatusSays() {
        val (manager, _) = TestApp.initialize("test.inmobi")
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        // The status entry is cast to MediationAgent to reach errorState and isAdCached.
        val agent = manager.getMediationStatus(AdType.Interstitial)[0] as MediationAgent
        // A new InMobiProvider instance is enough to call reportLoadStatus on the manager's agent.
        val provider = InMobiProvider()
        // code -> message, status, delay in seconds (No Fill waits the manager's repeat delay)
        val cases = listOf(
            Triple(StatusCode.NO_FILL, "No Fill", AdStatus.Pending) to 30,
            Triple(StatusCode.EARLY_REFRESH_REQUEST, "The Ad Request cannot be done so frequently", AdStatus.Error) to 5,
            Triple(StatusCode.GDPR_COMPLIANCE_ENFORCED, "Is not GDPR compliant", AdStatus.Error) to 5,
            Triple(StatusCode.REQUEST_TIMED_OUT, "Poor internet connection", AdStatus.Error) to 10
        )
        for ((case, delay) in cases) {
            val (code, message, status) = case
            val before = System.currentTimeMillis()
            provider.reportLoadStatus(agent, InMobiAdRequestStatus(code, "sdk message"))
            TestApp.waitFor { agent.error == message && agent.status == status }
            // errorState is a millisecond timestamp, so the difference is the applied delay.
            // NO_FILL at 30 s, for example, must land between 30000 and 31000 ms.
            val wait = agent.errorState - before
            assertTrue("$code waits $wait ms", wait in delay * 1000L..delay * 1000L + 1000L)
        }
        // A repeated load of a placement holding an ad counts as loaded
        provider.reportLoadStatus(agent, InMobiAdRequestStatus(StatusCode.REPETITIVE_LOAD, "sdk message"))
        // REPETITIVE_LOAD leaves the agent Idle with its ad still cached, rather than setting an
        // error.
        TestApp.waitFor { agent.status == AdStatus.Idle && agent.isAdCached }
    }
}
