// Stand-in for the AppLovin SDK (not the real SDK): the ad service; a load answers on the main looper, filled for a non-empty zone, else error 204 (no fill).
package com.applovin.sdk;

import android.os.Handler;
import android.os.Looper;

public final class AppLovinAdService {
    AppLovinAdService() {
    }

    public void loadNextAdForZoneId(String zoneId, AppLovinAdLoadListener listener) {
        final boolean filled = zoneId != null && !zoneId.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (filled) listener.adReceived(new AppLovinAd());
            else listener.failedToReceiveAd(204);
        });
    }
}
