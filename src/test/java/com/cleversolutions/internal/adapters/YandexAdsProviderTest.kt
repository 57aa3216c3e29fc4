/*
 * Robolectric tests that start the manager from the test.yandex configuration and check the Yandex
 * agents. Fullscreen ads stop counting as ready while the network monitor reports the network
 * lost, and show once it is back. A banner first loads at 320x50, then reloads on refresh at an
 * adaptive size inside the same banner view after the manager's size changes. The second agent of
 * every ad type answers No Fill. Tests that change shared settings or monitor state put them back
 * in finally.
 */
package com.cleversolutions.internal.adapters

import android.net.ConnectivityManager
import android.view.View
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationBannerAgent
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.NetworkMonitor
import com.yandex.mobile.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The Yandex provider driven through CAS.initialize with test.yandex and the Yandex stand-in */
@RunWith(RobolectricTestRunner::class)
class YandexAdsProviderTest {

    @Test
    fun fullscreenShowsAndIsReadyOnlyWhileConnected() {
        val (manager, error) = TestApp.initialize("test.yandex")
        assertNull(error)
        // Both ads must be loaded first, or the false checks below would pass without the lost
        // network having any effect.
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) && manager.isAdReady(AdType.Rewarded) }
        // The monitor CallHandler started for the first manager of this process
        val monitor = CallHandler::class.java.getDeclaredField("networkMonitor")
            .apply { isAccessible = true }.get(null) as NetworkMonitor
        // The active network of the Robolectric device, passed to the monitor's callbacks as if
        // the system had reported it.
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!.activeNetwork!!
        try {
            monitor.onLost(network)
            assertFalse(manager.isAdReady(AdType.Interstitial))
            assertFalse(manager.isAdReady(AdType.Rewarded))
        } finally {
            // Restored in finally because the monitor is a static field shared by the whole
            // process, so a failed assert here would leave later tests offline.
            monitor.onAvailable(network)
        }

        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        assertEquals(setOf("shown", "closed"), interstitial.events.toSet())
        assertEquals("Yandex", interstitial.shownBy!!.identifier)
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertEquals(listOf("complete", "closed"), rewarded.events - "shown")
    }

    /**
     * The qualifier gives a 400 dp wide screen, which is the width the adaptive size below is
     * taken from.
     */
    @Test
    @Config(qualifiers = "w400dp-h700dp")
    fun bannerShowsAt320x50ThenAtFlexibleSize() {
        val interval = CAS.settings.bannerRefreshInterval
        // A short refresh interval, so the reload at the new size happens within the wait below.
        CAS.settings.bannerRefreshInterval = 5
        try {
            val activity = TestApp.activity()
            val (manager, _) = TestApp.initialize("test.yandex", activity = activity)
            val (view, _) = TestApp.showBanner(activity, manager)
            val agent = manager.getMediationStatus(AdType.Banner)[0] as MediationBannerAgent
            val first = view.getChildAt(0) as AdView
            assertSame(agent.view, first)
            assertEquals(AdSize.Standard320x50, agent.loadedSize)

            // The refresh loads at the manager's new size, 400x50, through a flexible SDK size
            val flexible = AdSize.getAdaptiveBannerInScreen(activity)
            manager.bannerSize = flexible
            // Waits until a different AdView object replaces the first one; !== compares identity,
            // not equality.
            TestApp.waitFor { view.childCount > 0 && view.getChildAt(0) !== first }
            assertEquals(flexible, agent.loadedSize)
            assertSame(agent.view, view.getChildAt(0))
            assertEquals(View.VISIBLE, agent.view!!.visibility)
            assertTrue(agent.isAdCached)
        } finally {
            CAS.settings.bannerRefreshInterval = interval
        }
    }

    @Test
    fun emptyBlockIsNoFill() {
        val (manager, _) = TestApp.initialize("test.yandex")
        // Every ad type is checked here, Rewarded included.
        for (type in AdType.values()) {
            val status = manager.getMediationStatus(type)
            TestApp.waitFor { status[1]?.status == AdStatus.Pending || status[1]?.status == AdStatus.Error }
            assertEquals(type.name, "No Fill", status[1]!!.error)
        }
    }
}
