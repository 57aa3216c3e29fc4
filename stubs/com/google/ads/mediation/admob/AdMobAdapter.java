// Stand-in for the Google Mobile Ads SDK (not the real SDK): the AdMob adapter class that keys network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
