/*
 * Schedules actions onto the main looper or one of two background HandlerThreads and hands back
 * CallJob handles that can be cancelled before they run. Both background threads start in the
 * object's initializer, so their handlers exist before any scheduling call. OneShotJob runs its
 * action once unless cancelled, while RepeatingJob posts itself again after each run until it is
 * cancelled or a post fails. The IO thread also serves the optional network monitor.
 */
package com.cleversolutions.basement

import android.Manifest
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.Log

import androidx.annotation.RequiresPermission

import com.cleversolutions.internal.NetworkMonitor

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object CallHandler {

    private val backgroundThread = HandlerThread("CASHandler", Process.THREAD_PRIORITY_BACKGROUND)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val backgroundHandler: Handler
    private val ioThread = HandlerThread("CASHandlerIO", Process.THREAD_PRIORITY_BACKGROUND)
    private val ioHandler: Handler
    private var networkMonitor: NetworkMonitor? = null

    init {
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
        ioThread.start()
        ioHandler = Handler(ioThread.looper)
    }

    /**
     * Runs action inline when already on the main thread, because blocking there while waiting for
     * a post to that same thread could never finish. Otherwise it waits up to timeout seconds, and
     * a timeout, a cancellation or an exception from action reaches the caller through get.
     */
    @Throws(CancellationException::class, ExecutionException::class, Throwable::class)
    fun <T> awaitMain(timeout: Long, action: Callable<T>): T {
        if (mainHandler.looper.thread === Thread.currentThread())
            return action.call()

        val futureTask = FutureTask(action)
        mainHandler.post(futureTask)

        return futureTask.get(timeout, TimeUnit.SECONDS)
    }

    /**
     * Reports connected until startNetworkMonitor has created a monitor.
     */
    fun isNetworkConnected() = networkMonitor?.isConnected ?: true

    fun main(delayMillis: Long = 0, action: () -> Unit): CallJob {
        val job = OneShotJob(action, mainHandler)
        // Runs synchronously only for a zero or negative delay on the main thread; a call with
        // delay 0 from a background thread is posted instead.
        if (delayMillis < 1 && mainHandler.looper.thread === Thread.currentThread())
            job.run()
        else
            mainHandler.postDelayed(job, delayMillis)
        return job
    }

    fun mainRepeating(milliseconds: Long, action: () -> Unit): CallJob {
        return RepeatingJob(milliseconds, action, mainHandler).apply {
            scheduleNext()
        }
    }

    /**
     * Always posts, even from the background thread, where self would run inline.
     */
    fun post(delayMillis: Long = 0, action: () -> Unit): CallJob {
        val job = OneShotJob(action, backgroundHandler)
        backgroundHandler.postDelayed(job, delayMillis)
        return job
    }

    fun postIO(delayMillis: Long = 0, action: () -> Unit): CallJob {
        val job = OneShotJob(action, ioHandler)
        ioHandler.postDelayed(job, delayMillis)
        return job
    }

    /**
     * The first run comes after one full interval, not immediately.
     */
    fun repeating(milliseconds: Long, action: () -> Unit): CallJob {
        return RepeatingJob(milliseconds, action, backgroundHandler).apply {
            scheduleNext()
        }
    }

    fun self(action: () -> Unit): CallJob {
        val job = OneShotJob(action, backgroundHandler)
        if (backgroundThread === Thread.currentThread())
            job.run()
        else
            backgroundHandler.post(job)
        return job
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun startNetworkMonitor(context: Context) {
        // Only the first call builds a monitor; later contexts are ignored.
        if (networkMonitor == null) {
            networkMonitor = NetworkMonitor.NetworkMonitorBuilder().build(context, ioHandler)
        }
    }

    private class OneShotJob(private val action: () -> Unit, private val handler: Handler) : Runnable, CallJob {
        /**
         * Cleared before the action runs, so a later run or cancel finds the job inactive.
         */
        private val active = AtomicBoolean(true)

        override fun cancel() {
            if (active.get()) {
                active.set(false)
                handler.removeCallbacks(this)
            }
        }

        override val isActive: Boolean
            get() = active.get()

        override fun run() {
            try {
                if (active.get()) {
                    active.set(false)
                    action()
                }
            } catch (e: Throwable) {
                Log.e("CAS", "Catched CallHandler", e)
            }
        }
    }

    private class RepeatingJob(private val intervalMillis: Long,
                               private val action: () -> Unit,
                               private val handler: Handler
    ) : Runnable, CallJob {
        private var active = true

        override fun cancel() {
            if (isActive) {
                active = false
                handler.removeCallbacks(this)
            }
        }

        /**
         * postDelayed returns false when the looper cannot accept the message, so the job is
         * marked inactive rather than left looking scheduled.
         */
        fun scheduleNext() {
            if (!handler.postDelayed(this, intervalMillis)) {
                Log.e("CAS", "CallHandler repeating invalid POST")
                active = false
            }
        }

        override val isActive: Boolean
            get() = active

        /**
         * The next run is scheduled after action returns, so the interval counts from the end of
         * each run; an exception from action skips scheduleNext and no further run is posted.
         */
        override fun run() {
            try {
                if (isActive) {
                    action()
                    scheduleNext()
                }
            } catch (e: Throwable) {
                Log.e("CAS", "Catched CallHandler", e)
            }
        }
    }
}
