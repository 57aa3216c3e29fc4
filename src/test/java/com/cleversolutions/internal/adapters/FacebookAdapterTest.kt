/*
 * Drives the Audience Network provider through the mediation manager under Robolectric. The tests
 * cover a full load and show of each ad type, how an SDK "No Fill" reaches each agent, and how a
 * failed init result becomes both the network status and the agent's error. The last test keeps
 * the main looper paused and feeds the failure into the provider by hand, so the order of init
 * answers is set by the test.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.internal.MediationBannerManager
import com.cleversolutions.internal.MediationNetwork
import com.facebook.ads.AdView
import com.facebook.ads.AudienceNetworkAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Audience Network provider driven through CAS.initialize, its stand-in answering */
@RunWith(RobolectricTestRunner::class)
class FacebookAdapterTest {

    @Test
    fun bannerInterstitialAndRewardedLoadAndShow() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.facebook", activity = activity)
        assertNull(error)
        val (view, _) = TestApp.showBanner(activity, manager)
        // Unlike Chartboost's nested layout, the Audience Network AdView is the banner view's
        // direct first child.
        assertTrue(view.getChildAt(0) is AdView)
        assertEquals("Facebook", manager.getLastActiveMediation(AdType.Banner))

        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial)
        assertEquals(listOf("closed", "shown"), interstitial.events.sorted())
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertEquals(listOf("closed", "complete", "shown"), rewarded.events.sorted())
        assertEquals("Facebook", rewarded.shownBy!!.identifier)
    }

    @Test
    fun sdkErrorReachesTheAgentAsItsMessage() {
        // The .empty config makes both fullscreen agents load into a no-fill answer.
        val (manager, _) = TestApp.initialize("test.facebook.empty")
        val interstitial = manager.getMediationStatus(AdType.Interstitial)
        val rewarded = manager.getMediationStatus(AdType.Rewarded)
        TestApp.waitFor { interstitial[0]?.status == AdStatus.Pending && rewarded[0]?.status == AdStatus.Pending }
        assertEquals("No Fill", interstitial[0]!!.error)
        assertEquals("No Fill", rewarded[0]!!.error)
    }

    @Test
    fun failedInitResultReportsItsMessage() {
        val activity = TestApp.activity()
        // This guards against a manager with this id left over from an earlier test, switching to
        // another id first.
        if (CAS.manager?.managerID == "test.facebook") CAS.initialize(activity, "test.replaced")
        val manager = CAS.initialize(activity, "test.facebook") as MediationBannerManager
        // The main looper stays paused, so the stand-in's success waits while the SDK answers a
        // failure; it takes once initMain has passed the provider as the init listener
        val failed = AudienceNetworkAds.InitResult(false, "Init refused")
        // This is a 10 s deadline: if InitFailed never appears, the assertTrue inside the loop
        // fails the test.
        val end = System.currentTimeMillis() + 10_000
        var network: MediationNetwork? = null
        // network stays null, and the safe cast yields no provider, until isBusy clears. After
        // that the failure is delivered on every pass, because nothing signals when the provider
        // has become the init listener.
        while (network?.getStatus() != AdStatus.InitFailed) {
            assertTrue(System.currentTimeMillis() < end)
            if (!manager.isBusy.get()) network = manager.getNetworks().getValue("Facebook")
            (network?.provider as? FacebookAdapter)?.onInitialized(failed)
            // At 10 ms a pass, the deadline allows about 1000 passes.
            Thread.sleep(10)
        }
        val interstitial = manager.getMediationStatus(AdType.Interstitial)
        TestApp.waitFor { interstitial[0] != null }
        // The InitResult's message, not a fixed text, becomes the agent's error.
        assertEquals("Init refused", interstitial[0]!!.error)
        assertEquals(AdStatus.InitFailed, network.getStatus())
    }
}
