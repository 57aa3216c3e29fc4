package com.cleversolutions.ads

/**
 * Types of ads. The flag of each type in `enabledAdTypes` is `1 shl ordinal`: 1, 2 and 4.
 */
enum class AdType {
    /**
     * Reordering changes the flags and every slot indexed by ordinal.
     */
    Banner,
    Interstitial,
    Rewarded
}
