// Stand-in for the SuperAwesome SDK (not the real SDK): the ad events.
package tv.superawesome.sdk.publisher;

public enum SAEvent {
    adLoaded, adAlreadyLoaded, adEmpty, adFailedToLoad, adShown, adFailedToShow, adClicked, adEnded, adClosed
}
