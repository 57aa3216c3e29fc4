package com.cleversolutions.ads

/**
 * Maximum content rating of the ads. The names other than None are passed to the networks as they
 * are.
 */
enum class ContentRating {
    None,
    G,
    PG,
    T,
    MA
}
