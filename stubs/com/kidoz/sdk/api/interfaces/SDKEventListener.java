// Stand-in for the Kidoz SDK (not the real SDK): the SDK init listener.
package com.kidoz.sdk.api.interfaces;

public interface SDKEventListener {
    void onInitSuccess();

    void onInitError(String error);
}
