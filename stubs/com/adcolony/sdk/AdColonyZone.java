// Stand-in for the AdColony SDK (not the real SDK): a zone; every zone is valid and rewarded.
package com.adcolony.sdk;

public final class AdColonyZone {
    private final String zoneId;

    AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }

    public boolean isValid() {
        return true;
    }

    public boolean isRewarded() {
        return true;
    }
}
