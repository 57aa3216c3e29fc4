/*
 * Drives the waterfall through the public manager API using the test.admob and test.levels
 * configurations. It covers initialization and manager reuse, interstitial and rewarded shows, and
 * fallback past an unfilled level. It also covers disabling a type, deferral while the activity is
 * paused, and settings reaching MobileAds. The engine is observed through onStatusChanged,
 * onAdLoadEvent, getMediationStatus (indexed by waterfall position, with null where no agent is
 * present) and RecordingCallback. Each wait goes through TestApp.waitFor, since loads and
 * callbacks arrive off the test thread.
 */
package com.cleversolutions.internal

import android.app.Activity
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdStatus
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Collections

/** The waterfall engine driven as an app drives it, through the AdMob provider and its stand-in */
@RunWith(RobolectricTestRunner::class)
class MediationEngineTest {

    @Test
    fun initializeKeepsOneManagerPerId() {
        // A new ID gives a manager that becomes CAS.manager. Initializing the same ID again
        // returns that same object, while another ID replaces it.
        val (manager, error) = TestApp.initialize("test.admob")
        assertNull(error)
        assertSame(manager, CAS.manager)
        assertSame(manager, CAS.initialize(TestApp.activity(), "test.admob"))
        val (other, _) = TestApp.initialize("test.levels")
        assertNotSame(manager, other)
        assertSame(other, CAS.manager)
    }

    @Test
    fun missingConfigurationFailsInitialization() {
        // A configuration that cannot be found fails initialization with an error naming the ID,
        // and no ad becomes ready.
        val (manager, error) = TestApp.initialize("test.missing")
        assertTrue(error!!.contains("test.missing"))
        assertFalse(manager.isAdReady(AdType.Interstitial))
    }

    @Test
    fun interstitialLoadsAndShows() {
        val (manager, _) = TestApp.initialize("test.admob")
        val statuses = Collections.synchronizedList(ArrayList<AdStatus>())
        // Only interstitial statuses are recorded, and at least one Idle must be seen on the way
        // to a ready ad.
        manager.onStatusChanged.add(object : AdStatusListener {
            override fun onAdStatusChanged(status: AdStatusHandler) {
                if (status.adType == AdType.Interstitial) statuses.add(status.status)
            }
        })
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        assertTrue(statuses.contains(AdStatus.Idle))
        val callback = RecordingCallback()
        manager.show(AdType.Interstitial, callback)
        // Two events end the interstitial show. The handler passed to onShown and the last active
        // mediation both name AdMob.
        TestApp.waitFor { callback.events.size == 2 }
        assertEquals(setOf("shown", "closed"), callback.events.toSet())
        assertEquals("AdMob", callback.shownBy!!.identifier)
        assertEquals("AdMob", manager.getLastActiveMediation(AdType.Interstitial))
        // A closed ad is used up and the waterfall loads the next one
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun rewardedCompletes() {
        val (manager, _) = TestApp.initialize("test.admob")
        TestApp.waitFor { manager.isAdReady(AdType.Rewarded) }
        val callback = RecordingCallback()
        // Three events are expected: shown, complete and closed.
        CAS.show(AdType.Rewarded, callback, null)
        TestApp.waitFor { callback.events.size == 3 }
        // onShown comes on the main thread, the others on the background thread in their order
        assertEquals(listOf("complete", "closed"), callback.events - "shown")
    }

    @Test
    fun waterfallFallsToLowerLevelAndReportsNoFillOnce() {
        // With test.levels, the first interstitial entry is expected to stay Pending with No Fill,
        // the second to cache, and the third to end as InitFailed.
        val (manager, _) = TestApp.initialize("test.levels")
        val failures = Collections.synchronizedList(ArrayList<AdType>())
        manager.onAdLoadEvent.add(object : AdLoadCallback {
            override fun onAdLoaded(type: AdType) {}
            // Every load failure must carry No Fill. The assertion runs on whichever thread
            // reports the failure.
            override fun onAdFailedToLoad(type: AdType, error: String?) {
                assertEquals("No Fill", error)
                failures.add(type)
            }
        })
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        val status = manager.getMediationStatus(AdType.Interstitial)
        assertEquals(AdStatus.Pending, status[0]!!.status)
        assertEquals("No Fill", status[0]!!.error)
        assertTrue(status[1]!!.isAdCached)
        // The blocked entry
        TestApp.waitFor { status[2]?.status == AdStatus.InitFailed }

        // After the first rewarded failure, a further second must add no other one. No Fill is
        // therefore reported once, not on each retry.
        TestApp.waitFor { failures.contains(AdType.Rewarded) }
        TestApp.settle(1000)
        assertEquals(1, failures.count { it == AdType.Rewarded })
        val callback = RecordingCallback()
        // Showing a type with nothing loaded reports the load error through onShowFailed and no
        // other event.
        manager.show(AdType.Rewarded, callback)
        TestApp.waitFor { callback.events.isNotEmpty() }
        assertEquals(listOf("failed:No Fill"), callback.events)
    }

    @Test
    fun disabledTypeStopsLoading() {
        val (manager, _) = TestApp.initialize("test.admob")
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        // Disabling drops the cached ad, seen as the first agent's isAdCached turning false.
        // Enabling again starts a new load.
        manager.setEnabled(AdType.Interstitial, false)
        assertFalse(manager.isEnabled(AdType.Interstitial))
        TestApp.waitFor { !manager.getMediationStatus(AdType.Interstitial)[0]!!.isAdCached }
        assertFalse(manager.isAdReady(AdType.Interstitial))
        manager.setEnabled(AdType.Interstitial, true)
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun pausedAppDefersLoadingUntilResumed() {
        // The controller is kept so the activity can be paused and resumed. A 1.5 s wait while
        // paused must not produce a ready interstitial.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val (manager, _) = TestApp.initialize("test.admob", activity = controller.get())
        controller.pause()
        TestApp.settle(1500)
        assertFalse(manager.isAdReady(AdType.Interstitial))
        controller.resume()
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
    }

    @Test
    fun settingsReachTheStartedNetwork() {
        val (manager, _) = TestApp.initialize("test.admob")
        TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
        try {
            // The setting changes after the network has started, and MobileAds must reflect it at
            // once. Restoring it in finally must bring back UNSPECIFIED.
            CAS.settings.isTaggedForChildren = true
            assertEquals(
                RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
                MobileAds.getRequestConfiguration().tagForChildDirectedTreatment
            )
        } finally {
            CAS.settings.isTaggedForChildren = false
        }
        assertEquals(
            RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED,
            MobileAds.getRequestConfiguration().tagForChildDirectedTreatment
        )
        // The banner order holds exactly one non-null entry for this configuration.
        assertNotNull(manager.getMediationOrder(AdType.Banner).single())
    }
}
