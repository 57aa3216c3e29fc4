package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.superawesome.sdk.publisher.SABannerAd
import java.util.Collections

/** The SuperAwesome provider driven through CAS.initialize, its stand-in answering */
@RunWith(RobolectricTestRunner::class)
class SuperAwesomeProviderTest {

    /**
     * Every ad type loads and shows through one SuperAwesome configuration.
     */
    @Test
    fun startsThenLoadsAndShowsEveryAdType() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.superawesome", activity = activity)
        val (view, _) = TestApp.showBanner(activity, manager)
        assertTrue(view.getChildAt(0) is SABannerAd)
        assertEquals("SuperAwesome", manager.getLastActiveMediation(AdType.Banner))

        // The interstitial is a video (isInterVideo): the video's adEnded reaches it but completes
        // only a rewarded agent
        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        // The interstitial gets no "complete", though its video's adEnded reaches it.
        assertEquals(listOf("closed", "shown"), interstitial.events.sorted())
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertTrue("shown" in rewarded.events)
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
    }

    @Test
    fun sharedPlacementEventsReachOnlyTheShownAgent() {
        // Interstitial and rewarded use one placement id, so each event reaches both agents
        val (manager, _) = TestApp.initialize("test.superawesome.shared")
        // Both must hold an ad before the show, so the interstitial's ad can be checked when the
        // rewarded one closes.
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        // Synchronized because the callbacks may add from another thread than the one polling its
        // size.
        val events = Collections.synchronizedList(ArrayList<String>())
        manager.show(AdType.Rewarded, object : AdCallback {
            override fun onShown(ad: AdStatusHandler) { events.add("shown") }
            override fun onShowFailed(message: String) { events.add("failed:$message") }
            override fun onClicked() { events.add("clicked") }
            override fun onComplete() { events.add("complete") }
            // Read before the rewarded agent loads again, whose adLoaded would reach both agents
            override fun onClosed() { events.add("closed, interstitial ready: ${manager.isAdReady(AdType.Interstitial)}") }
        })
        // Three events: shown, complete and closed.
        TestApp.waitFor { events.size == 3 }
        // Closing the rewarded ad leaves the interstitial's ad on the shared placement still
        // ready.
        assertEquals(listOf("complete", "closed, interstitial ready: true"), events - "shown")
    }
}
