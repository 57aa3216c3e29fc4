// Stand-in for the AppLovin SDK (not the real SDK): the click listener.
package com.applovin.sdk;

public interface AppLovinAdClickListener {
    void adClicked(AppLovinAd ad);
}
