// Stand-in for the InMobi SDK (not the real SDK): init, settings and version, as InMobiProvider calls them.
package com.inmobi.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONObject;

public final class InMobiSdk {
    public enum LogLevel { NONE, DEBUG }

    public enum AgeGroup { BELOW_18 }

    public enum Education { HIGH_SCHOOL_OR_LESS }

    private InMobiSdk() {}

    public static String getVersion() {
        return "stand-in";
    }

    /**
     * Always reports success with a null error, whatever account id is given, unlike the InMobi
     * SDK, which can report an init failure.
     */
    public static void init(Context context, String accountId, JSONObject consent,
                            final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationComplete(null);
            }
        });
    }

    public static void setLogLevel(LogLevel level) {}

    public static void updateGDPRConsent(JSONObject consent) {}

    public static void setApplicationMuted(boolean muted) {}

    public static void setAge(int age) {}

    public static void setAgeGroup(AgeGroup group) {}

    public static void setEducation(Education education) {}
}
