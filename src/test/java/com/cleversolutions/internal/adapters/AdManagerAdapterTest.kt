/*
 * Starts the AdManager provider from the test.admanager configuration and shows a banner, an
 * interstitial and a rewarded ad in one test. The banner's PublisherAdView must carry the
 * /1/banner unit ID. The banner and the rewarded ad must be shown by a handler named AdManager,
 * and the interstitial's last active mediation must be AdManager.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.google.android.gms.ads.doubleclick.PublisherAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AdManager provider started through CAS.initialize with test.admanager.json */
@RunWith(RobolectricTestRunner::class)
class AdManagerAdapterTest {

    @Test
    fun bannerInterstitialAndRewardedLoadAndShow() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.admanager", activity = activity)
        assertNull(error)

        val (view, banner) = TestApp.showBanner(activity, manager)
        assertEquals("/1/banner", (view.getChildAt(0) as PublisherAdView).adUnitId)
        assertEquals("AdManager", banner.shownBy!!.identifier)

        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        assertEquals(setOf("shown", "closed"), interstitial.events.toSet())
        assertEquals("AdManager", manager.getLastActiveMediation(AdType.Interstitial))

        // Rewarded ads go through AdMob's RewardedAgent tagged with the AdManager network
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        // The rewarded show must complete before it closes, with shown left out of the order
        // check.
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
        assertEquals("AdManager", rewarded.shownBy!!.identifier)
    }
}
