// Stand-in for the Chartboost SDK (not the real SDK): a banner cache error; code 6 is no fill.
package com.chartboost.sdk.Events;

public class ChartboostCacheError {
    public final int code;

    public ChartboostCacheError(int code) {
        this.code = code;
    }
}
