// Stand-in for the AdColony SDK (not the real SDK): the reward of a shown ad in a rewarded zone.
package com.adcolony.sdk;

public final class AdColonyReward {
    private final String zoneId;

    AdColonyReward(String zoneId) {
        this.zoneId = zoneId;
    }

    public boolean success() {
        return true;
    }

    public String getZoneID() {
        return zoneId;
    }
}
