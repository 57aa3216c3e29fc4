package com.cleversolutions.ads

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Banner size in dp. A [width] of -1 is the full width of the banner view ([SmartBanner]).
 * Adaptive sizes remember the orientation they were made for.
 */
class AdSize private constructor(
    val width: Int,
    val height: Int,
    val isAdaptive: Boolean = false,
    private val orientation: Int = Configuration.ORIENTATION_UNDEFINED
) {
    /** A non-adaptive size fits every orientation */
    fun isValidOrientation(orientation: Int): Boolean =
        !isAdaptive || this.orientation == orientation

    /**
     * A negative width takes the full screen width; else dp times density, truncated: 320 dp at
     * density 2.75 is 880 px.
     */
    fun widthPixels(metrics: DisplayMetrics): Int =
        if (width < 0) metrics.widthPixels else (width * metrics.density).toInt()

    /**
     * 50 dp at density 2.75 is 137.5, truncated to 137 px.
     */
    fun heightPixels(metrics: DisplayMetrics): Int = (height * metrics.density).toInt()

    /**
     * Orientation is left out, so an adaptive size made in two orientations with equal dimensions
     * compares equal.
     */
    override fun equals(other: Any?): Boolean =
        other is AdSize && other.width == width && other.height == height && other.isAdaptive == isAdaptive

    /**
     * Uses the same fields as equals; 320x50 gives (320*31+50)*2 = 19940.
     */
    override fun hashCode(): Int = (width * 31 + height) * 2 + if (isAdaptive) 1 else 0

    override fun toString(): String = "AdSize(${width}x$height${if (isAdaptive) " adaptive" else ""})"

    companion object {
        @JvmField
        val Standard320x50 = AdSize(320, 50)

        /**
         * The -1 width is the marker that widthPixels checks.
         */
        @JvmField
        val SmartBanner = AdSize(-1, 50)

        @JvmStatic
        val default: AdSize
            get() = Standard320x50

        /** Adaptive size for the full width of the screen */
        @JvmStatic
        fun getAdaptiveBannerInScreen(context: Context): AdSize {
            val metrics = context.resources.displayMetrics
            // Pixels over density give dp: 1080 px at density 2.625 is 411 dp, so adaptive picks
            // height max(50, min(90, 51)) = 51.
            return adaptive((metrics.widthPixels / metrics.density).toInt(), context)
        }

        /** Adaptive size for the width of [view], or of the screen while it has none */
        @JvmStatic
        fun getAdaptiveBannerInContainer(view: View): AdSize {
            // A view not laid out yet has a width of 0.
            if (view.width <= 0) return getAdaptiveBannerInScreen(view.context)
            return adaptive((view.width / view.resources.displayMetrics.density).toInt(), view.context)
        }

        // The height grows with the width, from 50 dp for a phone to 90 dp for a wide tablet.
        private fun adaptive(width: Int, context: Context) =
            AdSize(width, max(50, min(90, width / 8)), true, context.resources.configuration.orientation)
    }
}
