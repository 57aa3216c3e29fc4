// Stand-in for the Meta Audience Network SDK (not the real SDK): test and debug settings (no effect here).
package com.facebook.ads;

import android.content.Context;

public final class AdSettings {
    private AdSettings() {
    }

    /**
     * These do nothing here; the real settings change test ads and logging.
     */
    public static void setTestMode(boolean testMode) {
    }

    public static void setDebugBuild(boolean debugBuild) {
    }

    public static void turnOnSDKDebugger(Context context) {
    }
}
