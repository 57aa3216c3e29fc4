// Stand-in for the SuperAwesome SDK (not the real SDK): the ad event listener.
package tv.superawesome.sdk.publisher;

public interface SAInterface {
    void onEvent(int placementId, SAEvent event);
}
