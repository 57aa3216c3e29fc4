// Stand-in for the Chartboost SDK (not the real SDK): banner sizes.
package com.chartboost.sdk.Banner;

public enum BannerSize { STANDARD }
