/*
 * Tests AdsSettingsImpl and NetworkMonitor with no manager. The settings object raises
 * optionChangedEvent and filterChangedEvent on changes. The tests check which assignments reach
 * listeners, and that a listener removing itself or throwing does not stop the others.
 * NetworkMonitor is built on a main-looper handler and follows the connectivity callback it
 * registers.
 */
package com.cleversolutions.internal

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.AdsSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsAndEventsTest {

    @Test
    fun settingsChangeReachesListenersOnce() {
        // A fresh AdsSettingsImpl keeps these listeners and values apart from the global
        // CAS.settings.
        val settings = AdsSettingsImpl()
        val calls = ArrayList<String>()
        settings.optionChangedEvent.add(object : AdsSettings.OptionsListener {
            override fun onConsentChanged(consent: Boolean) { calls.add("consent $consent") }
            override fun onNativeDebugChanged(debug: Boolean) { calls.add("debug $debug") }
            override fun onMuteAdSoundsChanged(muted: Boolean) { calls.add("muted $muted") }
        })
        settings.filterChangedEvent.add(object : AdsSettings.FilterListener {
            override fun onTaggedForChildrenChanged(forChildren: Boolean) { calls.add("children $forChildren") }
            override fun onRatingFilterChanged(rating: com.cleversolutions.ads.ContentRating) {}
        })
        // The first consent counts even when it equals the default, so a waiting manager starts
        settings.consent = false
        // Assigning a value equal to the current one raises nothing. Each pair of equal
        // assignments below therefore yields one call.
        settings.consent = false
        settings.debugMode = true
        settings.debugMode = true
        settings.mutedAdSounds = true
        settings.isTaggedForChildren = true
        settings.isTaggedForChildren = true
        // One call per distinct change, in assignment order.
        assertEquals(listOf("consent false", "debug true", "muted true", "children true"), calls)
        // isConsentSet turns true after any consent assignment, false included.
        assertTrue(settings.isConsentSet)
    }

    @Test
    fun eventWalkSurvivesRemovalAndThrowingListeners() {
        val settings = AdsSettingsImpl()
        val calls = ArrayList<String>()
        val event = settings.filterChangedEvent
        event.add(object : AdsSettings.FilterListener {
            override fun onTaggedForChildrenChanged(forChildren: Boolean) {
                calls.add("first")
                // Removes itself during the walk, so it must receive only the first change.
                event.remove(this)
            }
            override fun onRatingFilterChanged(rating: com.cleversolutions.ads.ContentRating) {}
        })
        event.add(object : AdsSettings.FilterListener {
            // Its exception must not end the walk, so the third listener still receives both
            // changes.
            override fun onTaggedForChildrenChanged(forChildren: Boolean) = throw IllegalStateException("fault")
            override fun onRatingFilterChanged(rating: com.cleversolutions.ads.ContentRating) {}
        })
        event.add(object : AdsSettings.FilterListener {
            override fun onTaggedForChildrenChanged(forChildren: Boolean) { calls.add("last $forChildren") }
            override fun onRatingFilterChanged(rating: com.cleversolutions.ads.ContentRating) {}
        })
        settings.isTaggedForChildren = true
        settings.isTaggedForChildren = false
        // First change: first, then the throwing listener, then "last true". Second change: first
        // has gone, so only "last false" is added.
        assertEquals(listOf("first", "last true", "last false"), calls)
    }

    @Test
    fun networkMonitorFollowsTheConnection() {
        val context = RuntimeEnvironment.getApplication()
        // The monitor is built on the application context and reads connected from the start,
        // while an active network exists.
        val monitor = NetworkMonitor.NetworkMonitorBuilder().build(context, Handler(Looper.getMainLooper()))
        assertTrue(monitor.isConnected)
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        // The monitor registers exactly one network callback. The test calls it directly to lose
        // and regain the active network.
        val callback = shadowOf(manager).networkCallbacks.single()
        callback.onLost(network)
        assertFalse(monitor.isConnected)
        callback.onAvailable(network)
        assertTrue(monitor.isConnected)
    }
}
