package com.cleversolutions.targetad

import com.cleversolutions.internal.TargetAdLoader

/**
 * The TargetAd runtime, one per process, started by [TargetAdProvider].
 */
class TargetAdRuntime private constructor() {
    @Volatile
    var isDemoAdMode = false
        private set

    /** Logs each load */
    @Volatile
    var isDebug = false
        private set

    @Volatile
    private var loader: TargetAdLoader? = null

    fun setDemoAdMode(demo: Boolean) {
        isDemoAdMode = demo
    }

    fun setNativeDebug(debug: Boolean) {
        isDebug = debug
    }

    @Synchronized
    fun init() {
        // Synchronized, so repeated init keeps a single loader.
        if (loader == null) loader = TargetAdLoader()
    }

    /** The creatives' loader, once [init] has run */
    fun loader(): TargetAdLoader? = loader

    companion object {
        /**
         * Agents call loader()!!, so init must run before any TargetAd request.
         */
        @JvmStatic
        val instance = TargetAdRuntime()
    }
}
