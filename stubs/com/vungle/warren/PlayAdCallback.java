// Stand-in for the Vungle SDK (not the real SDK): the listener of a placement's play.
package com.vungle.warren;

public interface PlayAdCallback {
    void onAdStart(String id);

    void onAdEnd(String id);

    void onAdEnd(String id, boolean completed, boolean isCTAClicked);

    void onAdClick(String id);

    void onAdRewarded(String id);

    void onAdLeftApplication(String id);
}
