package com.cleversolutions.ads

/**
 * How often the waterfall requests ads, from the most requests to the fewest.
 */
enum class LoadingManagerMode {
    /**
     * Order goes from most to fewest requests; keep it when adding modes.
     */
    FastestRequests,
    FastRequests,
    Optimal,
    HighePerformance,
    HighestPerformance
}
