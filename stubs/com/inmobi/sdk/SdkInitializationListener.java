// Stand-in for the InMobi SDK (not the real SDK): the init callback; a null error means success.
package com.inmobi.sdk;

public interface SdkInitializationListener {
    void onInitializationComplete(Error error);
}
