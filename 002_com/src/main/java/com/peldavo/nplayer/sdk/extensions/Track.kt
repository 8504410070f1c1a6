/*
 * Wraps one track of a Media3 Tracks.Group by index, reading its format and selection state from
 * the group on each access.
 */
package com.peldavo.nplayer.sdk.extensions

import androidx.media3.common.Format
import androidx.media3.common.Tracks
import java.util.Locale

sealed class Track(val type: Int, internal val tracksGroup: Tracks.Group, internal val index: Int) {
    fun isSelected(): Boolean {
        return tracksGroup.isTrackSelected(index)
    }

    val format: Format
        get() = tracksGroup.getTrackFormat(index)

    override fun toString(): String {
        return "${codecName(format)} / ${displayLanguageName(format)}"
    }

    /**
     * Uses the first dot-separated codec segment, e.g. "avc1.64001F" gives "AVC1"; otherwise the
     * MIME subtype.
     */
    private fun codecName(format: Format): String {
        return format.codecs?.split('.')?.firstOrNull()?.uppercase()
            ?: format.sampleMimeType?.split('/')?.lastOrNull()?.uppercase() ?: "UNKNOWN"
    }

    private fun displayLanguageName(format: Format): String {
        return format.language?.let { Locale.forLanguageTag(it).displayLanguage } ?: "und"
    }
}
