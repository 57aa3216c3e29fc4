// Stand-in for the Google Mobile Ads SDK (not the real SDK): SDK start, the global request configuration and mute.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static boolean appMuted;

    private MobileAds() {
    }

    /**
     * Does nothing here, unlike the real call, which starts the SDK.
     */
    public static void initialize(Context context, String applicationCode) {
    }

    public static RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        requestConfiguration = configuration;
    }

    /**
     * Only recorded here; the real call mutes ad audio.
     */
    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
