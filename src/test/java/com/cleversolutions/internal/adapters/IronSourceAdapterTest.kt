/*
 * Drives the IronSource adapter through the mediation manager under Robolectric. The tests check
 * that an empty app key fails the network's init, that each ad type loads and shows, and that SDK
 * callbacks are routed to agents by instance id. They also check that load-failure error codes map
 * to messages and retry delays. The adapter's listener methods are invoked directly, so the
 * routing and the mapping are tested without the SDK producing those errors.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.internal.MediationBannerManager
import com.ironsource.mediationsdk.IronSourceBannerLayout
import com.ironsource.mediationsdk.logger.IronSourceError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The IronSource adapter driven through CAS.initialize with test.ironsource*.json and the IronSource stand-in */
@RunWith(RobolectricTestRunner::class)
class IronSourceAdapterTest {

    @Test
    fun emptyAppKeyFailsInit() {
        // The init error is null here: the missing key fails the network, not CAS.initialize.
        val (manager, error) = TestApp.initialize("test.ironsource.nokey")
        assertNull(error)
        // The failure shows up as the interstitial agent's error, and the network's status becomes
        // InitFailed.
        TestApp.waitFor { manager.getMediationStatus(AdType.Interstitial)[0]?.error == "Empty App ID" }
        assertEquals(AdStatus.InitFailed, (manager as MediationBannerManager).getNetworks()["IronSource"]!!.getStatus())
    }

    @Test
    fun bannerInterstitialAndRewardedLoadAndShow() {
        val activity = TestApp.activity()
        val (manager, error) = TestApp.initialize("test.ironsource", activity = activity)
        assertNull(error)
        val (view, _) = TestApp.showBanner(activity, manager)
        assertTrue(view.getChildAt(0) is IronSourceBannerLayout)
        assertEquals("IronSource", manager.getLastActiveMediation(AdType.Banner))

        val interstitial = TestApp.showFullscreen(manager, AdType.Interstitial).events
        assertEquals(setOf("shown", "closed"), interstitial.toSet())
        val rewarded = TestApp.showFullscreen(manager, AdType.Rewarded).events
        assertTrue("shown" in rewarded)
        assertEquals(listOf("complete", "closed"), rewarded - "shown")
    }

    @Test
    fun callbacksAreRoutedByInstanceId() {
        val (manager, _) = TestApp.initialize("test.ironsource")
        val agents = manager.getMediationStatus(AdType.Interstitial)
        // The test waits until all three interstitial entries have settled: [0] cached, [1]
        // Pending and [2] created.
        TestApp.waitFor { agents[0]?.isAdCached == true && agents[1]?.status == AdStatus.Pending && agents[2] != null }
        // The SDK's 509 for the empty instance reaches only that agent, as "No Fill"
        assertEquals("No Fill", agents[1]!!.error)
        // A second agent of the same instance id is refused
        assertEquals(AdStatus.NotSupportedType, agents[2]!!.status)
        // The refusal message includes the duplicated instance id.
        assertEquals("ID inter-1 already exist", agents[2]!!.error)
    }

    @Test
    fun errorCodesMapAsReportLoadFailureSays() {
        val (manager, _) = TestApp.initialize("test.ironsource")
        val agent = manager.getMediationStatus(AdType.Interstitial)
        TestApp.waitFor { agent[0]?.isAdCached == true }
        // The adapter is fetched from the live manager's networks and cast, so its SDK listener
        // method can be called directly.
        val adapter = (CAS.manager as MediationBannerManager).getNetworks()["IronSource"]!!.provider as IronSourceAdapter
        // code -> message, delay in seconds (the manager's repeat delay by default)
        val cases = listOf(
            IronSourceError(520, "sdk 520") to ("No Internet" to 30),
            IronSourceError(527, "sdk 527") to ("sdk 527" to 120),
            IronSourceError(600, "sdk 600") to ("sdk 600" to 10),
            IronSourceError(777, "sdk 777") to ("sdk 777" to 30)
        )
        // 520 maps to "No Internet" and 30 s. 527 keeps the SDK's message but waits 120 s, and 600
        // waits 10 s. The unknown 777 falls back to the SDK message with the default 30 s. Every
        // case ends in Error, not Pending.
        for ((sdkError, expected) in cases) {
            val (message, delay) = expected
            val before = System.currentTimeMillis()
            // The failure is addressed to instance "inter-1", which routing delivers to agent [0].
            adapter.onInterstitialAdLoadFailed("inter-1", sdkError)
            TestApp.waitFor { agent[0]!!.error == message && agent[0]!!.status == AdStatus.Error }
            val wait = (agent[0] as MediationAgent).errorState - before
            // Code 527, for example, must produce a wait between 120000 and 121000 ms.
            assertTrue("${sdkError.errorCode} waits $wait ms", wait in delay * 1000L..delay * 1000L + 1000L)
        }
    }
}
