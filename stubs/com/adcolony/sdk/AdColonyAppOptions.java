// Stand-in for the AdColony SDK (not the real SDK): the app options (test mode, GDPR, keep screen on).
package com.adcolony.sdk;

public final class AdColonyAppOptions {
    private boolean testMode;
    private boolean gdprRequired;
    private String gdprConsentString;
    private boolean keepScreenOn;

    public void setTestModeEnabled(boolean enabled) {
        testMode = enabled;
    }

    public void setGDPRRequired(boolean required) {
        gdprRequired = required;
    }

    public void setGDPRConsentString(String consentString) {
        gdprConsentString = consentString;
    }

    public String getGDPRConsentString() {
        return gdprConsentString;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
    }
}
