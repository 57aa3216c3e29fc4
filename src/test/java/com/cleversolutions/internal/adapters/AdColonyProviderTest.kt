/*
 * Runs the AdColony provider through CAS.initialize with the test.adcolony configurations. It
 * checks init failure without an app ID, banner, interstitial and rewarded shows, and refusal of a
 * second rewarded agent on one zone. It also checks consent forwarding and banner refresh. Results
 * are read from getMediationStatus entries, RecordingCallback events and the AdColony app options.
 */
package com.cleversolutions.internal.adapters

import com.adcolony.sdk.AdColony
import com.adcolony.sdk.AdColonyAdView
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AdColony provider driven through CAS.initialize, its stand-in answering */
@RunWith(RobolectricTestRunner::class)
class AdColonyProviderTest {

    @Test
    fun emptyAppIdFailsInit() {
        // The initialize result is ignored. The failure is read from the first interstitial
        // agent's error, polled until it appears.
        val (manager, _) = TestApp.initialize("test.adcolony.noapp")
        val status = manager.getMediationStatus(AdType.Interstitial)
        TestApp.waitFor { status[0]?.error == "App ID Not found" }
    }

    @Test
    fun adsLoadAndShowAndTheRewardReachesOnlyItsZone() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.adcolony", activity = activity)
        assertNull(error)
        val (view, _) = TestApp.showBanner(activity, manager)
        // The banner's child must be the network's own view.
        assertTrue(view.getChildAt(0) is AdColonyAdView)
        // The stand-in rewards every show; the interstitial's zone has no rewarded agent
        assertEquals(setOf("shown", "closed"), TestApp.showFullscreen(manager, AdType.Interstitial).events.toSet())
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        // Only the rewarded show completes. Its order, complete before closed, is checked with
        // shown left out.
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
        assertEquals("AdColony", manager.getLastActiveMediation(AdType.Rewarded))
    }

    @Test
    fun secondRewardedAgentOnOneZoneIsRefused() {
        val (manager, _) = TestApp.initialize("test.adcolony")
        val status = manager.getMediationStatus(AdType.Rewarded)
        // Waits until the second rewarded agent exists and the first has cached, so the refusal is
        // read after both have tried.
        TestApp.waitFor { status[1] != null && status[0]?.isAdCached == true }
        assertEquals(AdStatus.NotSupportedType, status[1]!!.status)
        assertEquals("Placement already exist", status[1]!!.error)
    }

    @Test
    fun consentChangeReachesTheSdk() {
        val (manager, _) = TestApp.initialize("test.adcolony")
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        // The SDK holds consent as the string "0" before and "1" after CAS.settings.consent turns
        // true. The global consent is reset in finally.
        assertEquals("0", AdColony.getAppOptions().gdprConsentString)
        try {
            CAS.settings.consent = true
            assertEquals("1", AdColony.getAppOptions().gdprConsentString)
        } finally {
            CAS.settings.consent = false
        }
    }

    /** A shown refreshable banner is loaded again after the refresh interval */
    @Test
    fun shownBannerReloadsAfterTheRefreshInterval() {
        // The interval is global, so its old value is kept and restored. Two seconds keeps the
        // wait short.
        val interval = CAS.settings.bannerRefreshInterval
        CAS.settings.bannerRefreshInterval = 2
        try {
            val activity = TestApp.activity()
            val (manager, _) = TestApp.initialize("test.adcolony", activity = activity)
            val (view, callback) = TestApp.showBanner(activity, manager)
            val first = view.getChildAt(0)
            // onRefreshed disposes the shown view, then the new one is loaded and shown
            TestApp.waitFor { view.childCount == 1 && view.getChildAt(0) !== first }
            // The first banner view has been detached from the hierarchy, not only hidden.
            assertNull(first.parent)
            assertTrue(view.getChildAt(0) is AdColonyAdView)
            TestApp.waitFor { callback.events.count { it == "shown" } == 2 }
        } finally {
            CAS.settings.bannerRefreshInterval = interval
        }
    }
}
