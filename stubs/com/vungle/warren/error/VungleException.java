// Stand-in for the Vungle SDK (not the real SDK): the error of a failed init or load, with its code.
package com.vungle.warren.error;

public class VungleException extends Exception {
    /** No ad for the placement: what the stand-in answers to an empty placement id. */
    public static final int NO_FILL = 1;
    /** The SDK is not initialized; the provider re-inits on it. The stand-in never raises it. */
    public static final int NOT_INITIALIZED = 9;

    private final int exceptionCode;

    public VungleException(int code) {
        super(code == NO_FILL ? "No ad available for the placement" : "Vungle error " + code);
        exceptionCode = code;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
