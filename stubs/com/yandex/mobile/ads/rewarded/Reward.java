// Stand-in for the Yandex Mobile Ads SDK (not the real SDK): the reward a rewarded ad hands out.
package com.yandex.mobile.ads.rewarded;

public final class Reward {
    /**
     * Unlike the real class, this stub carries no amount or type.
     */
    Reward() {
    }
}
