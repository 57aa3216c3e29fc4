// Stand-in for the Chartboost SDK (not the real SDK): a banner cache event.
package com.chartboost.sdk.Events;

public class ChartboostCacheEvent {
}
