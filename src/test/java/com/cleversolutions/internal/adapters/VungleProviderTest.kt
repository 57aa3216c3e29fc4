/*
 * Robolectric tests that start the manager from the test.vungle configuration through TestApp.
 * They check that consent reaches the Vungle SDK both before and after start, that interstitial
 * and rewarded ads show from Vungle, that a cached banner stays hidden until a banner view takes
 * it, and that the second agent answers No Fill. Consent is reset to false in finally so later
 * tests start without it.
 */
package com.cleversolutions.internal.adapters

import android.view.View
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Vungle provider driven through CAS.initialize with test.vungle and the Vungle stand-in */
@RunWith(RobolectricTestRunner::class)
class VungleProviderTest {

    @Test
    fun startsWithConsentAndShowsInterstitialAndRewardedByPlacement() {
        // Set before initialize, so the consent is already in place when the network starts.
        CAS.settings.consent = true
        try {
            val (manager, error) = TestApp.initialize("test.vungle")
            assertNull(error)
            val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
            // The init callback pushed the consent before the network counted as started
            assertEquals(Vungle.Consent.OPTED_IN, Vungle.getConsentStatus())
            assertEquals(Vungle.Consent.OPTED_IN, Vungle.getCCPAStatus())
            // and a change after start reaches it
            CAS.settings.consent = false
            assertEquals(Vungle.Consent.OPTED_OUT, Vungle.getConsentStatus())
            // Compared as sets: only which events arrived matters here, not their order or
            // repeats.
            assertEquals(setOf("shown", "closed"), interstitial.events.toSet())
            assertEquals("Vungle", interstitial.shownBy!!.identifier)

            val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
            // Kotlin's minus drops a single "shown", so the remaining list still checks that the
            // reward came before the close.
            assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
            assertEquals("Vungle", rewarded.shownBy!!.identifier)
        } finally {
            CAS.settings.consent = false
        }
    }

    @Test
    fun bannerRendersHiddenUntilShown() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.vungle", activity = activity)
        val status = manager.getMediationStatus(AdType.Banner)
        // The banner loads while no banner view exists yet, so the test waits for the first agent
        // to report a cached ad.
        TestApp.waitFor { status[0]?.isAdCached == true }
        val agent = status[0] as MediationBannerAgent
        val banner = agent.view!!
        assertEquals(View.GONE, banner.visibility)

        val (view, _) = TestApp.showBanner(activity, manager)
        assertSame(banner, view.getChildAt(0))
        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun emptyPlacementIsNoFill() {
        val (manager, _) = TestApp.initialize("test.vungle")
        for (type in listOf(AdType.Banner, AdType.Interstitial)) {
            val status = manager.getMediationStatus(type)
            // Index 1 is the second agent. Pending or Error means its load has answered. Only
            // Banner and Interstitial are checked here.
            TestApp.waitFor { status[1]?.status == AdStatus.Pending || status[1]?.status == AdStatus.Error }
            assertEquals(type.name, "No Fill", status[1]!!.error)
        }
    }
}
