package com.cleversolutions

import android.app.Activity
import android.os.Looper
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Collections

/**
 * Drives the library as an app does: an activity, CAS.initialize with a configuration of the test
 * assets, and waits that let the main looper and the stand-ins answer.
 */
object TestApp {
    /**
     * Robolectric builds the activity and takes it through create, start and resume, so it is a
     * live host for banners and the manager.
     */
    fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Initializes a new manager of [managerID] and waits for the listener */
    fun initialize(managerID: String, demo: Boolean = false, activity: Activity = activity()): Pair<MediationManager, String?> {
        // The same ID would return the manager of an earlier test
        if (CAS.manager?.managerID == managerID) CAS.initialize(activity, "test.replaced")
        // Written by the listener, which may run on another thread; null means the listener has
        // not answered yet.
        var result: Pair<Boolean, String?>? = null
        val manager = CAS.initialize(activity, managerID, 15, demo, OnInitializationListener { success, error ->
            result = success to error
        })
        waitFor { result != null }
        // On success the error is always reported as null, whatever the listener passed as its
        // second value.
        if (result!!.first) return manager to null
        return manager to result!!.second
    }

    /**
     * Idles the main looper and moves the clock on until [condition] holds; the CAS background
     * threads run meanwhile.
     */
    fun waitFor(seconds: Int = 30, condition: () -> Boolean) {
        // The deadline is in wall-clock time, not looper time; the default of 30 gives 30_000 ms.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Condition not met in $seconds s")
            // idleFor moves the looper clock on 50 ms per turn and runs what falls due, so posted
            // delays pass much faster than real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // A real pause that gives the background threads time to post their results.
            Thread.sleep(5)
        }
    }

    /** Waits for a ready ad of [type], shows it and waits for its close (or a failure) */
    fun showFullscreen(manager: MediationManager, type: AdType): RecordingCallback {
        waitFor { manager.isAdReady(type) }
        val callback = RecordingCallback()
        manager.show(type, callback)
        // A failed show may never close, so any "failed:" event also ends the wait.
        waitFor { callback.events.any { it == "closed" || it.startsWith("failed") } }
        // Lets callbacks posted just after the close arrive before the caller reads the events.
        settle(100)
        return callback
    }

    /** Attaches a banner view of [manager] to [activity] and waits until a banner is shown in it */
    fun showBanner(activity: Activity, manager: MediationManager): Pair<CASBannerView, RecordingCallback> {
        val view = CASBannerView(activity, manager)
        val callback = RecordingCallback()
        view.listener = callback
        activity.setContentView(view)
        // Both the callback and a child view are awaited, so the caller can read getChildAt(0) at
        // once.
        waitFor { "shown" in callback.events && view.childCount > 0 }
        return view to callback
    }

    /** Lets posted work run for a while */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        // Goes through waitFor, so the looper keeps idling for the whole time.
        waitFor { System.currentTimeMillis() > end }
    }
}

/** Records the callbacks of a show, in order */
class RecordingCallback : AdCallback {
    /**
     * Synchronized because callbacks come on both the main thread and background threads.
     */
    val events: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Holds the handler from the latest onShown; null until a show starts.
     */
    var shownBy: AdStatusHandler? = null

    override fun onShown(ad: AdStatusHandler) {
        shownBy = ad
        events.add("shown")
    }

    override fun onShowFailed(message: String) {
        events.add("failed:$message")
    }

    override fun onClicked() {
        events.add("clicked")
    }

    override fun onComplete() {
        events.add("complete")
    }

    override fun onClosed() {
        events.add("closed")
    }
}
