// Stand-in for the AdColony SDK (not the real SDK): the banner view, a plain FrameLayout.
package com.adcolony.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class AdColonyAdView extends FrameLayout {
    private final String zoneId;

    AdColonyAdView(Context context, String zoneId) {
        super(context);
        this.zoneId = zoneId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public void destroy() {
    }
}
