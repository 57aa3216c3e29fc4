// Stand-in for the AdColony SDK (not the real SDK): a banner size in dp.
package com.adcolony.sdk;

public final class AdColonyAdSize {
    public AdColonyAdSize(int width, int height) {
    }
}
