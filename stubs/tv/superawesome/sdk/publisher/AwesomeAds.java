// Stand-in for the SuperAwesome SDK (not the real SDK): SDK start, which reports nothing back.
package tv.superawesome.sdk.publisher;

import android.app.Application;

public class AwesomeAds {
    /**
     * Does nothing here; the real call starts the SDK.
     */
    public static void init(Application application, boolean loggingEnabled) {}
}
