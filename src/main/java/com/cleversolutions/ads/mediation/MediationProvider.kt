package com.cleversolutions.ads.mediation

import android.content.ActivityNotFoundException
import androidx.annotation.WorkerThread
import java.lang.reflect.InvocationTargetException

/**
 * Implemented once per ad network. Every method is annotated for a worker thread, and the init
 * methods may throw instead of returning a failure value.
 */
interface MediationProvider {

    /**
     * Synchronously in background thread.
     * Can define your own secret methods that you can use here to decide whether or not to initialize the SDK
     * @param wrapper
     * Must call [MediationWrapper.onInitialized] and return status complete initialize
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initMain(wrapper: MediationWrapper)

    /**
     * Prepare settings according current ad type json config.
     * @param info
     */
    @WorkerThread
    fun prepareSettings(info: MediationInfo, wrapper: MediationWrapper)

    /**
     * Verify the integration of the Network
     * @return Version of SDK to string
     */
    @WorkerThread
    @Throws(
        ClassNotFoundException::class,
        IllegalAccessException::class,
        NoSuchFieldException::class,
        NoSuchMethodException::class,
        InvocationTargetException::class
    )
    /**
     * May throw the reflection exceptions listed above when the network classes or members cannot
     * be resolved.
     */
    fun getVersionAndVerify(): String

    /**
     * Whether the Network must be initialized early
     */
    @WorkerThread
    fun isEarlyInit(): Boolean

    /**
     * If the AN have support Interstitial ad create, init and setup to configuration.
     * @param info contain necessary info for Mediation ad params
     * @return The new instance of agent for process ad type
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initInterstitial(info: MediationInfo): MediationAgent

    /**
     * If the AN have support Awarded ad create, init and setup to configuration.
     * @param info contain necessary info for Mediation ad params
     * @return The new instance of agent for process ad type
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initRewarded(info: MediationInfo): MediationAgent

    /**
     * If the AN have support Banner ad create, init and setup to configuration.
     * @param info contain necessary info for Mediation ad params
     * @return The new instance of agent for process ad type
     */
    @WorkerThread
    @Throws(Throwable::class, ActivityNotFoundException::class)
    fun initBanner(info: MediationInfo): MediationBannerAgent
}
