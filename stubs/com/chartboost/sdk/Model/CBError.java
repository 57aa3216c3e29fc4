// Stand-in for the Chartboost SDK (not the real SDK): interstitial/rewarded load errors.
package com.chartboost.sdk.Model;

public final class CBError {
    public enum CBImpressionError { NO_AD_FOUND }

    private CBError() {
    }
}
