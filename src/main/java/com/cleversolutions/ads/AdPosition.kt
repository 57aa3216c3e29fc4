package com.cleversolutions.ads

/**
 * Position of the banner inside a banner view. The ordinals are the `bannerPosition` values.
 */
enum class AdPosition {
    /**
     * Reordering changes which position each bannerPosition value selects.
     */
    TopCenter,
    TopLeft,
    TopRight,
    BottomCenter,
    BottomLeft,
    BottomRight,
    Center
}
