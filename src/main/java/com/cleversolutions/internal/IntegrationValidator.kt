/*
 * Runs as a plain function, since it implements () -> Unit, and writes only info logs. It logs the
 * SDK version and package, then whether the manifest requests each listed permission, then what
 * check finds for every entry of MediationNetwork.PROVIDERS. check builds the adapter by
 * reflection, asks it for its SDK version, and turns each failure into a short text.
 */
package com.cleversolutions.internal

import android.app.Activity
import android.content.pm.PackageManager
import android.util.Log
import com.cleversolutions.ads.ContentRating
import com.cleversolutions.ads.mediation.MediationProvider
import com.cleversolutions.ads.android.CAS
import java.lang.reflect.InvocationTargetException

/**
 * Logs a report of the app's permissions that CAS.initialize requires and of each network's SDK:
 * present or not, and its version.
 */
internal class IntegrationValidator(
    private val activity: Activity,
    private val rating: ContentRating
) : () -> Unit {
    override fun invoke() {
        Log.i(TAG, "Integration of CAS ${CAS.getSDKVersion()} for ${activity.packageName}, rating ${rating.name}")
        val declared = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        for (permission in PERMISSIONS) {
            Log.i(TAG, "Permission $permission: ${if (permission in declared) "declared" else "MISSING"}")
        }
        for ((network, className) in MediationNetwork.PROVIDERS) {
            Log.i(TAG, "$network: ${check(className)}")
        }
    }

    private fun check(className: String): String {
        val provider = try {
            Class.forName(className).getDeclaredConstructor().newInstance() as MediationProvider
        } catch (e: Throwable) {
            return "adapter not found"
        }
        return try {
            "SDK present, version ${provider.getVersionAndVerify()}"
        } catch (e: Throwable) {
            // These reflection failures mean the adapter loaded but its SDK classes did not. Any
            // other throwable means the SDK is there and only its version could not be read.
            when (e) {
                is ClassNotFoundException, is IllegalAccessException, is NoSuchFieldException,
                is NoSuchMethodException, is InvocationTargetException -> "SDK not found"
                else -> "SDK present, version unknown"
            }
        }
    }

    private companion object {
        const val TAG = "CAS"
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.INTERNET",
            "android.permission.ACCESS_WIFI_STATE"
        )
    }
}
