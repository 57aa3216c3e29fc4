// Stand-in for the Kidoz SDK (not the real SDK): init, version, logging switch and banner factory.
package com.kidoz.sdk.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kidoz.sdk.api.interfaces.SDKEventListener;
import com.kidoz.sdk.api.ui_views.new_kidoz_banner.KidozBannerView;

public final class KidozSDK {
    private static SDKEventListener listener;
    private static volatile String appId = "";

    private KidozSDK() {
    }

    /**
     * Fixed text here, where the real SDK returns its version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }

    public static void setLoggingEnabled(boolean enabled) {
    }

    public static void setSDKListener(SDKEventListener sdkListener) {
        listener = sdkListener;
    }

    /** Answers onInitSuccess on the main looper. */
    public static void initialize(Activity activity, String publisherId, String securityToken) {
        appId = publisherId == null ? "" : publisherId;
        new Handler(Looper.getMainLooper()).post(() -> {
            SDKEventListener current = listener;
            if (current != null) {
                current.onInitSuccess();
            }
        });
    }

    public static KidozBannerView getKidozBanner(Activity activity) {
        return new KidozBannerView(activity, hasFill());
    }

    /** A load fills when the SDK was initialized with a non-empty app id. */
    static boolean hasFill() {
        return !appId.isEmpty();
    }
}
