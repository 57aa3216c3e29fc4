// Stand-in for the StartApp SDK (not the real SDK): ad request preferences.
package com.startapp.sdk.adsbase.model;

public class AdPreferences {

    /**
     * Ignored here, where StartApp asks for test ads when set.
     */
    public void setTestMode(boolean testMode) {
    }

    public void muteVideo() {
    }
}
