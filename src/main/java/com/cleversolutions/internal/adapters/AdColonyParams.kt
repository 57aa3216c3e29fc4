package com.cleversolutions.internal.adapters

/**
 * AdColony's entry settings: the app id and the banner, interstitial and rewarded zone ids, under
 * the settings keys of the same names; `MediationInfo.parse` builds a filled copy through this
 * constructor, which takes the fields in their order.
 */
internal class AdColonyParams(
    val appId: String,
    val banner_Id: String,
    val inter_Id: String,
    val reward_Id: String
)
