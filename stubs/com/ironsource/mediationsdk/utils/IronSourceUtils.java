// Stand-in for the IronSource SDK (not the real SDK): the SDK version, also looked up by reflection.
package com.ironsource.mediationsdk.utils;

public final class IronSourceUtils {
    private IronSourceUtils() {}

    /**
     * Fixed text here, where the real method returns the SDK version.
     */
    public static String getSDKVersion() {
        return "stand-in";
    }
}
