/*
 * Drives the Chartboost provider end to end through the mediation manager under Robolectric. One
 * test loads and shows a banner, an interstitial and a rewarded ad, then checks the callback
 * events each ad produced. The other starts with no ad type enabled and checks how empty and
 * duplicate locations are reported for each agent. Loads finish asynchronously, so both tests read
 * state only through the manager's status views and poll with TestApp.waitFor.
 */
package com.cleversolutions.internal.adapters

import android.view.ViewGroup
import com.chartboost.sdk.Chartboost
import com.chartboost.sdk.ChartboostBanner
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationBannerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Chartboost provider driven through CAS.initialize, its stand-in answering */
@RunWith(RobolectricTestRunner::class)
class ChartboostProviderTest {

    @Test
    fun bannerInterstitialAndRewardedLoadAndShowByLocation() {
        val activity = TestApp.activity()
        // TestApp.initialize returns the manager paired with an init error, and null means startup
        // succeeded.
        val (manager, error) = TestApp.initialize("test.chartboost", activity = activity)
        assertNull(error)
        val (view, _) = TestApp.showBanner(activity, manager)
        // The banner sits two levels down: the manager's view holds a container whose first child
        // must be the SDK's ChartboostBanner.
        assertTrue((view.getChildAt(0) as ViewGroup).getChildAt(0) is ChartboostBanner)
        assertEquals("Chartboost", manager.getLastActiveMediation(AdType.Banner))

        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        // Sorting makes the check independent of the order in which callbacks arrive.
        assertEquals(listOf("closed", "shown"), interstitial.events.sorted())
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        // Only the rewarded ad adds "complete" between the shown and closed events.
        assertEquals(listOf("closed", "complete", "shown"), rewarded.events.sorted())
        assertEquals("Chartboost", rewarded.shownBy!!.identifier)
        // A shown ad is used up; the waterfall caches its location again
        TestApp.waitFor { Chartboost.hasInterstitial("inter-loc") && manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun startsEarlyThenEmptyLocationIsNoFillAndASecondAgentIsRefused() {
        // No ad type enabled: only its early init starts the network
        val manager = CAS.initialize(TestApp.activity(), "test.chartboost.locations", 0) as MediationBannerManager
        // The network map is read only after isBusy clears, once initialize has finished building
        // it.
        TestApp.waitFor { !manager.isBusy.get() }
        val network = manager.getNetworks().getValue("Chartboost")
        TestApp.waitFor { network.getStatus() == AdStatus.Idle }
        // Enabling no ad type creates no agents, even though the network itself has started.
        assertTrue(manager.agents().isEmpty())

        manager.setEnabled(AdType.Interstitial, true)
        manager.setEnabled(AdType.Rewarded, true)
        val interstitial = manager.getMediationStatus(AdType.Interstitial)
        val rewarded = manager.getMediationStatus(AdType.Rewarded)
        // An empty location is reported as Pending with "No Fill" rather than as Error, so the
        // wait is for Pending together with the second interstitial entry.
        TestApp.waitFor { interstitial[1] != null && rewarded[0]?.status == AdStatus.Pending }
        assertEquals(AdStatus.Pending, interstitial[0]!!.status)
        assertEquals("No Fill", interstitial[0]!!.error)
        assertEquals("No Fill", rewarded[0]!!.error)
        // Both entries name the location "": callbacks are routed by location, so the second is refused
        assertEquals(AdStatus.NotSupportedType, interstitial[1]!!.status)
        // The doubled space comes from the empty location being placed between "Location" and
        // "already exist".
        assertEquals("Location  already exist", interstitial[1]!!.error)
    }
}
