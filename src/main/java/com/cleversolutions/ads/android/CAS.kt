package com.cleversolutions.ads.android

import android.Manifest
import android.app.Activity
import android.util.Log
import androidx.annotation.RequiresPermission
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdNetwork
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.basement.CASWeakActivity
import com.cleversolutions.basement.CallHandler
import com.cleversolutions.internal.AdsSettingsImpl
import com.cleversolutions.internal.DebugLogger
import com.cleversolutions.internal.IntegrationValidator
import com.cleversolutions.internal.MediationBannerManager

/**
 * Process-wide entry point. It holds at most one MediationManager, which a call to initialize with
 * a different AppID replaces.
 */
object CAS {

    /** The manager with loaded mediation list and other data. `null` if not [initialize] */
    @JvmStatic
    var manager: MediationManager? = null
        private set

    /** Local copy of AdsSettings for apply changes before initialize */
    @JvmStatic
    val settings: AdsSettings = AdsSettingsImpl()

    /**
     * Initialize the CAS SDK and prefetch all ads of all ad types in background.
     * Call this in Activity before start show ads.
     * Permissions this method needs:
     * * `android.permission.ACCESS_NETWORK_STATE`
     * * `android.permission.INTERNET`
     * * `android.permission.ACCESS_WIFI_STATE`
     * @param activity is Activity for targeting initialize APIs and display ads
     * @param managerID uniq AppID on Dashboard for linked Ad Networks and receive mediation config, or `null` for try packageName
     * @param enabledAdTypes choose types of ads that will be load and link. By default
     * all [AdType] are included. Place the report in Dashboard for each ad type which you want to use.
     * @param demoAdMode `true` if want receive Test ads. Default is `false`. Don't set `true` in release version!
     * @param onInitializationListener will be called on ads initialization complete,
     * `null` for unsubscribe from receive delegate.
     * @return instance of created MediationManager
     * @throws Exception if [managerID] is empty and unable to take the packageName
     */
    @JvmStatic
    @JvmOverloads
    @RequiresPermission(
        allOf = [Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE]
    )
    @Throws(Exception::class)
    fun initialize(
        activity: Activity,
        managerID: String?,
        enabledAdTypes: Int = 15,
        demoAdMode: Boolean = false,
        onInitializationListener: OnInitializationListener? = null
    ): MediationManager {
        // The activity is stored before any check, because the manager built below takes its
        // context from CASWeakActivity rather than from the parameter.
        CASWeakActivity.set(activity)
        var appID = managerID
        // A null or empty managerID falls back to the application package name. The exception is
        // thrown only if that name is also null.
        if (appID.isNullOrEmpty()) {
            appID = activity.applicationContext.packageName
                ?: throw Exception("The managerID and activity.packageName cannot be simultaneously empty")
        }
        // Local copy of the property so that the smart cast to non-null holds for the rest of the
        // block.
        val manager = manager
        if (manager != null) {
            // Repeated initialize with the same AppID returns the existing manager unchanged. The
            // enabledAdTypes, demoAdMode and listener arguments of this call are not applied to
            // it.
            if (appID == manager.managerID) {
                val message =
                    "Initialize no need MediationManager with AppID $appID already"
                if (DebugLogger.isEnabled) {
                    Log.d("CAS", message)
                }
                // The listener is called at once with success only when the existing manager is a
                // MediationBannerManager that already has agents. Otherwise it is never called on
                // this path.
                if (onInitializationListener != null
                    && (manager as? MediationBannerManager)?.agents()
                        ?.isNotEmpty() == true
                ) {
                    onInitializationListener.onInitialization(true, null)
                }
                return manager
            } else {
                val message = "Initialize new MediationManager with new AppID $appID." +
                        " Previous AppID ${manager.managerID}"
                if (DebugLogger.isEnabled) {
                    Log.d("CAS", message)
                }
            }
        }
        // A different AppID, or no earlier manager, builds a new manager and replaces the stored
        // one. The shared settings object is passed by the cast, so it must be an AdsSettingsImpl.
        this.manager = MediationBannerManager(
            CASWeakActivity.instance!!.context, appID, enabledAdTypes,
            settings as AdsSettingsImpl, demoAdMode, onInitializationListener
        )
        return this.manager!!
    }

    /**
     * Provide access to CAS SDK version
     */
    @JvmStatic
    fun getSDKVersion(): String = "1.3.5"

    /**
     * Displays an ad for this specific ad type and network if no network ads ready show any ad
     */
    @Deprecated(message = "Use MediationManager.show instead", replaceWith = ReplaceWith("CAS.manager.show(type, callback, network)", "com.cleversolutions.ads.android.CAS"))
    @JvmStatic
    fun show(type: AdType, callback: AdCallback?, network: AdNetwork?) {
        // This does nothing when initialize has not been called yet.
        manager?.show(type, callback, network)
    }

    /**
     * You can call this method from the developer box of your menu as a proposed validation
     * integration test.
     * @param applicationRating content rating of the application.
     */
    @JvmStatic
    fun validateIntegration(activity: Activity, applicationRating: ContentRating) {
        // Posted with zero delay, so the validation runs later through CallHandler instead of
        // inside this call.
        CallHandler.post(0L, IntegrationValidator(activity, applicationRating))
    }

    /**
     * @deprecated Use [initialize] without AdsSettings instead.
     * AdsSettings access by [CAS.settings] only.
     */
    @Deprecated(message="Use CAS.initialize() without AdsSettings instead. AdsSettings access by CAS.settings only.",
        replaceWith = ReplaceWith("CAS.initialize(activity, appID, adTypeFlags, false, null)", "com.cleversolutions.ads.android.CAS"))
    @JvmStatic
    @RequiresPermission(
        allOf = [Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_WIFI_STATE]
    )
    @Throws(Exception::class)
    fun initialize(
        activity: Activity, appID: String?, settings: AdsSettings?, adTypeFlags: Int
    ): MediationManager {
        // The settings argument is ignored. Changes have to be made on CAS.settings before the
        // call.
        return initialize(activity, appID, adTypeFlags, false, null)
    }


}
