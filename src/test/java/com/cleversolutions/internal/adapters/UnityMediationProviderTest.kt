package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.BannerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Unity Ads provider driven through CAS.initialize, its stand-in answering */
@RunWith(RobolectricTestRunner::class)
class UnityMediationProviderTest {

    /**
     * An empty game id fails initialization.
     */
    @Test
    fun emptyGameIdFailsInitialization() {
        val (manager, _) = TestApp.initialize("test.unity.nogame")
        val status = manager.getMediationStatus(AdType.Interstitial)
        TestApp.waitFor { status[0]?.error == "Game ID Not Found" }
        // A failed init never caches an ad.
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun startsOnFirstLoadThenLoadsAndShows() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.unity", activity = activity)
        val (view, _) = TestApp.showBanner(activity, manager)
        assertTrue(view.getChildAt(0) is BannerView)
        // Only a load of the provider initializes the SDK
        assertTrue(UnityAds.isInitialized())

        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertTrue("shown" in rewarded.events)
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
    }

    @Test
    fun loadedPlacementLoadsAgainBeforeItIsShown() {
        val (manager, _) = TestApp.initialize("test.unity")
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        // Disabling drops the loaded ad; enabling loads the same placement again
        manager.setEnabled(AdType.Interstitial, false)
        // The cached ad must be gone before re-enabling, or the check below could see the old one.
        TestApp.waitFor { !manager.getMediationStatus(AdType.Interstitial)[0]!!.isAdCached }
        manager.setEnabled(AdType.Interstitial, true)
        // Shorter than the 30 s retry that follows a refused load
        TestApp.waitFor(10) { manager.getMediationStatus(AdType.Interstitial)[0]!!.isAdCached }
        // A successful reload leaves an empty error.
        assertEquals("", manager.getMediationStatus(AdType.Interstitial)[0]!!.error)
    }

    @Test
    fun secondLoadOnBusyPlacementFails() {
        // Interstitial and rewarded share a placement. The main looper is not idled, so the
        // interstitial's load stays unanswered while the rewarded agent loads next.
        val manager = CAS.initialize(TestApp.activity(), "test.unity.busy")
        val end = System.currentTimeMillis() + 10_000
        // firstOrNull tolerates an empty status list before agents exist; polls every 5 ms for up
        // to 10 s.
        while (manager.getMediationStatus(AdType.Rewarded).firstOrNull()?.error != "An ad is already loading") {
            assertTrue(System.currentTimeMillis() < end)
            Thread.sleep(5)
        }
        assertEquals(AdStatus.Error, manager.getMediationStatus(AdType.Rewarded)[0]!!.status)
        // The interstitial still Loading shows its load was unanswered when the rewarded agent was
        // refused.
        assertEquals(AdStatus.Loading, manager.getMediationStatus(AdType.Interstitial)[0]!!.status)
    }
}
