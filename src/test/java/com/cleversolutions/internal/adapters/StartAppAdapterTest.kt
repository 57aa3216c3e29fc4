/*
 * Drives the StartApp provider through the mediation manager under Robolectric. The tests check
 * that consent is passed to the SDK at start and on every later change, that fullscreen ads and
 * the banner load and show, and that an SDK error ending in 204 maps to a Pending "No Fill". The
 * tests change global SDK and CAS settings, so each restores them in a finally block.
 */
package com.cleversolutions.internal.adapters

import android.view.View
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.startapp.sdk.ads.banner.bannerstandard.BannerStandard
import com.startapp.sdk.adsbase.StartAppSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The StartApp provider driven through CAS.initialize with test.startapp.json and the StartApp stand-in */
@RunWith(RobolectricTestRunner::class)
class StartAppAdapterTest {

    @Test
    fun startsWithConsentAndPassesItsChanges() {
        // CAS.settings outlives this test, so consent is reset to false in the finally block.
        try {
            CAS.settings.consent = true
            // Clearing the SDK's consent first means a later true can only have come from the
            // provider.
            StartAppSDK.userConsent = null
            val (manager, _) = TestApp.initialize("test.startapp")
            TestApp.waitFor { manager.getMediationStatus(AdType.Interstitial)[0] != null }
            assertEquals(true, StartAppSDK.userConsent)
            CAS.settings.consent = false
            // The change reaches the SDK at once, without re-initializing.
            assertEquals(false, StartAppSDK.userConsent)
        } finally {
            CAS.settings.consent = false
        }
    }

    @Test
    fun fullscreenAdsLoadAndShowInTheirModes() {
        val (manager, _) = TestApp.initialize("test.startapp")
        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        assertEquals(setOf("shown", "closed"), interstitial.events.toSet())
        assertEquals("StartApp", interstitial.shownBy!!.identifier)
        // The stand-in completes only an ad loaded in REWARDED_VIDEO mode
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
    }

    @Test
    fun bannerLoadsAndShows() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.startapp", activity = activity)
        val (view, _) = TestApp.showBanner(activity, manager)
        // The banner view's first child must be the SDK's BannerStandard, made visible.
        val banner = view.getChildAt(0) as BannerStandard
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("StartApp", manager.getLastActiveMediation(AdType.Banner))
    }

    /**
     * The provider never starts the SDK with an empty app id (init fails first), so the test
     * restarts the stand-in with one itself: its next loads answer "No ad available [204]".
     */
    @Test
    fun errorEndingIn204MapsToNoFill() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.startapp", activity = activity)
        val types = listOf(AdType.Interstitial, AdType.Banner)
        // The test waits for both types to cache first, so the reload that follows runs against
        // the re-initialized SDK.
        TestApp.waitFor { types.all { manager.getMediationStatus(it)[0]?.isAdCached == true } }
        try {
            // Re-initializing with an empty app id makes the next loads fail with the 204 error.
            StartAppSDK.init(activity, "", false)
            for (type in types) {
                manager.setEnabled(type, false)
                // Disabling then enabling drops the cached ad and starts a fresh load.
                manager.setEnabled(type, true)
            }
            for (type in types) {
                val agent = manager.getMediationStatus(type)[0]!!
                // Waiting for either outcome lets a wrong mapping to Error fail on the assertions
                // below rather than on a timeout.
                TestApp.waitFor { agent.status == AdStatus.Pending || agent.status == AdStatus.Error }
                assertEquals("No Fill", agent.error)
                assertEquals(AdStatus.Pending, agent.status)
            }
        } finally {
            // Restoring the app id keeps later tests loading normally.
            StartAppSDK.init(activity, "startapp-app", false)
        }
    }
}
