/*
 * Drives the Kidoz provider through the mediation manager under Robolectric. The tests check
 * fullscreen loading and showing, with "complete" reported only for rewarded ads, and a banner
 * that loads and becomes visible. They also cover an adaptive banner size the provider refuses
 * with "NotSupportedSize", and a config without a token whose init failure appears as a Pending
 * agent.
 */
package com.cleversolutions.internal.adapters

import android.view.View
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Kidoz provider driven through CAS.initialize with test.kidoz*.json and the Kidoz stand-in */
@RunWith(RobolectricTestRunner::class)
class KidozAdapterTest {

    @Test
    fun fullscreenAdsLoadAndShowWithRewardOnlyForRewarded() {
        // The network is Idle only once the SDK listener answered onInitSuccess
        val (manager, _) = TestApp.initialize("test.kidoz")
        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        // Comparing as a set ignores both the order and any repeats of the interstitial's events.
        assertEquals(setOf("shown", "closed"), interstitial.events.toSet())
        assertEquals("Kidoz", interstitial.shownBy!!.identifier)
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
    }

    @Test
    fun bannerLoadsAndShows() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.kidoz", activity = activity)
        val (view, _) = TestApp.showBanner(activity, manager)
        val banner = view.getChildAt(0) as KidozBannerView
        // The banner must be made visible once shown, not only attached.
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals("Kidoz", manager.getLastActiveMediation(AdType.Banner))
    }

    @Test
    fun bannerBelowStandardSizeIsRefused() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.kidoz", activity = activity)
        val status = manager.getMediationStatus(AdType.Banner)
        // The first banner must be cached before resizing, so the later error can only come from
        // the new size.
        TestApp.waitFor { status[0]?.isAdCached == true }
        // An adaptive size for a container 300 dp wide
        val container = View(activity).apply { layout(0, 0, (300 * resources.displayMetrics.density).toInt(), 50) }
        // The size is changed while the banner is disabled, and re-enabling starts a load at the
        // new size.
        manager.setEnabled(AdType.Banner, false)
        manager.bannerSize = AdSize.getAdaptiveBannerInContainer(container)
        manager.setEnabled(AdType.Banner, true)
        TestApp.waitFor { status[0]!!.status == AdStatus.Error }
        assertEquals("NotSupportedSize", status[0]!!.error)
    }

    @Test
    fun emptyTokenFailsInitWithItsMessage() {
        val (manager, _) = TestApp.initialize("test.kidoz.notoken")
        val status = manager.getMediationStatus(AdType.Interstitial)
        TestApp.waitFor { status[0] != null }
        assertEquals(AdStatus.Pending, status[0]!!.status)
        // A missing token leaves the agent Pending with the init message, rather than in Error.
        assertEquals("App ID or Token Not Found", status[0]!!.error)
    }
}
