// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): banner sizes, the fixed 320x50 and a flexible one.
package com.yandex.mobile.ads;

public final class AdSize {
    @Deprecated
    public static final AdSize BANNER_320x50 = new AdSize();

    private AdSize() {
    }

    public static AdSize flexibleSize(int width, int height) {
        // Width and height are ignored here; the real size keeps them.
        return new AdSize();
    }
}
