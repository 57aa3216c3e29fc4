// Stand-in for the Chartboost SDK (not the real SDK): a banner click error.
package com.chartboost.sdk.Events;

public class ChartboostClickError {
}
