// Stand-in for the StartApp SDK (not the real SDK): the ad handed to the listeners, with its error message.
package com.startapp.sdk.adsbase;

public abstract class Ad {
    volatile String errorMessage;

    public String getErrorMessage() {
        return errorMessage;
    }
}
