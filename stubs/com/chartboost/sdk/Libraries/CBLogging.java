// Stand-in for the Chartboost SDK (not the real SDK): logging levels.
package com.chartboost.sdk.Libraries;

public final class CBLogging {
    public enum Level { NONE, ALL }

    private CBLogging() {
    }
}
