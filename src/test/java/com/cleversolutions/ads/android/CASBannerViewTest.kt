/*
 * Checks the banner view against a manager started from the test.admob configuration. Each test
 * builds an activity, initializes through TestApp and then attaches a CASBannerView, either built
 * from a manager or inflated from attributes. The inputs are the view's visibility, a
 * configuration change, and the manager's banner size and enabled state. The tests read the
 * callback's recorded events, the child AdView and the analytics handler. Every check goes through
 * TestApp.waitFor or settle rather than asserting at once, since the manager answers from
 * background threads and the main looper.
 */
package com.cleversolutions.ads.android

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.basement.CASAnalytics
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class CASBannerViewTest {

    @Test
    fun bannerShowsWhileVisibleAndReportsClicks() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.admob", activity = activity)
        val (view, callback) = TestApp.showBanner(activity, manager)
        val adView = view.getChildAt(0) as AdView
        assertEquals(View.VISIBLE, adView.visibility)
        assertEquals("AdMob", manager.getLastActiveMediation(AdType.Banner))

        // Hiding the container must reach the child AdView. Showing it again counts as a new show,
        // so a second "shown" event is expected.
        view.visibility = View.GONE
        TestApp.waitFor { adView.visibility == View.GONE }
        view.visibility = View.VISIBLE
        TestApp.waitFor { adView.visibility == View.VISIBLE && callback.events.count { it == "shown" } == 2 }

        // The analytics handler and the collection flag are global, so they are set only around
        // the click and reset in finally to keep other tests' events out.
        val events = Collections.synchronizedList(ArrayList<Map<String, String>>())
        CASAnalytics.handler = CASAnalytics.Handler { _, content -> events.add(content) }
        CAS.settings.analyticsCollectionEnabled = true
        try {
            // The AdView's left-application callback is what the banner reports as a click.
            // Exactly one analytics event is expected, naming Banner, Click and AdMob.
            adView.adListener.onAdLeftApplication()
            TestApp.waitFor { "clicked" in callback.events }
            assertEquals(mapOf("ad" to "Banner", "action" to "Click", "adapter" to "AdMob"), events.single())
        } finally {
            CAS.settings.analyticsCollectionEnabled = false
            CASAnalytics.handler = null
        }
    }

    @Test
    fun inflatedViewTakesItsPositionAndSize() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.admob", activity = activity)
        // The attributes are given as enum names. A view built from attributes alone works on the
        // manager just initialized, since the banner size it sets is read back from that manager.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.bannerPosition, "BottomRight")
            .addAttribute(R.attr.bannerSize, "Smart")
            .build()
        val view = CASBannerView(activity, attrs)
        // Gives posted work 100 ms before the position, gravity and size are read.
        TestApp.settle(100)
        assertEquals(AdPosition.BottomRight, view.position)
        // Only the BOTTOM and END bits are compared, so any other gravity flags the view carries
        // are ignored.
        assertEquals(Gravity.BOTTOM or Gravity.END, view.gravity and (Gravity.BOTTOM or Gravity.END))
        assertEquals(AdSize.SmartBanner, manager.bannerSize)
    }

    @Test
    fun hiddenBannerTellsTheViewAndAdaptiveOneReturnsAfterRotation() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.admob", activity = activity)
        manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
        val (view, callback) = TestApp.showBanner(activity, manager)

        // In landscape the adaptive size no longer fits, so the shown banner closes and a new one
        // is shown. That gives one "closed" and two "shown" events, and the manager's size is then
        // valid for landscape.
        RuntimeEnvironment.setQualifiers("+land")
        view.dispatchConfigurationChanged(activity.resources.configuration)
        TestApp.waitFor { "closed" in callback.events && callback.events.count { it == "shown" } == 2 }
        assertTrue(manager.bannerSize.isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertEquals(View.VISIBLE, view.getChildAt(0).visibility)

        // hideBanner closes the shown ad a second time and leaves the child in place with
        // visibility GONE.
        manager.hideBanner()
        TestApp.waitFor { callback.events.count { it == "closed" } == 2 && view.getChildAt(0).visibility == View.GONE }
    }

    @Test
    fun rotationBeforeTheFirstBannerStillShowsOneLater() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.admob", activity = activity)
        manager.bannerSize = AdSize.getAdaptiveBannerInScreen(activity)
        // With banners disabled nothing loads, so the rotation reaches an empty view. Enabling
        // banners afterwards must still bring one.
        manager.setEnabled(AdType.Banner, false)
        val view = CASBannerView(activity, manager)
        val callback = RecordingCallback()
        view.listener = callback
        activity.setContentView(view)
        TestApp.settle(100)

        RuntimeEnvironment.setQualifiers("+land")
        view.dispatchConfigurationChanged(activity.resources.configuration)
        // Gives the work posted by the configuration change 1.5 s to run before banners are
        // enabled.
        TestApp.settle(1500)
        manager.setEnabled(AdType.Banner, true)
        TestApp.waitFor { "shown" in callback.events }
    }

    @Test
    fun newBannerSizeIsUsedByTheNextLoad() {
        val activity = TestApp.activity()
        val (manager, _) = TestApp.initialize("test.admob", activity = activity)
        manager.bannerSize = AdSize.SmartBanner
        val (view, _) = TestApp.showBanner(activity, manager)
        val adView = view.getChildAt(0) as AdView
        // The AdMob view carries the Smart size the manager had when the ad loaded, and the single
        // banner agent reports its ad as cached.
        assertEquals(com.google.android.gms.ads.AdSize.SMART_BANNER, adView.adSize)
        assertTrue(manager.getMediationStatus(AdType.Banner).single()!!.isAdCached)
    }
}
