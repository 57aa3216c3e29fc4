package com.cleversolutions.ads

/**
 * Current state of an Ad Network
 */
enum class AdStatus {
    /** Ad is not added to loading queue */
    Idle,

    /** Loading queue contains ad and his loading now */
    Loading,

    /** Loading is timeout */
    Timeout,

    /** Loading is failed */
    Error,

    /** No fill and is failed */
    Pending,

    /** SDK initialize is failed */
    InitFailed,

    /** Ad Network can't create this type of ad */
    NotSupportedType,

    /** Ad Network ignored in caching mode */
    Ignored,

    /** Ad Network skipped in Primary Queue */
    Skiped,

    /** First request not sended */
    FirstStart
}
