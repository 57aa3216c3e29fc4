// Stand-in for the StartApp SDK (not the real SDK): the rewarded video completion listener.
package com.startapp.sdk.adsbase;

public interface VideoListener {
    void onVideoCompleted();
}
