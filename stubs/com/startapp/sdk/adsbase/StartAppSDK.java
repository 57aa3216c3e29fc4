// Stand-in for the StartApp SDK (not the real SDK): init, version, test mode and user consent.
package com.startapp.sdk.adsbase;

import android.content.Context;

public final class StartAppSDK {
    private static volatile String appId = "";

    /** Not an SDK member, for tests only: the consent of the last setUserConsent, null before any. */
    public static volatile Boolean userConsent;

    private StartAppSDK() {
    }

    /**
     * Fixed text here, where the real SDK returns its version.
     */
    public static String getVersion() {
        return "stand-in";
    }

    /** Keeps the app id that loads fill with; there is no init callback. */
    public static void init(Context context, String applicationId, boolean returnAdsEnabled) {
        appId = applicationId == null ? "" : applicationId;
    }

    public static void setTestAdsEnabled(boolean enabled) {
    }

    public static void setUserConsent(Context context, String consentType, long timestamp, boolean enabled) {
        userConsent = enabled;
    }

    /** A load fills when the SDK was started with a non-empty app id. */
    static boolean hasFill() {
        return !appId.isEmpty();
    }
}
