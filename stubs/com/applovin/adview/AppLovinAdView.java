// Stand-in for the AppLovin SDK (not the real SDK): the banner view, a plain RelativeLayout; loadNextAd answers through the SDK's ad service.
package com.applovin.adview;

import android.content.Context;
import android.widget.RelativeLayout;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinAdView extends RelativeLayout {
    private final AppLovinSdk sdk;
    private final String zoneId;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;

    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Context context) {
        super(context);
        this.sdk = sdk;
        this.zoneId = zoneId;
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    /**
     * Only relays the zone's load answer to the listener; unlike the SDK, nothing is rendered into
     * this view.
     */
    public void loadNextAd() {
        sdk.getAdService().loadNextAdForZoneId(zoneId, loadListener);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        loadListener = null;
        clickListener = null;
    }
}
