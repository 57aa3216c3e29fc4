// Stand-in for the Chartboost SDK (not the real SDK): a banner show event.
package com.chartboost.sdk.Events;

public class ChartboostShowEvent {
}
