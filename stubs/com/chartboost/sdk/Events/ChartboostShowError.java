// Stand-in for the Chartboost SDK (not the real SDK): a banner show error.
package com.chartboost.sdk.Events;

public class ChartboostShowError {
    public int code;
    public boolean shouldRetry = true;
}
