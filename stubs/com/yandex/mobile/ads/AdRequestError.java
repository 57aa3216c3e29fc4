// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the error of a failed load, with its code.
package com.yandex.mobile.ads;

public final class AdRequestError {
    /** No ad for the block: what the stand-in answers to an empty block id. */
    public static final int NO_FILL = 4;

    private final int code;
    private final String description;

    public AdRequestError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
