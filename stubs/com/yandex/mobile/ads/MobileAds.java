// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the library version, consent and logging.
package com.yandex.mobile.ads;

public final class MobileAds {
    private MobileAds() {
    }

    public static String getLibraryVersion() {
        // A fixed value here; the real call returns the installed SDK's version.
        return "2.100";
    }

    public static void setUserConsent(boolean consent) {
    }

    public static void enableLogging(boolean enabled) {
    }
}
