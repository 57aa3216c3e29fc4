/*
 * Covers two AdMob provider paths. A rewarded show must not leave a pause listener registered once
 * it closes. A child tag set before start must reach MobileAds' request configuration as both a
 * child-directed and an under-age tag.
 */
package com.cleversolutions.internal.adapters

import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASWeakActivity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * What MediationEngineTest and CASBannerViewTest leave out of the AdMob provider: the pause listener
 * of a rewarded show, and the child tags set at start (they cover a change after start).
 */
@RunWith(RobolectricTestRunner::class)
class AdMobProviderTest {

    @Test
    fun closedRewardedLeavesNoPauseListenerBehind() {
        val (manager, _) = TestApp.initialize("test.admob")
        TestApp.waitFor { manager.isAdReady(AdType.Rewarded) }
        // Counts the pause listeners by walking the linked list from root through next. Equal
        // counts before and after the show mean nothing stayed registered.
        val pauseListeners = { generateSequence(CASWeakActivity.pauseListeners.root) { it.next }.count() }
        val before = pauseListeners()
        val callback = TestApp.showFullscreen(manager, AdType.Rewarded)
        assertEquals(listOf("complete", "closed"), callback.events - "shown")
        assertEquals(before, pauseListeners())
    }

    @Test
    fun taggedForChildrenAtStartReachesRequestConfiguration() {
        // Set before initialize so the provider reads it at start. It is reset in finally because
        // the settings are global.
        CAS.settings.isTaggedForChildren = true
        try {
            // Providers of earlier managers follow the change; clear what they set
            MobileAds.setRequestConfiguration(
                MobileAds.getRequestConfiguration().toBuilder()
                    .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED)
                    .setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED)
                    .build()
            )
            // Both tags were cleared just above, so TRUE values read below come from this
            // manager's start.
            val (manager, _) = TestApp.initialize("test.admob")
            TestApp.waitFor { manager.isAdReady(AdType.Interstitial) }
            val config = MobileAds.getRequestConfiguration()
            assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, config.tagForChildDirectedTreatment)
            assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, config.tagForUnderAgeOfConsent)
        } finally {
            CAS.settings.isTaggedForChildren = false
        }
    }
}
