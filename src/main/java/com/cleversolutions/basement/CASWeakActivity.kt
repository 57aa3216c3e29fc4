/*
 * Keeps a weak reference to the latest activity and registers the companion as lifecycle callbacks
 * of that activity's application. After the first set, each resume replaces the held activity and
 * then notifies pauseListeners, and each pause notifies them too. get throws when the held
 * activity is not alive.
 */
package com.cleversolutions.basement

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Weak holder of the app's current activity. [context] is the activity while it lives, else the
 * application.
 */
class CASWeakActivity private constructor(activity: Activity) {
    private val activityRef = WeakReference(activity)
    /**
     * Held strongly as the fallback for context, so context stays usable after the activity is
     * collected.
     */
    private val application: Context = activity.applicationContext

    val context: Context
        get() = activityRef.get() ?: application

    interface AppPauseListener {
        fun onPause()
        fun onResume()
    }

    companion object : Application.ActivityLifecycleCallbacks {
        @JvmStatic
        @Volatile
        var instance: CASWeakActivity? = null
            private set

        /** Fired when the app's activities pause and resume */
        @JvmStatic
        val pauseListeners = CASEvent<AppPauseListener>()

        private var registeredApp: Application? = null

        @JvmStatic
        fun set(activity: Activity) {
            // Only a different activity gets a new holder; the same activity keeps the current
            // one.
            if (instance?.activityRef?.get() !== activity) instance = CASWeakActivity(activity)
            val app = activity.application ?: return
            synchronized(this) {
                // Locked so that each application is registered once. Moving to another
                // application unregisters the old one first.
                if (registeredApp !== app) {
                    registeredApp?.unregisterActivityLifecycleCallbacks(this)
                    app.registerActivityLifecycleCallbacks(this)
                    registeredApp = app
                }
            }
        }

        /** The live activity */
        @JvmStatic
        @Throws(ActivityNotFoundException::class)
        fun get(): Activity {
            val activity = instance?.activityRef?.get()
            // A finishing or destroyed activity counts as gone even while the weak reference still
            // holds it.
            if (activity == null || activity.isFinishing || activity.isDestroyed)
                throw ActivityNotFoundException("No live activity")
            return activity
        }

        private fun fire(pause: Boolean) {
            var node = pauseListeners.root
            while (node != null) {
                // Reading next before the call lets a listener remove itself without ending the
                // walk.
                val next = node.next
                try {
                    if (pause) node.value.onPause() else node.value.onResume()
                } catch (e: Throwable) {
                    pauseListeners.handlerException(e)
                }
                node = next
            }
        }

        /**
         * The held activity is updated before the listeners run, so get inside onResume sees the
         * resumed activity.
         */
        override fun onActivityResumed(activity: Activity) {
            set(activity)
            fire(false)
        }

        override fun onActivityPaused(activity: Activity) = fire(true)

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
