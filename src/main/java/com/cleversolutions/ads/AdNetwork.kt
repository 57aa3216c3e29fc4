package com.cleversolutions.ads

/**
 * The ad networks that the mediation can start. The name is what the configuration's `net` holds.
 */
enum class AdNetwork {
    /**
     * The names are matched against the configuration and reported as the last active mediation,
     * so renaming one changes both.
     */
    AdMob,
    AdManager,
    AppLovin,
    AdColony,
    Chartboost,
    Facebook,
    InMobi,
    IronSource,
    Kidoz,
    StartApp,
    SuperAwesome,
    Unity,
    Vungle,
    Yandex,
    TargetAd
}
