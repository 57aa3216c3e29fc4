/*
 * Calls CASBridge as the Unity plugin does, with integer type ids and JSON strings. The first test
 * checks that the bridge starts the manager, reports statuses, shows ads and keeps banner
 * settings. The bridge is built with waitConsentToInitialize set, and no ad is waited for until
 * CASBridgeSettings.consent is given. The status listener records JSON strings until it is
 * removed, and the final size check proves nothing arrived after removal. The second test reads
 * the lines validateIntegration writes under the CAS log tag.
 */
package com.cleversolutions.ads.platforms

import android.view.View
import com.cleversolutions.RecordingCallback
import com.cleversolutions.TestApp
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.util.Collections

/** Plays Unity's part: the bridge and its settings, as the plugin calls them */
@RunWith(RobolectricTestRunner::class)
class CASBridgeTest {

    @Test
    fun bridgeDrivesTheManager() {
        val activity = TestApp.activity()
        // A manager kept from an earlier test under this ID would be returned as it is, so another
        // ID replaces it first.
        if (CAS.manager?.managerID == "test.admob") CAS.initialize(activity, "test.replaced")
        val statuses = Collections.synchronizedList(ArrayList<String>())
        val listener = object : CASBridgeStatusListener {
            override fun onAdStatusChanged(status: String) {
                statuses.add(status)
            }
        }
        try {
            // Building the bridge is expected to turn on waitConsentToInitialize. The finally
            // block turns it off again because the setting is global.
            val bridge = CASBridge(activity, "test.admob", 7, "Unity", "2020.1", 1)
            assertTrue(CAS.settings.waitConsentToInitialize)
            bridge.addStatusChangedListener(listener)
            CASBridgeSettings.consent = true
            TestApp.waitFor { bridge.isAdReady(AdType.Interstitial.ordinal) }
            // Each status is a JSON string, and the one for type 1 must name AdMob.
            val json = JSONObject(statuses.first { it.contains("\"type\":1") })
            assertEquals("AdMob", json.getString("name"))
            assertEquals("{\"infos\":[{\"name\":\"AdMob\"}]}", bridge.getMediationOrder(1))
            val status = JSONObject(bridge.getMediationStatus(1)).getJSONArray("infos").getJSONObject(0)
            assertEquals(1, status.getInt("ready"))

            val callback = RecordingCallback()
            bridge.show(AdType.Interstitial.ordinal, callback)
            // Two events, shown and closed, end the interstitial show.
            TestApp.waitFor { callback.events.size == 2 }
            assertEquals("AdMob", bridge.getLastActiveMediation(1))
            bridge.removeStatusChangedListener(listener)
            // This count lets the last assertion prove that the removed listener received nothing
            // more.
            val seen = statuses.size

            // A banner show through the bridge adds a CASBannerView to the activity's content
            // root, and findBanner polls for it.
            bridge.show(AdType.Banner.ordinal, RecordingCallback())
            val banner = TestApp.run { waitFor { findBanner(activity) != null }; findBanner(activity)!! }
            TestApp.waitFor { banner.childCount > 0 && banner.getChildAt(0).visibility == View.VISIBLE }
            bridge.hideBanner()
            TestApp.waitFor { banner.visibility == View.GONE }
            bridge.show(AdType.Banner.ordinal, RecordingCallback())
            TestApp.waitFor { banner.visibility == View.VISIBLE }

            // A 1x1 size is expected to read back a width of -1, while 320x50 reads back a height
            // of 50.
            bridge.setBannerSize(1, 1)
            assertEquals(-1, bridge.getBannerWidth())
            bridge.setBannerSize(320, 50)
            assertEquals(50, bridge.getBannerHeight())
            // Setting id 9 is expected to read back as 3, and refreshBannerView with zeros sets
            // the id to 0.
            bridge.setBannerPositionId(9)
            assertEquals(3, bridge.getBannerPositionId())
            bridge.refreshBannerView(0, 0, 0)
            assertEquals(0, bridge.getBannerPositionId())

            // Ignoring AdMob for type 2 drops its ready ad. Disabling type 2 then shows in
            // isEnabled, and type 5 has an empty order string.
            bridge.toggleIgnoreModeFor(2, "AdMob")
            TestApp.waitFor { !bridge.isAdReady(2) }
            bridge.enableAd(2, false)
            assertFalse(bridge.isEnabled(2))
            assertEquals("", bridge.getMediationOrder(5))
            assertEquals(seen, statuses.size)
        } finally {
            CAS.settings.waitConsentToInitialize = false
        }
    }

    /**
     * Returns the first CASBannerView directly under the content root, or null before the bridge
     * has added one.
     */
    private fun findBanner(activity: android.app.Activity): CASBannerView? {
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<CASBannerView>().firstOrNull()
    }

    @Test
    fun validateIntegrationLogsEachNetwork() {
        CAS.validateIntegration(TestApp.activity(), ContentRating.G)
        // Waits for a line starting with TargetAd before the whole log is read.
        TestApp.waitFor { ShadowLog.getLogsForTag("CAS").any { it.msg.startsWith("TargetAd") } }
        val lines = ShadowLog.getLogsForTag("CAS").map { it.msg }
        assertTrue(lines.toString(), lines.contains("Permission android.permission.INTERNET: declared"))
        assertTrue(lines.contains("AdMob: SDK present, version unknown"))
        // Exactly 15 lines must start with an AdNetwork name followed by a colon.
        assertEquals(15, lines.count { line -> com.cleversolutions.ads.AdNetwork.values().any { line.startsWith(it.name + ":") } })
    }
}
