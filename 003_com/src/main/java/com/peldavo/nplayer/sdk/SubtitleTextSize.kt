/*
 * Describes subtitle text size either in pixels or as a multiple of a 16‑pixel base, and both
 * forms can be passed in a Parcel.
 */
package com.peldavo.nplayer.sdk

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class SubtitleTextSize : Parcelable {
    @Parcelize
    data class Pixel(val pixel: Float) : SubtitleTextSize()

    @Parcelize
    data class Scale(val scale: Float) : SubtitleTextSize()

    /**
     * A Scale is resolved against the 16‑pixel base, so Scale(1.5) gives 24.
     */
    inline val px: Float
        get() = when (this) {
            is Pixel -> pixel
            is Scale -> scale * DEFAULT_FONT_PIXEL_SIZE
        }

    /**
     * Keeps the variant, so a Scale stays relative after scaling.
     */
    operator fun times(factor: Float): SubtitleTextSize = when (this) {
        is Pixel -> Pixel(pixel * factor)
        is Scale -> Scale(scale * factor)
    }

    companion object {
        const val DEFAULT_FONT_PIXEL_SIZE = 16F
        val DEFAULT: SubtitleTextSize = Pixel(DEFAULT_FONT_PIXEL_SIZE)
    }
}
