/*
 * Wraps an ARGB integer as a parcelable subtitle colour, with white as the default and a
 * conversion from the platform Color object on API 26 and up.
 */
package com.peldavo.nplayer.sdk

import android.graphics.Color
import android.os.Build
import android.os.Parcelable
import androidx.annotation.RequiresApi
import kotlinx.parcelize.Parcelize

@Parcelize
data class SubtitleTextColor(
    val color: Int
) : Parcelable {
    /**
     * Masks off the alpha byte before formatting, so 0x80FF0000 becomes "#FF0000".
     */
    fun toRGBHex(): String = String.format("#%06X", 0xFFFFFF and color)

    companion object {
        val DEFAULT = SubtitleTextColor(android.graphics.Color.WHITE)

        @RequiresApi(Build.VERSION_CODES.O)
        fun from(color: Color): SubtitleTextColor = SubtitleTextColor(color.toArgb())
    }
}
