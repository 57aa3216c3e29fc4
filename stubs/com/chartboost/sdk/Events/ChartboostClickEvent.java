// Stand-in for the Chartboost SDK (not the real SDK): a banner click event.
package com.chartboost.sdk.Events;

public class ChartboostClickEvent {
}
