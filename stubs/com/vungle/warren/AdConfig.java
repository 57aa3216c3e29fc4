// Stand-in for the Vungle SDK (not the real SDK): play options and the banner sizes.
package com.vungle.warren;

public class AdConfig {
    public enum AdSize {
        BANNER
    }

    /**
     * Ignored here, where Vungle plays the ad muted when set.
     */
    public void setMuted(boolean muted) {
    }
}
